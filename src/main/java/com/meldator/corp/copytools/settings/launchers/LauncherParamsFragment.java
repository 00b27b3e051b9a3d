/*
 * Shows the parameter preferences of one launcher, chosen by the key that newInstance stores in
 * its arguments. onActivityCreated looks the launcher up in the registry, fills the screen from it
 * and shows its label as the action bar subtitle.
 */
package com.meldator.corp.copytools.settings.launchers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.settings.PreferenceBinder;
import com.meldator.corp.copytools.settings.main.BaseSettingsFragment;

public class LauncherParamsFragment extends BaseSettingsFragment {

    public static LauncherParamsFragment newInstance(String launcherPrefKey) {
        LauncherParamsFragment fragment = new LauncherParamsFragment();
        // The key goes into the arguments bundle so the fragment can read it again after the
        // framework recreates it.
        Bundle arguments = new Bundle();
        arguments.putString("launcher_pref_key", launcherPrefKey);
        fragment.setArguments(arguments);

        return fragment;
    }

    public String getLauncherKey() {
        Bundle arguments = getArguments();
        // Returns null when no arguments were set; the chooser compares this against a clicked key
        // to avoid reopening the same screen.
        String launcherKey = null;
        if (arguments != null) {
            launcherKey = arguments.getString("launcher_pref_key");
        }

        return launcherKey;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            String launcherKey = arguments.getString("launcher_pref_key");

            // The screen is filled from the launcher found for the stored key, and that launcher's
            // label resource is passed on below.
            AppLauncher launcher = LauncherRegistry.getLauncher(getActivity(), launcherKey);
            PreferenceBinder.populateScreen(getActivity(), getPreferenceScreen(), launcher);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(launcher.getLabelRes());
        }
    }

}
