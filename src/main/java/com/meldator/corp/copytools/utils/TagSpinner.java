/*
 * A Spinner that loads tags from ClipStore once, in an AsyncTask, and then installs a
 * TagSpinnerAdapter over them. An id passed to selectTagById before loading is stored and later
 * turned into a position by applyTags; once the adapter exists, the adapter resolves ids directly.
 * The text color is also held in a field so it can be applied to an adapter created later.
 */
package com.meldator.corp.copytools.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.ui.TagSpinnerAdapter;

import java.util.List;

@SuppressLint("AppCompatCustomView")
public class TagSpinner extends Spinner
{
    /**
     * Starts at 0, and applyTags searches for this id unless it is -1.
     */
    private long selectedTagId;
    private int spinnerTextColor;
    /**
     * Set only in applyTags, so loadTags calls made while a load is still running each start
     * another task.
     */
    private boolean tagsLoaded = false;

    public TagSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSpinnerTextColor(int color)
    {
        spinnerTextColor = color;

        // Before tags load there is no adapter yet, and applyTags later applies the stored color.
        TagSpinnerAdapter adapter = (TagSpinnerAdapter)getAdapter();
        if (adapter != null) {
            adapter.setTextColor(color);
        }
    }

    public void setSelectedTagId(long id) {
        selectedTagId = id;
    }

    public Tag getSelectedTag() {
        TagSpinnerAdapter adapter = (TagSpinnerAdapter)getAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getTagAt(getSelectedItemPosition());
    }

    public void selectTagById(long id)
    {
        TagSpinnerAdapter adapter = (TagSpinnerAdapter)getAdapter();
        if (adapter == null) {
            setSelectedTagId(id);
        } else {
            // The adapter maps the id to a position, and that position includes its leading entry.
            setSelection(adapter.positionForId(id));
        }
    }

    public void loadTags()
    {
        if (tagsLoaded) {
            return;
        }

        final ClipStore store = ClipStore.getInstance(getContext());

        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                // Runs off the main thread, so the store read does not block the UI.
                return loadTagsInBackground(params);
            }

            @Override
            protected void onPostExecute(Object tags)
            {
                // onPostExecute runs on the UI thread, where the adapter and selection may be
                // changed.
                applyTags((List<Tag>) tags);
            }

            protected List<Tag> loadTagsInBackground(Object... params)
            {
                return store.getTags();
            }

            protected void applyTags(List<Tag> tags)
            {
                int position = 0;

                // Example: tag ids 7 and 9 with selectedTagId 9 give i = 1 and position 2; an id
                // that is not found leaves position 0, the leading entry.
                if (selectedTagId != -1) {
                    for (int i = 0; i < tags.size(); ++i) {
                        if (tags.get(i).getId() == selectedTagId) {
                            // +1 to skip the adapter's leading entry
                            position = i + 1;
                            break;
                        }
                    }
                }

                setAdapter(new TagSpinnerAdapter(getContext(), tags));
                setSelection(position);
                // The color is applied again because the new adapter did not exist when
                // setSpinnerTextColor last ran.
                setSpinnerTextColor(spinnerTextColor);

                tagsLoaded = true;
            }
        }.execute();
    }

}
