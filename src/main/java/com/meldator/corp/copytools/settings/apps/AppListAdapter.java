/*
 * Binds AppListItem rows into a list: each row is inflated from the layout given to the
 * constructor, or reused, then filled with the item's icon, label and checked state. setItems
 * replaces the whole content, and the list fragment calls it with loader results and with null on
 * loader reset.
 */
package com.meldator.corp.copytools.settings.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.meldator.corp.easycopyplus.R;

import java.util.List;

/**
 * This adapter expects to be passed {@link AppListItem} instances
 * to display in a list of checkable list items.
 */
public class AppListAdapter extends ArrayAdapter<AppListItem> {

    private final int layoutResId;
    private final LayoutInflater inflater;

    public AppListAdapter(Context context, int layoutResId) {
        super(context, android.R.layout.simple_list_item_2);
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears first so the list holds exactly the new items; null leaves it empty.
     */
    public void setItems(List<AppListItem> items) {
        clear();
        if (items != null) {
            addAll(items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
        } else {
            view = convertView;
        }

        // The check is set from the item every time, so a recycled row never keeps the previous
        // row's state.
        AppListItem item = getItem(position);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageDrawable(item.getIcon());
        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.checkbox);
        checkedTextView.setChecked(item.isChecked());
        checkedTextView.setText(item.getLabel());

        return view;
    }
}
