/*
 * Loads one page of clips for ClipboardActivity off the main thread. It reads the activity's
 * starred flag, search text, tag and sort clause when the load runs, not when it is created, and
 * records the newest clip date for the adapter anchor.
 */
package com.meldator.corp.copytools.clipboard;

import android.content.Context;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;

import java.util.List;

class ClipListLoader extends ClipboardActivity.ClipLoaderBase {

    final ClipboardActivity activity;
    
    ClipListLoader(ClipboardActivity activity, Context context, long offset, long limit) {
        // ClipLoaderBase is an inner class of the activity, so its constructor needs an enclosing
        // instance, supplied by this qualified super call.
        activity.super(context, offset, limit);
        this.activity = activity;
    }

    @Override
    public Object loadInBackground() {
        return loadClips();
    }

    public List<Clip> loadClips() {
        final ClipStore store = ClipStore.getInstance(activity.getApplicationContext());
        // Reads the newest clip date for the same starred filter before the page itself is
        // queried.
        latestClipDate = store.getLatestClipDate(activity.starredOnly);
        return store.queryClips(activity.starredOnly, activity.query, activity.selectedTag, offset, limit, activity.getOrderByClause());
    }
}
