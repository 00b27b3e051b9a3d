/*
 * Moves clips between the clip store and backup files on external storage, using opencsv.
 * exportClips writes one of two files. A CSV backup has one EC_TAG row per distinct tag, then one
 * EC_CLIP row per clip. A plain text file holds only clip texts. importClips reads rows back,
 * saving tags as they appear and clips after they parse. Tag rows come first so that, on import,
 * each tag is stored before the clips that refer to it. Helpers pick the CSV dialect per
 * extension, map rows to and from Clip and Tag, and build timestamped file names inside one shared
 * backup directory.
 */
package com.meldator.corp.copytools.backup;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * {@link BackupFiles} handles writing and reading backup files, in CSV or plain text format.
 */
public class BackupFiles {

  /**
   * Raised when external storage is not in a state that allows the requested read or write; its
   * message is the text callers show to the user.
   */
  private static class BackupException extends Exception {
    BackupException(String message) {
      super(message);
    }
  }

  /**
   * Export progress callback; current is the count of clip rows written so far, starting at 1.
   */
  interface ProgressListener {
    void onProgress(int current);
  }

  /**
   * Overwrites dest. Extension ".csv" selects the tagged CSV format; any other value gets the
   * plain text dialect and rows holding only the clip text. progressListener must be non-null
   * because it is called once per clip; an empty clips list produces an empty file and no calls.
   */
  static void exportClips(List<Clip> clips, File dest, ProgressListener progressListener, String extension)
      throws BackupException, IOException {

    if (!isStorageWritable()) {
      throw new BackupException("External storage is not writable - make sure your device is write accessible");
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // A non-".csv" extension gets a space separator, a newline as quote character and the null
    // escape character, so each single-field text row is written as the clip text wrapped in
    // newlines.
    CSVWriter csvWriter = new CSVWriter(new FileWriter(dest), separatorChar(extension), quoteChar(extension), escapeChar(extension));
    try {
      if (".csv".equals(extension)) {
        // Write tags - only for CSV format.
        List<Tag> tags = new ArrayList<>();
        for (Clip clip : clips) {
          Tag tag = clip.getTag();
          // contains keeps each tag once even when many clips share it; clips without a tag add no
          // row.
          if (tag != null && !tags.contains(tag)) {
            tags.add(tag);
          }
        }

        for (Tag tag : tags) {
          csvWriter.writeNext(tagToRow(tag));
        }
      }

      // Write clips.
      for (int index = 0; index < clips.size(); index++) {
        csvWriter.writeNext(clipToRow(clips.get(index), dateFormat, extension));
        // Reports 1-based counts: for three clips the listener sees 1, 2, 3.
        progressListener.onProgress(index + 1);
      }
    } finally {
      // Closing also flushes, so rows written before a failure reach the file.
      csvWriter.close();
    }
  }

  /**
   * Returns how many clip rows were saved and counted; tag rows are never counted. Rows that fail
   * to parse are logged and skipped, so one bad row does not end the import.
   */
  static int importClips(Context context, File src) throws BackupException, IOException {
    if (!isStorageReadable()) {
      throw new BackupException("External storage is not readable - make sure your device is read accessible");
    }

    ClipStore clipStore = ClipStore.getInstance(context);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    CSVReader csvReader = new CSVReader(new FileReader(src));

    String[] csvRow;
    int importedCount = 0;

    try {
      while ((csvRow = csvReader.readNext()) != null) {
        try {
          // The first field decides the row type, because a CSV tag row and a CSV clip row both
          // have five fields and length alone cannot tell them apart.
          if ("EC_TAG".equals(csvRow[0])) {
            // Import tag.
            clipStore.saveTag(rowToTag(csvRow), true);

          } else {
            // Import clip.
            Clip clip = rowToClip(csvRow, dateFormat);
            // A clip counts as imported only when the save result's isForceInsert() is false.
            if (!clipStore.saveClip(clip, false).isForceInsert()) {
              importedCount++;
            }
          }

        } catch (ParseException e) {
          // Besides bad dates, this also catches rows of unknown shape, such as the one-field rows
          // of a plain text backup.
          Log.e("copytools", "Parsing a bad clip date - skipping clip", e);
        }
      }
    } finally {
      csvReader.close();
    }

    return importedCount;
  }

  private static String[] clipToRow(Clip clip, SimpleDateFormat dateFormat, String extension) {
    if (".csv".equals(extension)) {
      return clipToCsvRow(clip, dateFormat);
    }
    return clipToTextRow(clip);
  }

  private static char separatorChar(String extension) {
    return ".csv".equals(extension) ? ',' : ' ';
  }

  private static char quoteChar(String extension) {
    return ".csv".equals(extension) ? '"' : '\n';
  }

  private static char escapeChar(String extension) {
    return ".csv".equals(extension) ? '"' : '\0';
  }

  /**
   * Field order is type marker, date, text, starred flag, tag id; for example, a starred clip with
   * tag id 3 yields "1" and "3" in the last two fields.
   */
  private static String[] clipToCsvRow(Clip clip, SimpleDateFormat dateFormat) {
    return new String[]{"EC_CLIP", dateFormat.format(clip.getDate()), clip.getText(), flagToString(clip.isStarred()),
        clip.getTagId() + ""};
  }

  /**
   * Fields are marker, id, name, description, color; rowToTag reads them back by these positions.
   */
  private static String[] tagToRow(Tag tag) {
    return new String[]{"EC_TAG", tag.getId() + "", tag.getName(), tag.getDescription(), tag.getColor() + ""};
  }

  private static String[] clipToTextRow(Clip clip) {
    return new String[]{clip.getText()};
  }

  /**
   * Five fields is the CSV clip layout written by clipToCsvRow, and index 0 (the marker) is
   * ignored. The Tag built here carries only the id, with empty name and description and color 0,
   * so the clip is linked by the tag id from the file.
   */
  private static Clip rowToClip(String[] row, SimpleDateFormat dateFormat) throws ParseException {
    if (row.length == 5) {
      // CSV format.
      // Preserve tag when importing.
      return new Clip(-1, row[2], parseFlag(row[3]), false, dateFormat.parse(row[1]).getTime(),
          new Tag(Long.parseLong(row[4]), "", "", 0));
    }
    // Three fields are read as date, text and flag, with no marker and no tag.
    if (row.length == 3) {
      // Row without tag.
      return new Clip(row[1], parseFlag(row[2]), dateFormat.parse(row[0]));
    }

    throw new ParseException("Unknown clip format", 0);
  }

  private static Tag rowToTag(String[] row) throws ParseException {
    if (row.length != 5) {
      throw new ParseException("Unknown tag format", 0);
    }

    return new Tag(Long.parseLong(row[1]), row[2], row[3], Integer.parseInt(row[4]));
  }

  /**
   * Only the exact string "1" reads as true; "0", "true" or anything else reads as false, matching
   * flagToString.
   */
  private static boolean parseFlag(String flag) {
    return "1".equals(flag);
  }

  /**
   * The timestamp is to the second and formatted in the default locale, giving names shaped like
   * EC_Backup_yyyyMMdd_HHmmss.csv.
   */
  private static String newBackupFileName(String extension) {
    return "EC_Backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
        new Date()) + extension;
  }

  /**
   * A public directory named EasyCopy on shared external storage; mkdir has no effect when it
   * already exists, and its result is not checked.
   */
  public static File backupDirectory() {
    File externalStorage = Environment.getExternalStoragePublicDirectory("EasyCopy");
    // Create the directory if it does not exist yet.
    externalStorage.mkdir();
    return externalStorage;
  }

  static File backupFile(String extension) {
    return inBackupDirectory(newBackupFileName(extension));
  }

  private static File inBackupDirectory(String fileName) {
    return new File(backupDirectory(), fileName);
  }

  private static boolean isStorageWritable() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private static boolean isStorageReadable() {
    String state = Environment.getExternalStorageState();
    // A read-only mount is enough for import, while export needs MEDIA_MOUNTED.
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  private static String flagToString(boolean flag) {
    return flag ? "1" : "0";
  }
}
