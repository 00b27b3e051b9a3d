/*
 * A slider whose positions are the nine palette base colors, one per position, in palette order.
 * selectColor works backwards from a color to the slider position and shade index. It compares the
 * color against the shades the base class computes.
 */
package com.meldator.corp.copytools.ui.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

public class FullWidthColorSlider extends BaseColorSlider {

    public FullWidthColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public com.larswerkman.lobsterpicker.ColorAdapter getColorAdapter() {
        if (colorAdapter == null) {
            // Both size and shades report the palette length. color ignores the page and returns
            // the base palette entry at the index.
            colorAdapter = new com.larswerkman.lobsterpicker.ColorAdapter() {
                @Override
                public int size() {
                    return palette.length;
                }

                @Override
                public int shades(int page) {
                    return size();
                }

                @Override
                public int color(int page, int index) {
                    return palette[index];
                }
            };
        }
        return colorAdapter;
    }

    // Finds the palette row and shade matching the given color (ignoring alpha).
    public int selectColor(int color) {
        // Shades from HSLToColor are opaque, so the input gets full alpha before it is compared
        // with them.
        int opaqueColor = android.support.v4.graphics.ColorUtils.setAlphaComponent(color, 255);
        com.larswerkman.lobsterpicker.ColorAdapter adapter = getColorAdapter();
        for (int row = 0; row < adapter.size(); row++) {
            int rowColor = adapter.color(0, row);
            // The loop tries shade indexes 0 to 9. Index 9 falls outside the switch and gets the
            // same step as 4, which is tested first.
            for (int shade = 0; shade < 10; shade++) {
                if (computeShadeColor(shade, rowColor) == opaqueColor) {
                    setShadePosition(row);
                    return shade;
                }
            }
        }
        // When nothing matches, the slider moves to the first palette color and shade 6 is
        // returned.
        setShadePosition(0);
        return 6;
    }
}
