/*
 * Shows every registered launcher as a preference whose order can be changed by drag-and-drop and
 * whose check can be toggled. On each resume the stored custom launcher keys are read and the
 * loader is started or reused; the loader resolves each launcher's enabled state on a worker
 * thread, and onLoadFinished rebuilds the preferences and swaps the progress bar for the list. A
 * drop rewrites the order values of the affected preferences, and reloadLaunchers saves order and
 * custom selection before loading again. The options menu adds custom launchers and toggles
 * automatic ordering.
 */
package com.meldator.corp.copytools.settings.launchers;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.launcher.LauncherRegistry;
import com.meldator.corp.copytools.launcher.custom.CustomLaunchers;
import com.meldator.corp.copytools.settings.LauncherPreference;
import com.meldator.corp.copytools.settings.main.BaseSettingsFragment;
import com.meldator.corp.copytools.settings.main.MainSettingsFragment;
import com.meldator.corp.copytools.settings.customlaunchers.CustomLauncherChooserFragment;
import com.meldator.corp.copytools.ui.draganddrop.DragSortListView;
import com.meldator.corp.copytools.utils.AbstractListLoader;
import com.meldator.corp.easycopyplus.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user enable and order the launchers of the copy pop-up. The launchers are loaded
 * asynchronously and can be reordered by drag-and-drop.
 */
public class OrderingFragment extends BaseSettingsFragment implements LoaderManager.LoaderCallbacks<List<AppLauncher>> {

    public static final String FRAGMENT_TAG = "ordering_fragment";

    /**
     * Holds the DragSortListView from onCreateView; it is typed as View because only visibility
     * and animation are used on it.
     */
    private View listView;
    private ProgressBar progressBar;
    /**
     * Starts false, so a first request to hide the list does nothing and the views stay as
     * inflated.
     */
    private boolean listShown;

    /**
     * Keys of checked custom launchers; rebuilt from preferences on each resume and written back
     * by reloadLaunchers.
     */
    private Set<String> checkedKeys;
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LauncherPreference launcherPref = (LauncherPreference) preference;
            Boolean value = (Boolean) newValue;

            launcherPref.setIconActive(value);
            // Only locked preferences, which populatePreferences sets for custom launchers, change
            // checkedKeys; built-in launchers only update their icon.
            if (launcherPref.getLocked()) {
                if (value) {
                    // add entry
                    checkedKeys.add(launcherPref.getKey());
                } else {
                    // remove entry
                    checkedKeys.remove(launcherPref.getKey());
                }
            }

            // Returning true lets the preference keep the new value.
            return true;
        }
    };

    @Override
    public void reloadLaunchers() {
        // Nothing is saved or reloaded unless the fragment tagged main_fragment is found, since
        // the order is written through it.
        MainSettingsFragment mainFragment = (MainSettingsFragment) getFragmentManager().findFragmentByTag("main_fragment");
        if (mainFragment != null) {
            mainFragment.saveLauncherOrder(getPreferenceScreen(), 0);
            // The current order is read from the screen by saveLauncherOrder before removeAll
            // empties it.
            getPreferenceScreen().removeAll();
            CustomLaunchers.saveLaunchers(getActivity(), checkedKeys);

            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // enable menu options for the current fragment
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.main_pref_display_params_title);

        // A fresh set is filled because the set returned by getStringSet must not be modified, and
        // the change listener edits checkedKeys.
        checkedKeys = new HashSet<String>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Set<String> customLaunchers = sp.getStringSet("CUSTOM_LAUNCHERS", new HashSet<String>());
        checkedKeys.addAll(customLaunchers);

        // initLoader reuses an existing loader and its data on later resumes, so a full reload
        // needs restartLoader as in reloadLaunchers.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.launchers_menu, menu);
        // Automatic ordering counts as enabled while the preference has never been written.
        boolean autoOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("copy_popup_auto_order", true);
        MenuItem autoOrderItem = menu.findItem(R.id.action_auto_order);
        autoOrderItem.setChecked(autoOrder);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            CustomLauncherChooserFragment customLauncherFrag = CustomLauncherChooserFragment.newInstance();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, customLauncherFrag, "CUSTOM_LAUNCHERS_FRAGMENT_TAG");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack(null);

            // commitAllowingStateLoss lets the transaction run even after the activity state was
            // saved, at the cost of it being lost on restore.
            transaction.commitAllowingStateLoss();

            return true;
        } else if (id == R.id.action_auto_order) {
            // A checkable menu item does not toggle itself, so the new state is set here, saved,
            // and passed to the registry.
            item.setChecked(!item.isChecked());
            boolean autoOrder = item.isChecked();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean("copy_popup_auto_order", autoOrder).apply();
            LauncherRegistry.setAutoOrderEnabled(autoOrder);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is the whole fragment content, holding the
        // progress bar and the list.
        View listContainer = inflater.inflate(R.layout.order_preference_screen, null);

        progressBar = (ProgressBar) listContainer.findViewById(R.id.progress);
        DragSortListView listView = (DragSortListView) listContainer.findViewById(android.R.id.list);
        this.listView = listView;
        // Each drop is applied to the preferences' order values through moveItem.
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                moveItem(from, to);
            }
        });

        return listContainer;
    }

    private void moveItem(int from, int to) {
        PreferenceScreen ps = getPreferenceScreen();
        // A negative target is clamped to the top.
        if (to < 0) {
            to = 0;
        }

        Preference item = ps.getPreference(from);
        // Moving down shifts the items in between up by one: from 1 to 3 sets items 2 and 3 to
        // orders 1 and 2, then the moved item to 3. Moving up, from 3 to 1 sets the item to 1,
        // then items 1 and 2 to orders 2 and 3.
        if (from < to) {
            while (++from <= to) {
                ps.getPreference(from).setOrder(from - 1);
            }
            item.setOrder(to);
        } else {
            item.setOrder(to);
            while (to < from) {
                ps.getPreference(to).setOrder(++to);
            }
        }
    }

    private void populatePreferences(List<AppLauncher> launchers) {
        PreferenceScreen screen = getPreferenceScreen();
        // The screen is cleared first so a reload does not duplicate entries; order values follow
        // the loader's list, starting at 0.
        screen.removeAll();
        Activity activity = getActivity();
        int i = 0;

        for (AppLauncher launcher : launchers) {
            String launcherKey = launcher.getKey();
            LauncherPreference launcherPref = new LauncherPreference(getActivity(), null);
            launcherPref.setKey(launcherKey);
            launcherPref.setIcon(launcher.getIcon(activity));

            String title = launcher.resolveLabel(activity);
            // Falls back to the label resource when no label can be resolved.
            if (title == null) {
                launcherPref.setTitle(launcher.getLabelRes());
            } else {
                launcherPref.setTitle(title);
            }

            // A zero summary resource means no summary, so none is set.
            int summaryRes = launcher.getSummaryRes();
            if (summaryRes != 0) {
                launcherPref.setSummary(summaryRes);
            }

            launcherPref.setIconActive(launcher.isEnabled());
            // Custom launchers are marked locked, which the change listener uses to track their
            // checks.
            launcherPref.setLocked(launcher instanceof CustomLaunchers.CustomLauncherMarker);
            launcherPref.setOrder(i);

            launcherPref.setOnPreferenceChangeListener(preferenceChangeListener);

            screen.addPreference(launcherPref);
            ++i;
        }
    }

    private void applyContentState(boolean shown, boolean animate) {
        // Returns early when the state is unchanged, so repeated calls don't replay the fade
        // animations.
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        if (shown) {
            if (animate) {
                progressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows either the list or the progress indicator, with an animation.
     *
     * @param shown If true, the list view is shown; if false, the progress
     *              indicator.
     */
    private void setContentShown(boolean shown) {
        applyContentState(shown, true);
    }

    /**
     * Like {@link #setContentShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    private void setContentShownInstantly(boolean shown) {
        applyContentState(shown, false);
    }

    public Loader<List<AppLauncher>> onCreateLoader(int id, Bundle args) {
        if (isRemoving()) {
            // the fragment is being removed
            return null;
        }

        // Hides the list behind the progress bar until onLoadFinished shows it again.
        setContentShown(false);
        return new AbstractListLoader<AppLauncher>(getActivity()) {
            @Override
            public List<AppLauncher> loadInBackground() {
                return queryLaunchers();
            }

            public List<AppLauncher> queryLaunchers() {
                // Runs on the loader's worker thread, so app info is resolved for every
                // launcher off the UI thread before the list is delivered.
                List<AppLauncher> launchers = LauncherRegistry.getLaunchers(getContext());
                for (AppLauncher launcher : launchers) {
                    launcher.applyEnabled(getContext(), null);
                }

                return launchers;
            }
        };
    }

    public void onLoadFinished(Loader<List<AppLauncher>> loader, List<AppLauncher> launchers) {
        populatePreferences(launchers);
        // When the fragment is not resumed, the list is shown without animation.
        if (this.isResumed()) {
            setContentShown(true);
        } else {
            setContentShownInstantly(true);
        }
    }

    /**
     * Nothing is released; the preferences stay until the next populatePreferences clears them.
     */
    public void onLoaderReset(Loader<List<AppLauncher>> loader) {
    }


}
