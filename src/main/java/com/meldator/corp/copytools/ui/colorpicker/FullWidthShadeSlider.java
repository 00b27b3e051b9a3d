package com.meldator.corp.copytools.ui.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

import com.a.a.c;

public class FullWidthShadeSlider extends BaseColorSlider {

    /**
     * The superclass constructor builds the adapter before this initializer runs; the adapter
     * reads shade on each call, so it sees this value from then on.
     */
    private int shade = palette[0];

    public FullWidthShadeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected com.a.a.a_2 getColorAdapter() {
        if (colorAdapter == null) {
            colorAdapter = new com.a.a.a_2() {
                @Override
                public int a() {
                    // Nine shades, one for each lightness step 0 to 8 in computeShadeHsl.
                    return 9;
                }

                @Override
                public int a(int position) {
                    return a();
                }

                @Override
                public int a(int position, int index) {
                    return computeShadeColor(index, shade);
                }
            };
        }
        return colorAdapter;
    }

    @Override
    public void a(c.a_2 mListener, int shadePosition) {
        // The second argument becomes the base color for the shades, and the listener is ignored.
        // The adapter is set again after the base changes.
        this.shade = shadePosition;
        setColorAdapter(getColorAdapter());
    }
}
