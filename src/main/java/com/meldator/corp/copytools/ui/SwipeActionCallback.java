/*
 * Swipe callback for a RecyclerView that paints a prerendered background layout beside an item
 * while it is swiped, with one layout per direction. It refuses every move, so dragging never
 * reorders rows. Swiping is switched on or off by a stored preference, and subclasses handle the
 * swipe result.
 */
package com.meldator.corp.copytools.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;

import com.meldator.corp.easycopyplus.R;

public abstract class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Each bitmap is rendered on the first swipe in its direction at that item's size plus
     * margins, then reused for all later swipes.
     */
    private Bitmap leftSwipeBitmap;
    private Bitmap rightSwipeBitmap;
    private Context context;
    private int swipeMargin;

    @Override
    public boolean isItemViewSwipeEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Swiping is only enabled while swipe to delete is activated
        return prefs.getBoolean("swipe_delete_activated", true);
    }

    public SwipeActionCallback(Context context, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        this.context = context;
        swipeMargin = 0;
    }

    public void setSwipeMargin(int margin) {
        swipeMargin = margin;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int
            actionState, boolean isCurrentlyActive) {
        // Rows with no stable id and non-swipe states use default drawing only.
        if(viewHolder.getItemId() == RecyclerView.NO_ID || actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        View v = viewHolder.itemView;
        // Draw the swipe background next to the swiped item
        if(dX > 0) {
            if(rightSwipeBitmap == null) {
                rightSwipeBitmap = createSwipeBitmap(context, R.layout.clipboard_history_swipe_right, v.getWidth() + swipeMargin * 2, v.getHeight());
            }
            // Places the bitmap one margin left of the item and moves it with dX; with item left
            // 0, width 1000 and margin 10, the bitmap is 1020 wide and drawn at x -1030 + dX.
            c.drawBitmap(rightSwipeBitmap, (v.getLeft() - (v.getWidth() + swipeMargin * 2)) - swipeMargin + dX, v.getTop(), null);
        } else {
            if(leftSwipeBitmap == null) {
                leftSwipeBitmap = createSwipeBitmap(context, R.layout.clipboard_history_swipe_left, v.getWidth() + swipeMargin * 2, v.getHeight());
            }
            // Starts one margin right of the item's right edge and slides left as dX grows
            // negative.
            c.drawBitmap(leftSwipeBitmap, v.getRight() + swipeMargin + dX, v.getTop(), null);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Inflates the layout with no parent, measures and lays it out at exactly the given size, and
     * copies its drawing cache into a new ARGB bitmap.
     */
    public Bitmap createSwipeBitmap(Context context, int res, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(res, null);
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(c.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(c.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        c.drawBitmap(view.getDrawingCache(), 0, 0, new Paint());
        return result;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses every move, so drag and drop never changes item order.
        return false;
    }

}
