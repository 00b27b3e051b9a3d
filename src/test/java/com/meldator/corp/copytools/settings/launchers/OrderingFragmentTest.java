/*
 * Exercises the launcher ordering screen, opened by clicking "launchers_order" in
 * SettingsActivity. It covers drag-and-drop reordering, the auto-order toolbar toggle, adding a
 * custom share target, and the per-launcher switches. Results are checked through LauncherRegistry
 * and default shared preferences after leave() presses back, because the tests read the saved
 * order and custom set only after leaving. setUp resets singletons, builds the activity and keeps
 * its controller for lifecycle replays, then opens the screen and captures the toolbar menu that
 * every test uses.
 */
package com.meldator.corp.copytools.settings.launchers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import static com.meldator.corp.copytools.TestSupport.keys;
import static com.meldator.corp.copytools.TestSupport.settle;
import static com.meldator.corp.copytools.settings.SettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderingFragmentTest {

    /**
     * Key under which the custom launcher is stored: "MYSHARE|" plus the package of an app that
     * accepts ACTION_SEND with text/plain.
     */
    private static final String NOTES = "MYSHARE|com.example.notes";
    /**
     * Kept so that a test can replay pause, stop, start and resume on the same activity.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SharedPreferences prefs;
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        settle();
        click(activity, "launchers_order");
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void leave() throws InterruptedException {
        activity.onBackPressed();
        settle();
    }

    @Test
    public void launcherDraggedToTheTopComesFirstAfterLeaving() throws Exception {
        ListView list = activity.findViewById(android.R.id.list);
        // Row 3 is SMS in the default order DIAL, MAPS, SEARCH, SMS, EMAIL, SHARE, CALENDAR,
        // BROWSER, which the result below implies.
        View sms = list.getChildAt(3);
        // The touch x is the horizontal centre of the list. The drop point is 5 pixels below the
        // top of the first row, so the row lands in position 0.
        float x = list.getWidth() / 2f, top = list.getChildAt(0).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // Presses at the vertical centre of the SMS row. All events share the same downTime t so
        // that the list treats them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, (sms.getTop() + sms.getBottom()) / 2f, 0));
        // Idling past the long-press timeout plus 200 ms is what turns the press into a drag;
        // moving before then would just scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, top, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, top, 0));
        settle();
        leave();
        // SMS moved from index 3 to index 0, and the three launchers that were above it each shift
        // down by one.
        assertEquals("[SMS, DIAL, MAPS, SEARCH, EMAIL, SHARE, CALENDAR, BROWSER]", keys(LauncherRegistry.getLaunchers(activity)).toString());
    }

    @Test
    public void autoOrderPutsMatchingLaunchersFirstOnlyWhileChecked() throws Exception {
        String url = "https://example.com";
        // Auto order starts checked, and with it a URL puts BROWSER first.
        assertTrue(menu.findItem(R.id.action_auto_order).isChecked());
        assertEquals("BROWSER", LauncherRegistry.getOrderedLaunchersFor(activity, url).get(0).getKey());
        menu.performIdentifierAction(R.id.action_auto_order, 0);
        assertFalse(prefs.getBoolean("copy_popup_auto_order", true));
        // Unchecking writes copy_popup_auto_order=false, and MAPS then comes first for the same
        // URL.
        assertEquals("MAPS", LauncherRegistry.getOrderedLaunchersFor(activity, url).get(0).getKey());
        // After the registry is reset the result is still MAPS, so the choice is read back from
        // preferences rather than kept only in memory.
        LauncherRegistry.reset();
        assertEquals("MAPS", LauncherRegistry.getOrderedLaunchersFor(activity, url).get(0).getKey());
    }

    @Test
    public void addedCustomLauncherIsListedAndSwitchesEnableLaunchers() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        // An activity with an ACTION_SEND text/plain filter makes the package appear in the add
        // chooser.
        ComponentName share = new ComponentName(info.packageName, "com.example.notes.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);

        menu.performIdentifierAction(R.id.action_add, 0);
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Notes", list.getAdapter().getItem(0).toString());
        // The chooser lists Notes at 0 and "Open " plus this app's name at 1.
        assertEquals("Open " + activity.getString(R.string.app_name), list.getAdapter().getItem(1).toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A full lifecycle round-trip between selecting and confirming checks that the selection
        // survives pause and resume.
        controller.pause().stop().start().resume();
        settle();
        menu.performIdentifierAction(R.id.ok, 0);
        settle();
        assertEquals(Collections.singleton(NOTES), prefs.getStringSet("CUSTOM_LAUNCHERS", null));
        // The added launcher is appended after the eight built-in ones, at index 8.
        assertEquals(NOTES, LauncherRegistry.getLaunchers(activity).get(8).getKey());

        // Clicking the custom row switches it off and clicking SMS disables it. The SMS preference
        // turns false at once, before leaving.
        click(activity, NOTES);
        click(activity, "SMS");
        assertFalse(prefs.getBoolean("SMS", true));
        leave();
        // After leaving, the switched-off custom launcher is dropped: CUSTOM_LAUNCHERS is an empty
        // set rather than null, and the registry is back to 8 entries.
        assertEquals(Collections.emptySet(), prefs.getStringSet("CUSTOM_LAUNCHERS", null));
        // The order is saved as '#'-joined keys. A disabled SMS keeps its place but is left out of
        // the launchers offered for plain text.
        assertEquals("DIAL#MAPS#SEARCH#SMS#EMAIL#SHARE#CALENDAR#BROWSER", prefs.getString("launchers_order", null));
        assertEquals(8, LauncherRegistry.getLaunchers(activity).size());
        assertFalse(keys(LauncherRegistry.getLaunchersFor(activity, "hello")).contains("SMS"));
    }
}
