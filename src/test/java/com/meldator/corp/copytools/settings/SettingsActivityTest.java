/*
 * Drives the settings screen the way a user does: find() locates a preference row by key or title,
 * click() performs an item click on that row, and dialog() and ok() reach the most recent
 * AlertDialog. Each test starts from reset singletons and a freshly set-up SettingsActivity, then
 * checks a stored preference together with its effect: service and alarm, permission screens and
 * local broadcasts, toasts, the clip store, started activities, or the colour and duration
 * dialogs. The controller is kept so that a test can recreate the activity while a dialog is open.
 */
package com.meldator.corp.copytools.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldator.corp.copytools.ClipboardService;
import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.ui.colorpicker.BaseColorSlider;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setup takes the activity through create, start and resume, so the preference list exists
        // when settle returns.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** The preference shown on the activity's current screen under this key or title. */
    public static Preference find(Activity activity, String keyOrTitle) {
        // Only the rows currently in the adapter of the activity's android.R.id.list are searched,
        // so this works on a list-based preference screen and only for the screen now shown.
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            // Unselectable rows, such as category headers, are skipped; a row matches on either
            // its key or the text of its title.
            if (p.isSelectable() && (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle())))) {
                return p;
            }
        }
        // A missing preference fails the test at once rather than returning null.
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /** Taps the row of that preference in the screen's list, as the user does. */
    public static void click(Activity activity, String keyOrTitle) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        Preference p = find(activity, keyOrTitle);
        // The row index is found by identity; performItemClick needs a row view, so one is built
        // from the adapter, with the index passed as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // settle lets any dialog, toast or background work started by the click finish before the
        // caller asserts.
        settle();
    }

    private void click(int titleRes) throws InterruptedException {
        click(activity, activity.getString(titleRes));
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is the support AlertDialog; a different dialog type
        // would throw ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok() throws InterruptedException {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void activateStartsAndStopsTheServiceAndItsAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two clicks bring the switch back to where it started, on, as the asserts show; a third
        // click turns it off.
        click(activity, "activated");
        click(activity, "activated");
        assertTrue(prefs.getBoolean("activated", false));
        assertEquals(ClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // While active, a repeating alarm is set to fire once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);

        click(activity, "activated");
        assertFalse(prefs.getBoolean("activated", true));
        assertEquals(ClipboardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Deactivating cancels the alarm and disables the dependent copy-popup switch.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(find(activity, "copy_popup_activated").isEnabled());
    }

    @Test
    public void permissionSwitchesOpenTheirSettingsAndTurnOnOnceGranted() throws Exception {
        final List<String> broadcasts = new ArrayList<>();
        // Records the actions of local broadcasts, so the test can check that the paste-menu
        // update is sent exactly once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("EASYCOPY_UPDATE_PASTEFN"));

        // Turning the paste menu on first shows an explanation dialog; OK opens the accessibility
        // settings, and the preference stays off until access is granted.
        click(activity, "paste_menu_activated");
        ok();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.getAction());
        assertFalse(prefs.getBoolean("paste_menu_activated", true));
        // The grant is simulated by setting the flag before the result comes back; the result code
        // is RESULT_CANCELED, yet the switch turns on, so the activity reacts to the grant rather
        // than to the code.
        prefs.edit().putBoolean("accessibility_activated", true).apply();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(prefs.getBoolean("paste_menu_activated", false));
        assertEquals("[EASYCOPY_UPDATE_PASTEFN]", broadcasts.toString());

        // The first click turns the switch off; the second asks for the overlay permission through
        // a dialog.
        click(activity, "copy_popup_activated");
        assertFalse(prefs.getBoolean("copy_popup_activated", true));
        click(activity, "copy_popup_activated");
        ok();
        request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // The overlay request names this app's own package in a package: URI.
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        assertFalse(prefs.getBoolean("copy_popup_activated", true));
        // The permission is granted only in the shadow, then reported back with a cancelled
        // result, as above.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(prefs.getBoolean("copy_popup_activated", false));

        // Turning foreground on also shows the toast checked next.
        click(activity, "foreground_activated");
        assertTrue(prefs.getBoolean("foreground_activated", false));
        assertEquals(activity.getString(R.string.mandatory_foreground_androidO), ShadowToast.getTextOfLatestToast());
    }

    private void pickSeconds(int seconds) {
        // Each DPAD-right key press moves the progress by one, and progress 0 stands for 1 second,
        // so stopping at seconds - 1 selects the value asked for: 7 stops at progress 6. If the
        // progress is already past that, the loop does nothing.
        SeekBar seekBar = dialog().findViewById(R.id.slider_preference_seekbar);
        while (seekBar.getProgress() < seconds - 1) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void timerDurationSwipeAndSaveClipsAreStoredAndActedOn() throws Exception {
        click(R.string.main_pref_timer_duration_title);
        pickSeconds(7);
        ok();
        assertEquals(7, prefs.getInt("copy_popup_timer_time", 0));
        // The summary shows the stored seconds followed by " s".
        assertEquals("7 s", find(activity, "copy_popup_timer_time").getSummary());
        click(R.string.main_pref_timer_duration_title);
        pickSeconds(9);
        // Cancelling discards the moved slider, so the stored value stays 7.
        dialog().cancel();
        settle();
        assertEquals(7, prefs.getInt("copy_popup_timer_time", 0));

        click(activity, "copy_popup_timer_active");
        assertFalse(prefs.getBoolean("copy_popup_timer_active", true));
        // Turning the timer off disables its duration row.
        assertFalse(find(activity, "copy_popup_timer_time").isEnabled());
        click(activity, "swipe_delete_activated");
        assertFalse(prefs.getBoolean("swipe_delete_activated", true));

        click(activity, "clipboard_activated");
        assertFalse(prefs.getBoolean("clipboard_activated", true));
        int clips = ClipStore.getInstance(app).getClips(false).size();
        // With clipboard capture off, a started service leaves the new primary clip unsaved, so
        // the count does not change.
        Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "not kept"));
        settle();
        assertEquals(clips, ClipStore.getInstance(app).getClips(false).size());
    }

    @Test
    public void emptyingTheHistoryKeepsFavouritesUnlessTicked() throws Exception {
        ClipStore store = ClipStore.getInstance(app);
        // The true flag makes "kept" a favourite, as the emptying checks show; plain counts every
        // other clip already in the store.
        store.saveClip(new Clip("kept", true), false);
        int plain = store.getClips(false).size() - 1;
        click(R.string.main_pref_clipboard_empty_title);
        ok();
        // The toast reports how many clips were removed, which is every clip but the favourite.
        assertEquals(plain + " " + activity.getString(R.string.main_pref_clipboard_empty_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals("kept", store.getClips(false).get(0).getText());
        assertEquals(1, store.getClips(false).size());

        click(R.string.main_pref_clipboard_empty_title);
        ((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
        ok();
        assertEquals(0, store.getClips(false).size());
    }

    @Test
    public void policyAboutAndPurchaseCheck() throws Exception {
        click(R.string.policy_title);
        // The policy row opens a web page with ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://privacy.example/policy/", view.getDataString());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // brings up the no-package toast on the second click.
        shadowOf(app).checkActivities(true);
        click(R.string.policy_title);
        assertEquals(activity.getString(R.string.error_no_package_found), ShadowToast.getTextOfLatestToast());

        click(R.string.main_pref_apropos_title);
        // The about row shows a fragment tagged CHANGELOG.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("CHANGELOG"));

        // Verifying the paid status drops check_time, shows a toast and restarts MainActivity with
        // CLEAR_TOP.
        prefs.edit().putBoolean("is_full_user", true).putLong("check_time", System.currentTimeMillis()).commit();
        click(R.string.pref_verify_paid_status_title);
        assertFalse(prefs.contains("check_time"));
        assertEquals(activity.getString(R.string.pref_verify_paid_status_toast), ShadowToast.getTextOfLatestToast());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.meldator.corp.copytools.MainActivity", relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void colourSliderDragChangesTheShadeAndOkStoresIt() throws Exception {
        click(R.string.color_pref_title);
        BaseColorSlider colour = dialog().findViewById(R.id.shadeslider);
        BaseColorSlider shade = dialog().findViewById(R.id.opacityslider);
        assertTrue(colour.isShown() && shade.isShown());
        int before = shade.getColor();
        long t = SystemClock.uptimeMillis();
        // The drag runs from 90% to 10% of the slider's width along its vertical middle; all three
        // events share the down time t.
        float y = colour.getHeight() / 2f, right = colour.getWidth() * 0.9f, left = colour.getWidth() * 0.1f;
        colour.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        colour.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, left, y, 0));
        colour.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, left, y, 0));
        settle();
        // Moving the colour slider recolours the shade slider.
        assertTrue(shade.getColor() != before);
        ok();
        // the last palette colour #E91D62 at the lightest shade, with the popup's alpha 245
        assertEquals(0xF5FAC9D9, prefs.getInt("copy_popup_bg_color", 0));
    }

    @Test
    public void durationIsClampedToOneToTenSeconds() throws Exception {
        // A stored 25 is out of range; the new activity reads it, shows 10 s and rewrites the
        // stored value to 10.
        prefs.edit().putInt("copy_popup_timer_time", 25).commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        DurationSliderPreference duration = (DurationSliderPreference) find(activity, "copy_popup_timer_time");
        assertEquals("10 s", duration.getSummary());
        assertEquals(10, prefs.getInt("copy_popup_timer_time", 0));
        // 0 is clamped up to 1, and the clamped value is stored at once.
        duration.setSeconds(0);
        assertEquals(1, prefs.getInt("copy_popup_timer_time", 0));
    }

    @Test
    public void durationDialogOpenOverARecreationKeepsThePickedValue() throws Exception {
        click(R.string.main_pref_timer_duration_title);
        Dialog first = dialog();
        pickSeconds(7);
        // Recreating dismisses the old dialog and shows a new one that keeps the picked 7 rather
        // than the stored value.
        controller.recreate();
        settle();
        assertFalse(first.isShowing());
        assertEquals("7 s", ((TextView) dialog().findViewById(R.id.slider_value_text)).getText().toString());
        ok();
        assertEquals(7, prefs.getInt("copy_popup_timer_time", 0));
    }
}
