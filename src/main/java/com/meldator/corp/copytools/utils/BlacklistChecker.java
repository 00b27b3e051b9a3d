/*
 * Decides whether a blacklisted service or foreground app is active, using package-name sets kept
 * in the default shared preferences. isBlacklistedRunning first checks the BLACKLIST_SERVICES set
 * against running services active within the last second, then checks the BLACKLIST_APPS set
 * against the package currently in front. How the foreground package is found depends on the API
 * level: the running-task list before Lollipop, a reflected process-state field on Lollipop
 * itself, and usage statistics sorted newest first from Lollipop MR1 on. When a preference set is
 * missing, that check is skipped.
 */
package com.meldator.corp.copytools.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class BlacklistChecker
{
    public static boolean isBlacklistedRunning(Context context)
    {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Uptime is used because RunningServiceInfo.lastActivityTime is counted on the
        // SystemClock.uptimeMillis clock, so the difference computed later is milliseconds since
        // the service was last active.
        long currentTime = SystemClock.uptimeMillis();

        // At most 100 services are returned, so a blacklisted service beyond that cap is not seen.
        final List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(100);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // getStringSet returns the null default when the key was never saved, and that skips the
        // service check.
        Set<String> blacklistedItems = settings.getStringSet("BLACKLIST_SERVICES", null);
        if (blacklistedItems != null) {
            if (hasBlacklistedService(runningServices, blacklistedItems, currentTime)) {
                return true;
            }
        }

        // The same variable is reused for the app set, and it has the same null meaning.
        blacklistedItems = settings.getStringSet("BLACKLIST_APPS", null);
        if (blacklistedItems != null) {
            if (isBlacklistedForeground(context, blacklistedItems)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true on the first service that was active less than 1000 ms before currentTime and
     * that either runs in the hard-coded process or belongs to a blacklisted package; for example,
     * currentTime 5200 with lastActivityTime 4500 gives 700 and qualifies, while 3000 gives 2200
     * and is skipped.
     */
    private static boolean hasBlacklistedService(List<ActivityManager.RunningServiceInfo> runningServices,
                                                 Set<String> blacklistedItems,
                                                 long currentTime)
    {
        for (final ActivityManager.RunningServiceInfo serviceInfo : runningServices) {

            if (currentTime - serviceInfo.lastActivityTime < 1000) {

                String name = serviceInfo.service.getPackageName();

                // The process-name match counts even when that package is absent from the
                // blacklist set.
                if ("com.lastpass.lpandroid".equals(serviceInfo.process) ||
                        blacklistedItems.contains(name)) {

                    // for pushbullet only its clipboard-related services count
                    if (name.equals("com.pushbullet.android")) {
                        // A service of this package with any other class does not return, so the
                        // scan goes on to later services.
                        String className = serviceInfo.service.getClassName();
                        if (className.equals("com.pushbullet.android.etc.ClipboardService") ||
                                className.equals("com.pushbullet.android.gcm.GcmService")) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isBlacklistedForeground(Context context, Set<String> blacklistedItems)
    {
        String foreground = "";

        // An empty set can match nothing, so the foreground lookup is skipped and the empty string
        // is compared instead.
        if (blacklistedItems.size() > 0) {
            foreground = getForegroundPackage(context);
        }

        return blacklistedItems.contains(foreground);
    }

    /**
     * Picks a lookup by API level: running tasks below 21, process state at exactly 21, and usage
     * stats at 22 and above.
     */
    private static String getForegroundPackage(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getPackageFromRunningTasks(context);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return getPackageFromProcesses(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getPackageFromUsageStats(context);
        } else {
            return null;
        }
    }

    /**
     * Sorts UsageStats by getLastTimeUsed in descending order; for times 900 and 500, compare
     * returns -1, so the 900 entry comes first.
     */
    private static class UsageStatsComparator implements Comparator
    {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        public int compare(Object left, Object right)
        {
            return compareLastTimeUsed((UsageStats)left, (UsageStats)right);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        public int compareLastTimeUsed(UsageStats left, UsageStats right)
        {
            return left.getLastTimeUsed() > right.getLastTimeUsed() ? -1 : (left.getLastTimeUsed() == right.getLastTimeUsed() ? 0 : 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static String getPackageFromUsageStats(Context context)
    {
        // Wall-clock time is used because usage-stats ranges are given in System.currentTimeMillis
        // units.
        long currentTime = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Queries daily buckets that overlap the last 1000 * 1000 ms, which is 1,000,000 ms or
        // about 16.7 minutes.
        List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                currentTime - 1000 * 1000, currentTime);

        // With no stats there is no candidate, and null is returned as the foreground package.
        if ((usageStats == null) || (usageStats.size() == 0)) {
            return null;
        }

        // After the newest-first sort, index 0 holds the most recently used package.
        Collections.sort(usageStats, new UsageStatsComparator());

        return usageStats.get(0).getPackageName();
    }

    private static String getPackageFromRunningTasks(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested, and the package of its top activity is taken as the
        // foreground one.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ComponentName componentInfo = tasks.get(0).topActivity;
        return componentInfo.getPackageName();
    }

    /**
     * Returns the first package of the first process at foreground importance, with no importance
     * reason, whose processState field equals 2; returns an empty string when nothing matches or
     * reflection fails.
     */
    private static String getPackageFromProcesses(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        try {
            // processState is read by reflection, and a lookup failure lands in the catch blocks
            // below.
            Field processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");
            List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            for (RunningAppProcessInfo process : processes) {
                // only consider foreground processes
                if (process.importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.importanceReasonCode != RunningAppProcessInfo.REASON_UNKNOWN) {
                    continue;
                }

                int state = processStateField.getInt(process);
                if (state == 2) {
                    String[] packages = process.pkgList;
                    if (packages != null) {
                        // A process that hosts several packages yields only its first one.
                        return packages[0];
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            // Either reflection failure is reported to Crashlytics, and the method then falls
            // through to the empty-string result.
            Crashlytics.logException(e);
        } catch (IllegalAccessException e) {
            Crashlytics.logException(e);
        }

        return "";
    }
}
