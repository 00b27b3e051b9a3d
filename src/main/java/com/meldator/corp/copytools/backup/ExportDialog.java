/*
 * Shows an export options dialog and runs the export off the main thread. The multi-choice
 * listener stores the user's choices in favoritesOnly and plainText. The inner ExportTask reads
 * them later to query clips and to pick ".csv" or ".txt". Pressing export first requests write
 * storage permission, and only once it is granted does the dialog close and the task start. The
 * task builds the file through BackupFiles, shows progress as "current/total", then hides the
 * progress dialog, calls the stored dismiss listener and toasts the outcome.
 */
package com.meldator.corp.copytools.backup;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipQueries;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.utils.PermissionHelper;
import com.meldator.corp.easycopyplus.R;

import java.io.File;
import java.util.List;

/**
 * {@link ExportDialog} displays a dialog to initiate a backup. During backup, a progress dialog is displayed until
 * backup is complete.
 */
public class ExportDialog {

  /**
   * Written by the choice listener on the main thread and read by ExportTask.doInBackground.
   */
  private boolean favoritesOnly = false;
  private boolean plainText = false;
  private DialogInterface.OnDismissListener dismissListener;

  /**
   * Same as showWithDismissListener with no listener. A null selection exports from the whole
   * store; a non-null one exports only its query results.
   */
  public void show(final PermissionHelper.PermissionHelperHost host, final ClipQueries.ClipQuery selection) {
    showWithDismissListener(host, selection, null);
  }

  public void showWithDismissListener(final PermissionHelper.PermissionHelperHost host,
      final ClipQueries.ClipQuery selection, DialogInterface.OnDismissListener onDismissListener) {
    // host must itself be a Context, or this cast throws.
    final Context context = (Context) host;

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R
        .style.AlertDialogTheme);
    dialogBuilder.setTitle(R.string.export_dialog_title)
        .setCancelable(true);


    final String favoritesOnlyLabel = context.getString(R.string.export_dialog_favorites_only);
    final String plainTextLabel = context.getString(R.string.export_dialog_plain_text);
    final CharSequence[] labels;
    final boolean[] checks;
    // With a selection the favorites filter is not offered, because the selection's query decides
    // which clips are exported.
    if (selection == null) {
      // Show both options if no search/filter selection.
      labels = new CharSequence[]{favoritesOnlyLabel, plainTextLabel};
      checks = new boolean[]{false, false};

    } else {
      // Show only plain text option if search or filter was selected.
      labels = new CharSequence[]{plainTextLabel};
      checks = new boolean[]{false};
    }

    dialogBuilder.setMultiChoiceItems(labels, checks, new DialogInterface.OnMultiChoiceClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes into labels, so its meaning depends on the list built above: with two
        // labels 1 is plain text, with one label 0 is.
        if (labels.length > 1) {
          switch (which) {
            case 0:
              favoritesOnly = isChecked;
              break;

            case 1:
              plainText = isChecked;
              break;
          }

        } else {
          plainText = isChecked;
        }
      }
    });

    dialogBuilder.setPositiveButton(R.string.export_dialog_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, int which) {
        // Permission is requested on each click; the options dialog stays open until
        // onPermissionGranted runs.
        host.getPermissionHelper().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            new PermissionHelper.PermissionCallback() {
              @Override
              public void onPermissionGranted() {
                dialog.dismiss();
                new ExportTask(context, selection).execute();
              }
            });
      }
    });

    dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    // Kept on the instance so the task's completion can call it after the alert is gone.
    dismissListener = onDismissListener;

    dialogBuilder.create().show();
  }

  /**
   * {@link ExportTask} performs backup export in a background thread. A progress dialog is displayed until the
   * export is complete.
   */
  private class ExportTask extends AsyncTask<File, Integer, String> {

    private String progressMessage;
    private Context context;
    private ProgressDialog progressDialog;
    private ClipQueries.ClipQuery selection;

    /**
     * progressMessage is resolved once here and reused for every progress line and for the final
     * message.
     */
    public ExportTask(Context context, ClipQueries.ClipQuery selection) {
      this.context = context;
      progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
      this.selection = selection;
      progressMessage = context.getString(R.string.export_progress_message);
    }

    @Override
    protected void onPreExecute() {
      progressDialog.setTitle(R.string.export_progress_title);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }

    @Override
    protected String doInBackground(File... params) {
      // The task is started with no params, and none are read.
      ClipStore clipStore = ClipStore.getInstance(context);

      List<Clip> clips;
      if (selection == null) {
        clips = clipStore.getClips(favoritesOnly);
      } else {
        clips = selection.query(clipStore);
      }

      String extension;
      if (plainText) {
        extension = ".txt";
      } else {
        extension = ".csv";
      }
      // The file name is timestamped at this moment, inside the shared backup directory.
      File dest = BackupFiles.backupFile(extension);
      final int clipsCount = clips.size();

      // Shows "0/N" before any row is written, e.g. "0/12" for twelve clips.
      publishProgress(0, clipsCount);

      BackupFiles.ProgressListener progressListener = new BackupFiles.ProgressListener() {
        @Override
        public void onProgress(int current) {
          publishProgress(current, clipsCount);
        }
      };

      try {
        // Any exception, including a BackupException for unmounted storage, turns into the message
        // shown in the toast instead of the success text.
        BackupFiles.exportClips(clips, dest, progressListener, extension);

      } catch (Exception e) {
        Log.d("copytools", "Exception while exporting backup", e);
        return e.getMessage();
      }

      // Success text is the count, the message, a blank line, then the file name.
      return clipsCount + " " + progressMessage + "\n\n" + dest.getName();
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
      // values[0] = current extracted clip.
      // values[1] = total clips.

      progressDialog.setMessage(values[0] + "/" + values[1] + " " + progressMessage);
    }

    @Override
    protected void onPostExecute(final String result) {
      // The 200 ms delay keeps the progress dialog on screen briefly before the toast. The
      // listener receives null because no DialogInterface is at hand to pass.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          progressDialog.dismiss();
          if (dismissListener != null) {
            dismissListener.onDismiss(null);
          }
          Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }
      }, 200);
    }
  }

}
