/*
 * Decides whether to show the changelog after an app update, then shows it either as a
 * DialogFragment over an AppCompatActivity or, from a plain Context, by starting
 * SimpleDialogActivity, which builds the same dialog through createDialog. shouldShowChangelog
 * consumes the was_updated flag and records the current version, so each update is evaluated once.
 * The should_end_activity argument travels from showChangelog into onCreateDialog and decides
 * whether either button also finishes the host activity.
 */
package com.meldator.corp.copytools.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.meldator.corp.easycopyplus.R;
import com.crashlytics.android.Crashlytics;

public class ChangelogDialog extends DialogFragment {

    public static boolean showIfUpdated(AppCompatActivity activity) {
        return showChangelog(activity, false, false);
    }

    /**
     * Whenever was_updated is set, this method removes it and overwrites last_version, even if the
     * dialog is not shown in the end. A second call therefore returns false.
     */
    public static boolean shouldShowChangelog(Context context) {
        boolean shouldShow = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean wasUpdated = prefs.getBoolean("was_updated", false);

        if (wasUpdated) {
            String lastVersionName = prefs.getString("last_version", null);

            SharedPreferences.Editor editor = prefs.edit();
            String versionName = null;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // If the package lookup failed, a null value is written, which removes last_version.
            // The next update then has nothing to compare with and shows no changelog.
            editor.putString("last_version", versionName);
            editor.remove("was_updated");
            editor.apply();

            // Only a change in the first three characters of the version name counts
            if (lastVersionName != null && versionName != null && !versionName.startsWith(lastVersionName.substring(0, 3))) {
                shouldShow = true;
            }
        }

        return shouldShow;
    }

    public static boolean showChangelog(AppCompatActivity activity, boolean force, boolean shouldFinishActivity) {
        // force skips the update check entirely, so was_updated and last_version are left
        // untouched.
        if (force || shouldShowChangelog(activity)) {
            DialogFragment dialog = new ChangelogDialog();

            Bundle arguments = new Bundle();
            arguments.putBoolean("should_end_activity", shouldFinishActivity);
            dialog.setArguments(arguments);

            dialog.show(activity.getFragmentManager(), "CHANGELOG");
            return true;
        }
        return false;
    }

    public static boolean showInPopup(Context context, boolean force, String copiedText) {
        if (force || shouldShowChangelog(context)) {
            Intent intent = new Intent(context, SimpleDialogActivity.class);
            // NEW_TASK is required to start an activity from a non-activity Context. With
            // CLEAR_TOP, an instance of the activity already in the task has the activities above
            // it cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Value 0 selects the changelog case in SimpleDialogActivity.
            intent.putExtra("dialog_to_show", 0);
            // Only when copied text is given does SimpleDialogActivity copy it again as it
            // finishes.
            if (copiedText != null) {
                intent.putExtra("started_from_popup", true);
                intent.putExtra("copied_text", copiedText);
            }
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    public static Dialog createDialog(final Activity activity, final boolean shouldFinishActivity) {
        // The dialog is not cancelable, so it closes only through one of its two buttons. Each
        // button dismisses it and, when shouldFinishActivity is true, also finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.changelog_title)
                .setCancelable(false)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.changelog_content)
                .setPositiveButton(R.string.changelog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (shouldFinishActivity) {
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.changelog_rate_the_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Opens the store listing through a market URI. When no app handles it, a
                        // toast is shown and the exception is logged to Crashlytics, and the
                        // activity is still finished if requested.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_no_package_found), Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(e);
                        }

                        if (shouldFinishActivity) {
                            activity.finish();
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean shouldFinishActivity = false;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, the host activity keeps running after the dialog closes.
            shouldFinishActivity = arguments.getBoolean("should_end_activity");
        }

        return createDialog(getActivity(), shouldFinishActivity);
    }
}
