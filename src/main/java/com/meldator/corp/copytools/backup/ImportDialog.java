/*
 * Presents a file browser dialog over external storage for picking CSV backups, and imports them
 * in the background. Navigation state lives in currentDirectory and the chosen files in
 * selectedFiles. loadFiles scans the current directory off the main thread and hands the list to
 * FileListAdapter. Its rows render a null item as the ".." parent link and a File named after the
 * no-files message as a placeholder. onItemClick either changes directory and rescans, clearing
 * the selection, or toggles a file's checkbox. The import button runs importSelected, which passes
 * each selected file to BackupFiles.importClips, totals the imported clips and broadcasts that the
 * clip database changed.
 */
package com.meldator.corp.copytools.backup;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.PermissionHelper;
import com.meldator.corp.easycopyplus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * {@link ImportDialog} displays a dialog for the current directory. From the dialog, the user can select multiple
 * CSV backup files to import, or browse other directories.
 */
public class ImportDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * Set in buildDialog; onItemClick and the adapter compare file names against it to spot the
   * placeholder row.
   */
  private String noFilesMessage;
  /**
   * Read by the background scan in loadFiles, so it must be set before loadFiles runs.
   */
  private File currentDirectory;
  private FileListAdapter fileAdapter;
  /**
   * Files ticked in the current directory only; cleared on every directory change and after each
   * import.
   */
  private List<File> selectedFiles = new ArrayList<>();


  /**
   * Opens in the shared backup directory, the same one exports write to.
   */
  public void show(final PermissionHelper.PermissionHelperHost host) {
    File startDirectory = BackupFiles.backupDirectory();
    showAt(host, startDirectory);
  }

  public void showAt(final PermissionHelper.PermissionHelperHost host, final File directory) {
    host.getPermissionHelper().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
        new PermissionHelper.PermissionCallback() {
          @Override
          public void onPermissionGranted() {
            buildDialog((Context) host, directory);
          }
        });
  }

  /**
   * Runs only after read permission is granted, and resets currentDirectory and the adapter on
   * each call.
   */
  private void buildDialog(final Context context, File startDirectory) {
    currentDirectory = startDirectory;
    fileAdapter = new FileListAdapter(context);
    noFilesMessage = context.getString(R.string.import_dialog_no_files);

    // Construct new AlertDialog with a ListView.
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View inflatedView = layoutInflater.inflate(R.layout.dialog_listview, null);

    View emptyView = inflatedView.findViewById(android.R.id.empty);
    final ListView listView = (ListView) inflatedView.findViewById(R.id.listview);
    listView.setAdapter(fileAdapter);
    listView.setOnItemClickListener(this);
    // The empty view shows while the adapter has no items, until the background scan delivers the
    // first list.
    listView.setEmptyView(emptyView);

    // Initialize file list.
    loadFiles();

    // Initialize AlertDialog.
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    dialogBuilder.setTitle(R.string.import_dialog_title).setView(inflatedView).setPositiveButton(
        R.string.import_dialog_button,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            importSelected(context);
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    // Configure ListView height in AlertDialog.
    final int extraSpace = 60; // Reserved space in dp.
    final AlertDialog dialog = dialogBuilder.create();
    WindowManager wm = dialog.getWindow().getWindowManager();
    // The list height is the smaller of 400 dp and the screen height less 60 dp. For example, if
    // the screen height minus 60 dp comes to 300 dp, the list gets 300 dp; a taller screen caps it
    // at 400 dp.
    int maxHeight = CommonUtils.getScreenHeight(wm) - CommonUtils.dpToPx(context, extraSpace);
    int optimumHeight = CommonUtils.dpToPx(context, 400);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(optimumHeight, maxHeight));
    listView.setLayoutParams(layoutParams);
    // The same params give the empty view the height of the list it replaces.
    emptyView.setLayoutParams(layoutParams);

    // Display dialog.
    dialog.show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }

  /**
   * Handles directory navigation and file selection.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // When the directory has a parent, position 0 holds null, which stands for the ".." row.
    File file = fileAdapter.getItem(position);

    // The placeholder row does nothing when tapped.
    if (file != null && noFilesMessage.equals(file.getName())) {
      return;
    }

    if (file == null || file.isDirectory()) {
      if (file == null) {
        // getParentFile is non-null here, because the null row is only added when currentDirectory
        // has a parent.
        currentDirectory = currentDirectory.getParentFile();

      } else {
        currentDirectory = file;
      }

      // Selections are per directory; clearing keeps files from another directory out of the
      // import.
      selectedFiles.clear();
      loadFiles();

    } else {
      // Mark file as selected.
      CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
      // The checkbox is toggled on the row view, and selectedFiles mirrors it; getView restores
      // the state from selectedFiles when rows are recycled.
      checkBox.toggle();
      boolean checked = checkBox.isChecked();
      if (checked) {
        selectedFiles.add(file);

      } else {
        selectedFiles.remove(file);
      }
    }
  }

  /**
   * The background task iterates selectedFiles, which is only cleared afterwards in showResult.
   */
  private void importSelected(final Context context) {
    // Create "importing..." progress dialog.
    final ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
    progressDialog.setCancelable(false);
    final String progressMessage = context.getString(R.string.import_progress_message);

    new AsyncTask<String, Integer, Integer>() {

      @Override
      protected void onPreExecute() {
        progressDialog.show();
      }

      @Override
      protected Integer doInBackground(String... params) {
        // execute is called with no params, and none are read.
        return importFiles(params);
      }

      @Override
      protected void onProgressUpdate(final Integer... values) {
        showProgress(values);
      }

      @Override
      protected void onPostExecute(final Integer result) {
        showResult(result);
      }

      protected Integer importFiles(String... params) {
        int importedCount = 0;
        int fileNr = 0;
        // Files are imported in the order the user ticked them.
        for (Iterator<File> iterator = selectedFiles.iterator(); iterator.hasNext(); ) {
          File file = iterator.next();
          fileNr++;

          try {
            // Update UI.
            publishProgress(fileNr);
            // Do the actual import.
            importedCount += BackupFiles.importClips(context, file);

          } catch (Exception e) {
            Log.d("copytools", "Error during backup import", e);
            final String errorMessage = e.getMessage();
            // Toasts must be shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
              }
            });
            // The first failing file stops the loop. Files after it are not imported, while clips
            // from earlier files stay saved and counted.
            break;
          }
        }

        return importedCount;
      }

      protected void showProgress(Integer... values) {
        // values[0] = current imported file.
        progressDialog.setMessage(progressMessage + " (" + values[0] + "/" + selectedFiles.size() + ")");
      }

      // Runs for both complete and stopped imports, reporting the count reached.
      protected void showResult(final Integer result) {
        final String resultMessage = context.getString(R.string.import_result_message);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            progressDialog.dismiss();
            Toast.makeText(context, String.valueOf(result) + " " + resultMessage, Toast.LENGTH_SHORT).show();
          }
        }, 200);

        // The selection is cleared right away, before the delayed toast runs; the broadcast goes
        // out even when zero clips were imported.
        selectedFiles.clear();
        // Notify that the clip database was modified.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("db_clip_modification"));
      }
    }.execute();

  }

  /**
   * Loads directory files in background thread and updates listview upon completion.
   */
  private void loadFiles() {
    new AsyncTask<String, Void, List<File>>() {
      @Override
      protected List<File> doInBackground(String... params) {
        return scanFiles(params);
      }

      @Override
      protected void onPostExecute(final List<File> fileList) {
        showFiles(fileList);
      }

      // Runs on a background thread and reads currentDirectory as it is when the scan starts.
      protected List<File> scanFiles(String... params) {
        File[] files = currentDirectory.listFiles();
        List<File> fileList = new ArrayList<File>();

        // listFiles returns null for unreadable paths or non-directories; the list then stays
        // empty and gets the placeholder.
        if (files != null) {
          for (File file : files) {
            // Only .csv files are offered, matched case-insensitively, so plain text exports never
            // appear.
            if (file.isDirectory() || file.getName().toLowerCase().endsWith(".csv")) {
              // Keep directories and CSV files.
              fileList.add(file);
            }
          }
        }

        // Sort alphabetically, directories first.
        Collections.sort(fileList, new Comparator<File>() {
          @Override
          public int compare(File file, File other) {
            if (file.isDirectory() && !other.isDirectory()) {
              return -1;
            } else if (!file.isDirectory() && other.isDirectory()) {
              return 1;
            }
            return file.getName().toLowerCase().compareTo(other.getName().toLowerCase());
          }
        });

        // The null parent marker is inserted after sorting, so the comparator never sees null and
        // the marker always heads the list.
        if (currentDirectory.getParent() != null) {
          // Add parent navigation shortcut.
          fileList.add(0, null);
        }

        // Placeholder for no files.
        if (fileList.size() <= (currentDirectory.getParent() != null ? 1 : 0)) {
          // Example: a directory with a parent but no CSV files or subdirectories holds only the
          // null row, size 1, which meets the threshold and gets the placeholder. The placeholder
          // is a File named after the message and is never created on disk.
          fileList.add(new File(noFilesMessage));
        }

        return fileList;
      }

      protected void showFiles(final List<File> result) {
        fileAdapter.setFiles(result);
      }
    }.execute();
  }

  /**
   * {@link FileListAdapter} displays file rows in the file dialog.
   */
  private class FileListAdapter extends ArrayAdapter<File> {

    private LayoutInflater inflater;

    /**
     * Built with the row layout, but getView inflates the rows itself.
     */
    public FileListAdapter(Context context) {
      super(context, R.layout.file_row);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the whole list; called on the main thread from onPostExecute.
     */
    public void setFiles(List<File> list) {
      clear();
      addAll(list);
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView;
      // Reused rows keep earlier visibility and gravity, so each branch below sets them again.
      if (convertView != null) {
        rowView = convertView;

      } else {
        rowView = inflater.inflate(R.layout.file_row, parent, false);
      }

      TextView textView = (TextView) rowView.findViewById(R.id.text);
      ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
      CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);

      File file = getItem(position);

      // Display file name or a parent reference (..).
      textView.setText(file == null ? ".." : file.getName());

      if (file != null && noFilesMessage.equals(file.getName())) {
        // No files message.
        imageView.setVisibility(View.GONE);
        textView.setGravity(Gravity.CENTER);
        checkBox.setVisibility(View.GONE);

      } else {
        // Normal file.
        imageView.setVisibility(View.VISIBLE);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        if (file == null || file.isDirectory()) {
          imageView.setImageResource(R.drawable.ic_folder_black_24dp);
          checkBox.setVisibility(View.GONE);

        } else {
          imageView.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
          checkBox.setVisibility(View.VISIBLE);
          // Restores the checked state from selectedFiles, because a recycled row's checkbox may
          // still show another file's state.
          checkBox.setChecked(selectedFiles.contains(file));
        }
      }
      return rowView;
    }
  }
}
