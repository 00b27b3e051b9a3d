/*
 * Static helpers in four groups. Analytics hits go through the application's default Tracker, and
 * the app must be a MainApplication. Density and screen-size lookups give pixel values. Plain text
 * is copied to the clipboard. Text is classified with the android.util.Patterns expressions. There
 * are also checks for the overlay permission, usage-stats access and the foreground preference.
 * None of them keeps state, so they can be called in any order.
 */
package com.meldator.corp.copytools.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import com.meldator.corp.copytools.MainApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * The application must be a MainApplication or the cast throws ClassCastException, and the
     * same holds for the other two send methods.
     */
    public static void sendEvent(Application application, String category, String action) {
        Tracker tracker = ((MainApplication) application).getDefaultTracker();

        HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);

        tracker.send(hb.build());
    }

    public static void sendScreenView(Application application, String view) {
        Tracker tracker = ((MainApplication) application).getDefaultTracker();

        // The screen name is set on the tracker itself, so later hits from this tracker carry it
        // as well.
        tracker.setScreenName(view);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendTiming(Application application, String category, String name, long timing) {
        Tracker tracker = ((MainApplication) application).getDefaultTracker();
        // timing is sent as the hit's value and name as its variable, grouped under category.
        HitBuilders.TimingBuilder hb = new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(timing)
                .setVariable(name);

        tracker.send(hb.build());
    }

    public static int dpToPx(Context ctx, int dp) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5, where plain truncation would give 4.
        return (int) (dp * dm.density + 0.5);
    }

    public static int getScreenWidth(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the passed object with the default display's current size in pixels,
        // and the height method does the same.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static void copyText(Context context, String value, String label) {
        // A null value leaves the clipboard untouched, but an empty string is still copied.
        if (value == null) return;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, value);
        clipboard.setPrimaryClip(clipData);
    }

    public static void copyTextBypassed(Context context, String value) {
        // Uses the fixed label ec_bypass in place of a caller-supplied one.
        copyText(context, value, "ec_bypass");
    }

    public static boolean isEmail(String input) {
        // Input is trimmed before matching, so surrounding spaces are allowed, but a null input
        // throws NullPointerException; isPhone and isWebUrlOrIp behave the same.
        CharSequence trimmedEmail = input.trim();
        return !TextUtils.isEmpty(trimmedEmail)
                && Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches();
    }

    public static boolean isPhone(String input) {
        CharSequence trimmedPhone = input.trim();
        return !TextUtils.isEmpty(trimmedPhone)
                && Patterns.PHONE.matcher(trimmedPhone).matches();
    }

    /**
     * Returns the first substring anywhere in input that the pattern matches, or null when none
     * does; unlike the is methods, there is no trimming and no whole-string match.
     */
    public static String findFirstMatch(String input, Pattern pattern) {
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }

    public static String findPhone(String input) {
        return findFirstMatch(input, Patterns.PHONE);
    }

    /**
     * A web URL takes priority, and the IP pattern is tried only when no URL is found anywhere in
     * the input.
     */
    public static String findUrlOrIp(String input) {
        String url =  findFirstMatch(input, Patterns.WEB_URL);
        if (url == null) {
            return findFirstMatch(input, Patterns.IP_ADDRESS);
        } else {
            return url;
        }
    }

    public static boolean isWebUrlOrIp(String input) {
        CharSequence trimmedWeb = input.trim();
        // True only when the whole trimmed text is a web URL or an IP address.
        return !TextUtils.isEmpty(trimmedWeb)
                && (Patterns.WEB_URL.matcher(trimmedWeb).matches()
                || Patterns.IP_ADDRESS.matcher(trimmedWeb).matches());
    }

    /**
     * TargetApi only silences lint, so callers must check for API 23 or above themselves before
     * calling this.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static boolean hasUsageStatsAccess(Context context) {
        // Looks up this app's own uid and asks AppOpsManager for the usage-stats mode; only
        // MODE_ALLOWED counts, so default, ignored or errored modes all return false.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.uid, appInfo.packageName);
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            // The package name comes from the context itself, so this branch covers only a failed
            // lookup.
            return false;
        }
    }

    public static boolean isForegroundEnabled(Context context){
        // Below API 26 the foreground_activated preference decides, and it counts as true when
        // unset; from API 26 on the result is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean("foreground_activated", true);
        } else {
            return true;
        }
    }
}
