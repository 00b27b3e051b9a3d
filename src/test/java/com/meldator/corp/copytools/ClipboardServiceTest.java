/*
 * Runs ClipboardService in Robolectric and checks its foreground notification and which clipboard
 * copies it stores. copy sets the primary clip, then either calls settle or moves the main looper
 * on by only 100 ms, so two copies can fall within one second. stored lists the texts from
 * getClips(false). setUp gives each test a new service that has had one start command.
 */
package com.meldator.corp.copytools;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {

    private Application app;
    private ClipStore store;
    private ClipboardService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        store = ClipStore.getInstance(app);
        service = Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void startingPostsTheForegroundNotification() {
        // The service's notification is the plain one, whose text is notif_text, not a clip to
        // paste.
        assertEquals(app.getString(R.string.notif_text),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * With settle false, only 100 ms of main-looper time passes before the next copy.
     */
    private void copy(String label, String text, boolean settle) throws InterruptedException {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
        if (settle) {
            settle();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private List<String> stored() {
        List<String> texts = new ArrayList<>();
        for (Clip clip : store.getClips(false)) {
            texts.add(clip.getText());
        }
        return texts;
    }

    @Test
    public void copiesAreStoredByTheirLabel() throws Exception {
        // The clip labelled "ec_bypass" and the whitespace-only text are not stored. "first copy"
        // is stored, but "within a second", copied 100 ms later, is not.
        copy("ec_bypass", "bypassed", true);
        copy(null, " \n ", true);
        copy(null, "first copy", false);
        copy(null, "within a second", true);
        assertEquals(Arrays.asList("first copy"), stored());
        // The id is kept to show that an "ec_update" copy changes this clip and does not add a new
        // one.
        long id = store.getNewestClip().getId();

        // More than a second passes, so the copies below are not dropped for following too
        // closely.
        Thread.sleep(1100);
        // "ec_update" replaces the newest clip's text under the same id, and "ec_dont_save" is not
        // stored at all.
        copy("ec_update", "first copy, edited", true);
        copy("ec_dont_save", "not saved", true);
        assertEquals(Arrays.asList("first copy, edited"), stored());
        assertEquals(id, store.getNewestClip().getId());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("BLACKLIST_APPS", Collections.singleton("com.example.vault")).apply();
        long now = System.currentTimeMillis();
        // Records the blacklisted package as used in the last five seconds. With that, the copy of
        // "secret" below is not stored.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.vault")
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        // The wait again goes past one second, so the skip of "secret" comes from the blacklist
        // and not from the timing.
        Thread.sleep(1100);
        copy(null, "secret", true);
        assertEquals(Arrays.asList("first copy, edited"), stored());
    }
}
