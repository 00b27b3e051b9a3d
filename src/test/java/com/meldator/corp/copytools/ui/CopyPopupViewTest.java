/*
 * Robolectric tests of the overlay popup that ClipboardService adds when the clipboard changes.
 * The copy helper sets the user flags, starts the service, puts text on the clipboard and returns
 * the first view in the window manager. The tests read that view for its text, action keys and
 * colours. The first test checks a plain user's popup and its timed removal. The second, with the
 * timer off, stars, edits and tags the stored clip through the popup and then opens settings from
 * it.
 */
package com.meldator.corp.copytools.ui;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldator.corp.copytools.ClipboardService;
import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.copytools.utils.TagSpinner;
import com.meldator.corp.easycopyplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CopyPopupViewTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Overlay drawing is reported as permitted in every test.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * check_time is stamped with the current time along with is_full_user; the service is created
     * and started before the clip is set, so the clipboard change happens while it runs, and
     * settle lets the popup be added.
     */
    private View copy(boolean fullUser, String text) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_full_user", fullUser)
                .putLong("check_time", System.currentTimeMillis()).commit();
        Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
        settle();
        return overlays().get(0);
    }

    private List<View> overlays() {
        // Views added through the window manager; empty once the popup is taken down.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<String> actions(View popup) {
        // Keys of the popup's action list in display order, read from its ItemListAdapter.
        ItemListAdapter adapter = (ItemListAdapter) ((RecyclerView) popup.findViewById(R.id.activities_list)).getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            keys.add(adapter.getItemAt(i).getKey());
        }
        return keys;
    }

    private void clickAction(View popup, String key) throws InterruptedException {
        RecyclerView list = popup.findViewById(R.id.activities_list);
        int position = actions(popup).indexOf(key);
        // Scrolling and running 50 ms of the main looper lays the row out; without it
        // findViewHolderForAdapterPosition gives null for a row not on screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    @Test
    public void showsTheTextAndItsActionsInTheChosenColourThenHides() throws Exception {
        // With copy_popup_timer_time set to 2, the popup is expected to be gone after 1000 ms of
        // main-looper time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("copy_popup_timer_time", 2)
                .putInt("copy_popup_bg_color", 0xFF303F9F).commit();
        View popup = copy(false, "+1 555 0100");

        TextView text = popup.findViewById(R.id.show_text_view);
        assertEquals("+1 555 0100", text.getText().toString());
        // A plain user's list starts with BUY, while a full user's starts with EDIT.
        assertEquals(Arrays.asList("BUY", "EDIT", "DIAL", "SMS", "MAPS", "SEARCH", "EMAIL", "SHARE", "CALENDAR", "ADD", "SETTINGS"), actions(popup));
        assertEquals(0xFF303F9F, ((ColorDrawable) popup.getBackground()).getColor());
        // Alpha is forced to full so only the text's RGB is compared: white on this dark
        // background.
        assertEquals(Color.WHITE, text.getCurrentTextColor() | 0xFF000000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void starsTagsAndEditsTheClipInPlace() throws Exception {
        // The timer is off so the popup stays up through the whole edit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("copy_popup_timer_active", false).commit();
        ClipStore store = ClipStore.getInstance(app);
        Tag tag = store.saveTag(new Tag(-1, "Work", "", 0xFFFF0000));
        View popup = copy(true, "first text");
        // The new clip's id is kept to check that the edit updates this clip rather than storing
        // another.
        long id = store.getNewestClip().getId();
        assertEquals("EDIT", actions(popup).get(0));

        popup.findViewById(R.id.star_button).performClick();
        clickAction(popup, "EDIT");
        ((EditText) popup.findViewById(R.id.edit_text_view)).setText("edited text");
        TagSpinner spinner = popup.findViewById(R.id.tag_chooser);
        // positionForId maps the tag's stored id to its row in the spinner.
        spinner.setSelection(((TagSpinnerAdapter) spinner.getAdapter()).positionForId(tag.getId()));
        popup.findViewById(R.id.edit_validate).performClick();
        settle();

        Clip clip = store.getNewestClip();
        assertEquals(Arrays.asList(id, "edited text", true, tag.getId()), Arrays.<Object>asList(clip.getId(), clip.getText(), clip.isStarred(), clip.getTagId()));
        assertEquals(1, store.getClips(false).size());
        // The tag border takes the chosen tag's colour.
        assertEquals(0xFFFF0000, ((ColorDrawable) popup.findViewById(R.id.tag_border).getBackground()).getColor());

        clickAction(popup, "SETTINGS");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The edited text, not the original, goes to SettingsActivity, with copy mode
        // ec_update_and_show.
        assertEquals("edited text", settings.getStringExtra("copied_text"));
        assertEquals("ec_update_and_show", settings.getStringExtra("copy_mode"));
    }
}
