// Stand-in for the AOSP colour picker's palette: a table of round colour swatches in rows of a
// given number of columns, the selected colour marked with a check mark; tapping a swatch tells
// the listener its colour. Swatches are drawn in code, so it needs no resources of its own.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ColorPickerPalette extends TableLayout {

    private int columns;
    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the palette up before the first drawPalette. size is the number of colours it will
     * hold (the caller passes colors.length); the swatches drawn follow the array given to
     * drawPalette.
     */
    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = columns;
        this.listener = listener;
    }

    /** (Re)draws one swatch per colour, in rows of the set number of columns. */
    public void drawPalette(int[] colors, int selectedColor) {
        removeAllViews();
        TableRow row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new TableRow(getContext());
                addView(row);
            }
            row.addView(createSwatch(colors[i], colors[i] == selectedColor));
        }
    }

    private View createSwatch(final int color, boolean selected) {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (40 * density + 0.5f);
        int margin = (int) (4 * density + 0.5f);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);

        TextView swatch = new TextView(getContext());
        swatch.setBackground(circle);
        swatch.setGravity(Gravity.CENTER);
        TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        swatch.setLayoutParams(params);
        if (selected) {
            // Check mark in black or white, whichever stands out on this colour.
            int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
            swatch.setText("\u2713");
            swatch.setTextSize(20);
            swatch.setTextColor(brightness > 160 ? Color.BLACK : Color.WHITE);
            swatch.setSelected(true);
        }
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(color);
            }
        });
        return swatch;
    }
}
