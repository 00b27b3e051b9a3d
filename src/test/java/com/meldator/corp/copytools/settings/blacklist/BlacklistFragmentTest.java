/*
 * Drives the blacklist entry of SettingsActivity in Robolectric, first with usage access not
 * granted and then with it granted after a launcher app labelled "Notes" is installed in the
 * shadow package manager. Apps are added through a chooser opened from the toolbar menu, moved
 * between the two stored sets through a per-entry dialog, and removed, with each step checked
 * against the string sets in default shared preferences. The helpers share the activity and list
 * fields: every tap or chooser round re-reads the list. Those rounds end with settle() so that
 * posted work finishes before the next assertion.
 */
package com.meldator.corp.copytools.settings.blacklist;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.easycopyplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.meldator.corp.copytools.TestSupport.settle;
import static com.meldator.corp.copytools.settings.SettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlacklistFragmentTest {

    /**
     * Package name of the fake app installed below. The chooser and the blacklist show it by its
     * label "Notes", not by this name.
     */
    private static final String NOTES = "com.example.notes";
    private SettingsActivity activity;
    /**
     * Re-read from android.R.id.list after each tap and chooser round, because the fragment on
     * screen changes between steps.
     */
    private ListView list;

    /**
     * Scans the adapter from position 0, comparing each item's toString() to the label. The loop
     * only stops on a match, so the label must be in the current list.
     */
    private void tap(String label) throws InterruptedException {
        int position = 0;
        while (!label.equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        tap(position);
    }

    private void tap(int position) throws InterruptedException {
        // Re-reads the list first, because the list the field holds may belong to a fragment that
        // has since been replaced. getChildAt(position) needs that row to be laid out.
        list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    private void choose(int option) throws InterruptedException {
        // Clicks an option in the newest dialog's list and then confirms with its positive button.
        // In this test, option 1 moves an entry into BLACKLIST_APPS and option 0 removes it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(option), option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void chooserAddsRow(int row, Menu menu) throws InterruptedException {
        // Menu item id 0 opens the chooser. Row 1 is "Notes" and row 0 is this app's own package,
        // as the stored sets below show. R.id.ok commits the pick and returns to the blacklist
        // list, which is then fetched again.
        menu.performIdentifierAction(0, 0);
        settle();
        tap(row);
        menu.performIdentifierAction(R.id.ok, 0);
        settle();
        list = activity.findViewById(android.R.id.list);
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app-op for this app's uid and package. That mode decides whether
        // clicking the entry opens the fragment or first asks for usage access.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private Set<String> stored(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Passing a null default lets the assertions tell a key that was never written apart from
        // an empty set.
        return prefs.getStringSet(key, null);
    }

    @Test
    public void appsAreAddedSetPerEntryAndRemoved() throws Exception {
        // Clears singleton state so that launchers or preferences left by other tests don't leak
        // in.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        String blacklist = activity.getString(R.string.blacklist_pref_title);
        // With MODE_DEFAULT, the click shows a dialog whose positive button starts
        // ACTION_USAGE_ACCESS_SETTINGS, and no fragment with FRAGMENT_TAG is added.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        click(activity, blacklist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(activity.getFragmentManager().findFragmentByTag(BlacklistFragment.FRAGMENT_TAG));

        // A MAIN/LAUNCHER intent filter on an activity of the installed package is what lets the
        // chooser list it.
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NOTES;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        // Once the mode is MODE_ALLOWED, the same click opens the blacklist fragment directly.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        click(activity, blacklist);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        chooserAddsRow(1, menu);
        // A newly added entry goes into BLACKLIST_SERVICES only.
        assertEquals("Notes", list.getAdapter().getItem(0).toString());
        assertEquals(Collections.singleton(NOTES), stored("BLACKLIST_SERVICES"));
        // Option 1 moves Notes into BLACKLIST_APPS. The app's own package, added next from chooser
        // row 0, lands in BLACKLIST_SERVICES, while BLACKLIST_APPS ends up holding both names.
        tap("Notes");
        choose(1);
        chooserAddsRow(0, menu);
        Set<String> both = new HashSet<>(Arrays.asList(NOTES, activity.getPackageName()));
        assertEquals(both, stored("BLACKLIST_APPS"));
        assertEquals(Collections.singleton(activity.getPackageName()), stored("BLACKLIST_SERVICES"));

        tap("Notes");
        // Option 0 deletes the entry, leaving the app's own row as the only one.
        choose(0);
        assertEquals(1, list.getAdapter().getCount());
        activity.onBackPressed();
        settle();
        assertEquals(Collections.singleton(activity.getPackageName()), stored("BLACKLIST_APPS"));

        // The AsyncTask executor only collects runnables and never runs them, so the fragment
        // opened next never finishes loading. Backing out at that point must leave BLACKLIST_APPS
        // as it was.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(activity, blacklist);
        activity.onBackPressed();
        settle();
        assertEquals(Collections.singleton(activity.getPackageName()), stored("BLACKLIST_APPS"));
    }
}
