/*
 * Opens SettingsActivity the way the copy popup does, with extras that jump straight to the custom
 * launcher chooser and carry the copied text and copy mode. The test filters the list through the
 * toolbar SearchView, selects the single match and confirms with R.id.ok. It then checks four
 * things: the activity finishes, the choice is stored and registered as a launcher, and the
 * clipboard gets the text back.
 */
package com.meldator.corp.copytools.settings.customlaunchers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.meldator.corp.copytools.TestSupport;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.easycopyplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static com.meldator.corp.copytools.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomLauncherChooserFragmentTest {

    @Test
    public void addFromThePopupSavesTheChoiceAndHandsTheTextBack() throws Exception {
        TestSupport.resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        // go_to_fragment picks the chooser by its tag. copied_text and copy_mode are what end up
        // on the clipboard once the activity finishes.
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra("started_from_popup", true)
                .putExtra("go_to_fragment", CustomLauncherChooserFragment.FRAGMENT_TAG)
                .putExtra("copied_text", "Meeting at 10:30")
                .putExtra("copy_mode", "ec_dont_save");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        ListView list = activity.findViewById(android.R.id.list);
        // "xyz" matches no row. "COPY" leaves exactly one row, and the stored key below shows that
        // row is this app's own package.
        search.setQuery("xyz", false);
        settle();
        assertEquals(0, list.getAdapter().getCount());
        search.setQuery("COPY", false);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        // Selecting a row alone saves nothing; the R.id.ok menu action commits it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        menu.performIdentifierAction(R.id.ok, 0);
        settle();

        assertTrue(activity.isFinishing());
        // Stored custom launcher keys are "MYOPEN|" followed by the package name.
        String key = "MYOPEN|" + app.getPackageName();
        assertEquals(Collections.singleton(key), PreferenceManager.getDefaultSharedPreferences(app).getStringSet("CUSTOM_LAUNCHERS", null));
        // With no custom launchers the registry holds eight launchers, as OrderingFragmentTest
        // checks, so the first one added sits at index 8.
        assertEquals(key, LauncherRegistry.getLaunchers(app).get(8).getKey());
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The clip's label is the copy_mode extra and its first item is the copied_text extra.
        assertEquals("ec_dont_save", clip.getDescription().getLabel());
        assertEquals("Meeting at 10:30", clip.getItemAt(0).getText());
    }
}
