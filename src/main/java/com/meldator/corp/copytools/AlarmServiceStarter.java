/*
 * Starts, stops and periodically restarts the clipboard-watching service through an inexact
 * repeating alarm whose broadcast comes back to this receiver. scheduleAlarm starts the service
 * and arms the alarm. Each alarm delivery calls restartService, which stops the service and starts
 * it again. cancelAlarm stops the service and removes the alarm. On API 26 and later the service
 * is started as a foreground service.
 */
package com.meldator.corp.copytools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.meldator.corp.copytools.utils.CommonUtils;

public class AlarmServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("copytools", "Alarm trying to restart service");
        restartService(context);
    }

    public static void restartService(Context context) {
        Intent copyServiceIntent = new Intent(context, ClipboardService.class);
        // stop the service first so that it is started fresh
        context.stopService(copyServiceIntent);
        // API 26 and later use startForegroundService, and older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(copyServiceIntent);
        else
            context.startService(copyServiceIntent);
    }

    public static void startService(Context context) {
        Intent copyServiceIntent = new Intent(context, ClipboardService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(copyServiceIntent);
        else
            context.startService(copyServiceIntent);
    }

    public static void stopService(Context context) {
        Intent copyServiceIntent = new Intent(context, ClipboardService.class);
        context.stopService(copyServiceIntent);
    }

    public static void scheduleAlarm(Context context) {
        startService(context);

        // schedule a restart every 30 min, or once a day when running in foreground
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmServiceStarter.class);
        // Request code 0 with the same explicit intent matches the PendingIntent built in
        // cancelAlarm, so that AlarmManager.cancel finds and removes this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // The interval is in milliseconds: 30 * 60 * 1000 = 1,800,000 (30 min), and the foreground
        // branch uses 24 * 60 * 60 * 1000 = 86,400,000 (one day). Both products fit in an int
        // before widening to long.
        long triggerTime = 30 * 60 * 1000;
        if(CommonUtils.isForegroundEnabled(context))
            triggerTime = 24 * 60 * 60 * 1000;

        // Set the alarm here.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + triggerTime,
                triggerTime, pendingIntent);
    }

    public static void cancelAlarm(Context context)  {
        stopService(context);

        // cancel the scheduled alarm
        Intent intent = new Intent(context, AlarmServiceStarter.class);
        // This must match the PendingIntent from scheduleAlarm (same component, request code 0),
        // or the cancel call will not find the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
