/*
 * Drives TutorialActivity's four-page ViewPager and checks each page's title and bundled web page.
 * It also checks which bottom panel each page shows (page indicator, settings panel or done
 * panel). The two activation steps are covered: overlay permission asked on page 1 and
 * accessibility on page 3, each started for a result through activate() and answered with
 * receiveResult. The activity field is replaced after recreate(), so the helpers always act on the
 * current instance.
 */
package com.meldator.corp.copytools.tutorial;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldator.corp.copytools.PasteService;
import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.easycopyplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private TutorialActivity activity;

    private void assertPanels(int indicator, int settings, int done) {
        // Expects View.VISIBLE or View.GONE for each panel, in the order indicator, settings,
        // done.
        assertEquals(indicator, activity.findViewById(R.id.page_indicator).getVisibility());
        assertEquals(settings, activity.findViewById(R.id.settings_panel).getVisibility());
        assertEquals(done, activity.findViewById(R.id.done_panel).getVisibility());
    }

    /** Taps the activate button and accepts its dialog; returns the settings screen it opened. */
    private ShadowActivity.IntentForResult activate() {
        activity.findViewById(R.id.activate_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click, so that the started intent is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pagesAskForOverlayAndAccessibilityThenShowDone() throws Exception {
        TestSupport.resetSingletons();
        // Overlay drawing starts out not allowed, so page 1 has something to ask for.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertPanels(View.VISIBLE, View.GONE, View.GONE);

        int[] titles = {R.string.tutorial_title_1, R.string.tutorial_title_2, R.string.tutorial_title_3, R.string.tutorial_title_4};
        // Page 0 is skipped. Each later fragment is found by the pager adapter's
        // "android:switcher:<pager id>:<position>" tag.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            settle();
            View view = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
            assertEquals(activity.getString(titles[page]),
                    ((TextView) view.findViewById(R.id.title)).getText().toString());
            String url = shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl();
            activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }

        pager.setCurrentItem(1);
        assertPanels(View.GONE, View.VISIBLE, View.GONE);
        // The quit button moves page 1 on to page 2, where the indicator replaces the settings
        // panel.
        activity.findViewById(R.id.quit_button).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertPanels(View.VISIBLE, View.GONE, View.GONE);
        // Back returns to page 1, whose activate button asks for the overlay permission.
        activity.onBackPressed();
        ShadowActivity.IntentForResult overlay = activate();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The permission is granted before a CANCELED result is delivered. copy_popup_activated
        // still becomes true, so the activity checks the permission itself rather than the result
        // code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("copy_popup_activated", false));
        assertPanels(View.VISIBLE, View.GONE, View.GONE);

        pager.setCurrentItem(3);
        // Recreating keeps page 3, and that page shows the settings panel again.
        activity = controller.recreate().get();
        pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        assertPanels(View.GONE, View.VISIBLE, View.GONE);
        ShadowActivity.IntentForResult accessibility = activate();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.getAction());
        Robolectric.buildService(PasteService.class).create();
        // With a PasteService created, the accessibility result (again CANCELED) leaves only the
        // done panel visible.
        shadowOf(activity).receiveResult(accessibility.intent, Activity.RESULT_CANCELED, null);
        assertPanels(View.GONE, View.GONE, View.VISIBLE);
        activity.findViewById(R.id.done_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
