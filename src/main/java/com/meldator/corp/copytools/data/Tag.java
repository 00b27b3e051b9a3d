/*
 * Holds a tag's id, name, description and color. An id of -1 marks a tag not yet saved, which
 * ClipStore.saveTag inserts. Id 0 is the default tag, of which getDefaultTag keeps one shared
 * instance for the process. That instance is built on the first call, using a color resource read
 * through the context passed then.
 */
package com.meldator.corp.copytools.data;

import android.content.Context;

import com.meldator.corp.easycopyplus.R;

public class Tag {

    private static Tag instance;
    private String name;
    private String description;
    private int color;
    private long id;

    public Tag(long id, String name, String description, int color) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
    }

    public void setId(long id) {
        this.id = id;
    }

    public static Tag getDefaultTag(Context context) {
        if(instance == null) {
            // Later calls return this same object whatever context they pass, so any change made
            // through a setter is seen everywhere the default tag is used.
            instance = new Tag(0, "Tutorial", null, context.getResources().getColor(R.color.primary));
        }

        return instance;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Sets the id to -1 and the color to 0 while keeping the name and description, so a later
     * non-forced saveTag inserts it as a new row.
     */
    public void reset() {
        setId(-1);
        setColor(0);
    }
}
