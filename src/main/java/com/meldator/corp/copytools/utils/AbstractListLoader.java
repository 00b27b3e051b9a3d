/*
 * Loads a list in the background and caches the latest result: deliverResult and onCanceled both
 * go through the list helpers, setData swaps the cached list and hands it on while started, and
 * onReset empties and drops the cache.
 */
package com.meldator.corp.copytools.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

public abstract class AbstractListLoader<T> extends AsyncTaskLoader {
    protected List<T> data;

    @Override
    public void deliverResult(Object data) {
        setData((List<T>) data);
    }

    @Override
    public void onCanceled(Object data) {
        clearList((List<T>) data);
    }

    public AbstractListLoader(Context context) {
        super(context);
    }

    /**
     * After a reset the incoming list is emptied and not kept; otherwise the old list is emptied
     * only after the new one is delivered, and only if it is a different object.
     */
    public void setData(List<T> data) {
        if (isReset()) {
            if (data != null) {
                data.clear();
            }
            return;
        }
        List<T> oldList = this.data;
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (oldList != null && oldList != data && oldList.size() > 0) {
            oldList.clear();
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            setData(data);
        }
        // A cached list is delivered again first; a fresh load runs only when the content changed
        // or nothing is cached yet.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void clearList(List<T> list) {
        if (list != null && list.size() > 0) {
            list.clear();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (data != null && data.size() > 0) {
            data.clear();
        }
        data = null;
    }
}
