package com.meldator.corp.copytools.ui.draganddrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be moved: a long press picks a row up, the row follows the finger,
 * and where it is let go the DropListener gets the move.
 */
public class DragSortListView extends ListView {

    /**
     * Told the list position a row was picked up from and the one it was dropped on.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private View dragView;
    private int dragFrom;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragView = view;
                dragFrom = position;
                return true;
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragView != null || super.onInterceptTouchEvent(ev);
    }

    /**
     * After the long press the list itself neither scrolls nor clicks until the finger is lifted,
     * so the rest of the gesture only moves the picked row.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // The row's centre follows the finger
                dragView.setTranslationY(ev.getY() - (dragView.getTop() + dragView.getHeight() / 2f));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragView.setTranslationY(0);
                dragView = null;
                if (action == MotionEvent.ACTION_UP && dropListener != null) {
                    dropListener.drop(dragFrom, positionAt(ev.getY()));
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The row under y; above the rows it is the first visible one, below them the last.
     */
    private int positionAt(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getLastVisiblePosition();
    }
}
