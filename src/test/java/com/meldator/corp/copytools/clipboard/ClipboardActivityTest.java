/*
 * Exercises batch selection in the clipboard lists when the store holds more clips than a list has
 * loaded. setUp resets the singletons, stores 120 numbered clips and marks the user as
 * full-version with a check time one second old; the asserts expect 125 rows in all, five beyond
 * the ones added here. Each test opens an activity, drives its options menu through menu(), and
 * then checks the clipboard text, or the counts in the store and the adapter.
 */
package com.meldator.corp.copytools.clipboard;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meldator.corp.copytools.MainActivity;
import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Select-all in the full version reaches the rows the list has not loaded yet. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ClipStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        store = ClipStore.getInstance(app);
        // Dates 1000 to 1119 rise with the index, and the zero-padded text makes text order match
        // index order, so "clip 000" sorts first by text and "clip 119" last.
        for (int i = 0; i < 120; i++) {
            // An id of -1 marks an unsaved clip, so each save adds a new row.
            store.saveClip(new Clip(-1, String.format("clip %03d", i), false, false, 1000 + i, null), false);
        }
        // A recent check_time alongside is_full_user makes the activities behave as the full
        // version, which is what select-all beyond the loaded rows needs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_full_user", true)
                .putLong("check_time", System.currentTimeMillis() - 1000).commit();
    }

    /**
     * settle runs pending work after setup, so the list has loaded its first page before the
     * caller asserts on it.
     */
    private static <T extends ClipboardActivity> T start(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    /**
     * The item comes from the activity's own menu, so id must be one that activity inflated;
     * settle lets any background query from the action finish.
     */
    private static void menu(ClipboardActivity activity, int id) throws Exception {
        activity.onOptionsItemSelected(activity.getMenu().findItem(id));
        settle();
    }

    @Test
    public void selectAllCopiesEveryRowInTheStoredOrder() throws Exception {
        // The text sort chosen in MainActivity carries over to the popup opened next, as its first
        // row "clip 000" shows.
        menu(start(MainActivity.class), R.id.action_sort_by_text);

        ClipboardPopupActivity popup = start(ClipboardPopupActivity.class);
        // Only the first page of 50 rows is loaded, which is what makes the reach of select-all
        // beyond the adapter visible.
        assertEquals(50, popup.getAdapter().getItemCount());
        assertEquals("clip 000", popup.getAdapter().getItem(0).getText());
        menu(popup, R.id.action_batch_mode);
        menu(popup, R.id.action_select_all);
        assertEquals(50, popup.getAdapter().getSelectedItems().size());
        menu(popup, R.id.action_paste);

        String[] lines = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString().split("\n");
        // Every stored row is pasted, not just the 50 loaded: 125 lines in text order, with clip
        // 119 at index 119 because the padded texts sort by number, and the helper string as the
        // last line.
        assertEquals(125, lines.length);
        assertEquals("clip 119", lines[119]);
        assertEquals(popup.getString(R.string.clipboard_helper_1), lines[124]);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void selectAllDeletesUnloadedRowsAndUndoRestoresThem() throws Exception {
        MainActivity activity = start(MainActivity.class);
        menu(activity, R.id.action_batch_mode);
        menu(activity, R.id.action_select_all);
        // Deleting empties the store as well as the adapter, including the rows the list never
        // loaded.
        menu(activity, R.id.action_delete);
        assertEquals(0, activity.getAdapter().getItemCount());
        assertEquals(0, store.getClips(false).size());

        // The Snackbar's action button is the undo.
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        // Advancing the main looper by four seconds runs work scheduled within that time, so the
        // restored rows reach the store; the list reloads only its first page of 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(125, store.getClips(false).size());
        assertEquals(50, activity.getAdapter().getItemCount());
    }
}
