package com.meldator.corp.copytools.settings.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Base of the settings screens. While a screen is resumed, the hosting activity (SettingsActivity)
 * hears every preference change; when the screen is left, reloadLaunchers keeps what was changed
 * on it.
 */
public class BaseSettingsFragment extends PreferenceFragment {

    /**
     * Screens that build their preferences in code start from an empty screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initSettings(savedInstanceState, true);
    }

    /**
     * Creates the fragment; with emptyScreen, an empty preference screen is set for the
     * preferences added in code. Without it, addPreferencesFromResource makes the screen.
     */
    public void initSettings(Bundle savedInstanceState, boolean emptyScreen) {
        super.onCreate(savedInstanceState);
        if (emptyScreen) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                    (SharedPreferences.OnSharedPreferenceChangeListener) getActivity());
        }
    }

    /**
     * A screen being removed (back, or replaced by another screen) saves its launchers, and leaves
     * the activity registered: the screen that takes its place registers the same activity and may
     * be resumed before this one is paused.
     */
    @Override
    public void onPause() {
        if (isRemoving()) {
            reloadLaunchers();
        } else if (getActivity() instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                    (SharedPreferences.OnSharedPreferenceChangeListener) getActivity());
        }
        super.onPause();
    }

    /**
     * Saves and reloads the launchers this screen changed; nothing to do by default.
     */
    public void reloadLaunchers() {
    }
}
