/*
 * Checks that CommonUtils's screen view, event and timing calls each write one "Analytics" log
 * line, in call order.
 */
package com.meldator.corp.copytools;

import android.app.Application;

import com.meldator.corp.copytools.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void eventsScreenViewsAndTimingsGoThroughTheAppTracker() {
        Application app = RuntimeEnvironment.getApplication();
        CommonUtils.sendScreenView(app, "SETTINGS");
        CommonUtils.sendEvent(app, "MAIN_ACTIONS", "CLICK_BLACKLIST_SETTINGS");
        CommonUtils.sendTiming(app, "POPUP_TIMING", "POPUP_OPEN", 120);

        // The event and timing hits carry screenName=SETTINGS although no name was passed, so the
        // tracker adds the last screen view to later hits. Reordering the calls would change the
        // expected lines.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        assertEquals(3, hits.size());
        assertEquals("Hit: {hitType=screenview, screenName=SETTINGS}", hits.get(0).msg);
        assertEquals("Hit: {hitType=event, category=MAIN_ACTIONS, action=CLICK_BLACKLIST_SETTINGS, screenName=SETTINGS}", hits.get(1).msg);
        assertEquals("Hit: {hitType=timing, category=POPUP_TIMING, value=120, variable=POPUP_OPEN, screenName=SETTINGS}", hits.get(2).msg);
    }
}
