/*
 * Walks from the main settings into the launcher parameters page, opens one launcher's sub-page,
 * and picks a field from the generic field dialog. It then builds that launcher's intent through
 * LauncherRegistry to see where the text ends up. setUp gives each test fresh singletons and a new
 * SettingsActivity. clickRow always searches whichever fragment currently fills R.id.container, so
 * the calls must follow the on-screen navigation order.
 */
package com.meldator.corp.copytools.settings.launchers;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherParamsFragmentTest {

    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
    }

    private void clickRow(int titleRes) throws InterruptedException {
        // Looks the list up through the fragment in R.id.container each time, since every click
        // can replace that fragment.
        ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Skips any adapter item that is not a Preference, and compares titles as strings
            // against the resource text.
            if (adapter.getItem(i) instanceof Preference && app.getString(titleRes).equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                // The shadow's performItemClick works by position, so it needs no child view for
                // the row.
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        // Reaching here means no row had that title; the error names it so that a wrong navigation
        // step is easy to spot.
        throw new AssertionError("no row " + app.getString(titleRes));
    }

    /**
     * Opens the launcher's page and then its field row, and clicks the choice in the dialog.
     * Pressing back returns to the parameters page, so the next call starts from the same place.
     * The intent is built only after the choice has been saved by leaving.
     */
    private Intent chooseParam(int launcherTitleRes, int choice, String key, String text) throws InterruptedException {
        clickRow(launcherTitleRes);
        clickRow(R.string.launcher_param_generic_field_title);
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choice);
        settle();
        activity.onBackPressed();
        settle();
        return LauncherRegistry.getLauncher(app, key).createIntent(app, text, true);
    }

    @Test
    public void aChosenFieldChangesWhereTheLaunchersPutTheText() throws Exception {
        // Opens the parameters page once; each chooseParam call leaves the screen back on it.
        clickRow(R.string.main_pref_actions_params_title);

        Intent calendar = chooseParam(R.string.launcher_cal_pref_title, 2, "CALENDAR", "Lunch");
        // Choice 2 for CALENDAR puts the text in eventLocation and leaves title unset.
        assertEquals("Lunch", calendar.getStringExtra("eventLocation"));
        assertNull(calendar.getStringExtra("title"));

        Intent email = chooseParam(R.string.launcher_email_pref_title, 1, "EMAIL", "Lunch");
        // Choice 1 for EMAIL puts the text into the data URI, giving "mailto:Lunch".
        assertEquals("mailto:Lunch", email.getDataString());

        Intent sms = chooseParam(R.string.launcher_sms_pref_title, 2, "SMS", "+1 555 0100");
        // Choice 2 for SMS leaves the data as a bare "sms:" and carries the number text in
        // sms_body instead.
        assertEquals("sms:", sms.getDataString());
        assertEquals("+1 555 0100", sms.getStringExtra("sms_body"));
    }
}
