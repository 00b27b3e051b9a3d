/*
 * Tests clip backup two ways: through the Export and Import preferences of SettingsActivity, and
 * directly through BackupFiles. The tests check the written CSV and text files, the import
 * dialogs, and the store after an import. setUp clears the singletons and marks external storage
 * as mounted so the backup directory can be used. Exports, imports and file listing finish in the
 * background, so the tests use await() to wait for a visible outcome, such as a toast count or
 * list contents.
 */
package com.meldator.corp.copytools.backup;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import au.com.bytecode.opencsv.CSVReader;

import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupDialogsTest {

    private Application app;
    private ClipStore store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = ClipStore.getInstance(app);
    }

    private static void clickPreference(SettingsActivity activity, String key) {
        // Calls the preference's click listener directly, as a tap would, on the settings fragment
        // in R.id.container.
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container)).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Background tasks (file listing, export, import) may outlast one settle(). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Stops at the first true result or after 50 rounds of settle(), at most about 15 s of
        // sleeping. A false result is not reported here; the assertions that follow fail instead.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    private static File backupFile(String extension) {
        // Returns the first file with the extension in listing order, so a test removes an older
        // backup before looking again.
        for (File file : BackupFiles.backupDirectory().listFiles()) {
            if (file.getName().endsWith(extension)) {
                return file;
            }
        }
        throw new AssertionError("No " + extension + " backup");
    }

    private static List<String[]> readCsv(File file) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    @Test
    public void exportsCsvWithTagsBeforeClipsAndPlainText() throws Exception {
        // Dates of 3000, 2000 and 1000 fix the clip order in the export. The first text holds a
        // comma and quotes, to exercise CSV quoting.
        Tag work = store.saveTag(new Tag(-1, "Work", "desk", 0xff0000ff));
        store.saveClip(new Clip(-1, "call 555, \"now\"", true, false, 3000, work), false);
        store.saveClip(new Clip(-1, "untagged", false, false, 2000, null), false);
        store.saveClip(new Clip(-1, "second", false, false, 1000, work), false);
        // The write permission is granted up front, so Export goes straight to its dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();

        clickPreference(activity, "EXPORT");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each finished export shows one toast, so the toast count marks completion.
        await(() -> ShadowToast.shownToastCount() == 1);
        File csv = backupFile(".csv");
        List<String[]> rows = readCsv(csv);
        // Dates are written in this US-locale pattern in the default time zone, so the expected
        // value is formatted the same way.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(3000));
        // Tag rows come first: EC_TAG, id, name, description and color. Then comes one EC_CLIP row
        // per clip: date, text, starred as 1 or 0, and the tag id, which is -1 when the clip is
        // untagged.
        assertEquals(4, rows.size());
        assertArrayEquals(new String[]{"EC_TAG", "" + work.getId(), "Work", "desk", "" + 0xff0000ff}, rows.get(0));
        assertArrayEquals(new String[]{"EC_CLIP", date, "call 555, \"now\"", "1", "" + work.getId()}, rows.get(1));
        assertArrayEquals(new String[]{"untagged", "0", "-1"}, Arrays.copyOfRange(rows.get(2), 2, 5));
        assertEquals("second", rows.get(3)[2]);
        // The toast gives the clip count 3, the message, a blank line and the file name.
        assertEquals("3 " + app.getString(R.string.export_progress_message) + "\n\n" + csv.getName(), ShadowToast.getTextOfLatestToast());

        clickPreference(activity, "EXPORT");
        AlertDialog dialog = latestDialog();
        // List item 1 chooses plain text: the clip texts in the same order, separated by blank
        // lines.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        String text = new String(Files.readAllBytes(backupFile(".txt").toPath()), "UTF-8");
        assertEquals(Arrays.asList("call 555, \"now\"", "untagged", "second"), Arrays.asList(text.trim().split("\n\n+")));

        // The old CSV is deleted so backupFile finds the new one. With item 0 clicked, this export
        // writes two rows: the tag and the starred clip.
        assertTrue(csv.delete());
        clickPreference(activity, "EXPORT");
        dialog = latestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        rows = readCsv(backupFile(".csv"));
        assertEquals(2, rows.size());
        assertEquals("call 555, \"now\"", rows.get(1)[2]);
    }

    @Test
    public void importsTheCsvChosenInItsFolderOncePermittedSkippingBadRows() throws Exception {
        // The CSV sits in a subfolder and notes.txt sits at the top level, so the file list has to
        // be navigated.
        File folder = new File(BackupFiles.backupDirectory(), "old");
        final File chosen = new File(folder, "EC_Backup_1.csv");
        assertTrue(folder.mkdir() && new File(BackupFiles.backupDirectory(), "notes.txt").createNewFile());
        try (FileWriter writer = new FileWriter(chosen)) {
            writer.write("\"EC_TAG\",\"7\",\"Work\",\"desk\",\"255\"\n"
                    + "\"EC_CLIP\",\"2024-01-02 10:00:00\",\"tagged\",\"1\",\"7\"\n"
                    + "\"2024-01-01 09:00:00\",\"three fields\",\"0\"\n"
                    + "\"EC_CLIP\",\"yesterday\",\"bad date\",\"0\",\"7\"\n"
                    + "\"only text\"\n"
                    + "\"EC_TAG\",\"8\",\"short tag\"\n");
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        clickPreference(activity, "IMPORT");
        // Without read permission, Import requests it and opens no dialog; the dialog appears only
        // after the granted result.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        final ListView files = latestDialog().findViewById(R.id.listview);
        await(() -> files.getAdapter().getCount() > 0);
        // At the top level, entry 0 is null and the folder follows it. After the folder is
        // clicked, entry 1 is the CSV and the list holds two entries.
        assertEquals(Arrays.asList(null, folder), Arrays.asList(files.getAdapter().getItem(0), files.getAdapter().getItem(1)));
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        await(() -> chosen.equals(files.getAdapter().getItem(1)));
        assertEquals(2, files.getAdapter().getCount());
        // Clicking the CSV selects it, and OK starts the import.
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);

        // Two clips are imported: the EC_CLIP row, and the three-field row of date, text and
        // starred. The bad-date row, the text-only row and the short tag row are skipped, which
        // leaves one tag, Work, with color 255.
        assertEquals("2 " + app.getString(R.string.import_result_message), ShadowToast.getTextOfLatestToast());
        Clip tagged = store.getClipByText("tagged");
        assertTrue(tagged.isStarred());
        assertEquals("Work", tagged.getTag().getName());
        assertEquals(255, tagged.getTag().getColor());
        assertNull(store.getClipByText("three fields").getTag());
        assertNull(store.getClipByText("bad date"));
        assertEquals(1, store.getTags().size());
    }

    @Test
    public void exportedCsvImportsBackWithItsTagsAndCountsOnlyNewClips() throws Exception {
        Tag work = store.saveTag(new Tag(-1, "Work", null, 5));
        store.saveClip(new Clip(-1, "kept", true, false, 5000, work), false);
        store.saveClip(new Clip(-1, "plain", false, false, 4000, null), false);
        File csv = new File(app.getFilesDir(), "backup.csv");
        final List<Integer> progress = new ArrayList<>();
        // The callback gets a running count, 1 then 2, one call per clip.
        BackupFiles.exportClips(store.getClips(false), csv, progress::add, ".csv");
        assertEquals(Arrays.asList(1, 2), progress);

        // Clearing the singletons and deleting the database file makes the import run against an
        // empty store.
        TestSupport.resetSingletons();
        app.deleteDatabase("easycopy.clip.db");
        store = ClipStore.getInstance(app);
        // Both clips are new, so the import returns 2; their dates, stars and tag ids come back as
        // saved.
        assertEquals(2, BackupFiles.importClips(app, csv));
        Clip kept = store.getClipByText("kept");
        assertEquals(5000, kept.getDate());
        assertTrue(kept.isStarred());
        assertEquals(work.getId(), kept.getTagId());
        assertEquals("Work", kept.getTag().getName());
        assertNull(store.getClipByText("plain").getTag());
        // Counts this process's open file descriptors before and after a second import, to show
        // that the import closes its files.
        int openFiles = new File("/proc/self/fd").list().length;
        // Importing again adds nothing, since both texts already exist, and returns 0.
        assertEquals(0, BackupFiles.importClips(app, csv));
        assertEquals(openFiles, new File("/proc/self/fd").list().length);

        // With storage unmounted, export throws instead of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            BackupFiles.exportClips(store.getClips(false), csv, progress::add, ".csv");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("External storage is not writable"));
        }
    }
}
