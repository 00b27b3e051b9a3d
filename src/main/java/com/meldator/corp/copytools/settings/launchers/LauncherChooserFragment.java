/*
 * Builds a preference list with one entry per registered launcher that has entries, and opens that
 * launcher's parameter screen in the container when an entry is clicked. The entries are added
 * once in onCreate, while onResume resets the action bar title and subtitle each time the screen
 * returns. Each opened parameter screen goes on the back stack, so Back returns here.
 */
package com.meldator.corp.copytools.settings.launchers;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.settings.main.BaseSettingsFragment;
import com.meldator.corp.easycopyplus.R;

import java.util.List;

/**
 * Main preferences fragment that allows selection of launchers to configure.
 */
public class LauncherChooserFragment extends BaseSettingsFragment {

    public static final String FRAGMENT_TAG = "params_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        populateLaunchers();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.main_pref_actions_params_title);
    }

    private void populateLaunchers() {
        PreferenceScreen screen = getPreferenceScreen();
        // One listener serves all entries and tells them apart by preference key, which is the
        // launcher key.
        Preference.OnPreferenceClickListener launcherClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // skip if the params of this launcher are already shown
                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.container);
                // The key stays null unless the container currently holds a parameter screen, so a
                // click then always opens one.
                String currentPrefKey = null;
                if (currentFragment != null && currentFragment instanceof LauncherParamsFragment) {
                    currentPrefKey = ((LauncherParamsFragment) currentFragment).getLauncherKey();
                }

                // Clicking the launcher already shown returns false and adds no second copy of the
                // same screen to the back stack.
                if (!preference.getKey().equals(currentPrefKey)) {
                    LauncherParamsFragment paramsFragment = LauncherParamsFragment.newInstance(preference.getKey());

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, paramsFragment, "LAUNCHER_PREF_FRAGMENT_TAG");

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Back undoes this replace and shows the previous content of the container
                    // again.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    return false;
                }

                return true;
            }
        };

        List<AppLauncher> launchers = LauncherRegistry.getLaunchers(getActivity());
        for (AppLauncher launcher : launchers) {
            // Launchers whose getEntries() is null get no preference, so they can't be opened from
            // here.
            if (launcher.getEntries() != null) {
                String launcherPrefKey = launcher.getKey();
                Preference launcherPref = new Preference(getActivity(), null);
                launcherPref.setKey(launcherPrefKey);
                launcherPref.setIcon(launcher.getIcon(getActivity()));
                launcherPref.setTitle(launcher.getLabelRes());
                launcherPref.setSummary(launcher.getSummaryRes());
                launcherPref.setOnPreferenceClickListener(launcherClickListener);
                screen.addPreference(launcherPref);
            }
        }
    }

}
