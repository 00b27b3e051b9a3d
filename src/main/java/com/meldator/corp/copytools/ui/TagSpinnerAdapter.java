/*
 * Spinner adapter over a tag list with an extra no-tag row at position 0, so position n maps to
 * list index n - 1. Item ids are tag ids, with -1 for the no-tag row, and positionForId maps an id
 * back to its position.
 */
package com.meldator.corp.copytools.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.easycopyplus.R;

import java.util.List;

public class TagSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private List<Tag> tags;
    private int textColor;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int i) {
        return getTagAt(i);
    }

    public TagSpinnerAdapter(Context context, List<Tag> tags) {
        super();
        this.tags = tags;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One more than the list size, e.g. 3 tags give 4 rows.
        return tags.size() + 1;
    }

    public Tag getTagAt(int position) {
        if(position == 0) {
            return null;
        }
        return tags.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        if(position == 0) {
            // -1 marks the no-tag row.
            return -1;
        }
        return tags.get(position - 1).getId();
    }

    /**
     * Linear search by item id; an id that matches no tag falls back to 0, the no-tag row, and -1
     * maps there too.
     */
    public int positionForId(long id) {
        for(int i = 0; i < getCount(); i++) {
            if(getItemId(i) == id)
                return i;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = getDropDownView(position, convertView, parent);
        // A text color of 0 means none was set, so the closed spinner keeps the layout's color;
        // dropdown rows never receive it.
        if(textColor != 0) {
            TextView nameTextView = (TextView) convertView.findViewById(R.id.tag_name);
            nameTextView.setTextColor(textColor);
        }
        return convertView;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.tag_item, parent, false);
        }
        TextView nameTextView = (TextView) convertView.findViewById(R.id.tag_name);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.tag_color);
        if(position == 0) {
            nameTextView.setText(R.string.no_tag);
            // The no-tag row shows a white swatch.
            iconView.setImageDrawable(new ColorDrawable(Color.WHITE));
        } else {
            Tag tag = getTagAt(position);
            if(tag != null) {
                nameTextView.setText(tag.getName());
                iconView.setImageDrawable(new ColorDrawable(tag.getColor()));
            }
        }
        return convertView;
    }

}
