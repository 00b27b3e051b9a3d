/*
 * Tests BootAndUpgradeReceiver. With "activated" stored, a boot broadcast starts ClipboardService
 * and schedules an alarm that repeats once a day. A package-replaced broadcast sets "was_updated".
 * Without "activated", nothing is started or scheduled, but "was_updated" is still set. The first
 * test delivers through app.sendBroadcast, so the receiver must be registered for both actions.
 * The second calls onReceive directly on new receivers.
 */
package com.meldator.corp.copytools;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootAndUpgradeReceiverTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The default preferences the receiver reads "activated" from and writes "was_updated" to.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootReschedulesTheActivatedServiceAndAnUpgradeIsRecorded() throws Exception {
        // commit writes at once, so the flag is stored before the broadcast is sent.
        prefs.edit().putBoolean("activated", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();

        assertEquals(ClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // A boot on its own does not mark an upgrade.
        assertFalse(prefs.contains("was_updated"));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        settle();
        assertTrue(prefs.getBoolean("was_updated", false));
    }

    @Test
    public void nothingIsScheduledWhileTheServiceIsNotActivated() throws Exception {
        // No "activated" key is stored here, so the flag reads as false.
        new BootAndUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new BootAndUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms().getNextScheduledAlarm());
        // The upgrade flag is set whether or not the service is activated.
        assertTrue(prefs.getBoolean("was_updated", false));
    }
}
