/*
 * Checks that the alarm scheduled by AlarmServiceStarter restarts ClipboardService: firing the
 * alarm's PendingIntent must stop the service and then start it again.
 */
package com.meldator.corp.copytools;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceStarterTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void theAlarmRestartsTheClipboardService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmServiceStarter.scheduleAlarm(app);
        // Scheduling may already start the service, so earlier starts are cleared and the start
        // checked below comes from the alarm.
        shadowOf(app).clearStartedServices();

        // Sends the scheduled alarm's PendingIntent, as the system would when the alarm fires.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        settle();

        Intent stopped = shadowOf(app).getNextStoppedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(ClipboardService.class.getName(), started.getComponent().getClassName());
    }
}
