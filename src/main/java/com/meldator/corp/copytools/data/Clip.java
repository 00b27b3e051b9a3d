/*
 * Holds one clipboard entry: its text, starred and deleted flags, a timestamp in epoch
 * milliseconds, an optional Tag and a database id. Every constructor except the full one sets the
 * id to -1, which ClipStore reads as "not saved yet", and sets deleted to false. ClipStore fills
 * the id when it inserts the clip, and uses forceInsert both as an input to saveClip and as a flag
 * on the clip that saveClip returns.
 */
package com.meldator.corp.copytools.data;

import java.util.Date;

public class Clip {

    private long id;
    private String text;
    private boolean starred;
    private boolean deleted;
    private long date;
    private boolean marked = false;
    /**
     * When true, saveClip inserts a new row even though the id is set. On the clip returned by
     * saveClip, it is true when the save fell back to updating an existing row with the same text.
     */
    private boolean forceInsert = false;
    private Tag tag;

    public Clip(long id, String clipText, boolean isStarred, boolean isDeleted, long date, Tag tag) {

        this.id = id;
        this.text = clipText;
        this.starred = isStarred;
        this.date = date;
        this.deleted = isDeleted;
        this.tag = tag;

    }

    public Tag getTag() {
        return tag;
    }

    /**
     * Gives -1 when there is no tag, and saveClip writes that -1 into the clip's tag column as "no
     * tag". The default tag gives 0.
     */
    public long getTagId() {

        if(tag == null)
            return -1;

        return tag.getId();
    }

    public Clip(String clipText, boolean starred, Tag tag) {
        // The date is the current time in milliseconds, and the id of -1 marks the clip as
        // unsaved.
        this(-1, clipText, starred, false, new Date().getTime(), tag);
    }

    public Clip(String clipText, boolean isStarred) {

        this(clipText, isStarred, new Date());
    }

    public Clip(String clipText, boolean isStarred, Date date) {
        this(-1, clipText, isStarred, false, date.getTime(), null);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isStarred() {
        return starred;
    }

    public long getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isForceInsert() {
        return forceInsert;
    }

    public void setForceInsert(boolean forceInsert) {
        this.forceInsert = forceInsert;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }
}
