/*
 * Each screen is built with Robolectric's buildActivity(...).setup(), then settle runs, then its
 * decor view is drawn to a bitmap and saved as a PNG. The service is started by hand from the
 * intent MainActivity left with the host. The copy popup is taken as the last view added to the
 * window manager. draw gives a fixed size to any view that was never laid out, so detached windows
 * can be drawn too.
 */
package com.meldator.corp.copytools;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.copytools.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: launches MainActivity, copies a text through the
 * clipboard so that ClipboardService stores it and shows its copy popup, and draws the main screen,
 * the copy popup, the settings screen and the tutorial to PNG files under target/screens. Not part of the test
 * suite; run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The copy popup is an overlay window, so the host reports drawing over other apps as
        // allowed before anything starts.
        ShadowSettings.setCanDrawOverlays(true);

        // setup takes the activity through create, start and resume, so the main screen is laid
        // out and ready to draw.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        // MainActivity started the clipboard service through AlarmServiceStarter; the host runs it.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        // The host records service starts but does not run them, so the service is created and
        // given one start command here.
        Robolectric.buildService(ClipboardService.class, serviceIntent).create().startCommand(0, 1);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "Meeting at 10:30, call +1 555 0100"));
        settle();

        File dir = new File("target/screens");
        dir.mkdirs();
        print(draw(main.getWindow().getDecorView(), new File(dir, "main.png")));
        // All windows added through the window manager. The last one is taken as the copy popup,
        // and an empty list makes get(-1) throw.
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        print(draw(overlays.get(overlays.size() - 1), new File(dir, "copy_popup.png")));
        // The settings screen and the tutorial are started on their own, not through the main
        // screen's menu or first start.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        print(draw(settings.getWindow().getDecorView(), new File(dir, "settings.png")));
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        settle();
        print(draw(tutorial.getWindow().getDecorView(), new File(dir, "tutorial.png")));
    }

    private static File draw(View view, File file) throws Exception {
        // Screen size in pixels, used only for a view that has never been laid out.
        int width = 1080, height = 1920;
        // A width of zero means the view was never laid out, as with a window that belongs to no
        // activity.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A white background under the view, so transparent areas come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file is returned so that each call can be passed straight to print.
        return file;
    }

    private static void print(File file) {
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
