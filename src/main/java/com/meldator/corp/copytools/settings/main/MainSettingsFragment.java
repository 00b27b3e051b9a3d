/*
 * Builds the main settings screen: it loads an XML preference set, then appends copy popup,
 * clipboard, paste popup, blacklist and misc categories in code. Two switches depend on system
 * permissions (drawing over apps, accessibility). Their change listeners veto enabling without the
 * permission and open the matching system settings with request codes 1 and 0. onActivityResult
 * then re-reads the permission and turns the switch on. Sub-screens open through showFragment,
 * which reads each target class's static FRAGMENT_TAG to reuse fragments. Several preferences call
 * setDependency only after they are added, because the dependency key is looked up in the attached
 * hierarchy.
 */
package com.meldator.corp.copytools.settings.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.meldator.corp.copytools.licensing.BaseLicenseActivity;
import com.meldator.corp.copytools.backup.BackupFiles;
import com.meldator.corp.copytools.backup.ExportDialog;
import com.meldator.corp.copytools.backup.ImportDialog;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.settings.DurationSliderPreference;
import com.meldator.corp.copytools.settings.LauncherOrderParser;
import com.meldator.corp.copytools.settings.MaterialSwitchPreference;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.copytools.settings.blacklist.BlacklistFragment;
import com.meldator.corp.copytools.settings.launchers.LauncherChooserFragment;
import com.meldator.corp.copytools.settings.launchers.OrderingFragment;
import com.meldator.corp.copytools.ui.ChangelogDialog;
import com.meldator.corp.copytools.utils.AlertDialogPreference;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.PermissionHelper;
import com.meldator.corp.easycopyplus.R;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;

public class MainSettingsFragment extends BaseSettingsFragment {

    /**
     * Public static tag, following the same FRAGMENT_TAG convention that showFragment reads by
     * reflection from the fragments it opens.
     */
    public final static String FRAGMENT_TAG = "main_fragment";

    /**
     * Runs on every return to this screen, including when a sub-screen is popped off the back
     * stack, so the title and subtitle are reset each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The XML preferences are loaded first, so every category created below is appended after
        // them on the screen.
        super.initSettings(savedInstanceState, false);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        PreferenceCategory catClipboard;
        PreferenceCategory catPaste;
        PreferenceCategory catMisc;
        PreferenceCategory catPopup;
        PreferenceCategory catBlacklist;

        // =============== Copy popup ===============
        catPopup = new PreferenceCategory(getActivity());
        catPopup.setTitle(R.string.main_pref_category_copy_popup);
        // Each category joins the screen before it receives children, so each child is attached to
        // the screen's PreferenceManager when it is added, which loads its stored or default
        // value.
        getPreferenceScreen().addPreference(catPopup);

        // "Activate" checkbox
        MaterialSwitchPreference activateCopyPopup = new MaterialSwitchPreference(getActivity(), null);
        activateCopyPopup.setKey("copy_popup_activated");
        activateCopyPopup.setTitle(R.string.main_pref_category_copy_popup);
        activateCopyPopup.setDefaultValue(true);
        activateCopyPopup.setSummaryOn(R.string.active);
        activateCopyPopup.setSummaryOff(R.string.disabled);

        // Check draw over apps permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returning false from this listener rejects the new value and leaves the switch as it
            // was.
            activateCopyPopup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Do we have permission ?
                    if (CommonUtils.canDrawOverlays(getActivity()))
                        return true;

                    boolean newCheckedState = (Boolean) newValue;
                    // Acts only on a real change. Turning the switch off is always accepted
                    // through the final return true.
                    if (((MaterialSwitchPreference) preference).isChecked()
                            != newCheckedState) {

                        // Display dialog to explain and enable the permission
                        if (newCheckedState) {
                            // Explains the missing overlay permission. The button opens the system
                            // screen with request code 1, which onActivityResult handles.
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                    .setTitle(R.string.copy_popup_pref_check_overlay_popup_title)
                                    .setMessage(R.string.copy_popup_pref_check_overlay_popup_description)
                                    .setPositiveButton(R.string.main_pref_paste_popup_dialog_button, new DialogInterface.OnClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The package: URI opens the overlay permission entry
                                            // of this app directly.
                                            Intent overlaySettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + getActivity().getPackageName()));
                                            startActivityForResult(overlaySettingsIntent, 1);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true).create()
                                    .show();
                            // Refuses to turn the switch on for now. It is switched on later from
                            // onActivityResult if the permission has been granted by then.
                            return false;
                        }

                    }
                    return true;
                }
            });
        }
        catPopup.addPreference(activateCopyPopup);
        // Called after addPreference because the dependency key must already be found on the
        // attached screen. While "activated" is off, this switch is disabled.
        activateCopyPopup.setDependency("activated");

        // Launcher order
        Preference launchersOrder = new LauncherOrderParser(getActivity());
        launchersOrder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ((SettingsActivity) getActivity()).trackMainAction("CLICK_DISPLAY_SETTINGS");
                // The boolean from showFragment becomes the click result, so a click on an already
                // visible or unresolvable screen is reported as not handled.
                return showFragment(OrderingFragment.class);
            }
        });
        catPopup.addPreference(launchersOrder);

        //
        // Launchers parameters
        //
        Preference prefParams = new Preference(getActivity());
        prefParams.setTitle(R.string.main_pref_actions_params_title);
        prefParams.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ((SettingsActivity) getActivity()).trackMainAction("CLICK_PARAMS_SETTINGS");
                return showFragment(LauncherChooserFragment.class);
            }
        });
        catPopup.addPreference(prefParams);

        //
        // Activate timeout checkbox
        //
        CheckBoxPreference timeOutCheckbox = new CheckBoxPreference(getActivity());
        timeOutCheckbox.setKey("copy_popup_timer_active");
        timeOutCheckbox.setTitle(R.string.main_pref_timer_title);
        timeOutCheckbox.setDefaultValue(true);
        timeOutCheckbox.setSummary(R.string.main_pref_timer_summary);
        catPopup.addPreference(timeOutCheckbox);

        //
        // Timeout duration
        //
        DurationSliderPreference prefDuration =
                new DurationSliderPreference(getActivity());
        // Stored under this key by DurationSliderPreference.setSeconds, as a value clamped to
        // 1..10.
        prefDuration.setKey("copy_popup_timer_time");
        prefDuration.setTitle(R.string.main_pref_timer_duration_title);
        prefDuration.setDefaultValue(3);
        prefDuration.setDialogMessage(R.string.main_pref_timer_duration_dialog_message);
        prefDuration.setDialogTitle(R.string.main_pref_timer_duration_dialog_title);
        catPopup.addPreference(prefDuration);
        // The duration slider is disabled whenever the timer checkbox above is unchecked.
        prefDuration.setDependency("copy_popup_timer_active");

        //
        // Background color for the popup
        //
        final DialogPreference prefChangeBgColor =
                new PopupColorPreference(this, getActivity(), null);
        // The layout must hold the shadeslider and opacityslider views that PopupColorPreference
        // looks up when it builds the dialog.
        prefChangeBgColor.setDialogLayoutResource(R.layout.popup_color_chooser_dialog);
        prefChangeBgColor.setTitle(R.string.color_pref_title);
        // Same key that PopupColorPreference.onDialogClosed writes directly into shared
        // preferences.
        prefChangeBgColor.setKey("copy_popup_bg_color");
        prefChangeBgColor.setDialogTitle(R.string.color_pref_title);
        prefChangeBgColor.setSummary(R.string.color_pref_summary);
        catPopup.addPreference(prefChangeBgColor);

        // =============== Clipboard ===============
        catClipboard = new PreferenceCategory(getActivity());
        catClipboard.setTitle(R.string.main_pref_category_clipboard);
        getPreferenceScreen().addPreference(catClipboard);

        // "Persistent item in the notification drawer"
        MaterialSwitchPreference persistentNotif = new MaterialSwitchPreference(getActivity(), null);
        persistentNotif.setKey("foreground_activated");
        persistentNotif.setTitle(R.string.pref_clipboard_foreground_title);
        persistentNotif.setSummaryOn(R.string.active);
        persistentNotif.setSummaryOff(R.string.disabled);
        persistentNotif.setDefaultValue(true);
        catClipboard.addPreference(persistentNotif);
        // On Oreo and later, setChecked(true) stores true at once, whatever was saved before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The preference is enforced to TRUE on Android O
            persistentNotif.setChecked(true);

            // Show a warning if the user try to disable it
            persistentNotif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Returning false leaves the click unhandled, so the normal toggle still runs and
                // reaches the change listener below.
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(getActivity(), R.string.mandatory_foreground_androidO, Toast.LENGTH_LONG).show();
                    return false;
                }
            });

            // Do not allow an user to uncheck it
            persistentNotif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Accepts only true. Unchecking a checked switch sends false, which is
                    // rejected, so the switch stays on.
                    return (boolean)newValue;
                }
            });
        }
        persistentNotif.setDependency("activated");

        // "On notification click"
        final ListPreference copyPopupFromNotif = new ListPreference(getActivity());
        // Stored values; they must stay in the same order as the entries array, which needs at
        // least three items.
        final CharSequence[] entryValues = {"DISABLED", "CLICK", "LONGCLICK"};
        // Display labels, matched to the stored values by position.
        final CharSequence[] entries =
                getResources().getStringArray(R.array.pref_copy_popup_from_notif_values);
        copyPopupFromNotif.setKey("copy_popup_from_notif");
        copyPopupFromNotif.setTitle(R.string.pref_copy_popup_from_notif_title);
        copyPopupFromNotif.setEntries(entries);
        copyPopupFromNotif.setEntryValues(entryValues);
        copyPopupFromNotif.setDefaultValue("CLICK");
        Preference.OnPreferenceChangeListener onPopupFromNotifChangeListener =
            new Preference.OnPreferenceChangeListener() {
                // On met la description à jour quand la valeur change
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Finds the position of the new value among the stored values, for example
                    // "LONGCLICK" gives 2 and shows entries[2].
                    int valIndex = org.apache.commons.lang3.ArrayUtils.indexOf(entryValues, newValue);
                    // An unknown value gives -1 and leaves the summary as it was, while the change
                    // is still accepted.
                    if (valIndex != -1)
                        preference.setSummary(entries[valIndex]);
                    return true;
                }
            };
        // The same listener is also called once right away with the saved value, default "CLICK",
        // so the summary is correct before any change.
        copyPopupFromNotif.setOnPreferenceChangeListener(onPopupFromNotifChangeListener);
        // On met tout de suite la description à jour
        onPopupFromNotifChangeListener.onPreferenceChange(copyPopupFromNotif,
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("copy_popup_from_notif", "CLICK"));
        catClipboard.addPreference(copyPopupFromNotif);
        // Disabled while the copy popup switch is off.
        copyPopupFromNotif.setDependency("copy_popup_activated");

        // "Enable swipe delete"
        MaterialSwitchPreference swipeDeleteActivated = new MaterialSwitchPreference(getActivity(), null);
        swipeDeleteActivated.setKey("swipe_delete_activated");
        swipeDeleteActivated.setTitle(R.string.pref_swipe_delete_title);
        swipeDeleteActivated.setSummaryOn(R.string.active);
        swipeDeleteActivated.setSummaryOff(R.string.disabled);
        swipeDeleteActivated.setDefaultValue(true);
        catClipboard.addPreference(swipeDeleteActivated);

        // "Activate clipboard"
        MaterialSwitchPreference clipboardActivated = new MaterialSwitchPreference(getActivity(), null);
        clipboardActivated.setKey("clipboard_activated");
        clipboardActivated.setTitle(R.string.main_pref_clipboard_activate_title);
        clipboardActivated.setSummaryOn(R.string.active);
        clipboardActivated.setSummaryOff(R.string.disabled);
        clipboardActivated.setDefaultValue(true);
        catClipboard.addPreference(clipboardActivated);
        clipboardActivated.setDependency("activated");

        //
        //  "Delete the content of the cliboard"
        //
        DialogPreference clearClipboard = new AlertDialogPreference(getActivity(), null) {
            // Set in onCreateDialogView; onDialogClosed reads it, so the dialog view must have
            // been built first.
            private CheckBox checkbox;

            // A cancelled dialog deletes nothing. On OK the checkbox state is passed as the task's
            // only argument.
            @Override
            protected void onDialogClosed(boolean positiveResult) {
                if (positiveResult) {
                    // Deletion runs on a background thread; the count it returns comes back to the
                    // main thread for the toast.
                    new AsyncTask<Boolean, Void, Integer>() {
                        protected Integer doInBackground(Boolean... deleteStarred) {
                            ((SettingsActivity) getActivity()).trackMainAction("CLICK_EMPTY_CLIPBOARD");
                            // deleteStarred[0] is the checkbox state captured at the moment the
                            // dialog closed.
                            return ClipStore.getInstance(getActivity().getApplicationContext())
                                    .deleteClips(deleteStarred[0]);
                        }

                        // Runs on the main thread, which is why the toast is shown from here and
                        // not from doInBackground.
                        protected void onPostExecute(Integer clipsDeleted) {
                            showResult(clipsDeleted);
                        }

                        protected void showResult(Integer clipsDeleted) {
                            String msg = getContext().getString(R.string.main_pref_clipboard_empty_confirmation);
                            // The toast text is the number of deleted clips, a space, then the
                            // confirmation string, for example "12 " followed by that string.
                            Toast.makeText(getActivity(), clipsDeleted + " " + msg, Toast.LENGTH_SHORT).show();
                        }

                    }.execute(checkbox.isChecked());
                }
            }

            // Keeps a reference to the checkbox from the empty_clipboard_dialog layout set below.
            @Override
            protected View onCreateDialogView() {
                View view = super.onCreateDialogView();
                checkbox = view.findViewById(R.id.checkbox);
                return view;
            }
        };
        clearClipboard.setTitle(R.string.main_pref_clipboard_empty_title);
        clearClipboard.setDialogIcon(R.drawable.ic_delete_black);
        clearClipboard.setDialogTitle(R.string.main_pref_clipboard_empty_dialog_title);
        clearClipboard.setDialogMessage(R.string.main_pref_clipboard_empty_dialog_message);
        clearClipboard.setDialogLayoutResource(R.layout.empty_clipboard_dialog);
        catClipboard.addPreference(clearClipboard);

        //
        // Export clipboard entries
        //
        Preference prefExport = new Preference(getActivity());
        prefExport.setTitle(R.string.export_pref_title);
        prefExport.setSummary(R.string.export_pref_summary);
        prefExport.setKey("EXPORT");
        prefExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ExportDialog export = new ExportDialog();
                // The hosting activity must implement PermissionHelperHost, otherwise this cast
                // throws ClassCastException.
                export.show(((PermissionHelper.PermissionHelperHost) getActivity()), null);
                return true;
            }
        });
        catClipboard.addPreference(prefExport);

        // Import clipboard entries
        Preference prefImport = new Preference(getActivity());
        prefImport.setTitle(R.string.import_pref_title);
        prefImport.setSummary(R.string.import_pref_summary);
        prefImport.setKey("IMPORT");
        prefImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ImportDialog importDialog = new ImportDialog();
                // Opens the import dialog at the backup directory given by BackupFiles, using the
                // same host cast as export.
                importDialog.showAt((PermissionHelper.PermissionHelperHost) getActivity(), BackupFiles.backupDirectory());
                return true;
            }
        });
        catClipboard.addPreference(prefImport);

        // =============== Paste popup ===============
        catPaste = new PreferenceCategory(getActivity());
        catPaste.setTitle(R.string.main_pref_category_paste_popup);
        getPreferenceScreen().addPreference(catPaste);

        // "Activate paste popup" checkbox
        MaterialSwitchPreference activateOnTextBox = new MaterialSwitchPreference(getActivity(), null);
        // Off by default, unlike the other switches, because enabling it needs accessibility to be
        // active.
        activateOnTextBox.setKey("paste_menu_activated");
        activateOnTextBox.setDefaultValue(false);
        activateOnTextBox.setTitle(R.string.main_pref_paste_popup_title);
        activateOnTextBox.setSummaryOn(R.string.active);
        activateOnTextBox.setSummaryOff(R.string.disabled);
        // The accessibility state is read from the "accessibility_activated" shared preference,
        // not queried from the system.
        activateOnTextBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {

                // Cette option exige que Android Accessibility soit activé. Si ce n'est pas le cas,
                // on affiche une boite de dialogue.
                if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean("accessibility_activated", false))
                    return true;

                boolean newCheckedState = (Boolean) newValue;
                // Acts only on a real change. Turning the switch off is always accepted.
                if (((MaterialSwitchPreference) preference).isChecked()
                        != newCheckedState) {
                    // L'utilisateur demande un changement
                    if (newCheckedState) {
                        // Il veut que ça soit pris en compte
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                .setTitle(R.string.main_pref_paste_popup_dialog_title)
                                .setMessage(R.string.main_pref_paste_popup_dialog_text)
                                .setPositiveButton(R.string.main_pref_paste_popup_dialog_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent accessibilitySettingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                        // Request code 0 sends the return to the accessibility
                                        // branch of onActivityResult.
                                        startActivityForResult(accessibilitySettingsIntent, 0);
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true).create()
                                .show();
                        // Refuses the change for now; onActivityResult turns the switch on if the
                        // flag is set by the time the user comes back.
                        return false;
                    }
                }
                return true;
            }
        });
        catPaste.addPreference(activateOnTextBox);

        // =============== Blacklist ===============
        catBlacklist = new PreferenceCategory(getActivity());
        catBlacklist.setTitle(R.string.blacklist_pref_title);
        getPreferenceScreen().addPreference(catBlacklist);

        //
        // Applis ayant la priorité
        //
        Preference prefExceptions = new Preference(getActivity());
        prefExceptions.setTitle(R.string.blacklist_pref_title);
        prefExceptions.setSummary(R.string.blacklist_pref_desc);
        prefExceptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // On vérifie que l'utilisateur a donné les droits
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the blacklist needs usage stats access. Without it a
                    // dialog replaces the navigation.
                    if (!CommonUtils.hasUsageStatsAccess(getActivity())) {
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                .setTitle(R.string.main_pref_blacklist_permission_dialog_title)
                                .setMessage(R.string.main_pref_blacklist_permission_dialog_text)
                                .setPositiveButton(R.string.main_pref_blacklist_permission_dialog_button, new DialogInterface.OnClickListener() {
                                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent usageAccessSettingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        // Started without a request code, so nothing happens on
                                        // return; the user has to tap the entry again to open the
                                        // blacklist.
                                        startActivity(usageAccessSettingsIntent);
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true).create()
                                .show();
                        // Reports the click as not handled and stays on this screen.
                        return false;
                    }
                }

                ((SettingsActivity) getActivity()).trackMainAction("CLICK_BLACKLIST_SETTINGS");
                return showFragment(BlacklistFragment.class);
            }
        });
        catBlacklist.addPreference(prefExceptions);

        // =============== Misc ===============
        catMisc = new PreferenceCategory(getActivity());
        catMisc.setTitle(R.string.preference_misc_category);
        getPreferenceScreen().addPreference(catMisc);

        // "Verify paid status"
        Preference prefVerifyPaidStatus = new Preference(getActivity());
        prefVerifyPaidStatus.setTitle(R.string.pref_verify_paid_status_title);
        prefVerifyPaidStatus.setSummary(R.string.pref_verify_paid_status_summary);
        prefVerifyPaidStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The application context is captured now because the delayed relaunch still needs
                // a valid context.
                final Context context = getActivity().getApplicationContext();
                // Clears the stored check time, so the licence check runs again at the next
                // launch.
                BaseLicenseActivity.clearCheckTime(getActivity());
                Toast.makeText(getActivity(), R.string.pref_verify_paid_status_toast, Toast.LENGTH_LONG).show();

                // Relaunch the app after a short delay
                getView().postDelayed(new Runnable() {
                    // Runs on the UI thread after 1500 ms, giving the toast time to appear before
                    // the app's launch activity is restarted.
                    public void run() {
                        Intent intent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
                        // CLEAR_TOP removes the activities above the launch activity if it is
                        // already in the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }, 1500);

                return true;
            }
        });
        catMisc.addPreference(prefVerifyPaidStatus);

        // "Policy"
        Preference prefPolicy = new Preference(getActivity());
        prefPolicy.setTitle(R.string.policy_title);
        prefPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String policyLink = "https://privacy.example/policy/";
                Context context = preference.getContext();

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(policyLink));

                // If no app can handle ACTION_VIEW for the link, an error toast is shown and the
                // exception is logged to Crashlytics; the click counts as handled in both cases.
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(context, MainSettingsFragment.this.getResources().getString(R.string.error_no_package_found), Toast.LENGTH_SHORT).show();
                    Crashlytics.logException(e);
                }

                return true;
            }
        });
        catMisc.addPreference(prefPolicy);

        //
        // "À propos"
        //
        Preference prefAbout = new Preference(getActivity());
        prefAbout.setTitle(R.string.main_pref_apropos_title);

        // Ajouter la version
        try {
            // The summary becomes the description string, a space and versionName. If the package
            // lookup fails, the summary is left unset.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            prefAbout.setSummary(
                    getResources().getString(R.string.main_pref_apropos_desc)
                            + " "
                            + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the changelog dialog on click.
                ChangelogDialog.showChangelog((AppCompatActivity) getActivity(), true, false);
                return true;
            }
        });
        catMisc.addPreference(prefAbout);

        // Reports the screen view once, after the whole screen has been built.
        CommonUtils.sendScreenView(getActivity().getApplication(), "SETTINGS");
    }

    /**
     * resultCode is not used; each branch reads the permission state again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Return from the accessibility settings opened with request code 0 by the paste popup
            // switch.
            case 0:
                // Retour des réglages d'accessibilité
                if (PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean("accessibility_activated", false)) {
                    // L'utilisateur a donné l'autorisation, on active l'option.
                    MaterialSwitchPreference activatePasteOnTextBox =
                            (MaterialSwitchPreference) getPreferenceScreen().findPreference("paste_menu_activated");
                    // setChecked stores the value without calling the change listener, so the veto
                    // dialog is not shown again.
                    activatePasteOnTextBox.setChecked(true);
                }
                break;

            // Return from the overlay settings opened with request code 1; the permission is
            // checked again before the switch is turned on.
            case 1:
                // Cas de l'activation de CopyPopup
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && CommonUtils.canDrawOverlays(getActivity())) {
                    // L'utilisateur a donné l'autorisation, on active l'option.
                    MaterialSwitchPreference activatePopup =
                            (MaterialSwitchPreference) getPreferenceScreen().findPreference("copy_popup_activated");
                    activatePopup.setChecked(true);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Show a fragment. If another fragment is in the backstack with the same tag,
     * it is not duplicated.
     * The fragment class is used to get it's static FRAGMENT_TAG property, so
     * it is mandatory.
     */
    private boolean showFragment(Class<? extends android.app.Fragment> fragmentClass) {
        // If the top fragment is already of the requested class, nothing is pushed and false is
        // returned, so a double tap does not stack two copies.
        android.app.Fragment currentFragment =
                getFragmentManager().findFragmentById(android.R.id.content);
        if (currentFragment != null &&
                fragmentClass.isInstance(currentFragment))
            return false;

        // Check if we can get the fragment tag
        String fragmentTag = null;
        try {
            // getField finds only public fields, so a missing or non-public FRAGMENT_TAG ends in
            // the catch, which logs and returns false.
            Field fragmentTagField = fragmentClass.getField("FRAGMENT_TAG");
            // Passing null reads the field statically, so no instance is needed to learn the tag.
            fragmentTag = (String) fragmentTagField.get(null);
        } catch (Exception e) {
            Log.e("copytools", "Trying to show a fragment without a FRAGMENT_TAG property", e);
            return false;
        }

        // Get or create the fragment instance
        android.app.Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
        // Reuses the fragment registered under the tag if one exists; a new one is created only
        // otherwise.
        if (fragment == null) {
            try {
                // newInstance needs a public no-argument constructor; any failure logs and returns
                // false.
                fragment = (android.app.Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                Log.e("copytools", "Instantiating a fragment failed !", e);
                return false;
            }
        }

        // Commit the transaction
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace puts the fragment in R.id.container under its tag, which is what
        // findFragmentByTag looks up on the next call.
        transaction.replace(R.id.container, fragment, fragmentTag);
        transaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        // Added to the back stack so Back returns here. commitAllowingStateLoss also commits after
        // the activity state is saved, but then the transaction can be lost on restore.
        transaction.commitAllowingStateLoss();
        return true;
    }

    /**
     * Needs a LauncherOrderParser stored under the key "launchers_order"; the cast fails if
     * another type is found there, and a missing key gives null.
     */
    public boolean saveLauncherOrder(PreferenceScreen rootScreen, int start) {
        LauncherOrderParser prefLauncherOrder =
                (LauncherOrderParser) getPreferenceScreen().findPreference("launchers_order");
        return prefLauncherOrder.saveOrder(rootScreen, start);
    }
}
