/*
 * Fills a launcher's preference screen from its PreferenceItem entries. Each entry becomes a
 * Preference of the class it names, keyed by keyFor so stored values are grouped per launcher.
 */
package com.meldator.corp.copytools.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.launcher.PreferenceItem;
import com.meldator.corp.easycopyplus.R;

import java.lang.reflect.Constructor;

public class PreferenceBinder {

    public static String keyFor(AppLauncher launcher, PreferenceItem item) {
        // The key is the launcher key, "_" and the item title. Two items with the same title under
        // one launcher share a key and hence a stored value.
        return launcher.getKey() + "_" + item.getTitle();
    }

    public static void populateScreen(final Context context, PreferenceScreen screen, AppLauncher launcher) {
        screen.setTitle(launcher.getLabelRes());
        screen.setSummary(launcher.getSummaryRes());
        screen.setIcon(launcher.getIcon(context));

        // A null entry array leaves the screen empty and makes clicking it show an error toast; an
        // empty array adds nothing and sets no toast.
        PreferenceItem[] resourcePreferences = launcher.getEntries();
        if (resourcePreferences != null) {
            for (PreferenceItem item : resourcePreferences) {
                Preference preference;

                // The class needs a public constructor taking a Context; if lookup or construction
                // fails for any reason, a plain Preference is used instead.
                try {
                    Class<? extends Preference> clazz = item.getPrefClass();
                    Constructor<? extends Preference> constructor = clazz.getConstructor(Context.class);
                    preference = constructor.newInstance(screen.getContext());
                } catch (Exception exc) {
                    preference = new Preference(screen.getContext());
                }

                preference.setTitle(item.getTitleRes());
                preference.setSummary(item.getSummaryRes());
                // The default only applies while nothing is stored under the key.
                preference.setDefaultValue(item.getDefaultValue());
                preference.setKey(PreferenceBinder.keyFor(launcher, item));

                // Only list preferences receive entries and entry values; other types ignore those
                // item fields.
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    listPreference.setEntries(item.getEntriesRes());
                    listPreference.setEntryValues(item.getEntryValues());
                }

                screen.addPreference(preference);
            }
        } else {
            screen.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(context, R.string.error_no_parameters, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }
}
