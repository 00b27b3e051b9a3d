/*
 * Abstract base screen that shows clipboard history in a paged RecyclerView. The list can be
 * filtered by a favorites toggle, a search box and a tag tab, and sorted by text or date; clips
 * can be copied, deleted with undo, exported and tagged one by one or in batch mode. Each filter
 * change writes a field and restarts loader 0, whose ClipListLoader reads those fields and hands
 * its rows to onClipsLoaded. Paging moves savedOffset in 50-row pages, and a restart without
 * arguments reloads from row 0 through the last page so the visible window survives. In select-all
 * mode, operations also fetch the matching rows beyond that window through queryClips.
 */
package com.meldator.corp.copytools.clipboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;

import com.meldator.corp.copytools.backup.ExportDialog;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipQueries;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.licensing.LicenseActivity;
import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.copytools.ui.ClipItemAnimator;
import com.meldator.corp.copytools.ui.ClipboardHistoryAdapter;
import com.meldator.corp.copytools.ui.SwipeActionCallback;
import com.meldator.corp.copytools.ui.TagAssignDialog;
import com.meldator.corp.copytools.utils.AbstractListLoader;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.PermissionHelper;
import com.meldator.corp.easycopyplus.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class ClipboardActivity extends LicenseActivity implements LoaderManager.LoaderCallbacks<List<Clip>>, PermissionHelper.PermissionHelperHost {

    private RecyclerView clipList;
    private ClipboardHistoryAdapter adapter;
    private TabLayout tabLayout;
    /**
     * Read by setContentView in onCreate, so a subclass must set it before calling super.onCreate.
     */
    protected int layoutId;
    /**
     * loadingMore is true from the scroll trigger until onClipsLoaded, which stops duplicate page
     * requests.
     */
    private boolean loadingMore = false, batchMode = false;
    /**
     * True only between the end of onCreate and the first onResume; onResume uses it to tell a
     * fresh start from a return after a pause.
     */
    private boolean initialized = false;
    private Snackbar snackbar;
    private BroadcastReceiver modificationReceiver;
    private MenuItem searchMenuItem;
    private Handler handler;
    private Menu menu;
    /**
     * Row indexes of a selection to restore, from saved state or captured in onResume;
     * onClipsLoaded applies them once and then sets this back to null.
     */
    private List<Integer> selectedPositions;

    /**
     * Filter state read by ClipListLoader at load time. A change here reaches the list only once
     * loader 0 restarts.
     */
    boolean starredOnly = false;
    String query = null;
    private String orderColumn = null;
    private boolean orderDescending = true;
    Tag selectedTag = null;
    /**
     * True when every row matching the filters counts as selected, including rows not loaded yet;
     * queryClips and buildQuery then fetch those rows from the store.
     */
    boolean selectAllMode = false;
    /**
     * Offset of the last 50-row page requested. A full reload asks for savedOffset + 50 rows from
     * row 0; after two extra pages it is 100, so 150 rows come back.
     */
    private long savedOffset = 0;
    /**
     * Passed to the swipe callback in onCreate, so a subclass must set it before calling
     * super.onCreate.
     */
    protected int swipeMargin = 0;

    private PermissionHelper permissionHelper;

    @Override
    public void onLoadFinished(Loader<List<Clip>> loader, List<Clip> clips) {
        onClipsLoaded(loader, clips);
    }

    public interface ResultCallback {
        void onResult(String result);
    }

    public RecyclerView getClipList() {
        return clipList;
    }

    public ClipboardHistoryAdapter getAdapter() {
        return adapter;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Show favorite toggle
        MenuItem item = menu.findItem(R.id.action_star);
        if (item != null) {
            final SwitchCompat toggle = (SwitchCompat) MenuItemCompat.getActionView(item);

            toggle.setShowText(false);

            // Thumb and checked state are set from the restored starredOnly before the listener is
            // attached, so this setup does not trigger a reload.
            toggle.setChecked(starredOnly);
            toggle.setContentDescription(getString(R.string.accessibility_show_favorites_only));
            toggle.setThumbResource(starredOnly ? R.drawable.switch_rotate_off : R.drawable.switch_rotate);
            toggle.setTrackResource(R.drawable.switch_track_drawable);

            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean show) {
                    // Save to prefs
                    PreferenceManager.getDefaultSharedPreferences(ClipboardActivity.this).edit()
                            .putBoolean("PREF_TOGGLE_STARRED_ONLY", show).apply();

                    starredOnly = show;
                    
                    // The thumb drawable's level runs from 0 to 10000 over 250 ms. The thumb image
                    // and the reload change only in onAnimationEnd, so the list refreshes after
                    // the animation.
                    ObjectAnimator heartAnim = ObjectAnimator.ofInt(toggle.getThumbDrawable(), "level", 0, 10000);
                    heartAnim.setDuration(250);
                    heartAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toggle.setThumbResource(starredOnly ? R.drawable.switch_rotate_off : R.drawable.switch_rotate);
                            getLoaderManager().restartLoader(0, null, ClipboardActivity.this);
                        }
                    });
                    heartAnim.start();
                }
            });
        }

        // Search menu item
        searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();

            searchView.setIconifiedByDefault(true);

            // A query that survived recreation reopens the search box with its text, without
            // submitting it.
            if (query != null) {
                searchMenuItem.expandActionView();
                searchView.setQuery(query, false);
            }
            searchView.setQueryHint(getText(R.string.search));

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing only clears the field here; this listener starts no reload.
                    query = null;
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String submitted) {
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Reloads only when the text differs from the current query, and a null text
                    // always reloads, so each keystroke that changes the text restarts loader 0.
                    if (newText == null || !newText.equals(query)) {
                        query = newText;
                        getLoaderManager().restartLoader(0, null, ClipboardActivity.this);
                        return true;
                    } else {
                        return true;
                    }
                }
            });
        }

        // The menu must be stored before updateSortIcons and setBatchMode run, since both read it.
        this.menu = menu;
        // The sort state was just read from prefs or saved state, so nothing new needs writing.
        updateSortIcons(false);
        // Restores batch-mode menus and title when the adapter was created in selection mode from
        // saved state.
        setBatchMode(adapter.isSelectionMode());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete:
                // selectAllMode is passed as clearSelectAll, so after a select-all delete
                // onDeleteFinished switches that mode off.
                deleteClips(adapter.getSelectedItems(), selectAllMode);
                onActionRequested("ACTION_BATCH_DELETE");
                return true;
            case R.id.action_export:
                // Export needs at least one selected item. Closing the dialog leaves batch mode
                // and reports the action to the subclass.
                if (adapter.getSelectedItems().size() > 0) {
                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setBatchMode(false);
                            onActionRequested("ACTION_BATCH_EXPORT");
                        }
                    };
                    // buildQuery hands the dialog the selected rows plus, in select-all mode, the
                    // unloaded matching rows.
                    new ExportDialog().showWithDismissListener(this, buildQuery(), listener);
                }
                return true;
            case R.id.action_assign_tag:
                showTagAssignDialog(getSelectedTag());
                return true;
            case R.id.action_sort_by_text:
                // Choosing the active column flips the direction. Switching to text starts
                // ascending, and date below starts descending: date DESC, tap text gives text ASC,
                // tap text again gives text DESC.
                if ("clip_text".equals(orderColumn)) {
                    orderDescending = !orderDescending;
                } else {
                    orderDescending = false;
                }
                orderColumn = "clip_text";
                // Writes the new column and direction to prefs so the next fresh start uses them.
                updateSortIcons(true);
                getLoaderManager().restartLoader(0, null, this);
                return true;
            case R.id.action_sort_by_date:
                if ("clip_date".equals(orderColumn)) {
                    orderDescending = !orderDescending;
                } else {
                    orderDescending = true;
                }
                orderColumn = "clip_date";
                updateSortIcons(true);
                getLoaderManager().restartLoader(0, null, this);
                return true;
            case R.id.action_select_all:
                // The adapter decides whether select-all is now on; its answer drives the
                // select-all branches of copy, delete and query.
                selectAllMode = adapter.toggleSelectAll();
                return true;
            case R.id.action_batch_mode:
                setBatchMode(true);
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The extra tells SettingsActivity it was opened from this screen.
                intent.putExtra("started_from_popup", true);
                startActivity(intent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateSortIcons(boolean writePrefs) {
        // Descending shows the upward arrow. Only the active column gets an icon, and a column
        // matching neither case leaves both icons as they are.
        int resId = orderDescending ? R.drawable.ic_arrow_upward_black_24dp : R.drawable.ic_arrow_downward_black_24dp;
        if ("clip_text".equals(orderColumn)) {
            getMenu().findItem(R.id.action_sort_by_date).setIcon(null);
            getMenu().findItem(R.id.action_sort_by_text).setIcon(resId);
        } else if ("clip_date".equals(orderColumn)) {
            getMenu().findItem(R.id.action_sort_by_date).setIcon(resId);
            getMenu().findItem(R.id.action_sort_by_text).setIcon(null);
        }
        if (writePrefs) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("PREF_CLIPS_ORDER_BY_COLUMN", orderColumn)
                    .putBoolean("PREF_CLIPS_ORDER_BY_DIRECTION", orderDescending).apply();
        }
    }

    public abstract void onClipLongClicked(int position, Clip clip);

    public abstract void onTagSelected(Tag tag);

    public abstract void onActionRequested(String action);

    public abstract void onClipClicked(int position, Clip clip);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean selectionMode = false;
        int selectedTab = 0;

        // Saved state wins over prefs. Selection, select-all, page offset and tab come only from
        // saved state, and the sort falls back to clip_date descending.
        if (savedInstanceState != null) {
            starredOnly = savedInstanceState.getBoolean("starred", false);
            query = savedInstanceState.getString("query", null);
            selectedPositions = savedInstanceState.getIntegerArrayList("positions");
            selectionMode = savedInstanceState.getBoolean("mode", false);
            selectAllMode = savedInstanceState.getBoolean("select_all", false);
            savedOffset = savedInstanceState.getLong("saved_offset", 0);
            selectedTab = savedInstanceState.getInt("selected_tab", 0);
            orderColumn = savedInstanceState.getString("order_by_column", "clip_date");
            orderDescending = savedInstanceState.getBoolean("order_by_direction", true);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            starredOnly = prefs.getBoolean("PREF_TOGGLE_STARRED_ONLY", false);
            orderColumn = prefs.getString("PREF_CLIPS_ORDER_BY_COLUMN", "clip_date");
            orderDescending = prefs.getBoolean("PREF_CLIPS_ORDER_BY_DIRECTION", true);
        }

        // Created on the main thread, so every delayed paging, delete and reload step here runs on
        // the UI thread.
        handler = new Handler();
        modificationReceiver = new ModificationReceiver();

        setContentView(layoutId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable ignored) {}

            // A missing toolbar skips the title, and any failure from setSupportActionBar is
            // swallowed.
            final ActionBar ab = getSupportActionBar();
            ab.setTitle(R.string.app_name);
        }

        clipList = (RecyclerView) findViewById(R.id.clip_list);
        clipList.setLayoutManager(new LinearLayoutManager(this) {
            // Support library check answered with false for this list
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });

        clipList.setHasFixedSize(true);

        adapter = new ClipboardHistoryAdapter() {
            @Override
            public void onItemClick(int position, Clip clip, int view) {
                // Without a license, a click on view 1 of a row goes to showBuyPopup instead of the
                // subclass handler. Other views work either way.
                if (isLicensed() || view != 1) {
                    onClipClicked(position, clip);
                } else {
                    showBuyPopup("CLIP_ROW", false);
                }
            }

            @Override
            public void onItemLongClick(int position, Clip clip, int view) {
                if (isLicensed() || view != 1) {
                    onClipLongClicked(position, clip);
                } else {
                    showBuyPopup("CLIP_ROW", false);
                }
            }
        };
        // Each click goes through the license check above before reaching the subclass hooks.
        clipList.setAdapter(adapter);
        SwipeActionCallback callback = new SwipeActionCallback(this, 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped row's clip is looked up by position; a null entry, such as the one
                // added while a page loads, is not deleted.
                int position = viewHolder.getAdapterPosition();
                Clip clip = adapter.getItem(position);
                if (clip == null) {
                    return;
                }
                deleteClipDelayed(clip);
            }
        };
        // Uses the swipeMargin value in force right now; later changes to the field do not reach
        // this callback.
        callback.setSwipeMargin(swipeMargin);
        new ItemTouchHelper(callback).attachToRecyclerView(clipList);

        clipList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can request another page.
                if (dy <= 0) {
                    return;
                }

                final LinearLayoutManager layoutManager = (LinearLayoutManager) clipList.getLayoutManager();
                final int itemCount = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                
                // Fires once the last item is visible: with 50 items and last visible index 49, 50
                // <= 50 holds. loadingMore blocks repeats until the page arrives, and an empty
                // list never pages.
                if (!loadingMore && itemCount <= lastVisiblePosition + 1 && itemCount > 0) {
                    loadingMore = true;
                    
                    // The change is posted to the handler so the adapter is not changed from
                    // inside the scroll callback.
                    ClipboardActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null entry is appended as the loading row; onClipsLoaded removes
                            // the last item before appending the page.
                            adapter.addItem(null);
                            
                            ClipboardActivity.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle args = new Bundle();
                                    // The current count becomes the next offset, so 50 loaded rows
                                    // request rows 50 to 99; onCreateLoader also stores it in
                                    // savedOffset.
                                    args.putLong("offset", itemCount);
                                    getLoaderManager().restartLoader(0, args, ClipboardActivity.this);
                                }
                            }, 150);
                        }
                    });
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The all tab carries no Tag, so selectedTag becomes null and the indicator falls
                // back to the primary color.
                selectedTag = (Tag) tab.getTag();
                
                if (selectedTag != null) {
                    tabLayout.setSelectedTabIndicatorColor(selectedTag.getColor());
                } else {
                    tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.primary));
                }

                // The subclass hook runs before the reload, with the new selectedTag already in
                // place.
                onTagSelected(selectedTag);
                
                // Load filtered clips
                getLoaderManager().restartLoader(0, null, ClipboardActivity.this);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Passes the tab index restored from saved state, or 0 on a fresh start.
        loadTags(selectedTab);

        // The null entry fills the list until the first load, whose offset-0 result replaces the
        // whole list. initLoader reuses a loader kept across recreation.
        adapter.setSelectionMode(selectionMode);
        adapter.addItem(null);
        getLoaderManager().initLoader(0, null, this);
        // The list exists now, so onLicenseChecked can grey it and set the item animator.
        checkLicense();

        initialized = true;
    }

    private void loadTags(final int selectedTab) {
        new AsyncTask<Integer, Void, List<Tag>>() {

            @Override
            protected List<Tag> doInBackground(Integer... params) {
                return fetchTags(params);
            }

            @Override
            protected void onPostExecute(List<Tag> tags) {
                showTabs(tags);
            }

            // Runs on the background thread; only the tag list is read from the store.
            protected List<Tag> fetchTags(Integer... params) {
                ClipStore store = ClipStore.getInstance(ClipboardActivity.this);
                return store.getTags();
            }

            // Rebuilds every tab: the untagged all tab comes first and tag i lands at index i + 1,
            // so a saved index of 0 selects no tag tab here. The first tab added to an empty
            // TabLayout becomes selected, which fires onTabSelected and reloads the clips.
            protected void showTabs(List<Tag> tags) {
                tabLayout.removeAllTabs();
                tabLayout.addTab(tabLayout.newTab().setText(R.string.all_tags));
                for (int i = 0; i < tags.size(); i++) {
                    addTab(tags.get(i), i + 1 == selectedTab);
                }
            }

        }.execute();
    }

    private TabLayout.Tab findTab(Tag item) {
        // A null tag means the all tab at index 0. Other tags are matched with equals from index
        // 1, and no match gives null.
        if (item == null) {
            return tabLayout.getTabAt(0);
        } else {
            for (int i = 1; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                Tag tag = (Tag) tab.getTag();
                if (item.equals(tag)) {
                    return tab;
                }
            }
            return null;
        }
    }

    private TabLayout.Tab addTab(final Tag tag, boolean select) {
        final TabLayout tabLayout = getTabLayout();
        final TabLayout.Tab tab = tabLayout.newTab();

        tab.setText(tag.getName());
        tab.setContentDescription(tag.getName());
        tab.setTag(tag);

        tabLayout.addTab(tab);

        if (select) {
            // Selection is posted, so it runs after the tabs added in this pass are in place.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tab.select();
                }
            });
        }

        return tab;
    }

    public void updateTab(Tag item, boolean add, boolean select) {
        // add appends a new tab. Otherwise the tab matching item by equals gets the new name and
        // Tag object, and an unknown tag is ignored.
        if (add) {
            addTab(item, select);
        } else {
            TabLayout.Tab tab = findTab(item);
            if (tab != null) {
                tab.setText(item.getName());
                tab.setContentDescription(item.getName());
                tab.setTag(item);

                if (select) {
                    tab.select();
                }
            }
        }
    }

    public void selectTab(Tag tag) {
        TabLayout.Tab tab = findTab(tag);
        if (tab != null) {
            tab.select();
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    // region Clipboard operations

    public void copyClip(Clip clip, String message, ResultCallback callback) {
        List<Clip> clips = new ArrayList<>(1);
        clips.add(clip);
        copyClips(clips, message, callback);
    }

    public void copyClips(List<Clip> clips, String message, ResultCallback callback) {
        // In select-all mode the copy runs in the background so the unloaded rows can be fetched.
        // Otherwise only the given clips are joined, on the main thread. An empty join skips the
        // clipboard, but the callback still receives the empty string.
        if (selectAllMode) {
            copyClipsBatch(clips, message, callback);
        } else {
            String result = joinClipTexts(clips);
            if (!"".equals(result)) {
                CommonUtils.copyText(this, result, message);
            }

            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    private void copyClipsBatch(final List<Clip> clips, final String message, final ResultCallback callback) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return copyInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onCopyFinished(result);
            }

            protected String copyInBackground(String... params) {
                ClipStore store = ClipStore.getInstance(ClipboardActivity.this);
                // The fetched rows are appended to the list the caller passed in, after the given
                // clips.
                clips.addAll(queryClips(store));
                return joinClipTexts(clips);
            }

            protected void onCopyFinished(String result) {
                if (!"".equals(result)) {
                    CommonUtils.copyText(ClipboardActivity.this, result, message);
                }
                
                // Only the select-all copy path clears the selection afterwards.
                clearSelection();

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    private String joinClipTexts(List<Clip> clips) {
        StringBuilder sb = new StringBuilder();
        // Puts a newline between texts and none after the last: texts a and b give a, a newline,
        // then b. An empty list gives an empty string.
        for (int i = 0; i < clips.size(); i++) {
            Clip clip = clips.get(i);
            sb.append(clip.getText());
            if (i < clips.size() - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public void clearSelection() {
        adapter.deselectAll();
        selectAllMode = false;
    }

    String getOrderByClause() {
        // Date descending gives clip_date COLLATE NOCASE DESC, so text sorting ignores letter
        // case.
        return orderColumn + " COLLATE NOCASE " + (orderDescending ? "DESC" : "ASC");
    }

    private List<Clip> queryClips(ClipStore store) {
        // The loaded window holds savedOffset + 50 rows in both load modes, so select-all asks the
        // store for rows from that offset on; savedOffset 50 starts at row 100. Outside select-all
        // there is nothing extra, so the result is an empty list.
        if (selectAllMode) {
            return store.queryClips(starredOnly, query, selectedTag, savedOffset + 50, 0, getOrderByClause());
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * The returned query is evaluated later by its user; TagAssignTask runs it in doInBackground.
     * It puts the selected items first, then any select-all rows.
     */
    public ClipQueries.ClipQuery buildQuery() {
        return new ClipQueries.ClipQuery() {
            @Override
            public List<Clip> query(ClipStore store) {
                List<Clip> result = queryClips(store);
                result.addAll(0, adapter.getSelectedItems());
                return result;
            }
        };
    }

    // endregion

    // region CRUD operations

    public void deleteClipDelayed(Clip clip) {
        // Add a little delay to allow the item to be removed from display
        final List<Clip> clips = new ArrayList<>(1);
        clips.add(clip);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteClips(clips, false);
            }
        }, 50);
    }

    public void deleteClips(List<Clip> clips, final boolean clearSelectAll) {
        int size = clips.size();
        // Empty input returns at once. showUndoSnackbar reads the first key later, which needs at
        // least one entry.
        if (size <= 0) {
            return;
        }
        
        // Keys are the clips' current adapter positions, passed to BatchUpdateTask on undo and
        // used to scroll back to the first row; two clips at one position keep only the last.
        final SparseArray<Clip> byPosition = new SparseArray<>(size);
        for (Clip clip : clips) {
            byPosition.put(adapter.indexOfItem(clip), clip);
        }

        // Evaluated when the task runs, so it reads selectAllMode at that moment rather than now.
        final ClipQueries.ClipQuery clipQuery = new ClipQueries.ClipQuery() {
            @Override
            public List<Clip> query(ClipStore store) {
                return queryClips(store);
            }
        };
        
        new BatchDeleteTask(this, adapter, byPosition, clipQuery, clearSelectAll, starredOnly) {
            @Override
            public void onPostExecute(Integer result) {
                onDeleteFinished(result);
            }

            @Override
            public void onDeleteFinished(Integer result) {
                super.onDeleteFinished(result);
                
                if (clearSelectAll) {
                    selectAllMode = false;
                }

                // Flags the live loader so the next onResume reloads from the store even when it
                // is at offset 0.
                Loader loader = getLoaderManager().getLoader(0);
                if (loader != null) {
                    ((ClipLoaderBase) loader).needsReload = true;
                }

                // This runnable makes the deletion permanent. On a new thread it deletes each
                // mapped clip and each clip from getResults(); the snackbar's cancel action
                // removes it from the handler before it runs.
                final Runnable undoAction = new Runnable() {
                    @Override
                    public void run() {
                        // Commit the deletion in the database
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ClipStore store = ClipStore.getInstance(ClipboardActivity.this);
                                for (int i = 0; i < byPosition.size(); i++) {
                                    Clip clip = byPosition.get(byPosition.keyAt(i));
                                    store.deleteClip(clip);
                                }
                                for (final Clip clip : getResults()) {
                                    store.deleteClip(clip);
                                }
                            }
                        }).start();
                    }
                };

                showUndoSnackbar(undoAction, byPosition, getResults());
                // The store delete runs 3500 ms after the snackbar appears unless cancel is
                // pressed first.
                handler.postDelayed(undoAction, 3500);
            }

        }.execute();
    }

    protected void fixSnackbarLayout(Snackbar snackbar) {
        // Turn off the snackbar's accessibility manager flag
        try {
            Field managerField = BaseTransientBottomBar.class.getDeclaredField("j");
            managerField.setAccessible(true);
            AccessibilityManager manager = (AccessibilityManager) managerField.get(snackbar);
            Field enabledField = AccessibilityManager.class.getDeclaredField("mIsEnabled");
            enabledField.setAccessible(true);
            enabledField.setBoolean(manager, false);
            managerField.set(snackbar, manager);
        } catch (Exception ignored) {}

        // Match the list width, fixed height
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams();
        // The width follows the list's current width, and the height is a fixed 50 dp converted to
        // pixels.
        params.width = clipList.getWidth();
        params.height = CommonUtils.dpToPx(this, 50);
    }

    private void showUndoSnackbar(final Runnable undoAction, final SparseArray<Clip> byPosition, final List<Clip> clips) {
        // SparseArray keeps keys in ascending order, so this is the topmost deleted position.
        final int firstPosition = byPosition.keyAt(0);
        int itemsDeleted = byPosition.size() + clips.size();
        // The count adds the extra clips: 2 mapped rows plus 3 extra give 5 followed by the plural
        // string, and exactly 1 uses the singular string.
        String text = itemsDeleted == 1 ? getString(R.string.clipboard_snackbar_text) : (itemsDeleted + " " + getString(R.string.clipboard_snackbar_text_plural));
        snackbar = Snackbar.make(clipList, text, Snackbar.LENGTH_LONG);
        fixSnackbarLayout(snackbar);
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_orange_dark));
        snackbar.setAction(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel the pending deletion
                handler.removeCallbacks(undoAction);
                // Update in database
                new BatchUpdateTask(ClipboardActivity.this, adapter, byPosition, clips, starredOnly, getSelectedTagId()) {
                    @Override
                    public void onPostExecute(Integer result) {
                        // onUpdateFinished runs the base onPostExecute first. Then, 300 ms later,
                        // it scrolls to the first restored position only if that row is not fully
                        // visible.
                        onUpdateFinished(result);
                    }

                    public void onUpdateFinished(Integer result) {
                        super.onPostExecute(result);
                        clipList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Scroll to restored item
                                LinearLayoutManager layoutManager = (LinearLayoutManager) clipList.getLayoutManager();
                                if (firstPosition < layoutManager.findFirstCompletelyVisibleItemPosition() || firstPosition > layoutManager.findLastCompletelyVisibleItemPosition()) {
                                    clipList.scrollToPosition(firstPosition);
                                }
                            }
                        }, 300);
                    }
                }.execute();
            }
        });

        snackbar.show();
    }

    // endregion

    // region Licensing

    @Override
    protected void onLicenseChecked(boolean hasLicense) {
        super.onLicenseChecked(hasLicense);
        // The item animator is set only when unlicensed, and the adapter's setShowAll receives the
        // licensed state.
        if (!isLicensed()) {
            clipList.setItemAnimator(new ClipItemAnimator());
        }
        adapter.setShowAll(isLicensed());
    }

    // endregion

    // region Lifecycle

    @Override
    protected void onPause() {
        // The receiver is registered only while the screen is resumed, so broadcasts sent while
        // paused do not restart the loader.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(modificationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Can be null when no loader 0 exists.
        ClipLoaderBase clipLoader = (ClipLoaderBase) getLoaderManager().getLoader(0);

        // Handle modification as needed
        if (!initialized || (clipLoader != null && (clipLoader.offset > 0 || clipLoader.needsReload))) {
            if (!initialized) {
                // Save selected items
                selectedPositions = adapter.getSelectedPositions();
                // Rebuilds the page offset from the loader's window: offset 50 with limit 50, or
                // offset 0 with limit 100, both give 50.
                savedOffset = clipLoader.offset + clipLoader.limit - 50;
            }

            // The list drops to a single loading entry. The tab rebuild 150 ms later selects a
            // tab, and that selection restarts the loader.
            adapter.clearItems();
            adapter.addItem(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTags(tabLayout.getSelectedTabPosition());
                }
            }, 150);
        }

        initialized = false;

        LocalBroadcastManager.getInstance(this).registerReceiver(modificationReceiver, new IntentFilter("db_clip_modification"));
    }

    // endregion

    // region Events

    public void setBatchMode(boolean batchMode) {
        // Needs the menu and the support action bar, so it works only once onCreateOptionsMenu has
        // run.
        this.batchMode = batchMode;
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(batchMode);
        if (batchMode) {
            ab.setTitle("");
        } else {
            ab.setTitle(R.string.app_name);
        }
        menu.setGroupVisible(R.id.menu_simple, !batchMode);
        menu.setGroupVisible(R.id.menu_batch_mode, batchMode);
        adapter.setSelectionMode(batchMode);
        // Leaving batch mode also ends select-all mode.
        if (!batchMode) {
            // Leave select-all mode
            selectAllMode = false;
        }
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves batch mode, then closes an open search, and only then leaves the
        // screen.
        if (batchMode) {
            setBatchMode(false);
        } else if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the state
        outState.putBoolean("starred", starredOnly);
        outState.putString("query", query);
        outState.putBoolean("mode", adapter.isSelectionMode());
        // Save items selected
        outState.putIntegerArrayList("positions", adapter.getSelectedPositions());
        outState.putBoolean("select_all", selectAllMode);
        outState.putLong("saved_offset", savedOffset);
        outState.putInt("selected_tab", tabLayout.getSelectedTabPosition());
        // Save order settings
        outState.putString("order_by_column", orderColumn);
        outState.putBoolean("order_by_direction", orderDescending);

        super.onSaveInstanceState(outState);
    }

    // endregion

    // region Loader methods

    @Override
    public Loader<List<Clip>> onCreateLoader(int id, Bundle args) {
        long offset = 0, limit = 0;
        switch (id) {
            case 0:
                // Each new load dismisses any open undo snackbar.
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                // With offset arguments it loads one 50-row page and records the offset in
                // savedOffset. Without them it reloads from row 0 through the end of the last
                // page, so savedOffset 50 gives 100 rows. Other ids get null.
                if (args != null) {
                    offset = savedOffset = args.getLong("offset");
                    limit = 50;
                } else {
                    offset = 0;
                    limit = savedOffset + 50;
                }
                return new ClipListLoader(this, this, offset, limit);
        }

        return null;
    }

    public void onClipsLoaded(Loader<List<Clip>> loader, List<Clip> clips) {
        final ClipLoaderBase clipLoader = (ClipLoaderBase) loader;
        
        // Update anchor
        adapter.updateAnchorTime(clipLoader.latestClipDate, 0, false);
        
        // A restored selection is applied once, to the first batch loaded once the tabs exist
        // (the retained loader's batch comes before them and is reloaded when they are shown);
        // saved positions past the end of that batch are skipped.
        if (selectedPositions != null && clips.size() > 0 && tabLayout.getTabCount() > 0) {
            for (Integer position : selectedPositions) {
                if (position >= clips.size()) {
                    continue;
                }
                clips.get(position).setMarked(true);
            }
            selectedPositions = null;
        }

        // Offset 0 replaces the whole list, including any loading entry. A later page removes the
        // trailing null loading row and appends the new rows, marking them in select-all mode so
        // they count as selected.
        if (clipLoader.offset == 0) {
            adapter.setItems(clips);
        } else {
            if (adapter.getItemCount() > 0) {
                adapter.removeItemAt(adapter.getItemCount() - 1);
            }
            for (Clip clip : clips) {
                if (selectAllMode) {
                    clip.setMarked(true);
                }
                adapter.addItem(clip);
            }
        }
        // Clears the paging guard so the next scroll to the bottom can request another page.
        loadingMore = false;
    }

    @Override
    public void onLoaderReset(Loader<List<Clip>> loader) {

    }

    /**
     * Paging window for one load. latestClipDate feeds the adapter anchor; needsReload is set
     * after a delete and read in onResume.
     */
    abstract class ClipLoaderBase extends AbstractListLoader<Clip> {

        protected long latestClipDate = 0, offset = 0, limit = 50;
        protected boolean needsReload = false;

        /**
         * An inner class, so each instance belongs to one ClipboardActivity; ClipListLoader builds
         * it with activity.super(...).
         */
        public ClipLoaderBase(Context context, long offset, long limit) {
            super(context);
            this.offset = offset;
            this.limit = limit;
        }

    }

    // endregion

    public boolean isStarredOnly() {
        return starredOnly;
    }

    public String getQuery() {
        return query;
    }

    public Tag getSelectedTag() {
        return selectedTag;
    }

    public long getSelectedTagId() {
        // -1 stands for the all tab, which has no Tag.
        return (selectedTag != null) ? selectedTag.getId() : -1;
    }

    public Menu getMenu() {
        return menu;
    }

    private class ModificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each db_clip_modification broadcast triggers a full reload from row 0, since no
            // offset argument is passed.
            getLoaderManager().restartLoader(0, null, ClipboardActivity.this);
        }
    }

    // region Tags

    private void showTagAssignDialog(Tag tag) {
        // Reuses the tag of the current tab as the dialog's argument.
        showDialogFragment("BATCH_TAG_ASSIGN_FRAGMENT_TAG", TagAssignDialog.newInstance(tag));
    }

    public void assignTag(Tag tag) {
        // Update in database
        new TagAssignTask(this, tag).execute();
    }

    // endregion

    protected void showDialogFragment(String tag, DialogFragment fragment) {
        // Skipped while finishing. An existing fragment under the same tag is removed in the same
        // transaction, so one such dialog shows, and the transaction goes on the back stack.
        if (isFinishing()) {
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment existing = getFragmentManager().findFragmentByTag(tag);

        if (existing != null) {
            ft.remove(existing);
        }
        ft.addToBackStack(null);
        fragment.show(ft, tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the shared PermissionHelper after the base handling.
        getPermissionHelper().onPermissionResult(requestCode, grantResults);
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        // Created on first use and reused for every later request and result.
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(this);
        }
        return permissionHelper;
    }

}
