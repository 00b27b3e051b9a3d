/*
 * Robolectric tests of BlacklistChecker.isBlacklistedRunning, which reads lists of blacklisted
 * service and app packages from the default shared preferences. The first test feeds it one
 * running service at a time through the ActivityManager shadow. The second feeds it usage stats
 * through the UsageStatsManager shadow. Each checks which cases report a blacklisted app as
 * running.
 */
package com.meldator.corp.copytools.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlacklistCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the running services with one service whose last activity was idleMs of uptime ago,
     * then asks the checker.
     */
    private boolean withService(String pkg, String cls, String process, long idleMs) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(pkg, cls);
        info.process = process;
        info.lastActivityTime = SystemClock.uptimeMillis() - idleMs;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return BlacklistChecker.isBlacklistedRunning(app);
    }

    /**
     * Adds a daily usage record for pkg, last used at time.
     */
    private void used(String pkg, long time) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(time - 1000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    @Test
    public void recentlyActiveBlacklistedServicesCount() {
        // Before BLACKLIST_SERVICES is set, the same service does not count.
        assertFalse(withService("com.example.sync", "com.example.sync.Svc", "com.example.sync", 0));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("BLACKLIST_SERVICES",
                new HashSet<>(Arrays.asList("com.example.sync", "com.pushbullet.android"))).apply();

        // A listed service counts when last active 500 ms ago but not 1500 ms ago.
        assertTrue(withService("com.example.sync", "com.example.sync.Svc", "com.example.sync", 500));
        assertFalse(withService("com.example.sync", "com.example.sync.Svc", "com.example.sync", 1500));
        // An unlisted package does not count, but a service whose process is
        // com.lastpass.lpandroid does, though that name is not in the set.
        assertFalse(withService("com.example.other", "com.example.other.Svc", "com.example.other", 0));
        assertTrue(withService("com.example.other", "com.example.other.Svc", "com.lastpass.lpandroid", 0));
        // For the listed com.pushbullet.android, only the ClipboardService and gcm.GcmService
        // classes count, not every service in the package.
        assertFalse(withService("com.pushbullet.android", "com.pushbullet.android.Other", "p", 0));
        assertTrue(withService("com.pushbullet.android", "com.pushbullet.android.etc.ClipboardService", "p", 0));
        assertTrue(withService("com.pushbullet.android", "com.pushbullet.android.gcm.GcmService", "p", 0));
    }

    @Test
    public void onlyTheMostRecentlyUsedAppCounts() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("BLACKLIST_APPS", Collections.singleton("com.example.vault")).apply();
        // With no usage records the answer is false.
        assertFalse(BlacklistChecker.isBlacklistedRunning(app));
        long now = System.currentTimeMillis();
        // The vault, used after the browser, is the most recent app, so it counts; once the
        // browser is used later, it no longer does.
        used("com.example.browser", now - 20000);
        used("com.example.vault", now - 10000);
        assertTrue(BlacklistChecker.isBlacklistedRunning(app));
        used("com.example.browser", now - 5000);
        assertFalse(BlacklistChecker.isBlacklistedRunning(app));
    }
}
