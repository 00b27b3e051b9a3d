/*
 * Tests the clip and tag store directly, on a fresh instance per test since setUp resets the
 * singletons. The first test traces how saving a clip whose text already exists merges it into the
 * existing row, and how the replace argument and forceInsert change that. The second checks
 * paging, ordering, the starred, text and tag filters, and that deleted clips drop out of the
 * queries. The third builds a version-one database file by hand and checks that the store upgrades
 * it when opened.
 */
package com.meldator.corp.copytools.data;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.meldator.corp.copytools.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClipStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Builds an unsaved clip: id -1, not deleted, with no tag.
     */
    private static Clip clip(String text, boolean starred, long date) {
        return new Clip(-1, text, starred, false, date, null);
    }

    @Test
    public void savingAKnownTextMergesIntoItsRow() {
        ClipStore store = ClipStore.getInstance(app);
        // A brand-new text is inserted as a new row, so forceInsert stays false.
        Clip first = store.saveClip(clip("a", true, 10), false);
        assertFalse(first.isForceInsert());

        Clip copiedAgain = clip("a", false, 20);
        copiedAgain.setDeleted(true);
        // Saving the text "a" again merges into the first row: the result keeps that row's id,
        // takes the newer date 20 and the deleted flag, and stays starred although the incoming
        // clip is not; it comes back with forceInsert set.
        Clip merged = store.saveClip(copiedAgain, false);
        assertTrue(merged.isForceInsert());
        assertEquals(first.getId(), merged.getId());
        assertEquals(20, merged.getDate());
        assertTrue(merged.isStarred());
        assertTrue(merged.isDeleted());
        // A third save of "a" clears deleted again, because the incoming clip is not deleted.
        assertFalse(store.saveClip(clip("a", false, 30), false).isDeleted());

        Clip b = store.saveClip(clip("b", false, 40), false);
        b.setText("a");
        // Renaming saved clip b to an existing text merges it into a's row (taking date 40) and
        // leaves b's own row untouched, so "b" is still found under b's id.
        merged = store.saveClip(b, false);
        assertEquals(first.getId(), merged.getId());
        assertEquals(40, merged.getDate());
        assertEquals(b.getId(), store.getClipByText("b").getId());

        b = store.getClipByText("b");
        b.setText("a");
        // With true as the second argument, b's own row takes the text "a" and keeps b's id; the
        // old "a" row goes, leaving a single clip.
        Clip replaced = store.saveClip(b, true);
        assertFalse(replaced.isForceInsert());
        assertEquals(b.getId(), replaced.getId());
        assertEquals(1, store.getClips(false).size());

        // forceInsert makes the store add a new row even though the clip carries an existing id,
        // so the count rises to 2.
        Clip forced = new Clip(replaced.getId(), "c", false, false, 50, null);
        forced.setForceInsert(true);
        assertTrue(store.saveClip(forced, false).getId() != replaced.getId());
        assertEquals(2, store.getClips(false).size());
    }

    @Test
    public void queriesPageNewestFirstAndSkipDeletedRows() {
        ClipStore store = ClipStore.getInstance(app);
        Tag tag = store.saveTag(new Tag(-1, "t", null, 1));
        // Eight clips dated 100 to 107; the even indexes are starred, and clips 0 and 1 carry the
        // tag.
        for (int i = 0; i < 8; i++) {
            Clip clip = clip("clip " + i, i % 2 == 0, 100 + i);
            clip.setTag(i < 2 ? tag : null);
            store.saveClip(clip, false);
        }
        assertEquals(0, store.getLatestClipDate(true));
        assertEquals(102, store.getLatestClipDate(false));

        // The default order is newest date first, clip 7 down to clip 0; skipping 3 rows and
        // taking 2 gives clips 4 and 3.
        List<Clip> page = store.queryClips(false, null, null, 3, 2, null);
        assertEquals(2, page.size());
        assertEquals("clip 4", page.get(0).getText());
        // A limit of 0 means no limit: the five rows after the first three.
        assertEquals(5, store.queryClips(false, null, null, 3, 0, null).size());
        // getDateOrder(false) reverses the default order, oldest first.
        assertEquals("clip 0", store.queryClips(false, null, null, 0, 0, ClipStore.getDateOrder(false)).get(0).getText());
        // true as the first argument keeps only the four starred clips.
        assertEquals(4, store.queryClips(true, null, null, 0, 0, null).size());
        // The text filter matches a substring: "p 3" occurs only in "clip 3".
        assertEquals(1, store.queryClips(false, "p 3", null, 0, 0, null).size());
        List<Clip> tagged = store.queryClips(false, null, tag, 0, 0, null);
        assertEquals(2, tagged.size());
        // The comparison is by identity: the returned clips hold the very Tag object that saveTag
        // returned.
        assertTrue(tagged.get(0).getTag() == tag && tagged.get(1).getTag() == tag);
        assertNull(store.getNewestClip().getTag());

        Clip newest = store.getNewestClip();
        newest.setDeleted(true);
        // After the newest clip is saved as deleted, it drops out of getNewestClip and the
        // queries: clip 6 becomes newest, and skipping one of the seven clips left returns six.
        store.updateClip(newest);
        assertEquals("clip 6", store.getNewestClip().getText());
        assertEquals(101, store.getLatestClipDate(false));
        assertEquals(6, store.queryClips(false, null, null, 1, 0, null).size());
    }

    @Test
    public void upgradingFromVersionOneAddsTheTagsTableAndColumn() {
        // The databases directory may not exist yet in a fresh test app, so it is made before the
        // file is opened directly.
        app.getDatabasePath("easycopy.clip.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("easycopy.clip.db"), null);
        old.execSQL("CREATE TABLE clips (_id INTEGER PRIMARY KEY, clip_text TEXT UNIQUE, clip_starred BOOLEAN, clip_deleted BOOLEAN, clip_date TIMESTAMP)");
        old.execSQL("INSERT INTO clips VALUES (1, 'old', 0, 0, 5)");
        // Version 1 has neither a tags table nor a tag column, so opening it through ClipStore has
        // to run the upgrade.
        old.setVersion(1);
        old.close();

        ClipStore store = ClipStore.getInstance(app);
        // Saving a tag needs the tags table that the upgrade creates, and the old row survives
        // with a null tag in the new column.
        store.saveTag(new Tag(-1, "new", null, 3));
        assertEquals(1, store.getTags().size());
        assertEquals("old", store.getNewestClip().getText());
        assertNull(store.getNewestClip().getTag());
    }
}
