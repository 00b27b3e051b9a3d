/*
 * Assigns one tag to the current selection of ClipboardActivity on a background thread. A progress
 * dialog opens in onPreExecute and stays up until the TagAssignedNotifier posted at the end
 * dismisses it.
 */
package com.meldator.corp.copytools.clipboard;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.easycopyplus.R;

import java.util.List;

class TagAssignTask extends AsyncTask<Integer, Void, Integer> {

    final ClipboardActivity activity;
    final Tag tag;
    /**
     * Set in onPreExecute and dismissed later by TagAssignedNotifier.
     */
    ProgressDialog progressDialog;

    TagAssignTask(ClipboardActivity activity, Tag tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        return assignTagInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onAssignFinished(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity, R.style.ProgressDialogTheme);
        progressDialog.setMessage(activity.getString(R.string.tag_assign_progress_dialog));
        progressDialog.show();
    }

    protected Integer assignTagInBackground(Integer... params) {
        final ClipStore store = ClipStore.getInstance(activity);
        // The activity's query gives the selected clips plus, in select-all mode, the unloaded
        // matching rows. The store's return value is the count shown later.
        final List<Clip> clips = activity.buildQuery().query(store);
        return store.setTagForClips(clips, tag);
    }
    
    protected void onAssignFinished(Integer result) {
        // Runs on the main thread: it ends select-all, reloads the list, and 300 ms later runs the
        // notifier.
        activity.selectAllMode = false;
        activity.getLoaderManager().restartLoader(0, null, activity);
        activity.getHandler().postDelayed(new TagAssignedNotifier(this, result), 300);
    }
    
}
