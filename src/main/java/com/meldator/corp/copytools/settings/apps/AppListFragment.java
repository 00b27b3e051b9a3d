package com.meldator.corp.copytools.settings.apps;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.meldator.corp.easycopyplus.R;

import java.util.List;
import java.util.Set;

/**
 * The base implementation for listing applications as the checkable items in a list.
 * Applications can be filtered via search.
 * <p/>
 * This fragment serves several purposes:
 * <ul>
 * <li>It sets up the action bar menu for searching/filtering</li>
 * <li>It sets up the list control, it's adapter and item click listener</li>
 * <li>It notifies subclasses via the load event when they should load and prepare their data</li>
 * <li>It makes sure that a progress indicator is displayed while loading</li>
 * <li>It loads the list of selected items from the storage (chosen apps)</li>
 * </ul>
 */
public abstract class AppListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<AppListItem>> {

    private AppListAdapter adapter;
    private int titleRes;
    private int layoutRes;
    /**
     * Starts empty rather than null, so the first load gets a non-null query.
     */
    private String searchQuery = "";
    private Handler handler;
    private Runnable searchRunnable;
    /**
     * Set by loadSelection() on the first resume and kept across later ones, as the retained
     * loader's rows keep their checks. The item click listener edits it, and it is passed to
     * loadApps on the loader thread.
     */
    private Set<String> selectedPackages;

    /**
     * Subclasses pass the title resource and the row layout used by the adapter.
     */
    public AppListFragment(int titleRes, int itemLayoutRes) {
        this.titleRes = titleRes;
        this.layoutRes = itemLayoutRes;
    }

    @Override
    public void onStop() {
        // handler is null until onActivityCreated has run. Dropping the pending search keeps a
        // stopped fragment from restarting its loader.
        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // enable menu options for the current fragment
        setHasOptionsMenu(true);

        // base handler for various timed operations
        handler = new Handler();
        // this runnable is scheduled with a 500ms delay when a query is changed by the OnQueryTextListener
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // The delayed search can fire after the fragment has been detached, so the loader
                // is touched only while it is added.
                if (isAdded()) {
                    // query loader with the new search query
                    getLoaderManager().restartLoader(0, null, AppListFragment.this);
                }
            }
        };

        // setup the apps adapter for the list
        adapter = new AppListAdapter(getActivity(), layoutRes);
        setListAdapter(adapter);

        // setup list item click listener
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppListItem item = (AppListItem) parent.getItemAtPosition(position);
                CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.checkbox);
                // The view is toggled first, and the item is set to match it. The adapter rebinds
                // rows from item.isChecked(), so recycled rows redraw correctly.
                checkedTextView.toggle();
                boolean checked = checkedTextView.isChecked();
                // set item state to match the ui
                item.setChecked(checked);
                // keep the selected packages in sync with the item state
                if (checked) {
                    // add
                    selectedPackages.add(item.getPackageName());
                } else {
                    // remove
                    selectedPackages.remove(item.getPackageName());
                }
            }
        });

        // The progress indicator is shown until the first load finishes.
        setListShown(false);
    }

    @Override
    public void onResume() {
        // selectedPackages is set to the stored selection before the first initLoader, so the
        // first load sees it.
        super.onResume();

        // set title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleRes);
        // reset subtitle
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        // get current selected and saved packages
        if (selectedPackages == null) {
            selectedPackages = loadSelection();
        }

        // start or update loader for apps list
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_list_search, menu);

        // set search options
        final MenuItem menuItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getText(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only clears focus; loading is driven by text changes in onQueryTextChange.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A null text never counts as unchanged; it is stored in searchQuery as is.
                if (newText != null && newText.equals(searchQuery)) {
                    // the query did not change, do not trigger the search again
                    return true;
                }
                // remove previous runnable
                handler.removeCallbacks(searchRunnable);
                // For example, typing "abc" quickly posts three runnables, each cancelling the one
                // before, so a single reload runs 500 ms after the last key.
                searchQuery = newText;
                // schedule new query with 500ms delay so we don't fire it on each key press
                handler.postDelayed(searchRunnable, 500);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The pending search is cancelled before saving and leaving, so no loader restart fires
        // afterwards. The back stack is then popped if it has entries; otherwise the activity
        // finishes.
        if (id == R.id.ok) {
            // first remove any scheduled search
            handler.removeCallbacks(searchRunnable);

            // persist the selection
            saveSelection(selectedPackages);

            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                getActivity().finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a loader for apps list is created.
     *
     * @param id   loader id
     * @param args loader args
     * @return the apps loader
     */
    public Loader<List<AppListItem>> onCreateLoader(int id, Bundle args) {
        if (isRemoving()) {
            // the fragment is being removed
            return null;
        }

        // Every new load, including search restarts, hides the list behind the progress indicator.
        setListShown(false);
        return new AppListLoader(getActivity()) {
            @Override
            public List<AppListItem> loadInBackground() {
                // delegate item loading to the implementing subclass
                return queryItems();
            }

            public List<AppListItem> queryItems() {
                // searchQuery and selectedPackages are read when the load runs, not when the
                // loader is created, so a restart picks up the latest values.
                return loadApps(this, searchQuery, selectedPackages);
            }
        };
    }

    public void onLoadFinished(Loader<List<AppListItem>> loader, List<AppListItem> apps) {
        showApps(loader, apps);
    }

    /**
     * Called when new apps list is available for display. The base implementation
     * applies the list data to the adapter and shows the list.
     *
     * @param loader the loader to query data from
     * @param apps   the apps list to show
     */
    public void showApps(Loader<List<AppListItem>> loader, List<AppListItem> apps) {
        adapter.setItems(apps);

        // Animates only while resumed.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Empties the adapter once the loader's data is reset.
     */
    public void onLoaderReset(Loader<List<AppListItem>> loader) {
        adapter.setItems(null);
    }

    /**
     * Load the actual apps. The results of this are accessible as the data parameter of
     * {@link #showApps(android.content.Loader, java.util.List)}.
     * <p/>
     * This call will be run on a worker thread.
     *
     * @param loader           loader
     * @param searchQuery      search query
     * @param selectedPackages selected item names
     *
     * @return list of apps to display
     */
    public abstract List<AppListItem> loadApps(AppListLoader loader, String searchQuery, Set<String> selectedPackages);

    /**
     * Persists current selection of items into the storage.
     *
     * @param packageNames package names
     */
    public abstract void saveSelection(Set<String> packageNames);

    /**
     * Called to retrieve the selected items as last stored by
     * {@link #saveSelection(java.util.Set)}.
     *
     * @return last saved items
     */
    public abstract Set<String> loadSelection();

}
