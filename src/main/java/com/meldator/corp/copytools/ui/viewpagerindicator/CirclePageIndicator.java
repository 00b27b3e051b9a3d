/*
 * Draws a row of page dots for a ViewPager and passes the pager's callbacks on to an optional
 * listener. setViewPager registers this view with the pager, takes its current page and asks for a
 * new layout and drawing. After that, onPageSelected moves the filled dot. onMeasure and onDraw
 * both work from the page count and the radius, so the space measured is the space drawn in. Until
 * a pager with an adapter is set, the page count is zero and the view holds only its padding.
 */
package com.meldator.corp.copytools.ui.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.meldator.corp.easycopyplus.R;

/**
 * Draws one circle per page of its ViewPager, the current page's filled, the others outlined. It
 * listens to the pager and passes the pager's events on to its own listener.
 */
public class CirclePageIndicator extends View implements PageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels in screen pixels, so at density 2 the radius is 8 pixels.
     */
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        int color = getResources().getColor(R.color.primary);
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is one density-independent pixel wide, for example 2 pixels at density 2.
        strokePaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // The view registers itself, so its own listener hears of pager changes only through it.
        viewPager.addOnPageChangeListener(this);
        // onPageSelected fires only on later changes, so the page shown at this moment is read
        // here.
        currentPage = viewPager.getCurrentItem();
        // The width depends on the page count, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Zero when there is no pager or no adapter, so measuring and drawing give an empty row.
     */
    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    /**
     * Circles are one diameter apart, so each takes three radii.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 3 pages at radius 8 this is 3*3-1 = 8 radii, 64 pixels plus padding. Without max,
        // zero pages would give minus one radius.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + Math.max(0, getPageCount() * 3 - 1) * radius);
        // The height is one diameter plus the padding.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // The row of circles is centred in the view
        float x = (getWidth() - (count * 3 - 1) * radius) / 2 + radius;
        float y = getHeight() / 2f;
        // An outline is drawn inside the circle, so outlined and filled circles have the same size
        float strokeRadius = radius - strokePaint.getStrokeWidth() / 2;
        // With width 100, 3 pages and radius 8, x is (100-64)/2+8 = 26, so the centres are at 26,
        // 50 and 74. At a 2-pixel stroke the outlines are drawn with radius 7.
        for (int i = 0; i < count; i++) {
            if (i == currentPage) {
                canvas.drawCircle(x + i * 3 * radius, y, radius, fillPaint);
            } else {
                canvas.drawCircle(x + i * 3 * radius, y, strokeRadius, strokePaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Only the fill moves, so the size is unchanged and a redraw is enough.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
