/*
 * Backs up the app's default shared preferences through Android's backup service, and records a
 * finished restore in those same preferences under "was_restored".
 */
package com.meldator.corp.copytools.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlayStoreBackupAgent extends BackupAgentHelper {

  @Override
  public void onCreate() {
    // Package name plus "_preferences" is the file behind PreferenceManager's default preferences,
    // the same file onRestoreFinished writes to.
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
        getPackageName() + "_preferences");
    addHelper("PREFS", helper);
  }

  /**
   * Marks in the default preferences that a restore has taken place.
   */
  @Override
  public void onRestoreFinished() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // apply() writes the flag asynchronously.
    preferences.edit().putBoolean("was_restored", true).apply();
  }
}
