/*
 * Watches other apps through accessibility events and keeps notification 888 posted while an
 * input-focused node that accepts paste is on screen. It also pastes into that node when asked by
 * a local broadcast. onCreate registers the receivers and loads the initial flags and clipboard
 * text, and onDestroy unregisters them and resets the preference flags. The event callback and
 * both receivers share the instance flags; notificationShown guards the notify and cancel calls.
 * The pasting flag makes onAccessibilityEvent ignore events raised while a paste runs.
 */
package com.meldator.corp.copytools;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

public class PasteService extends AccessibilityService {

    private PasteCommandReceiver clipboardReceiver;
    private ScreenOffReceiver screenOffReceiver;
    /**
     * Mirrors the "paste_menu_activated" preference; while false, every event only dismisses the
     * notification.
     */
    private boolean pasteMenuEnabled = false;
    /**
     * Tracks whether the active paste notification is posted; showNotification and
     * dismissNotification act only when it is false and true respectively.
     */
    private boolean notificationShown = false;
    /**
     * True only for the duration of a paste in PasteCommandReceiver, so focus changes caused by
     * the paste do not toggle the notification.
     */
    private boolean pasting = false;
    /**
     * When true, dismissing swaps in the inactive notification variant instead of cancelling id
     * 888.
     */
    private boolean foreground = false;
    /**
     * Text handed to the notification builder; null until a clip exists in ClipStore or an update
     * broadcast arrives.
     */
    private String clipboardText = null;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (pasting) {
            return;
        }
        if (!pasteMenuEnabled) {
            dismissNotification();
            return;
        }
        // String.valueOf turns a null package name into "null", so this check cannot throw.
        if (String.valueOf(event.getPackageName()).contains(getPackageName())) {
            // no clipboard overlay on our activities
            dismissNotification();
            return;
        }

        // Search for editable node
        AccessibilityNodeInfoCompat editableNode = findEditableNode(true);
        if (editableNode != null) {
            showNotification();
        } else {
            dismissNotification();
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Save accessibility creation in app prefs
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        final String ACCESSIBILITY_CREATED_FLAG = "accessibility_service_has_been_created";
        // Only the first creation, or the first one after onDestroy removed the flag, switches the
        // paste menu on by default.
        if (!sharedPreferences.getBoolean(ACCESSIBILITY_CREATED_FLAG, false)) {
            // first time accessibility service is activating
            prefEditor.putBoolean("paste_menu_activated", true);
            prefEditor.putBoolean(ACCESSIBILITY_CREATED_FLAG, true);

            CommonUtils.sendEvent(getApplication(), "MAIN_ACTIONS", "ACCESSIBILITY_ACTIVATED");
        }
        prefEditor.putBoolean("accessibility_activated", true).apply();

        // Register clipboard updates receiver
        clipboardReceiver = new PasteCommandReceiver();
        IntentFilter clipboardFilter = new IntentFilter("EASYCOPY_PASTE");
        clipboardFilter.addAction("EASYCOPY_CLIPBOARD_UPDATE");
        clipboardFilter.addAction("EASYCOPY_UPDATE_FOREGROUND");
        clipboardFilter.addAction("EASYCOPY_UPDATE_PASTEFN");
        clipboardFilter.addAction("com.meldator.corp.copytools.ACTION_SHOW_PASTE_POPUP");
        clipboardFilter.addAction("com.meldator.corp.copytools.ACTION_NOTIF_DISMISS");
        // Local broadcasts only reach this receiver from inside the same process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(clipboardReceiver, clipboardFilter);

        // Hide notification when screen goes off
        screenOffReceiver = new ScreenOffReceiver();
        final IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffFilter);

        // Init state
        foreground = CommonUtils.isForegroundEnabled(this);
        // Read after the first-run block has applied its edit, so a first activation sees true
        // here.
        pasteMenuEnabled = sharedPreferences.getBoolean("paste_menu_activated", false);
        Clip newestClip = ClipStore.getInstance(this).getNewestClip();
        if (newestClip != null) clipboardText = newestClip.getText();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(clipboardReceiver);
        unregisterReceiver(screenOffReceiver);

        // Save accessibility registration in preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Removing the created flag only while the menu was on means the next onCreate turns it
        // back on. If the user had switched it off, the flag stays and the menu stays off.
        if (sharedPreferences.getBoolean("paste_menu_activated", false)) {
            prefEditor.remove("accessibility_service_has_been_created");
        }
        prefEditor.putBoolean("accessibility_activated", false)
                .putBoolean("paste_menu_activated", false).apply();
        super.onDestroy();
    }

    private void showNotification() {
        // Without this guard every accessibility event would re-post the notification.
        if (!notificationShown) {
            // First, update var, because below code may call back again onAccessibilityEvent
            notificationShown = true;

            // Show new notification
            Notification notification = PasteNotifManager.buildNotification(this, clipboardText, true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(888, notification);
        }
    }

    private void dismissNotification() {
        if (notificationShown) {
            // Cancel notification
            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            // Dismissing here means leaving the active state: id 888 is either replaced with the
            // non-active build or cancelled.
            if (foreground) {
                // Show notification in foreground var is true
                notificationManager.notify(888, PasteNotifManager.buildNotification(this, clipboardText, false));
            } else {
                // Cancel notification when foreground var is false
                notificationManager.cancel(888);
            }
            notificationShown = false;
        }
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Hide the paste notification when screen gets off
                dismissNotification();
            }
        }
    }

    private class PasteCommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("EASYCOPY_CLIPBOARD_UPDATE".equals(intent.getAction())) {
                // Pasting service stores the last clipboard text
                clipboardText = intent.getStringExtra("CLIPBOARD_TEXT");
                // If the notification is shown, refresh it with the new clipboard text
                if (notificationShown) {
                    // Clearing the flag first lets showNotification pass its guard and re-post
                    // with the new text.
                    notificationShown = false;
                    showNotification();
                }
                return;
            } else if("EASYCOPY_UPDATE_FOREGROUND".equals(intent.getAction())) {
                // Stores if notification should stay after pasting
                foreground = CommonUtils.isForegroundEnabled(context);
                return;
            } else if ("EASYCOPY_UPDATE_PASTEFN".equals(intent.getAction())) {
                // Force redefine if paste function is enabled
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                pasteMenuEnabled = sharedPreferences.getBoolean("paste_menu_activated", false);
                // If disabled force hiding notif
                if (!pasteMenuEnabled) {
                    // Forced to true so dismissNotification passes its guard even when nothing was
                    // shown, making sure id 888 is cancelled or replaced.
                    notificationShown = true;
                    dismissNotification();
                }
                return;
            } else if ("com.meldator.corp.copytools.ACTION_SHOW_PASTE_POPUP".equals(intent.getAction())) {
                // User clicked on menu, the paste notification ends now
                dismissNotification();
                return;
            } else if ("com.meldator.corp.copytools.ACTION_NOTIF_DISMISS".equals(intent.getAction())) {
                // User dismissed notification
                notificationShown = false;
                return;
            }

            // Every action not handled above, such as EASYCOPY_PASTE, reaches this point. The
            // extra only gates the paste, since ACTION_PASTE inserts the system clipboard content.
            final String pasteText = intent.getStringExtra("PASTE_TEXT");
            if (pasteText != null) {
                pasting = true;
                boolean pasted = false;
                // Paste requested, try to paste in focused view
                AccessibilityNodeInfoCompat editableNode = findEditableNode(false);
                if (editableNode != null) {
                    Log.d("copytools", "Trying to paste from " + editableNode.getPackageName());
                    // Focus the node, then look up the input-focused node again
                    editableNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                    AccessibilityNodeInfoCompat pasteNode = editableNode.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    if (pasteNode != null) {
                        // pasteNode is the suited node to paste into, paste content
                        Log.d("copytools", "Pasting from " + pasteNode.getPackageName());
                        pasteNode.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                        pasted = true;

                        final String pastedCategory = intent.getStringExtra("PASTE_CATEGORY");
                        final String eventPrefix = intent.getStringExtra("PASTE_PREFIX");
                        // The label is prefix plus "ACTION_PASTE": prefix "NOTIF_" gives
                        // "NOTIF_ACTION_PASTE", and a missing prefix gives "nullACTION_PASTE"
                        // through string concatenation.
                        CommonUtils.sendEvent(PasteService.this.getApplication(), pastedCategory, eventPrefix + "ACTION_PASTE");
                        pasteNode.recycle();
                    }
                    editableNode.recycle();
                }
                // Shown when no focused paste-capable node was found or the refocus lookup
                // returned null.
                if (!pasted) {
                    Toast.makeText(getApplicationContext(), R.string.clipboard_old_apis_copy_notif, Toast.LENGTH_SHORT).show();
                }
                pasting = false;
            }
        }
    }

    /**
     * Returns the input-focused node of the active window only if it accepts paste, otherwise
     * null. With uiChanged true the node is recycled before returning, so callers may only test
     * the result for null.
     */
    private AccessibilityNodeInfoCompat findEditableNode(boolean uiChanged) {
        AccessibilityNodeInfoCompat editableNode = null;
        AccessibilityNodeInfo rootNode;
        try {
            // A NullPointerException from the root lookup is treated like having no window.
            rootNode = getRootInActiveWindow();
        } catch (NullPointerException npe) {
            return null;
        }
        if (rootNode != null) {
            editableNode = new AccessibilityNodeInfoCompat(rootNode).findFocus(AccessibilityNodeInfo.FOCUS_INPUT);

            // Check if node found is editable, if yes, we can paste
            if (editableNode != null) {
                boolean isEditable;
                // From API 18 the paste action bit decides. Before that the class name is guessed:
                // "android.widget.EditText" contains "edit", and "android.widget.TextView" also
                // matches through "text".
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isEditable = (editableNode.getActions() & AccessibilityNodeInfo.ACTION_PASTE) == AccessibilityNodeInfo.ACTION_PASTE;
                } else {
                    // Support for Android 4.1: guess from the class name
                    CharSequence className = editableNode.getClassName();
                    final String lowerClassName = className.toString().toLowerCase();
                    isEditable = lowerClassName.contains("edit") || lowerClassName.contains("text");
                }
                if (uiChanged) {
                    editableNode.recycle();
                }

                if (isEditable) {
                    return editableNode;
                }
            }
        }
        return null;
    }
}
