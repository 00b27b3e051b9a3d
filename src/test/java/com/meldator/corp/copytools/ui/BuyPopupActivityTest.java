/*
 * Starts BuyPopupActivity with the extras the copy popup's buy action sends and works its dialog.
 * The positive button opens this app's market listing without finishing the activity. Pressing
 * back then finishes it and puts the copied text on the clipboard, labelled with the copy mode. A
 * second launch checks that cancelling the dialog also finishes the activity.
 */
package com.meldator.corp.copytools.ui;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyPopupActivityTest {

    /**
     * The application both builds the intent and receives the started market activity and the
     * clipboard contents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** As the copy popup's BUY action starts it. */
    private BuyPopupActivity start() throws Exception {
        Intent intent = new Intent(app, BuyPopupActivity.class)
                .putExtra("started_from_popup", true).putExtra("copied_text", "Meeting at 10:30")
                .putExtra("copy_mode", "ec_dont_save").putExtra("source_screen", "COPY_POPUP");
        BuyPopupActivity activity = Robolectric.buildActivity(BuyPopupActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void buyOpensTheMarketListingAndLeavingCopiesTheText() throws Exception {
        BuyPopupActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertFalse(activity.isFinishing());

        // Leaving after the listing is what finishes the activity and hands the text back to the
        // clipboard.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Meeting at 10:30", clip.getItemAt(0).getText().toString());
        assertEquals("ec_dont_save", clip.getDescription().getLabel().toString());

        activity = start();
        // cancel() dismisses the dialog without any button, and that alone finishes the fresh
        // activity.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertTrue(activity.isFinishing());
    }
}
