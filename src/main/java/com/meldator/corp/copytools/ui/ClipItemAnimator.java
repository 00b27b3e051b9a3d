package com.meldator.corp.copytools.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item animator of the free version's clip list. A greyed row has its own view type, so greying or
 * un-greying a row gives it a new holder; DefaultItemAnimator would cross-fade the new holder up
 * to alpha 1, un-greying it. Here the old row goes at once and the new one fades in place from
 * the old row's alpha to the alpha it was created with.
 */
public class ClipItemAnimator extends DefaultItemAnimator {

    /**
     * A greyed row appears at the alpha it was created with instead of fading in up to 1.
     */
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() == ClipboardHistoryAdapter.ITEM_TYPE_GREYED) {
            dispatchAddFinished(holder);
            return false;
        }
        return super.animateAdd(holder);
    }

    /**
     * DefaultItemAnimator leaves a removed row at alpha 1; a greyed one gets its own alpha back
     * before its holder is reused.
     */
    @Override
    public void onRemoveFinished(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() == ClipboardHistoryAdapter.ITEM_TYPE_GREYED) {
            holder.itemView.setAlpha(0.3F);
        }
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, final RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
        }
        final View view = newHolder.itemView;
        final float alpha = view.getAlpha();
        view.setAlpha(oldHolder.itemView.getAlpha());
        dispatchChangeFinished(oldHolder, true);
        view.animate().alpha(alpha).setDuration(getChangeDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setAlpha(alpha);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                dispatchChangeFinished(newHolder, false);
            }
        }).start();
        return false;
    }
}
