/*
 * Restores deleted clips in the ClipStore on a background thread and reinserts the visible ones
 * into the history adapter on the UI thread. Each clip in the items map, which pairs adapter
 * positions with clips, is undeleted, optionally reinserted through progress code 0, and saved.
 * The selectedItems list is then undeleted in the store without touching the adapter. Progress
 * code 1 finally hands the newest clip date to the adapter as its anchor time.
 */
package com.meldator.corp.copytools.clipboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.ui.ClipboardHistoryAdapter;

import java.util.List;

public class BatchUpdateTask extends AsyncTask<Integer, Object, Integer> {
    private SparseArray<Clip> items;
    private List<Clip> selectedItems;
    private ClipboardHistoryAdapter adapter;
    private Context context;
    /**
     * A tagId of -1 means no tag filter; any other value limits adapter reinsertion to clips
     * carrying that tag id.
     */
    private long tagId;

    private boolean starredOnly;

    public BatchUpdateTask(Context context, ClipboardHistoryAdapter adapter,
                           SparseArray<Clip> items, List<Clip> selectedItems, boolean starredOnly, long tagId) {
        this.context = context;
        this.items = items;
        this.starredOnly = starredOnly;
        this.adapter = adapter;
        this.selectedItems = selectedItems;
        this.tagId = tagId;
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        ClipStore db = ClipStore.getInstance(this.context);

        // Keys are walked in ascending order so each clip returns to its old slot: inserting at
        // position 2 before position 5 leaves position 5 pointing where it did before the
        // deletion.
        for (int i = 0; i < items.size(); i++) {
            int position = items.keyAt(i);
            Clip clip = items.get(position);

            clip.setDeleted(false);

            // if a tag is selected and this item does not belong in it, no drawing and anchor fixing should be needed
            if (tagId == -1L || clip.getTagId() == tagId) {
                publishProgress(0, clip, position);
            }

            db.updateClip(clip);
        }

        // restore the selected items in db
        for (Clip clip : selectedItems) {
            clip.setDeleted(false);
            db.updateClip(clip);
        }

        long latestTime = db.getLatestClipDate(starredOnly);
        publishProgress(1, latestTime);


        return 0;
    }

    @Override
    protected void onProgressUpdate(Object... values) {

        int action = (int) values[0];
        switch (action) {
            case 0: {
                Clip clip = (Clip) values[1];
                int pos = (int) values[2];
                adapter.insertItem(clip, pos);
                break;
            }
            case 1: {
                long latestTime = (long) values[1];
                // The anchor is taken at the lowest restored position.
                int anchorPosition = items.keyAt(0);
                adapter.updateAnchorTime(latestTime, anchorPosition, true);
                break;
            }
        }

        super.onProgressUpdate(values);
    }
}
