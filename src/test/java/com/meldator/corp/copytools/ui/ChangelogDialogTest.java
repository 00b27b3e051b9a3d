/*
 * Robolectric tests of ChangelogDialog in three settings: shown by MainActivity after an update,
 * opened on request from SettingsActivity, and shown through SimpleDialogActivity for the copy
 * popup. Each test plants values such as last_version and was_updated in the default shared
 * preferences and triggers the dialog. It then clicks a button and checks the started intent,
 * toast, activity state or clipboard. Buttons are pressed through click, which drains the main
 * looper so the button's effects are visible to the asserts.
 */
package com.meldator.corp.copytools.ui;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.meldator.corp.copytools.MainActivity;
import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangelogDialogTest {

    private Application app;
    private SharedPreferences prefs;

    /**
     * Runs before each test; prefs is the default shared preferences file in which these tests
     * plant the values ChangelogDialog reads.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Finds the changelog's DialogFragment by its CHANGELOG tag; if none was added, the null cast
     * makes getDialog throw a NullPointerException, so a dialog that never appeared fails the test
     * here.
     */
    private static AlertDialog shownChangelog(Activity activity) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("CHANGELOG")).getDialog();
    }

    /**
     * Idling the main looper after the click runs what the button posted, such as starting an
     * activity, showing a toast or dismissing the dialog, before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownAfterAnUpdateAndItsRateButtonOpensTheMarketListing() throws Exception {
        // An older stored version plus the package-replaced broadcast make the app see an update,
        // so MainActivity is expected to open the changelog once it is set up.
        prefs.edit().putString("last_version", "0.9").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        AlertDialog dialog = shownChangelog(main);
        assertTrue(dialog.isShowing());
        // Clears activities started during setup, so the next started activity read below is the
        // one the button launched.
        shadowOf(app).clearNextStartedActivities();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void onlyAChangeInTheFirstThreeCharactersOfTheVersionCountsOncePerUpdate() {
        prefs.edit().putBoolean("was_updated", true).commit();
        // With was_updated set but no stored version, nothing is shown, and last_version is 1.0
        // afterwards.
        assertFalse(ChangelogDialog.shouldShowChangelog(app));
        assertEquals("1.0", prefs.getString("last_version", null));

        // 1.0.7 and 1.0 share their first three characters, 1.0, so this update gives no
        // changelog.
        prefs.edit().putBoolean("was_updated", true).putString("last_version", "1.0.7").commit();
        assertFalse(ChangelogDialog.shouldShowChangelog(app));

        // 1.1 differs from 1.0 within the first three characters, so the changelog is due; the
        // call also removes was_updated, so an immediate second call gives false.
        prefs.edit().putBoolean("was_updated", true).putString("last_version", "1.1").commit();
        assertTrue(ChangelogDialog.shouldShowChangelog(app));
        assertFalse(prefs.contains("was_updated"));
        assertFalse(ChangelogDialog.shouldShowChangelog(app));
    }

    @Test
    public void fromAboutItIsShownWithoutAnUpdateAndAMissingStoreGivesAToast() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // No update flag is set, yet the call from settings shows the dialog and returns true.
        assertTrue(ChangelogDialog.showChangelog(settings, true, false));
        settle();

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the rate button finds no store and must show error_no_package_found
        // instead.
        shadowOf(app).checkActivities(true);
        click(shownChangelog(settings), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_no_package_found), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void inTheCopyPopupItsButtonClosesTheDialogActivityAndGivesTheCopyBack() {
        // A pending update makes showInPopup start SimpleDialogActivity, which the test then
        // builds from that started intent.
        prefs.edit().putBoolean("was_updated", true).putString("last_version", "0.9").commit();
        assertTrue(ChangelogDialog.showInPopup(app, false, "copied text"));
        SimpleDialogActivity activity = Robolectric.buildActivity(SimpleDialogActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // The positive button must finish the activity and put the copied text back on the
        // clipboard, labelled ec_dont_save.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("copied text", clip.getItemAt(0).getText().toString());
        assertEquals("ec_dont_save", clip.getDescription().getLabel().toString());
    }
}
