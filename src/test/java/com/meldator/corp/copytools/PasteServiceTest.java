/*
 * Exercises PasteService, an accessibility service, in two ways: it feeds the service focus events
 * while a fake active window reports a chosen focused node, and it sends local broadcasts for
 * clipboard updates and paste requests. When the focused node offers ACTION_PASTE, notification
 * 888 shows a clip, and the popup opened from that notification pastes the picked clip into the
 * node. setUp stores a clip before it creates the service, so the notification has text to show.
 * tearDown destroys the service after each test.
 */
package com.meldator.corp.copytools;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.meldator.corp.copytools.clipboard.ClipboardPopupActivity;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.easycopyplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasteServiceTest {

    private Application app;
    private ServiceController<PasteService> controller;
    private PasteService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared before the store and the broadcast manager are first used, so
        // the service works with this test's instances.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ClipStore.getInstance(app).saveClip(new Clip("paste me", false), false);
        controller = Robolectric.buildService(PasteService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void focusChanged(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private AccessibilityNodeInfo focus(final AccessibilityNodeInfo field) {
        // Wraps the node in a root whose findFocus returns it; passing null leaves no active
        // window at all.
        shadowOf(service).setRootInActiveWindow(field == null ? null : new AccessibilityNodeInfo() {
            @Override
            public AccessibilityNodeInfo findFocus(int focus) {
                return field;
            }
        });
        return field;
    }

    private String notificationText() {
        // Reads the text of notification 888, the id the service posts under.
        return notifications.getNotification(888).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void theNotificationFollowsFieldsAndClipsAndAPasteWithoutFieldToasts() throws Exception {
        // A focused node without ACTION_PASTE gets no notification.
        focus(new AccessibilityNodeInfo());
        focusChanged("com.example.notes");
        assertNull(notifications.getNotification(888));

        AccessibilityNodeInfo field = new AccessibilityNodeInfo();
        field.addAction(AccessibilityNodeInfo.ACTION_PASTE);
        focus(field);
        focusChanged("com.example.notes");
        // sendBroadcastSync delivers at once, so the clipboard update puts the new text in the
        // notification without any idling.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("EASYCOPY_CLIPBOARD_UPDATE").putExtra("CLIPBOARD_TEXT", "newer"));
        assertEquals("newer", notificationText());

        // When focus moves into this app's own package, the clip text is replaced by the generic
        // notif_text.
        focusChanged(app.getPackageName());
        assertEquals(app.getString(R.string.notif_text), notificationText());

        // With no active window there is no field to paste into, so the paste request ends in a
        // toast instead.
        focus(null);
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("EASYCOPY_PASTE").putExtra("PASTE_TEXT", "newer"));
        assertEquals(app.getString(R.string.clipboard_old_apis_copy_notif), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFocusedFieldGetsTheNotificationAndThePopupsClipIsPastedIntoIt() throws Exception {
        // Here the root is the field itself, since findFocus on it returns the same node.
        AccessibilityNodeInfo field = focus(new AccessibilityNodeInfo() {
            @Override
            public AccessibilityNodeInfo findFocus(int focus) {
                return this;
            }
        });
        field.addAction(AccessibilityNodeInfo.ACTION_PASTE);

        focusChanged("com.example.notes");
        Notification notification = notifications.getNotification(888);
        assertEquals(app.getString(R.string.notif_paste_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("paste me", notification.extras.getString(Notification.EXTRA_TEXT));

        // Firing the content intent opens ClipboardPopupActivity and switches the text to
        // notif_text. A later focus on a node without paste leaves it that way.
        notification.contentIntent.send();
        settle();
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipboardPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        assertEquals(app.getString(R.string.notif_text), notificationText());
        focus(new AccessibilityNodeInfo());
        focusChanged("com.example.notes");
        assertEquals(app.getString(R.string.notif_text), notificationText());
        // Focus goes back to the field before the popup is built, so the paste has a target.
        focus(field);

        ActivityController<ClipboardPopupActivity> popup = Robolectric.buildActivity(ClipboardPopupActivity.class, popupIntent).setup();
        settle();
        // The buy button starts the market page for this package.
        popup.get().findViewById(R.id.buy_full_app).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // Picking row 0 copies the clip. After the popup pauses and settles, the clipboard holds
        // it and ACTION_PASTE has been performed on the field.
        popup.get().getClipList().findViewHolderForAdapterPosition(0).itemView.performClick();
        popup.pause();
        settle();
        assertEquals("paste me", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(field).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_PASTE));
    }
}
