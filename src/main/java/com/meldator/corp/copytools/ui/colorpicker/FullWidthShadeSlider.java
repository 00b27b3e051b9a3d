/*
 * A slider that shows nine shades of a single base color. The shades run from darkest at index 0
 * to lightest at index 8, using the base class lightness steps. When the linked picker chain
 * reports a new color, onColorChanged stores it as the base and hands the adapter back to the
 * slider.
 */
package com.meldator.corp.copytools.ui.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

import com.larswerkman.lobsterpicker.LobsterPicker;

public class FullWidthShadeSlider extends BaseColorSlider {

    /**
     * The superclass constructor builds the adapter before this initializer runs; the adapter
     * reads baseColor on each call, so it sees this value from then on.
     */
    private int baseColor = palette[0];

    public FullWidthShadeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected com.larswerkman.lobsterpicker.ColorAdapter getColorAdapter() {
        if (colorAdapter == null) {
            colorAdapter = new com.larswerkman.lobsterpicker.ColorAdapter() {
                @Override
                public int size() {
                    // The count of 9 matches shade steps 0 to 8 in computeShadeHsl.
                    return 9;
                }

                @Override
                public int shades(int position) {
                    return size();
                }

                @Override
                public int color(int position, int index) {
                    return computeShadeColor(index, baseColor);
                }
            };
        }
        return colorAdapter;
    }

    @Override
    public void onColorChanged(LobsterPicker.Chain chain, int color) {
        this.baseColor = color;
        // The adapter instance stays the same, but its color calls now compute shades from the new
        // base.
        setColorAdapter(getColorAdapter());
    }
}
