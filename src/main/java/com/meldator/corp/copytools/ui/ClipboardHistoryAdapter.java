package com.meldator.corp.copytools.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldator.corp.copytools.data.Clip;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for clip rows. It keeps a rule: a clip is in selectedItems exactly when its marked flag
 * is set. selectItem, deselectItem, removeItem, addItem, insertItem, setItems and setSelectionMode
 * all maintain that pairing.
 */
public abstract class ClipboardHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public abstract void onItemClick(int position, Clip clip, int viewType);

    public abstract void onItemLongClick(int position, Clip clip, int viewType);

    private TagClickListener tagClickListener;
    private boolean showAll = false;
    /**
     * When showAll is off, clips whose timestamp is at or below this value are shown greyed and
     * cannot be selected. With the default 0, only clips with a timestamp of 0 or lower are
     * greyed.
     */
    private long anchorTime = 0;
    private boolean selectionMode = false;
    /**
     * A null entry is allowed and is shown as a loading row (see getItemViewType).
     */
    private List<Clip> items = new ArrayList<>();
    private List<Clip> selectedItems = new ArrayList<>();

    public ClipboardHistoryAdapter() {
        // Sets true to say that this adapter has stable ids
        setHasStableIds(true);
    }

    /**
     * @param position the position of the item
     * @return The item from adapter. Can return null.
     */
    public Clip getItem(int position) {
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1), give null instead of
        // throwing, and callers treat null as "no clip here".
        if (position < 0) {
            return null;
        }
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    public List<Clip> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Positions come out in selection order, not list order.
     */
    public ArrayList<Integer> getSelectedPositions() {
        List<Clip> selectedClips = getSelectedItems();
        ArrayList<Integer> result = new ArrayList<>(selectedClips.size());
        for (Clip clip : selectedClips) {
            result.add(indexOfItem(clip));
        }
        return result;
    }

    /**
     * Removes item at position and notifies observers
     * @param position position of item to be removed
     */
    public void removeItemAt(int position) {
        this.removeItem(position, true);
    }

    /**
     * The mark is cleared before removal so the clip leaves selectedItems and does not keep a
     * selected state if added again. With andNotify false, only the lists change.
     */
    public void removeItem(int position, boolean andNotify) {
        if (position > -1 && position < items.size()) {
            Clip clip = items.get(position);
            if (clip != null) {
                clip.setMarked(false);
                selectedItems.remove(clip);
            }
            items.remove(position);
            if (andNotify) {
                notifyItemRemoved(position);
            }
        }
    }

    /**
     * Toggles the selection of the selectable items.
     * If fewer items than the limit are selected, selects all the items.
     * Otherwise deselects all the items.
     *
     * @return the show-all state if the items were selected, false if they were deselected
     */
    public boolean toggleSelectAll() {
        boolean selectedAll = false;
        // With showAll off, the count is capped at 5. For example, with 8 items and 3 selected, 3
        // < 5, so everything selectable is selected. With 2 items both selected, 2 is not below 2,
        // so all are deselected.
        int selectableCount = getItemCount();
        if (! showAll) {
            selectableCount = 5;
        }
        selectableCount = Math.min(selectableCount, items.size());

        if (selectedItems.size() < selectableCount) {
            selectAll();
            selectedAll = showAll;
        } else {
            deselectAll();
        }
        return selectedAll;
    }

    /**
     * Marks all the selectable items as selected.
     */
    public void selectAll() {
        for (Clip clip : items) {
            selectItem(clip);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks all items as deselected.
     */
    public void deselectAll() {
        for (Clip clip : items) {
            deselectItem(clip);
        }
        notifyDataSetChanged();
    }

    /**
     * Mark the item as selected. This doesn't notify any changes to the adapter observers.
     *
     * The item will be selected only if it is not already selected and it is not greyed out.
     *
     * @param clip The item to be selected
     */
    private void selectItem(Clip clip) {
        if (clip != null && ! clip.isMarked()) {
            // The view type check keeps greyed and loading rows from ever being marked.
            if (getItemViewType(indexOfItem(clip)) == ITEM_TYPE_NORMAL) {
                clip.setMarked(true);
                selectedItems.add(clip);
            }
        }
    }

    /**
     * Mark the item as deselected. This doesn't notify any changes to the adapter observers.
     *
     * The item will be deselected only if it is already selected.
     *
     * @param clip The item to be deselected
     */
    private void deselectItem(Clip clip) {
        if (clip != null && clip.isMarked()) {
            clip.setMarked(false);
            selectedItems.remove(clip);
        }
    }

    public int indexOfItem(Clip clip) {
        return items.indexOf(clip);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the clip, so they stay stable across moves. Loading rows (null) report
        // NO_ID.
        Clip clip = getItem(position);
        if (clip == null) {
            // Returns -1 when there is no item
            return RecyclerView.NO_ID;
        }
        return clip.getId();
    }

    /**
     * Adds an item at the end. Notifies the observers.
     * @param item The item to be added.
     */
    public void addItem(Clip item) {
        items.add(item);
        // A clip that arrives already marked joins selectedItems, which keeps the selection count
        // accurate.
        if (item != null && item.isMarked()) {
            this.selectedItems.add(item);
        }
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Inserts an item at the given position. Notifies the observers.
     * @param item The item to be added.
     * @param position The position to insert the item.
     */
    public void insertItem(Clip item, int position) {
        items.add(position, item);
        if (item != null && item.isMarked()) {
            this.selectedItems.add(item);
        }
        notifyItemInserted(position);
    }

    public void setItems(List<Clip> items) {
        // The entries are copied into the adapter's own list. Every entry must be non-null,
        // because each one is asked isMarked below.
        this.items.clear();
        this.items.addAll(items);

        this.selectedItems.clear();
        for (Clip item : items) {
            if (item.isMarked()) {
                this.selectedItems.add(item);
            }
        }

        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        this.selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_TYPE_LOADING) {
            // Create a loading row
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.clipboard_loader, viewGroup, false);
            return new LoadingRowHolder(view);

        } else {
            // Create a clipboard history row
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.clipboard_history_row, viewGroup, false);
            ClipRowHolder holder = new ClipRowHolder(view);
            // The view type is fixed when the holder is created, so the greyed look (alpha 0.3,
            // disabled checkbox) is set once here and never undone in onBindViewHolder.
            if (viewType == ITEM_TYPE_GREYED) {
                // Fade oldest items
                holder.itemView.setAlpha(0.3F);
                holder.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                holder.selectBox.setEnabled(false);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.clipboard_row_background);
            }
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        // Loading rows have nothing to bind.
        if (viewHolder instanceof ClipRowHolder) {
            ClipRowHolder holder = (ClipRowHolder) viewHolder;
            Clip item = getItem(position);

            holder.title.setText(item.getText());
            if (item.getTag() != null) {
                holder.tagColorView.setBackgroundColor(item.getTag().getColor());
            } else {
                // transparent
                holder.tagColorView.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.favoriteButton.setImageResource(getFavoriteIcon(item.isStarred()));
            holder.favoriteButton.setContentDescription(getFavoriteDescription(holder.favoriteButton.getContext(), item.isStarred()));

            // Tags are reset on every bind because holders are reused for other positions.
            holder.favoriteButton.setTag(position);

            holder.editButton.setTag(position);

            if (selectionMode) {
                holder.editButton.setVisibility(View.GONE);
                holder.selectBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectBox.setVisibility(View.GONE);
                if (tagClickListener != null) {
                    holder.editButton.setVisibility(View.VISIBLE);
                }
            }
            // This runs with the checkbox listener attached. The listener returns early because
            // the value equals item.isMarked(), so binding never changes the selection.
            holder.selectBox.setChecked(item.isMarked());

            if (item.getDate() == 0L) {
                // Item without date -> bold italic style
                holder.title.setTypeface(null, Typeface.BOLD_ITALIC);
            } else {
                holder.title.setTypeface(null, Typeface.NORMAL);
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setShowAll(boolean newValue) {
        // Only a real change triggers a full refresh.
        boolean changes = newValue != showAll;
        showAll = newValue;
        if (changes) {
            notifyDataSetChanged();
        }
    }

    /**
     * Updates the time up to which items are shown greyed out.
     * If the time changed and refreshChanged is set, notifies the first item
     * from positionFrom whose state changed.
     *
     * @param newTime The new anchor time.
     * @param positionFrom The position from which to start the search.
     * @param refreshChanged Whether to look for an item to update.
     */
    public void updateAnchorTime(long newTime, int positionFrom, boolean refreshChanged) {
        long oldTime = anchorTime;
        boolean refresh = refreshChanged && (newTime != oldTime);
        anchorTime = newTime;
        // With showAll on nothing is greyed, so no row changes, but anchorTime is still stored.
        if (! refresh || showAll) {
            return;
        }
        // Only the first clip whose greyed state flips is refreshed, and then the loop stops. For
        // example, with old 100 and new 50, a clip stamped 80 stops being greyed. With old 100
        // and new 150, a clip stamped 120 becomes greyed and is deselected.
        for (int i = positionFrom; i < getItemCount(); i++) {
            Clip item = getItem(i);
            if (item == null) {
                continue;
            }
            long date = item.getDate();
            if (date <= oldTime && date > newTime) {
                notifyItemChanged(i);
                break;
            } else if (date > oldTime && date <= newTime) {
                deselectItem(item);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setSelectionMode(boolean newValue) {
        if (newValue != this.selectionMode) {
            this.selectionMode = newValue;
            // Leaving selection mode clears every mark, so no clip shows as checked when the mode
            // is entered again.
            if (! newValue) {
                // Unmark all selected items.
                // Remove from temporal selection.
                for (Clip clip : this.selectedItems) {
                    if (clip != null) {
                        clip.setMarked(false);
                    }
                }
                this.selectedItems.clear();
            }
            notifyDataSetChanged();
        }
    }

    public void setTagClickListener(TagClickListener listener) {
        tagClickListener = listener;
    }

    public interface TagClickListener {
        void onTagClick(int position, Clip item);
    }


    public static final int ITEM_TYPE_NORMAL = 0;
    public static final int ITEM_TYPE_GREYED = 1;
    public static final int ITEM_TYPE_LOADING = 2;

    public class ClipRowHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected ImageButton favoriteButton;
        protected ImageButton editButton;
        protected CheckBox selectBox;
        protected ImageView tagColorView;

        public ClipRowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.text);
            favoriteButton = (ImageButton) view.findViewById(R.id.icon);
            editButton = (ImageButton) view.findViewById(R.id.clip_edit);
            selectBox = (CheckBox) view.findViewById(R.id.clip_select);
            tagColorView = (ImageView) view.findViewById(R.id.tag_color);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    Clip item = getItem(position);
                    if (item != null) {
                        // In selection mode a tap on a normal row toggles the checkbox, which runs
                        // the checked listener below. Greyed rows still go to onItemClick.
                        if (selectionMode && getItemViewType() == ITEM_TYPE_NORMAL) {
                            selectBox.setChecked(! selectBox.isChecked());
                        } else {
                            onItemClick(position, item, getItemViewType());
                        }
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    Clip item = getItem(position);
                    if (item != null) {
                        onItemLongClick(position, item, getItemViewType());
                        return true;
                    }
                    return false;
                }
            });
            selectBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, final boolean newValue) {
                    final int position = getAdapterPosition();
                    final Clip item = getItem(position);

                    // This ignores greyed rows, positions without a clip, and calls whose value
                    // already matches the mark, such as those from binding.
                    if (item == null
                            || getItemViewType() != ITEM_TYPE_NORMAL
                            || newValue == item.isMarked()) {
                        return;
                    }

                    if (newValue) {
                        selectItem(item);
                    } else {
                        deselectItem(item);
                    }
                    ClipboardHistoryAdapter.this.notifyItemChanged(position);
                }
            });
            // The listener is read once when the holder is built. setTagClickListener only affects
            // holders created after it is called.
            if (tagClickListener == null) {
                editButton.setVisibility(View.GONE);

            } else {
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if(position < 0) {
                            return;
                        }
                        int type = getItemViewType();
                        if (type == ITEM_TYPE_GREYED) {
                            // Open clip (as onItemClick)
                            onItemClick(position, getItem(position), type);
                        } else {
                            // Open dialog (as onTagClick)
                            tagClickListener.onTagClick(position, getItem(position));
                        }
                    }
                });
            }
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int position = getAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    int type = getItemViewType();
                    // A tap on a greyed row opens the clip instead of toggling its star.
                    if (type == ITEM_TYPE_GREYED) {
                        onItemClick(position, getItem(position), type);
                    } else {
                        final Clip item = getItem(position);
                        // The star changes on screen immediately, and the store write runs on a
                        // separate thread.
                        item.setStarred(! item.isStarred());
                        ((ImageButton) view).setImageResource(getFavoriteIcon(item.isStarred()));
                        view.setContentDescription(getFavoriteDescription(view.getContext(), item.isStarred()));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ClipStore.getInstance(view.getContext()).updateClip(item);
                            }
                        }).start();
                    }
                }
            });
        }
    }

    public static CharSequence getFavoriteDescription(Context ctx, boolean newStatus) {
        if (newStatus) {
            return ctx.getString(R.string.accessibility_favorite_on);
        } else {
            return ctx.getString(R.string.accessibility_favorite_off);
        }
    }

    public static @DrawableRes
    int getFavoriteIcon(boolean newStatus) {
        if (newStatus) {
            return R.drawable.ic_star_blue_full;
        } else {
            return R.drawable.ic_star_blue_empty;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Clip item = getItem(position);
        if (item == null) {
            return ITEM_TYPE_LOADING;
        }
        // A timestamp equal to anchorTime counts as greyed.
        if (! showAll && item.getDate() <= anchorTime) {
            return ITEM_TYPE_GREYED;
        }
        return ITEM_TYPE_NORMAL;
    }

    public class LoadingRowHolder extends RecyclerView.ViewHolder {
        public LoadingRowHolder(View view) {
            super(view);
        }
    }
}
