/*
 * Keeps clips and tags in a SQLite database through the inner DbHelper, with one ClipStore per
 * process. Reads left-join clips to tags and turn each cursor row into Clip and Tag objects. Tag
 * id 0 maps to the shared default tag. Clip text is UNIQUE, so saveClip handles clashes itself:
 * when an insert is ignored or an update by id changes nothing, it updates the row with the same
 * text and then reads the clip back by text. The deleted flag is only filtered out on reads.
 * deleteClip, deleteClips and deleteTag remove rows outright.
 */
package com.meldator.corp.copytools.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.LongSparseArray;

import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.List;

public class ClipStore {

    /**
     * SQLiteOpenHelper opens or creates the database on the first getReadableDatabase or
     * getWritableDatabase call, not when the helper is constructed.
     */
    private DbHelper dbHelper;
    private Context context;
    /**
     * The single store, built with the context of the first caller.
     */
    private static ClipStore instance;

    private ClipStore(Context context) {
        this.context = context;
        dbHelper = new DbHelper(context);
    }

    /**
     * Synchronized, so concurrent first calls cannot build two stores. The context passed by later
     * calls is ignored.
     */
    public static synchronized ClipStore getInstance(Context context) {

        if(instance == null) {
            instance = new ClipStore(context);
        }
        return instance;
    }

    /**
     * Returns all non-deleted clips, or only starred ones, with no search, tag filter or limit,
     * newest first.
     */
    public List<Clip> getClips(boolean starred) {
        return queryClips(starred, null, null, 0, 0, null);
    }

    /**
     * For example, true gives "clip_date DESC" and false gives "clip_date ASC".
     */
    public static String getDateOrder(boolean date_desc) {
        return DbHelper.CLIP_DATE + (date_desc ? " DESC" : " ASC");
    }

    /**
     * Deleted-flagged rows are always excluded. offset is the row offset and count is the row
     * count. When both are 0, all rows are returned, newest first unless order is given.
     */
    public List<Clip> queryClips(boolean starred, String searchText, Tag tag, long offset, long count, String order) {

        List<Clip> clips = new ArrayList<>();

        String limitPart = null;

        if(offset > 0 || count > 0) {
            // For example, offset 10 with count 0 gives "10,2147483647", and offset 0 with count 1
            // gives "0,1".
            limitPart = "" + offset + "," + (count > 0 ? count : Integer.MAX_VALUE);
        }

        // Every query here starts with this condition, so clips flagged deleted never show up even
        // though their rows remain.
        String where = DbHelper.CLIP_DELETED + " = 0";
        String[] arguments = null;

        if (starred) where += " AND " + DbHelper.CLIP_STARRED + " = 1";
        // The search text is bound as an argument rather than pasted into the SQL, and wrapped for
        // a substring match. For example, "abc" becomes "%abc%".
        if (searchText != null) {

            where += " AND " + DbHelper.CLIP_TEXT + " LIKE ?";
            arguments = new String[]{"%"+ searchText +"%"};
        }

        // The tag id is appended as a number, so only clips with exactly that id match. A tag with
        // id 0 selects the default-tag clips.
        if(tag != null)
            where += " AND "+ DbHelper.CLIP_TAG +" = " + tag.getId();


        if(order == null)
            order = getDateOrder(true);


        // The left outer join keeps clips whose tag id has no row in the tags table. Their tag
        // columns come back null.
        String table = DbHelper.CLIPS_TABLE + " LEFT OUTER JOIN "+DbHelper.TAGS_TABLE+" ON "+DbHelper.CLIP_TAG+" = "+DbHelper.TAG_ID;

        Cursor c = dbHelper.getReadableDatabase().query(table, null, where,arguments,null,null, order, limitPart);
        Clip clip;

        // Caches Tag objects by id so that clips sharing a tag also share one Tag instance and its
        // columns are read only once. It is seeded with the filter tag so that every match reuses
        // that object.
        LongSparseArray<Tag> tags = new LongSparseArray<>();

        if(tag != null)
            tags.append(tag.getId(), tag);

        while(c.moveToNext()) {

            long clip_tag_id = c.getLong(c.getColumnIndex(DbHelper.CLIP_TAG));
            // Reuses the tag parameter as the cached Tag for this row. It is null when the id has
            // not been seen yet, and readClip then builds the tag from the row.
            tag = tags.get(clip_tag_id);
            clip = readClip(c, tag);

            // Stores whatever tag readClip settled on, including null for a negative id, so later
            // rows with the same id skip the lookup.
            tags.append(clip_tag_id, clip.getTag());
            clips.add(clip);
        }

        // Closes the cursor after all rows are copied into Clip objects, releasing its resources.
        c.close();

        return clips;
    }

    public List<Tag> getTags() {

        List<Tag> tags = new ArrayList<>();

        Cursor c = dbHelper.getReadableDatabase().query(DbHelper.TAGS_TABLE, null, null, null, null, null, null);

        while(c.moveToNext()) {
            tags.add(readTag(c));
        }
        c.close();

        return tags;
    }

    /**
     * Reads the tag columns of the current row. This works both on the tags table and on the
     * joined clip rows, since the join brings in the same columns.
     */
    private Tag readTag(Cursor c) {
        return new Tag(c.getLong(c.getColumnIndex(DbHelper.TAG_ID)), c.getString(c.getColumnIndex(DbHelper.TAG_NAME)), c.getString(c.getColumnIndex(DbHelper.TAG_DESCRIPTION)), c.getInt(c.getColumnIndex(DbHelper.TAG_COLOR)));
    }

    /**
     * Chooses the clip's tag: a tag passed in wins. Otherwise an id of 0 gives the shared default
     * tag and an id above 0 gives a Tag built from the joined columns. A negative id leaves the
     * tag null, so a row with clip_tag -1 gives a clip with getTagId() of -1.
     */
    private Clip readClip(Cursor c, Tag tag) {

        if(tag == null) {
            long tagid = c.getLong(c.getColumnIndex(DbHelper.CLIP_TAG));
            if(tagid == 0) {
                tag = Tag.getDefaultTag(context);
            }
            if(tagid > 0) {
                tag = readTag(c);
            }
        }

        return new Clip(c.getLong(c.getColumnIndex(DbHelper.ID)), c.getString(c.getColumnIndex(DbHelper.CLIP_TEXT)), c.getInt(c.getColumnIndex(DbHelper.CLIP_STARRED)) > 0, c.getInt(c.getColumnIndex(DbHelper.CLIP_DELETED)) > 0, c.getLong(c.getColumnIndex(DbHelper.CLIP_DATE)), tag);
    }

    /**
     * The limit "5,1" skips the five newest matching clips and takes one. So this returns the date
     * of the sixth newest non-deleted clip, or 0 when there are fewer than six.
     */
    public long getLatestClipDate(boolean starred) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String where = DbHelper.CLIP_DELETED + " = 0";
        if (starred) where += " AND " + DbHelper.CLIP_STARRED + " = 1";
        Cursor c = db.query(DbHelper.CLIPS_TABLE, new String[]{DbHelper.CLIP_DATE}, where, null, null, null, DbHelper.CLIP_DATE + " DESC", "5,1");

        long date = 0;

        if(c.moveToFirst()){
            date = c.getLong(c.getColumnIndex(DbHelper.CLIP_DATE));
        }
        c.close();

        return date;
    }

    /**
     * Clip text is UNIQUE, so at most one row matches. There is no deleted filter, so a deleted
     * clip is found too. Returns null when the text is absent.
     */
    public Clip getClipByText(String clipText) {

        String table = DbHelper.CLIPS_TABLE + " LEFT OUTER JOIN "+DbHelper.TAGS_TABLE+" ON "+DbHelper.CLIP_TAG+" = "+DbHelper.TAG_ID;
        Cursor c = dbHelper.getReadableDatabase().query(table, null, DbHelper.CLIP_TEXT + " = ?", new String[]{clipText}, null, null, null);
        Clip clip = null;

        if(c.moveToFirst()){
            clip = readClip(c, null);
        }

        c.close();

        return clip;

    }

    /**
     * Saves a clip into the database. If force insert is present, the clip will
     * be forced into the database as a new entry.
     * @param clip the clip to be added to the database.
     * @param replace whether conflicting rows are replaced instead of ignored.
     * @return the added clip with its id set. Or the first match on clipText if the same clip already exists.
     */
    public Clip saveClip(Clip clip, boolean replace) {

        if(clip == null)
            return null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean update = false;
        // With IGNORE, a clash on the unique text makes the write a no-op instead of an error.
        // With REPLACE, SQLite deletes the clashing row and writes this one.
        int method = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;

        ContentValues values = new ContentValues();

        values.put(DbHelper.CLIP_TEXT, clip.getText());
        values.put(DbHelper.CLIP_DATE, clip.getDate());
        // ContentValues stores booleans, and SQLite keeps them as 1 or 0, which the "= 0" and "=
        // 1" filters above rely on.
        values.put(DbHelper.CLIP_STARRED, clip.isStarred());
        values.put(DbHelper.CLIP_DELETED, clip.isDeleted());
        values.put(DbHelper.CLIP_TAG, clip.getTagId());

        // A saved clip is updated by id. If no row changes, because the id is gone or the text
        // clash was ignored, the by-text fallback below runs.
        if (clip.getId() != -1 && !clip.isForceInsert()) {

            int result = db.updateWithOnConflict(DbHelper.CLIPS_TABLE, values, DbHelper.ID + " = ?", new String[]{"" + clip.getId()}, method);
            update = (result == 0);

        } else {
            // The insert returns the new row id, or -1 when the text already exists and the
            // conflict was ignored. Only an unsaved clip takes that value as its id.
            long result = db.insertWithOnConflict(DbHelper.CLIPS_TABLE, null, values, method);
            if(clip.getId() == -1)
                clip.setId(result);
            update = (result == -1); //insert was not successful as clip already exists
        }

        // Fallback onto the row that already has this text. It refreshes the date and deleted
        // flag, and sets starred only when this clip is starred, so an existing star is never
        // cleared. The stored text and tag stay as they are.
        if (update) {

            values = new ContentValues();

            values.put(DbHelper.CLIP_DATE, clip.getDate());
            values.put(DbHelper.CLIP_DELETED, clip.isDeleted());

            if (clip.isStarred())
                values.put(DbHelper.CLIP_STARRED, true);

	        db.update(DbHelper.CLIPS_TABLE, values, DbHelper.CLIP_TEXT +" = ?", new String[]{clip.getText()});
        }

        // Reads the row back by text so the result carries the stored id, flags and tag. For
        // example, saving unstarred "foo" when a starred "foo" exists returns the starred row with
        // the new date.
        clip = getClipByText(clip.getText());
        clip.setForceInsert(update);

        return clip;
    }

    /**
     * Writes only the arguments that are not null and returns true when at least one row changed.
     * With replace, a text clash removes the other row.
     */
    private boolean updateClipFields(long clipId, String text, Boolean isStarred, Boolean isDeleted, Long tag, boolean replace) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int method = replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE;

        ContentValues values = new ContentValues();

        if (text != null)
            values.put(DbHelper.CLIP_TEXT, text);
        if (isStarred != null) {
            values.put(DbHelper.CLIP_STARRED, isStarred);
        }
        if (isDeleted != null) {
            values.put(DbHelper.CLIP_DELETED, isDeleted);
        }
        if (tag != null) {
            values.put(DbHelper.CLIP_TAG, tag);
        }

        int result = db.updateWithOnConflict(DbHelper.CLIPS_TABLE, values, DbHelper.ID + " = ?", new String[]{"" + clipId}, method);
        return (result > 0);

    }

    /**
     * Updates all fields of the clip. Doesn't check whether the clip already exists.
     */
    public boolean updateClip(Clip clip) {
        if (clip.getId() == -1) {
            Log.d("copytools", "Attempting to call updateClipEntry on a newly created clip entry with no id !");
            return false;
        } else {
			// Passes every field, including -1 for no tag. replace is true, so if the new text
			// equals another clip's text, that other row is replaced.
			return updateClipFields(clip.getId(), clip.getText(), clip.isStarred(), clip.isDeleted(), clip.getTagId(), true);
        }

    }

    public int setTagForClips(List<Clip> clips, Tag tag) {

        // A null or empty list returns 0 without opening the database.
        if(clips == null || clips.size() == 0)
            return 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // A null tag writes -1, the same "no tag" value that getTagId gives.
        values.put(DbHelper.CLIP_TAG, tag != null ? tag.getId() : -1);

        StringBuilder ids = new StringBuilder();
        ids.append(clips.get(0).getId());
        // Builds a comma-separated id list. For example, clips with ids 3 and 7 give "_id IN (3,
        // 7)". The call returns the number of rows updated.
        for(int i = 1; i < clips.size(); i++) {
            ids.append(", ").append(clips.get(i).getId());
        }

        return db.updateWithOnConflict(DbHelper.CLIPS_TABLE, values, DbHelper.ID + " IN (" + ids.toString() + ")", null, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public boolean deleteClip(Clip clip) {

        // An unsaved clip (id -1) has no row, so false is returned without touching the database.
        // Otherwise the row is removed outright rather than flagged.
        if (clip.getId() != -1) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int deletedRows = db.delete(DbHelper.CLIPS_TABLE, DbHelper.ID + " = ?", new String[]{clip.getId() + ""});

            return (deletedRows > 0);

        } else {
            return false;
        }
    }

    public int deleteClips(boolean all) {

        String where = null;

        // With all set, every row is deleted, starred ones included. Otherwise only unstarred rows
        // are removed. The deleted flag plays no part in either case.
        if (!all) where = DbHelper.CLIP_STARRED + " = 0";

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        return db.delete(DbHelper.CLIPS_TABLE, where, null);
    }

    public Clip getNewestClip() {

        // Offset 0 and count 1 give the limit "0,1", so this is the newest non-deleted clip, or
        // null when there is none.
        List<Clip> clips = queryClips(false, null, null, 0, 1, null);
        if(clips.size() > 0) {
            return clips.get(0);
        }
        return null;

    }

    public Tag saveTag(Tag tag) {
        return saveTag(tag, false);
    }

    /**
     * With forceInsert set, a new row is always inserted, reusing the tag's id when it has one.
     * Otherwise the tag is updated by id, or inserted when the id is -1. The id returned by insert
     * is stored back into the tag.
     */
    public Tag saveTag(Tag tag, boolean forceInsert) {

        if(tag == null)
            return null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The id is written only for a forced insert, so the new row keeps the tag's id. db.insert
        // reports failure, such as an id already in use, as -1, and that value is stored into the
        // tag like any other returned id.
        if(forceInsert && tag.getId() != -1) {
            values.put(DbHelper.TAG_ID, tag.getId());
        }
        values.put(DbHelper.TAG_NAME, tag.getName());
        values.put(DbHelper.TAG_COLOR, tag.getColor());
        values.put(DbHelper.TAG_DESCRIPTION, tag.getDescription());

        if(tag.getId() != -1 && !forceInsert) {
            // The number of updated rows is not checked. The tag is returned unchanged whether or
            // not a row matched.
            db.update(DbHelper.TAGS_TABLE, values, DbHelper.TAG_ID+" = ?", new String[]{""+tag.getId()});
        }else {
            long nid = db.insert(DbHelper.TAGS_TABLE, null, values);
            tag.setId(nid);
        }

        return tag;
    }

    /**
     * Deletes a Tag from the database. If delete clips is enabled, the clips associated to this tag
     * will be deleted. Otherwise, associated clips will have their tag set to -1.
     * @param tag The Tag to be deleted.
     * @param deleteClips Determines if Clips associated to this tag will also be deleted.
     * @return The number of affected clip rows.
     */
    public int deleteTag(Tag tag, boolean deleteClips) {

        if(tag == null) {
            Log.d("copytools", "Attempting to delete a null tag.");
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsAffected = 0;
        // The tag row goes first. The clip changes below still work because they match on the tag
        // id.
        db.delete(DbHelper.TAGS_TABLE, DbHelper.TAG_ID + " = ?", new String[]{""+tag.getId()});
        // Holds the where clause and its single argument, shared by both branches.
        String[] where = { DbHelper.CLIP_TAG+" = ?", ""+tag.getId()};

       if(deleteClips) {

           rowsAffected = db.delete(DbHelper.CLIPS_TABLE, where[0], new String[]{where[1]});

       }else {

           ContentValues values = new ContentValues();
           // Detached clips get -1, which readClip turns into a clip with no tag.
           values.put(DbHelper.CLIP_TAG, -1L);
           rowsAffected = db.update(DbHelper.CLIPS_TABLE, values, where[0], new String[]{where[1]});

       }

        // Counts clip rows only. The deleted tag row is not included.
        return rowsAffected;
    }

    /**
     * Seeds five helper clips with the default tag (id 0), of which helpers 3 and 4 are starred.
     * They are saved from 5 down to 1, each stamped with the time of construction, so helper 1 has
     * no earlier date and sorts first newest-first. With IGNORE, a helper whose text already
     * exists is refreshed, not duplicated.
     */
    public void addDefaultClips() {

        Tag tag = Tag.getDefaultTag(context);
        Clip clip = new Clip(context.getString(R.string.clipboard_helper_5), false);
        clip.setTag(tag);
        saveClip(clip, false);

        clip = new Clip(context.getString(R.string.clipboard_helper_4), true);
        clip.setTag(tag);
        saveClip(clip, false);

        clip = new Clip(context.getString(R.string.clipboard_helper_3), true);
        clip.setTag(tag);
        saveClip(clip, false);

        clip = new Clip(context.getString(R.string.clipboard_helper_2), false);
        clip.setTag(tag);
        saveClip(clip, false);

        clip = new Clip(context.getString(R.string.clipboard_helper_1), false);
        clip.setTag(tag);
        saveClip(clip, false);


    }

    /**
     * Schema names and SQLiteOpenHelper callbacks. onCreate builds both tables for a new install,
     * and onUpgrade brings older databases up to the tags schema.
     */
    public class DbHelper extends SQLiteOpenHelper{

        public static final String DB_NAME = "easycopy.clip.db";

        public static final String CLIPS_TABLE = "clips";
        public static final String TAGS_TABLE = "tags";

        public static final int DB_VERSION = 2; //When you change the db, don't forget to change it here

        public static final String ID = "_id";
        public static final String CLIP_TEXT = "clip_text";
        public static final String CLIP_STARRED = "clip_starred";
        public static final String CLIP_DELETED = "clip_deleted";
        public static final String CLIP_DATE = "clip_date";
        public static final String CLIP_TAG = "clip_tag";

        //TAG collection
        public static final String TAG_ID = "tag_id"; //Tag can be application managed static id (0 and < 0 are used for internal tags)
        public static final String TAG_NAME = "tag_name"; //A varchar
        public static final String TAG_DESCRIPTION = "tag_description"; //A text
        public static final String TAG_COLOR = "tag_color"; //A color

        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

            // The UNIQUE clip text is what makes saveClip's conflict handling and getClipByText's
            // single-row lookup work. The INTEGER PRIMARY KEY _id is the SQLite rowid, which
            // insert returns.
            sqLiteDatabase.execSQL("CREATE TABLE " + CLIPS_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + CLIP_TEXT + " TEXT UNIQUE, " + CLIP_STARRED + " BOOLEAN, " + CLIP_DELETED + " BOOLEAN, " + CLIP_DATE + " TIMESTAMP, "+CLIP_TAG+" INTEGER)");
            sqLiteDatabase.execSQL("CREATE TABLE "+TAGS_TABLE+" ("+TAG_ID+" INTEGER PRIMARY KEY, "+TAG_NAME+" VARCHAR(200), "+TAG_DESCRIPTION+" TEXT, "+TAG_COLOR+" INTEGER)");

        }

        /**
         * Only the step to version 2 is written out. Any other target version only logs the
         * change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

            Log.v("copytools", "Database updated from "+oldVersion+" to "+newVersion);

            // The switch is on the target version. Reaching version 2 creates the tags table and
            // adds the clips' tag column, where -1 means no tag.
            switch (newVersion) {

                case DB_VERSION: // Version 2 adds the tags table

                    if(newVersion == 2) {
                        sqLiteDatabase.execSQL("CREATE TABLE "+TAGS_TABLE+" ("+TAG_ID+" INTEGER PRIMARY KEY, "+TAG_NAME+" VARCHAR(200), "+TAG_DESCRIPTION+" TEXT, "+TAG_COLOR+" INTEGER)");
                        // Existing clip rows get -1 from the column default, so they read back as
                        // having no tag.
                        sqLiteDatabase.execSQL("ALTER TABLE "+CLIPS_TABLE+" ADD COLUMN "+CLIP_TAG+" INTEGER DEFAULT -1");
                    }

                    break;

                default:

                    break;

            }

        }
    }
}
