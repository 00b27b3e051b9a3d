/*
 * Checks that the backup agent writes the default shared preferences as one backup entity, and
 * that finishing a restore sets a flag in those same preferences. Robolectric cannot run the
 * platform's native file backup, so the nested shadow replaces it with a plain Java copy that
 * reads each file and emits it under its key. The test then reads the written entities back
 * through ShadowBackupDataOutput and checks their contents.
 */
package com.meldator.corp.copytools.backup;

import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Registering the nested shadow for the whole class routes the agent's file backup through the
 * Java copy below instead of the platform's native code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayStoreBackupAgentTest.ShadowFileBackupHelperBase.class)
public class PlayStoreBackupAgentTest {

    /** The platform's native file backup, which Robolectric lacks: each file becomes one entity under its key. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
            // files and keys are parallel arrays: files[i] is written under keys[i], so keys must
            // be at least as long as files or this loop throws.
            for (int i = 0; i < files.length; i++) {
                byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
                // The header carries the exact byte count just read, so the declared size always
                // matches the data; an empty file gives a size of zero and a zero-length data
                // write.
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }
    }

    @Test
    public void backsUpTheDefaultPreferencesAndRecordsARestore() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the preference file is on disk before the agent reads it
        // for the backup.
        prefs.edit().putString("copy_popup_from_notif", "LONGCLICK").commit();
        PlayStoreBackupAgent agent = Robolectric.setupBackupAgent(PlayStoreBackupAgent.class);

        // A bare FileDescriptor is enough here because the shadow of BackupDataOutput records
        // entities in memory, and they are read back from it below.
        BackupDataOutput output = new BackupDataOutput(new FileDescriptor());
        // oldState is null, as on a first backup; newState is a file in the agent's cache dir,
        // created if absent and opened read-write.
        agent.onBackup(null, output, ParcelFileDescriptor.open(new File(agent.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
        assertEquals(1, entities.size());
        // Looking for the stored value, rather than comparing exact bytes, keeps the check
        // independent of how the preference file is laid out.
        assertTrue(new String(entities.get(0).data()).contains("LONGCLICK"));

        // The flag is read through the earlier prefs object, which sees the agent's write because
        // both use the application's default preferences.
        agent.onRestoreFinished();
        assertTrue(prefs.getBoolean("was_restored", false));
    }
}
