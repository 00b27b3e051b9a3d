/*
 * Lists Launcher entries in a RecyclerView, with each row showing the entry's icon and label in a
 * configurable text color. Subclasses supply only onItemClick, which each row's holder calls with
 * the clicked Launcher and its adapter position. setItems replaces the whole list and redraws
 * every row.
 */
package com.meldator.corp.copytools.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldator.corp.copytools.launcher.Launcher;
import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ItemListAdapter extends RecyclerView.Adapter {
    /**
     * Applied to each row title when it is bound. Changing it later does not trigger a rebind, so
     * rows already shown keep the old color.
     */
    private int textColor;

    private List<Launcher> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, so this cast holds as long as a subclass
        // keeps creating ItemViewHolder instances.
        bindItemView((ItemViewHolder) holder, position);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setItems(Collection<Launcher> items) {
        // The collection is copied, so later changes to the caller's collection do not reach the
        // list until setItems is called again.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_row, parent, false);
        return new ItemViewHolder(view);
    }

    public void bindItemView(ItemViewHolder holder, int position) {
        Launcher item = items.get(position);

        Context context = holder.titleView.getContext();

        Drawable icon = item.getIcon(context);
        holder.iconView.setImageDrawable(icon);

        holder.titleView.setTextColor(textColor);

        // A null label falls back to the title resource, which is used for both the visible text
        // and the accessibility description.
        String title = item.getLabel(context);
        if (title != null) {
            holder.titleView.setText(title);
            holder.itemView.setContentDescription(title);
        } else {
            holder.titleView.setText(item.getTitleRes());
            holder.itemView.setContentDescription(context.getString(item.getTitleRes()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Launcher getItemAt(int position) {
        return items.get(position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView iconView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.text);
            iconView = (ImageView) itemView.findViewById(R.id.image);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than captured at bind time, so it
                    // follows moves made since the row was bound.
                    int position = getAdapterPosition();
                    onItemClick(getItemAt(position), position);
                }
            });
        }

    }

    public abstract void onItemClick(Launcher launcher, int position);
}
