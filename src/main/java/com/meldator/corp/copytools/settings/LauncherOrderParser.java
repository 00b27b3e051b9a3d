/*
 * Stores and reads the order of launcher preferences as one '#'-joined string of keys under the
 * launchers_order key. saveOrder writes the keys of available launchers in screen order, and
 * parseOrder turns such a string back into a map from key to index.
 */
package com.meldator.corp.copytools.settings;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.meldator.corp.easycopyplus.R;

import java.util.HashMap;
import java.util.Map;

public class LauncherOrderParser extends Preference {

    public LauncherOrderParser(Context context) {
        super(context, null);

        setTitle(R.string.main_pref_display_params_title);
        setSummary(R.string.main_pref_display_params_desc);
        setKey("launchers_order");
    }

    public boolean saveOrder(PreferenceScreen preferenceScreen, int start) {
        StringBuilder builder = new StringBuilder();
        // Every preference from start onward must be a LauncherPreference or the cast throws;
        // unavailable ones are left out of the string.
        for (int i = start; i < preferenceScreen.getPreferenceCount(); i++) {
            LauncherPreference preference = (LauncherPreference) preferenceScreen.getPreference(i);
            if (!preference.isAvailable()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("#");
            }
            builder.append(preference.getKey());
        }

        return persistString(builder.toString());
    }

    public static Map<String, Integer> parseOrder(String value) {
        Map<String, Integer> keyMap = new HashMap<>();
        String[] keys = value.split("#");
        // For "a#b#c" the map is a=0, b=1, c=2; a repeated key keeps its last index.
        for (int i = 0; i < keys.length; i++) {
            keyMap.put(keys[i], i);
        }

        return keyMap;
    }
}
