package com.meldator.corp.copytools;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.launcher.LauncherRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and AppStart. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The app's process-wide singletons outlive each test's application: clear them. */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ClipStore.class, Tag.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        LauncherRegistry.reset();
    }

    /** Lets background threads finish and the main looper run what they and it posted. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The launchers' keys, in the list's order. */
    public static List<String> keys(List<AppLauncher> launchers) {
        List<String> keys = new ArrayList<>();
        for (AppLauncher launcher : launchers) {
            keys.add(launcher.getKey());
        }
        return keys;
    }
}
