package com.meldator.corp.copytools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.meldator.corp.copytools.clipboard.ClipboardPopupActivity;
import com.meldator.corp.easycopyplus.R;

/**
 * Builds the notification with id 888: the plain one of the foreground ClipboardService and the
 * paste one PasteService shows while an editable field has focus. A tap and a dismissal come back
 * here as broadcasts, since PasteService listens only on LocalBroadcastManager, which a
 * PendingIntent cannot reach; this receiver relays them there, and a tap also opens the paste
 * popup.
 */
public class PasteNotifManager extends BroadcastReceiver {

    private static final String ACTION_SHOW_PASTE_POPUP = "com.meldator.corp.copytools.ACTION_SHOW_PASTE_POPUP";
    private static final String ACTION_NOTIF_DISMISS = "com.meldator.corp.copytools.ACTION_NOTIF_DISMISS";
    private static final String CHANNEL_ID = "copytools";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SHOW_PASTE_POPUP.equals(intent.getAction())) {
            context.startActivity(new Intent(context, ClipboardPopupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent.getAction()));
    }

    /**
     * With pasteMode the notification shows the clip text to paste and can be dismissed;
     * otherwise it is the plain notification of the running service.
     */
    public static Notification buildNotification(Context context, String text, boolean pasteMode) {
        // From Android O a notification needs a channel; low importance, so it makes no sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(relayIntent(context, ACTION_SHOW_PASTE_POPUP));
        if (pasteMode) {
            builder.setContentTitle(context.getString(R.string.notif_paste_title))
                    .setContentText(text)
                    .setDeleteIntent(relayIntent(context, ACTION_NOTIF_DISMISS));
        } else {
            builder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notif_text));
        }
        return builder.build();
    }

    private static PendingIntent relayIntent(Context context, String action) {
        Intent intent = new Intent(context, PasteNotifManager.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
