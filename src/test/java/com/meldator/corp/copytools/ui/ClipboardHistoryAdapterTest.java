/*
 * Robolectric tests of ClipboardHistoryAdapter's anchor time, which greys clips dated at or before
 * it, and of select-all over the ungreyed clips. Each test builds an adapter of clips dated 80, 70
 * and so on, and registers an observer that records range changes and full refreshes. It then
 * moves the anchor or toggles show-all or selection, and checks view types, marks, selections and
 * the notifications sent.
 */
package com.meldator.corp.copytools.ui;

import android.support.v7.widget.RecyclerView;

import com.meldator.corp.copytools.data.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.meldator.corp.copytools.ui.ClipboardHistoryAdapter.ITEM_TYPE_LOADING;
import static com.meldator.corp.copytools.ui.ClipboardHistoryAdapter.ITEM_TYPE_NORMAL;
import static com.meldator.corp.copytools.ui.ClipboardHistoryAdapter.ITEM_TYPE_GREYED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClipboardHistoryAdapterTest {

    /**
     * positionStart of each range change the adapter reports; refreshes counts full onChanged
     * calls.
     */
    private final List<Integer> changed = new ArrayList<>();
    private int refreshes;

    /** Clips dated 80, 70, .. 10 (newest first, as loaded), anchored at 40. */
    private ClipboardHistoryAdapter adapter(int count) {
        // Click callbacks are left empty; these tests only read view types, marks and selections.
        ClipboardHistoryAdapter adapter = new ClipboardHistoryAdapter() {
            @Override
            public void onItemClick(int position, Clip clip, int viewType) {
            }

            @Override
            public void onItemLongClick(int position, Clip clip, int viewType) {
            }
        };
        List<Clip> clips = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Clip i gets id i, text ci and time 80 - 10i, so with the anchor at 40, positions 0
            // to 3 (80 to 50) are newer and positions 4 to 7 (40 to 10) are at or before it.
            clips.add(new Clip(i, "c" + i, false, false, 80 - 10 * i, null));
        }
        adapter.updateAnchorTime(40, 0, false);
        adapter.setItems(clips);
        // The observer is registered after the anchor and items are set, so only notifications
        // from the test body are recorded.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes++;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed.add(positionStart);
            }
        });
        return adapter;
    }

    @Test
    public void clipsAtOrBeforeTheAnchorAreGreyedUnlessAllAreShown() {
        ClipboardHistoryAdapter adapter = adapter(8);
        // A null item appends the loading row, here at position 8.
        adapter.addItem(null);
        assertEquals(ITEM_TYPE_NORMAL, adapter.getItemViewType(3));
        assertEquals(ITEM_TYPE_GREYED, adapter.getItemViewType(4));
        assertEquals(ITEM_TYPE_LOADING, adapter.getItemViewType(8));

        // Moving the anchor to 60 greys positions 2 and 3 (60 and 50), reported as one range
        // change starting at 2; moving it to 30 ungreys positions 2 to 4, again one range from 2.
        adapter.updateAnchorTime(60, 1, true);
        assertEquals(ITEM_TYPE_GREYED, adapter.getItemViewType(2));
        assertEquals("[2]", changed.toString());
        adapter.updateAnchorTime(30, 0, true);
        assertEquals(ITEM_TYPE_NORMAL, adapter.getItemViewType(4));
        assertEquals("[2, 2]", changed.toString());
        // Repeating an anchor, or passing false as the third argument, sends no range change.
        adapter.updateAnchorTime(30, 0, true);
        adapter.updateAnchorTime(50, 0, false);
        assertEquals(2, changed.size());

        // Only the first setShowAll(true) refreshes the whole list; once all are shown nothing is
        // greyed and anchor moves send no range change.
        adapter.setShowAll(true);
        adapter.setShowAll(true);
        assertEquals(1, refreshes);
        assertEquals(ITEM_TYPE_NORMAL, adapter.getItemViewType(7));
        adapter.updateAnchorTime(10, 0, true);
        assertEquals(2, changed.size());
    }

    @Test
    public void selectAllTakesOnlyUngreyedClipsAndTheNextToggleClearsThem() {
        ClipboardHistoryAdapter adapter = adapter(8);
        // Anchor 0 leaves all eight clips ungreyed; the loading row added next is not selected.
        adapter.updateAnchorTime(0, 0, false);
        adapter.addItem(null);
        assertFalse(adapter.toggleSelectAll());
        assertEquals(8, adapter.getSelectedItems().size());
        assertFalse(adapter.toggleSelectAll());
        assertEquals(0, adapter.getSelectedItems().size());

        // Back at anchor 40 only positions 0 to 3 are selected; position 4, dated 40, stays
        // unmarked.
        adapter.updateAnchorTime(40, 0, false);
        adapter.toggleSelectAll();
        assertEquals(4, adapter.getSelectedItems().size());
        assertFalse(adapter.getItem(4).isMarked());

        // Removing a selected clip drops it from the selection; after the removal position 1 is
        // dated 60, so moving the anchor to 60 greys and unmarks it.
        adapter.removeItemAt(0);
        assertEquals(3, adapter.getSelectedItems().size());
        adapter.updateAnchorTime(60, 0, true);
        assertFalse(adapter.getItem(1).isMarked());
        assertEquals(2, adapter.getSelectedItems().size());
        // Leaving selection mode clears the selection and every mark.
        adapter.setSelectionMode(true);
        adapter.setSelectionMode(false);
        assertEquals(0, adapter.getSelectedItems().size());
        assertFalse(adapter.getItem(0).isMarked());

        // Three clips dated 80 to 60 with show-all on: select-all takes them all, at positions 0
        // to 2, and the next toggle clears them.
        adapter = adapter(3);
        adapter.setShowAll(true);
        assertTrue(adapter.toggleSelectAll());
        assertEquals(3, adapter.getSelectedItems().size());
        assertEquals("[0, 1, 2]", adapter.getSelectedPositions().toString());
        assertFalse(adapter.toggleSelectAll());
        assertEquals(0, adapter.getSelectedItems().size());
    }
}
