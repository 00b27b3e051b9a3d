/*
 * Drives MainActivity under Robolectric through its menu, list rows, tag tabs, dialogs and
 * snackbar, then checks the results on screen and in the ClipStore singleton. setUp clears the
 * process-wide singletons before it fetches the store, so each test starts from an empty store
 * tied to that test's application. Clips are stored before start() builds the activity, so the
 * first load sees them. Most helpers call settle() after acting because saves, loads and deletes
 * can finish off the main thread and post back to it. Tests that skip fullUser() run unlicensed,
 * and there only the first five rows stay fully usable.
 */
package com.meldator.corp.copytools;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.tutorial.TutorialActivity;
import com.meldator.corp.copytools.ui.ClipboardHistoryAdapter;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application for the current test; the store and the default preferences used
     * below are bound to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ClipStore store;
    private Tag work, home;

    @Before
    public void setUp() throws Exception {
        // This must run before getInstance, or the store left by an earlier test, tied to that
        // test's application, would come back.
        TestSupport.resetSingletons();
        store = ClipStore.getInstance(app);
    }

    /** Stores "clip 000".., older than the default clips: tag Work on i%10==0, Home on i%10==5, starred on i%7==0. */
    private void storeClips(int n) {
        // The tags are saved first so they get ids. Work becomes tab 1 and Home tab 2, after the
        // all-clips tab. In the tag chooser spinner they sit at positions 1 and 2, after a no-tag
        // entry at 0.
        work = store.saveTag(new Tag(-1, "Work", null, 0xFF1E88E5));
        home = store.saveTag(new Tag(-1, "Home", null, 0xFF43A047));
        for (int i = 0; i < n; i++) {
            Tag tag = i % 10 == 0 ? work : i % 10 == 5 ? home : null;
            // Dates of 1000+i make higher numbers newer, so newest-first order runs clip 119, clip
            // 118, and so on. For n = 120, Work holds clips 0, 10, ..., 110 (12 clips), and of
            // those only 0 and 70 are starred.
            store.saveClip(new Clip(-1, String.format("clip %03d", i), i % 7 == 0, false, 1000 + i, tag), false);
        }
    }

    /** The state a successful licence check leaves. */
    private void fullUser() {
        // commit() rather than apply() writes the values synchronously, before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_full_user", true)
                .putLong("check_time", System.currentTimeMillis() - 1000).commit();
    }

    private static MainActivity start() throws Exception {
        // setup() runs create, start and resume and makes the window visible; settle() then lets
        // the first list load reach the adapter.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void menu(MainActivity activity, int id) throws Exception {
        // Calls the handler directly with the activity's own menu item, as a tap on the action bar
        // would.
        activity.onOptionsItemSelected(activity.getMenu().findItem(id));
        settle();
    }

    private static View row(MainActivity activity, int position) {
        // Scrolling plus a short idle makes the RecyclerView bind a holder for the position;
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        activity.getClipList().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.getClipList().findViewHolderForAdapterPosition(position).itemView;
    }

    private static AlertDialog dialog() {
        // This is the dialog Robolectric saw shown last. The cast assumes it is the app-compat
        // AlertDialog the activity just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) throws Exception {
        // Clicking the positive button runs the dialog's own listener, and settle() then lets the
        // save reach the store and the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String text(int position, MainActivity activity) {
        return activity.getAdapter().getItem(position).getText();
    }

    @Test
    public void firstStartListsTheDefaultClipsAndOpensTheTutorial() throws Exception {
        MainActivity activity = start();
        ClipboardHistoryAdapter adapter = activity.getAdapter();
        // A first start with an empty store lists the five helper clips. The set check does not
        // depend on their order.
        assertEquals(5, adapter.getItemCount());
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            texts.add(text(i, activity));
        }
        assertTrue(texts.contains(activity.getString(R.string.clipboard_helper_1)));
        assertTrue(texts.contains(activity.getString(R.string.clipboard_helper_5)));
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the store emptied, a second start lists no clips and does not start the tutorial
        // again.
        shadowOf(app).clearNextStartedActivities();
        store.deleteClips(true);
        assertEquals(0, start().getAdapter().getItemCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void listsNewestFirstPagesFiltersAndSorts() throws Exception {
        storeClips(120);
        MainActivity activity = start();
        ClipboardHistoryAdapter adapter = activity.getAdapter();
        // Only one page of 50 loads: the five default clips, which are newer than the stored ones,
        // then clip 119 down to clip 075 (45 clips).
        assertEquals(50, adapter.getItemCount());
        assertEquals("clip 119", text(5, activity));
        assertEquals("clip 075", text(49, activity));
        // Tapping a row copies its text to the system clipboard with the label checked below.
        row(activity, 0).performClick();
        ClipData copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals(text(0, activity), copied.getItemAt(0).getText().toString());
        assertEquals("ec_bypass", copied.getDescription().getLabel().toString());

        RecyclerView list = activity.getClipList();
        // Scrolling past the end of the first page loads the next one. The 5 defaults plus clip
        // 119 down to clip 025 (95 clips) make 100 rows.
        list.scrollToPosition(45);
        settle();
        list.scrollBy(0, 5000);
        settle();
        assertEquals(100, adapter.getItemCount());
        assertEquals("clip 025", text(99, activity));

        // Re-sorting keeps the 100 loaded rows rather than dropping back to one page. Choosing
        // text order a second time changes the order again.
        menu(activity, R.id.action_sort_by_text);
        assertEquals(100, adapter.getItemCount());
        assertEquals("clip 000", text(0, activity));
        menu(activity, R.id.action_sort_by_text);
        assertEquals(activity.getString(R.string.clipboard_helper_1), text(0, activity));
        menu(activity, R.id.action_sort_by_date);
        assertEquals("clip 119", text(5, activity));

        // Tab 1 is Work: clips 0, 10, ..., 110 give 12 rows, newest first.
        activity.getTabLayout().getTabAt(1).select();
        settle();
        assertEquals(12, adapter.getItemCount());
        assertEquals("clip 110", text(0, activity));

        // The star switch narrows Work to starred clips, those with i%70 == 0: clip 070, then clip
        // 000.
        Menu menu = activity.getMenu();
        ((SwitchCompat) menu.findItem(R.id.action_star).getActionView()).setChecked(true);
        settle();
        assertEquals(2, adapter.getItemCount());
        assertEquals("clip 070", text(0, activity));

        // The query narrows the list further, to the single row that contains "000".
        menu.findItem(R.id.action_search).expandActionView();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("000", false);
        settle();
        assertEquals(1, adapter.getItemCount());

    }

    @Test
    public void addsAndEditsClipsAndStarsFromTheRow() throws Exception {
        storeClips(20);
        // fullUser() keeps every row usable, so the star icon works below. The clipboard text set
        // next shows up only as the editor's hint.
        fullUser();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "on the clipboard"));
        MainActivity activity = start();

        // Add Clip opens the editor with an empty field. Spinner position 1 is Work; position 0 is
        // no tag, which is saved as tag id -1.
        menu(activity, R.id.action_add_clip);
        AlertDialog editor = dialog();
        EditText field = editor.findViewById(R.id.editor);
        assertEquals("on the clipboard", field.getHint().toString());
        assertEquals("", field.getText().toString());
        field.setText("added clip");
        ((Spinner) editor.findViewById(R.id.tag_chooser)).setSelection(1);
        // The saved clip is listed first.
        ok(editor);
        assertEquals("added clip", text(0, activity));
        assertEquals(work.getId(), store.getClipByText("added clip").getTagId());

        // The id is kept to show that editing updates the same record rather than adding a new
        // one.
        long id = store.getClipByText("clip 010").getId();
        int position = activity.getAdapter().indexOfItem(findClip(activity, "clip 010"));
        // A long click opens the same editor, prefilled with the clip's text and with its tag
        // selected.
        row(activity, position).performLongClick();
        settle();
        editor = dialog();
        field = editor.findViewById(R.id.editor);
        assertEquals("clip 010", field.getText().toString());
        assertEquals(work.getId(), ((Tag) ((Spinner) editor.findViewById(R.id.tag_chooser)).getSelectedItem()).getId());
        // Selecting position 0 clears the tag, stored as -1. The edited row stays at its old
        // position in the list.
        field.setText("edited clip");
        ((Spinner) editor.findViewById(R.id.tag_chooser)).setSelection(0);
        ok(editor);
        assertNull(store.getClipByText("clip 010"));
        assertEquals(id, store.getClipByText("edited clip").getId());
        assertEquals(-1, store.getClipByText("edited clip").getTagId());
        assertEquals("edited clip", text(position, activity));

        position = activity.getAdapter().indexOfItem(findClip(activity, "clip 019"));
        // For a licensed user the row's icon stars the clip in the store; compare the greyed row
        // in the licence test.
        row(activity, position).findViewById(R.id.icon).performClick();
        settle();
        assertTrue(store.getClipByText("clip 019").isStarred());
    }

    /**
     * Searches only the rows loaded in the adapter, and throws with the missing text so a failure
     * names the clip.
     */
    private static Clip findClip(MainActivity activity, String text) {
        ClipboardHistoryAdapter adapter = activity.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (text.equals(adapter.getItem(i).getText())) {
                return adapter.getItem(i);
            }
        }
        throw new AssertionError(text);
    }

    private static void swipe(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Presses a quarter of the way across the row, then makes ten moves of a tenth of its
        // width 20 ms apart, then releases a full width to the right. Together these make a
        // rightward drag of one row width.
        float x = row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + row.getWidth(), y, 0));
    }

    private static View snackbarAction(MainActivity activity) {
        // The design library's snackbar action view, looked up from the decor view that the
        // snackbar is shown in.
        return activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
    }

    @Test
    public void deletesBySwipeOrBatchWithUndo() throws Exception {
        storeClips(10);
        MainActivity activity = start();
        ClipboardHistoryAdapter adapter = activity.getAdapter();
        String first = text(0, activity);
        // Without fullUser(), rows from position 5 on use the greyed view type.
        assertEquals(ClipboardHistoryAdapter.ITEM_TYPE_GREYED, adapter.getItemViewType(5));
        // With swipe deletion switched off the gesture changes nothing: 10 stored plus 5 default
        // clips stay at 15 rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("swipe_delete_activated", false).commit();
        swipe(activity.getClipList(), 0);
        settle();
        assertEquals(15, adapter.getItemCount());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("swipe_delete_activated", true).commit();
        // Switched on, the swipe hides the row but only flags the clip as deleted in the store, so
        // undo can bring it back.
        swipe(activity.getClipList(), 0);
        settle();
        assertEquals(14, adapter.getItemCount());
        assertTrue(store.getClipByText(first).isDeleted());
        // Greying follows the position, not the clip: clip 009 moves up from row 5 to row 4 and
        // becomes fully opaque.
        assertEquals("clip 009", text(4, activity));
        assertEquals(1f, row(activity, 4).getAlpha(), 0.01f);

        // Undo restores the row and clears the deleted flag. Idling 4 s lets the snackbar time
        // out, showing that the restore holds; row 5 is greyed again.
        snackbarAction(activity).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(15, adapter.getItemCount());
        assertEquals(first, text(0, activity));
        assertFalse(store.getClipByText(first).isDeleted());
        assertEquals(0.3f, row(activity, 5).getAlpha(), 0.01f);

        // Batch-deleting rows 1 and 2 hides both at once, and the snackbar counts them with the
        // plural text.
        menu(activity, R.id.action_batch_mode);
        row(activity, 1).performClick();
        row(activity, 2).performClick();
        String second = text(1, activity), third = text(2, activity);
        menu(activity, R.id.action_delete);
        assertEquals(13, adapter.getItemCount());
        assertEquals("2 " + activity.getString(R.string.clipboard_snackbar_text_plural),
                ((TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Once the snackbar times out without undo, the clips are gone from the store, not just
        // flagged: 15 - 2 leaves 13.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        assertNull(store.getClipByText(second));
        assertNull(store.getClipByText(third));
        assertEquals(13, store.getClips(false).size());
    }

    @Test
    public void batchModeSelectsAllExportsAndAssignsATag() throws Exception {
        storeClips(10);
        MainActivity activity = start();
        ClipboardHistoryAdapter adapter = activity.getAdapter();

        // Batch mode shows a checkbox on each row but disables it on greyed rows.
        menu(activity, R.id.action_batch_mode);
        assertTrue(activity.isBatchMode());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.clip_select).getVisibility());
        assertFalse(row(activity, 5).findViewById(R.id.clip_select).isEnabled());
        // Select All picks only the five ungreyed rows; a second Select All clears the selection.
        menu(activity, R.id.action_select_all);
        assertEquals(5, adapter.getSelectedItems().size());
        menu(activity, R.id.action_select_all);
        assertEquals(0, adapter.getSelectedItems().size());

        // Clicking greyed row 5 selects nothing, so rows 0 and 3 are the only selections.
        row(activity, 0).performClick();
        row(activity, 3).performClick();
        row(activity, 5).performClick();
        assertEquals(2, adapter.getSelectedItems().size());
        String a = text(0, activity), b = text(3, activity);

        // Export opens a list dialog that has one entry here. It is dismissed before the next
        // step.
        menu(activity, R.id.action_export);
        android.app.Dialog export = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.export_dialog_title),
                ((TextView) export.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(1, ((AlertDialog) export).getListView().getCount());
        export.dismiss();
        settle();

        // Spinner position 2 is Home. OK tags both selected clips and shows a toast with the
        // count.
        menu(activity, R.id.action_assign_tag);
        AlertDialog assign = dialog();
        ((Spinner) assign.findViewById(R.id.tag_chooser)).setSelection(2);
        ok(assign);
        assertEquals(home.getId(), store.getClipByText(a).getTagId());
        assertEquals(home.getId(), store.getClipByText(b).getTagId());
        assertEquals("2 " + activity.getString(R.string.tag_assigned_confirmation), ShadowToast.getTextOfLatestToast());

        // Back first leaves batch mode instead of closing the activity.
        activity.onBackPressed();
        assertFalse(activity.isBatchMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addsEditsAndDeletesTags() throws Exception {
        storeClips(20);
        MainActivity activity = start();

        // The new tag Travel takes palette row 0, swatch 2, which is colors[2]. It becomes tab 3
        // and is selected, and in getTags() it follows Work and Home at index 2.
        menu(activity, R.id.action_add_tag);
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.editor)).setText("Travel");
        ViewGroup palette = editor.findViewById(R.id.color_palette);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(2).performClick();
        ok(editor);
        int[] colors = activity.getResources().getIntArray(R.array.colors);
        assertEquals(4, activity.getTabLayout().getTabCount());
        assertEquals("Travel", activity.getSelectedTag().getName());
        List<Tag> tags = store.getTags();
        assertEquals("Travel", tags.get(2).getName());
        assertEquals(colors[2], tags.get(2).getColor());

        // The editor is prefilled with the tag's name. Palette row 1, swatch 0 gives colors[5], so
        // each palette row holds five colors.
        menu(activity, R.id.action_edit_tag);
        editor = dialog();
        EditText name = editor.findViewById(R.id.editor);
        assertEquals("Travel", name.getText().toString());
        name.setText("Trips");
        palette = editor.findViewById(R.id.color_palette);
        ((ViewGroup) palette.getChildAt(1)).getChildAt(0).performClick();
        ok(editor);
        assertEquals("Trips", activity.getTabLayout().getTabAt(3).getText().toString());
        assertEquals("Trips", store.getTags().get(2).getName());
        assertEquals(colors[5], store.getTags().get(2).getColor());

        // Deleting Work with the clip checkbox left unchecked keeps its clips but untags them
        // (clip 010 becomes -1). The all-clips tab is then selected.
        activity.getTabLayout().getTabAt(1).select();
        settle();
        menu(activity, R.id.action_delete_tag);
        ok(dialog());
        assertEquals(3, activity.getTabLayout().getTabCount());
        assertEquals(0, activity.getTabLayout().getSelectedTabPosition());
        assertEquals(-1, store.getClipByText("clip 010").getTagId());

        // With Work gone, tab 1 is Home. Checking also_delete_clips removes clips 005 and 015,
        // leaving 20 + 5 - 2 = 23 rows and only the Trips tag.
        activity.getTabLayout().getTabAt(1).select();
        settle();
        assertEquals("Home", activity.getSelectedTag().getName());
        menu(activity, R.id.action_delete_tag);
        AlertDialog delete = dialog();
        ((CheckBox) delete.findViewById(R.id.also_delete_clips)).setChecked(true);
        ok(delete);
        assertEquals(2, activity.getTabLayout().getTabCount());
        assertNull(store.getClipByText("clip 015"));
        assertEquals(1, store.getTags().size());
        assertEquals(23, activity.getAdapter().getItemCount());
    }

    @Test
    public void refusedLicenceGreysOlderClipsAndOffersThePurchase() throws Exception {
        storeClips(10);
        MainActivity activity = start();
        // getBoolean defaults to true here, so false shows that the licence check itself stored a
        // refusal.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_full_user", true));
        assertFalse(activity.isLicensed());
        assertEquals(1f, row(activity, 4).getAlpha(), 0.01f);
        assertEquals(0.3f, row(activity, 5).getAlpha(), 0.01f);
        // Switching tabs away and back rebinds the rows, and the greying has to survive that
        // rebind.
        activity.getTabLayout().getTabAt(1).select();
        settle();
        activity.getTabLayout().getTabAt(0).select();
        settle();
        View greyed = row(activity, 5);
        assertEquals(0.3f, greyed.getAlpha(), 0.01f);

        // On a greyed row the star icon leaves the clip unstarred and opens the purchase dialog.
        greyed.findViewById(R.id.icon).performClick();
        settle();
        assertFalse(store.getClipByText("clip 009").isStarred());
        AlertDialog buy = dialog();
        assertEquals(activity.getString(R.string.buy_popup_title),
                ((TextView) buy.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Earlier starts are cleared so the next started activity is the one launched by OK: an
        // ACTION_VIEW of the market page for this package.
        shadowOf(app).clearNextStartedActivities();
        ok(buy);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
    }

    @Test
    public void recreationKeepsBatchSelectionAndSortOrder() throws Exception {
        storeClips(10);
        fullUser();
        // The controller is kept so the same activity can be stopped and restarted, and later
        // recreated.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();
        // Text order puts clip 000 first, so the selected rows 0 and 2 are clip 000 and clip 002.
        menu(activity, R.id.action_sort_by_text);
        menu(activity, R.id.action_batch_mode);
        row(activity, 0).performClick();
        row(activity, 2).performClick();

        // Stopping and restarting keeps the same instance, and its selection stays in list order.
        controller.pause().stop().start().resume();
        settle();
        assertEquals(2, activity.getAdapter().getSelectedItems().size());
        assertEquals("clip 000", activity.getAdapter().getSelectedItems().get(0).getText());

        // recreate() returns a new instance, which has to restore batch mode, text sort and the
        // selection.
        activity = controller.recreate().get();
        settle();
        assertTrue(activity.isBatchMode());
        assertEquals("clip 000", text(0, activity));
        assertEquals(2, activity.getAdapter().getSelectedItems().size());
        assertEquals("clip 002", activity.getAdapter().getSelectedItems().get(1).getText());

        row(activity, 12).performClick();
        // The clips are deleted while the activity is stopped, so only the resume can pick up the
        // change; the list reloads to the five default clips.
        controller.pause().stop();
        for (Clip clip : store.getClips(false)) {
            if (clip.getText().startsWith("clip ")) {
                store.deleteClip(clip);
            }
        }
        controller.start().resume();
        settle();
        assertEquals(5, activity.getAdapter().getItemCount());
        assertEquals(2, activity.getAdapter().getSelectedItems().size());
    }
}
