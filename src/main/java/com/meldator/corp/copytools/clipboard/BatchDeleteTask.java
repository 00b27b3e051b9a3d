/*
 * Marks clips as deleted in the ClipStore on a background thread while removing them from the
 * history adapter on the UI thread. doInBackground optionally deletes every clip the query
 * returns, then deletes each positioned item and reports its position through publishProgress;
 * onProgressUpdate turns code 0 into an adapter removal and code 1 into an anchor-time refresh.
 * onPostExecute refreshes the adapter and closes the progress dialog. The items map, from adapter
 * position to clip, is read on both threads and again on the UI thread for the anchor position.
 */
package com.meldator.corp.copytools.clipboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.ClipQueries.ClipQuery;
import com.meldator.corp.copytools.ui.ClipboardHistoryAdapter;
import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BatchDeleteTask extends AsyncTask<Integer, Object, Integer> {
    private SparseArray<Clip> items;
    private ClipboardHistoryAdapter adapter;
    private ProgressDialog progressDialog;
    private Context context;

    /**
     * Starts as an empty list and is replaced by the query result only when loadAll is set, so
     * getResults returns that list once the task has run.
     */
    private List<Clip> results;
    private boolean starredOnly;
    private boolean loadAll;
    private ClipQuery itemLoader;

    public BatchDeleteTask(Context context, ClipboardHistoryAdapter adapter,
                           SparseArray<Clip> items, ClipQuery itemLoader, boolean loadAll, boolean starredOnly) {
        this.context = context;
        this.items = items;
        this.starredOnly = starredOnly;
        this.adapter = adapter;
        this.itemLoader = itemLoader;
        this.loadAll = loadAll;
        this.results = new ArrayList<>();

        this.progressDialog = new ProgressDialog(this.context, R.style.ProgressDialogTheme);
        this.progressDialog.setMessage(this.context.getString(R.string.batch_delete_progress_message));
    }

    public List<Clip> getResults() {
        return this.results;
    }

    @Override
    protected void onPreExecute() {
        // The dialog appears only for more than five positioned items or a full query; for
        // example, three items without loadAll run with no dialog.
        if (items.size() > 5 || loadAll) {
            progressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        ClipStore db = ClipStore.getInstance(this.context);

        if (loadAll) {
            final List<Clip> dbResults = itemLoader.query(db);

            // items gathered from non-loaded items still have to be marked as deleted
            for (Clip item : dbResults) {
                item.setMarked(false);
                item.setDeleted(true);
                db.updateClip(item);
            }

            results = dbResults;
        }

        // SparseArray keys are ascending, so walking from the last index removes the highest
        // positions first and the positions still waiting to be removed do not shift.
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            Clip clip = items.get(position);

            publishProgress(0, position);

            clip.setDeleted(true);
            db.updateClip(clip);
        }

        long latestTime = db.getLatestClipDate(starredOnly);
        publishProgress(1, latestTime);


        return 0;
    }

    @Override
    protected void onProgressUpdate(Object... values) {

        // Action 0 carries an Integer position and action 1 a Long timestamp; the casts unbox
        // them.
        int action = (int) values[0];
        switch (action) {
            case 0: {
                int removed = (int) values[1];
                adapter.removeItem(removed, false);
                break;
            }
            case 1: {
                long latestTime = (long) values[1];
                // With no positioned items the search starts at the top.
                int anchorPosition = items.size() > 0 ? items.keyAt(0) : 0;
                adapter.updateAnchorTime(latestTime, anchorPosition, true);
                break;
            }
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onDeleteFinished(result);
    }

    protected void onDeleteFinished(Integer result) {
        adapter.notifyDataSetChanged();

        // onPostExecute runs on the UI thread, so this Handler posts the dismiss back to that
        // thread 300 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 300);
    }
}
