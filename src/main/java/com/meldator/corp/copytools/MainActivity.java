package com.meldator.corp.copytools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.meldator.corp.copytools.clipboard.ClipboardActivity;
import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.tutorial.TutorialActivity;
import com.meldator.corp.copytools.ui.ChangelogDialog;
import com.meldator.corp.copytools.ui.ClipEditorFragment;
import com.meldator.corp.copytools.ui.ClipboardHistoryAdapter;
import com.meldator.corp.copytools.ui.DeleteTagDialog;
import com.meldator.corp.copytools.ui.TagEditorDialog;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

/**
 * Main form of the clipboard history, where clips and tags are added, edited and deleted. A tapped
 * clip is copied; a long click or the row's edit button opens the clip editor.
 */
public class MainActivity extends ClipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        layoutId = R.layout.main_activity;

        super.onCreate(savedInstanceState);

        // The row's edit button is wired only for holders built after this, so it is set here,
        // before the list is first laid out.
        getAdapter().setTagClickListener(new ClipboardHistoryAdapter.TagClickListener() {
            @Override
            public void onTagClick(int position, Clip item) {
                onClipLongClicked(position, item);
            }
        });

        // setDefaultValues sets this flag on its first run, so it is still unset only on the very
        // first start.
        boolean firstStart = !getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, MODE_PRIVATE)
                .getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("activated", false)) {
            AlarmServiceStarter.scheduleAlarm(this);
        }

        if (firstStart) {
            // Stored before onStart starts the list loader, so the first load already shows them.
            ClipStore.getInstance(this).addDefaultClips();
            startActivity(new Intent(this, TutorialActivity.class));
        }

        ChangelogDialog.showIfUpdated(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Tag tag = getSelectedTag();

        if (id == R.id.action_add_clip) {
            // The clipboard's current text becomes the hint of the new clip.
            ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
            String text = clip != null ? clip.getItemAt(0).coerceToText(this).toString() : null;
            showDialogFragment("CLIP_EDITOR_FRAGMENT_TAG", ClipEditorFragment.newInstance(text, 0, -1));
            return true;
        } else if (id == R.id.action_add_tag) {
            showDialogFragment("TAG_EDITOR_FRAGMENT_TAG", TagEditorDialog.newInstance(null));
            return true;
        } else if (id == R.id.action_edit_tag && tag != null) {
            showDialogFragment("TAG_EDITOR_FRAGMENT_TAG", TagEditorDialog.newInstance(tag));
            return true;
        } else if (id == R.id.action_delete_tag && tag != null) {
            showDialogFragment("DELETE_TAG_FRAGMENT_TAG", DeleteTagDialog.newInstance(tag));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClipClicked(int position, Clip clip) {
        // The clip is already stored, so the service neither saves it again nor shows its popup.
        copyClip(clip, "ec_bypass", new ResultCallback() {
            @Override
            public void onResult(String copied) {
                onActionRequested("ACTION_COPY");
            }
        });
    }

    @Override
    public void onClipLongClicked(int position, Clip clip) {
        showDialogFragment("CLIP_EDITOR_FRAGMENT_TAG", ClipEditorFragment.newInstance(clip.getText(), clip.getTagId(), position));
    }

    /**
     * Called by ClipEditorFragment. A negative position adds a new clip, otherwise the clip at
     * that row is changed. The modification broadcast reloads the list once it is stored.
     */
    public void saveEditedClip(int position, String text, Tag tag) {
        final Clip clip = position >= 0 ? getAdapter().getItem(position) : new Clip(text, false);
        clip.setText(text);
        clip.setTag(tag);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClipStore.getInstance(MainActivity.this).saveClip(clip, true);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("db_clip_modification"));
            }
        }).start();
    }

    /**
     * Called by TagEditorDialog; tagId -1 adds a tag. An edit changes the selected tab's own Tag,
     * since updateTab finds the tab by that object.
     */
    public void saveTag(long tagId, String name, final int color) {
        final boolean isNew = tagId == -1;
        final Tag tag = isNew ? new Tag(-1, name, null, color) : getSelectedTag();
        tag.setName(name);
        tag.setColor(color);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClipStore.getInstance(MainActivity.this).saveTag(tag);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateTab(tag, isNew, true);
                        // Reselecting an edited tab fires no selection, so its colour is shown here.
                        if (!isNew) {
                            getTabLayout().setSelectedTabIndicatorColor(color);
                            getAdapter().notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Called by DeleteTagDialog for the selected tab's tag. Once the tag is gone, "all" is shown
     * and the tag's tab removed.
     */
    public void onTagDeleteConfirmed(final boolean alsoDeleteClips) {
        final Tag tag = getSelectedTag();
        final int position = getTabLayout().getSelectedTabPosition();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClipStore.getInstance(MainActivity.this).deleteTag(tag, alsoDeleteClips);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Selecting "all" reloads the list; the tab removed after it is no longer
                        // selected, so no other tag gets selected on the way.
                        selectTab(null);
                        getTabLayout().removeTabAt(position);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onTagSelected(Tag tag) {

    }

    @Override
    public void onActionRequested(String action) {
        CommonUtils.sendEvent(getApplication(), "MAIN_ACTIONS", action);
    }
}
