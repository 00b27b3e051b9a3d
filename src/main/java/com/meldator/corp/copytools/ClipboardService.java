/*
 * Runs as a background or foreground service that listens for primary clipboard changes, shows a
 * floating copy popup over other apps and saves copied text to the clip store. Each change is
 * debounced against lastCopyTime and turned from HTML into plain text. After a 50 ms delay it is
 * checked against the blacklist, broadcast locally, and passed to handleClip unless its label is
 * "ec_bypass". handleClip uses the clip label and the preferences to decide whether to show the
 * popup and whether to create or update clipItem. A worker thread then saves clipItem, refreshes
 * the popup and broadcasts a database change.
 */
package com.meldator.corp.copytools;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.ui.CopyPopupView;
import com.meldator.corp.copytools.utils.BlacklistChecker;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

import java.util.Date;

public class ClipboardService extends Service {
    /**
     * Wall-clock time of the last clip that reached handleClip without the "ec_update" label. It
     * is used both to ignore changes within one second and to time the popup launch.
     */
    private long lastCopyTime = 0;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private CopyPopupView popup;
    /**
     * The clip last saved or being saved. It is updated in place when the next clip carries the
     * "ec_update" label.
     */
    private Clip clipItem;
    /**
     * True while the popup view is attached to the window manager. It stops the view from being
     * added twice and from being removed when it is already detached.
     */
    private boolean popupShowing;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("copytools", "Copy service creating");
        popupShowing = false;

        if (clipListener == null) {
            clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

                @Override
                public void onPrimaryClipChanged() {

                    final long date = System.currentTimeMillis();

                    // Changes within 1000 ms of lastCopyTime are dropped. For example, if a clip
                    // was handled at 5,000 ms, a change at 5,800 ms is ignored, while one at 6,001
                    // ms gives 1,001 > 1000 and goes through.
                    if (date - lastCopyTime > 1000) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = clipboard.getPrimaryClip();

                        if (clip != null) {
                            final CharSequence label = clip.getDescription().getLabel();
                            // Only the first item of the clip is read. Literal "&#10;" newline
                            // entities are turned into <br/> before Html.fromHtml, so they come
                            // out as line breaks in the plain text.
                            String clipHtml = clip.getItemAt(0).coerceToHtmlText(ClipboardService.this);
                            final String text = Html.fromHtml(clipHtml.replaceAll("&#10;", "<br/>")).toString();
                            // Empty or whitespace-only text is ignored entirely.
                            if (text != null && !"".equals(text.trim())) {

                                // handle the new clip after a short delay
                                Handler mainHandler = new Handler();
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!BlacklistChecker.isBlacklistedRunning(ClipboardService.this.getApplicationContext())) {

                                            // notify local listeners of the new clipboard text
                                            Intent intent = new Intent("EASYCOPY_CLIPBOARD_UPDATE");
                                            intent.putExtra("CLIPBOARD_TEXT", text);
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                            // Clips labelled "ec_bypass" are still broadcast, but
                                            // they skip the popup and saving.
                                            if (label == null || !"ec_bypass".equals(label.toString())) {
                                                handleClip(label, text, date);
                                            }
                                        }
                                    }
                                }, 50);
                            }
                        }
                    }

                }
            };
        }
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Removing first keeps the same listener from being registered twice.
        clipboard.removePrimaryClipChangedListener(clipListener);
        clipboard.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("copytools", "Copy service starting");
        if (CommonUtils.isForegroundEnabled(this))
            startForeground(888, PasteNotifManager.buildNotification(ClipboardService.this, null, false));
        else
            stopForeground(true);
        // START_STICKY asks the system to recreate the service after it is killed. That reruns
        // onCreate, which registers the listener again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (popup != null) {
            // Lets the popup take its view off the window manager if it is still showing, before
            // the references are cleared.
            popup.onDismissed();
        }
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        clipListener = null;
        popup = null;
        Log.d("copytools", "Copy service stopped");
    }

    private void handleClip(CharSequence label, final String text, long date) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Clips labelled "ec_update" refresh the stored item without resetting the debounce time
        // or showing the popup.
        if (!"ec_update".equals(label != null ? label.toString() : null)) {
            lastCopyTime = date;
            if (pref.getBoolean("copy_popup_activated", true)) {
                KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
                // No popup is shown while the lock screen restricts input.
                if (!km.inKeyguardRestrictedInputMode()) {
                    showPopup(text);
                }
            }
        }

        // Saving needs the clipboard preference on and a label other than "ec_dont_save".
        // Otherwise clipItem is cleared, so a later "ec_update" clip starts a new item.
        if (pref.getBoolean("clipboard_activated", true) &&
                (label == null || !"ec_dont_save".equals(label.toString()))) {
            final boolean isUpdated = label != null && "ec_update".equals(label.toString());
            // An "ec_update" clip overwrites the text and date of the current item instead of
            // creating a new one. If there is no current item, it falls back to a new Clip.
            if (clipItem != null && isUpdated) {
                clipItem.setText(text);
                clipItem.setDate(new Date().getTime());
            } else {
                clipItem = new Clip(text, false);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Store access runs off the main thread, and the returned clip replaces
                    // clipItem. The popup is updated on its view's next animation frame, because
                    // views must be touched on the UI thread.
                    clipItem = ClipStore.getInstance(getApplicationContext()).saveClip(clipItem, false);
                    if (popup != null) {
                        popup.getContainer().postOnAnimation(new Runnable() {
                            @Override
                            public void run() {
                                // popup may have been cleared by onDestroy between posting this
                                // runnable and running it.
                                if (popup != null)
                                    popup.setClip(clipItem);
                            }
                        });
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("db_clip_modification"));
                }
            }).start();
        } else {
            clipItem = null;
        }
    }

    private void showPopup(String text) {
        if (!popupShowing){
            // From API 23 the overlay permission is required. Without it, the popup preference is
            // switched off so later clips stop trying, and a toast tells the user why.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CommonUtils.canDrawOverlays(this)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("copy_popup_activated", false).apply();
                Toast.makeText(this, R.string.copy_popup_overlay_error_toast, Toast.LENGTH_LONG).show();
                return;
            }

            popupShowing = true;
            // The popup view is created once and reused; later copies only replace its text.
            if (popup == null) {
                popup = new CopyPopupView(this, text) {
                    @Override
                    public void onAction(String action, String value) {
                        CommonUtils.sendEvent(ClipboardService.this.getApplication(), action, value);
                    }

                    @Override
                    public void onDismissed() {
                        if (popupShowing)
                            ((WindowManager) ClipboardService.this.getSystemService(WINDOW_SERVICE)).removeViewImmediate(getContainer());
                        popupShowing = false;
                    }
                };
            } else {
                popup.updateText(text);

            }
            // Clears any clip left from the previous copy. handleClip's save thread sets the new
            // clip once it is saved.
            popup.setClip(null);
            final View theView = popup.getContainer();
            // API 26 and later need TYPE_APPLICATION_OVERLAY for app windows drawn over other
            // apps, and older releases use TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // The popup is full width and content height, anchored at the bottom.
            // FLAG_NOT_TOUCH_MODAL passes touches outside the popup to the windows behind it, and
            // FLAG_WATCH_OUTSIDE_TOUCH still reports those touches to the popup.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(theView, params);

            // Time from the copy to the popup being added. lastCopyTime holds the time captured
            // when the clipboard changed, so this includes the 50 ms delay and the popup setup.
            long copyLaunchTime = System.currentTimeMillis() - lastCopyTime;
            CommonUtils.sendTiming(getApplication(), "POPUP_TIMING", "POPUP_OPEN", copyLaunchTime);
            Log.d("copytools", "DURATION launch time : " + copyLaunchTime);
        }
    }


}
