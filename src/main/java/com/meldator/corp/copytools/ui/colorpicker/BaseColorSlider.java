/*
 * A base for horizontal sliders built on the lobsterpicker shade slider. It holds a fixed
 * nine-color palette and derives shades by shifting a color's HSL lightness. Each subclass
 * supplies its ColorAdapter through getColorAdapter. The constructor passes that adapter to
 * setColorAdapter, and onMeasure passes it again whenever the usable track length changes.
 */
package com.meldator.corp.copytools.ui.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseColorSlider extends com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider {

    protected com.larswerkman.lobsterpicker.ColorAdapter colorAdapter;
    protected final int[] palette = new int[] {
            Color.parseColor("#7986CB"),
            Color.parseColor("#2196F3"),
            Color.parseColor("#00BCD4"),
            Color.parseColor("#009688"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFEB3B"),
            Color.parseColor("#FF9800"),
            Color.parseColor("#FF5722"),
            Color.parseColor("#E91D62")
    };

    public BaseColorSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This calls the subclass override during construction, before the subclass's field
        // initializers have run.
        setColorAdapter(getColorAdapter());
    }

    // Shifts the lightness of the color by a step that depends on the shade index.
    protected float[] computeShadeHsl(int shade, int color) {
        int step = 0;
        // Any shade outside 0 to 8 keeps step 0, the same as shade 4.
        switch (shade) {
            case 0: step = -24; break;
            case 1: step = -18; break;
            case 2: step = -12; break;
            case 3: step = -6; break;
            case 4: step = 0; break;
            case 5: step = 6; break;
            case 6: step = 12; break;
            case 7: step = 26; break;
            case 8: step = 37; break;
        }

        float[] hsl = new float[3];
        android.support.v4.graphics.ColorUtils.colorToHSL(color, hsl);
        // The step is a percentage of lightness. For example, shade 0 on lightness 0.5 gives 0.26.
        // Shade 8 on lightness 0.8 gives 1.17, which the next line clamps to 1.
        hsl[2] += (step / 100f);
        hsl[2] = Math.min(1, Math.max(0, hsl[2]));
        return hsl;
    }

    protected int computeShadeColor(int shade, int color) {
        return (android.support.v4.graphics.ColorUtils.HSLToColor(computeShadeHsl(shade, color)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is the pointer shadow's diameter.
        int defaultHeight = pointerShadowRadius * 2;
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int height;
        // The width is always taken from the spec. The height follows the spec: an exact size is
        // used as given, and a maximum only caps the default, so a default of 40 under a limit of
        // 30 gives 30.
        switch (heightMode) {
        case View.MeasureSpec.EXACTLY:
            height = heightSize;
            break;
        case View.MeasureSpec.AT_MOST:
            height = Math.min(defaultHeight, heightSize);
            break;
        default:
        case View.MeasureSpec.UNSPECIFIED:
            height = defaultHeight;
            break;
        }
        setMeasuredDimension(width, height);

        int spaceSize = pointerShadowRadius;
        // For example, width 500 with a shadow radius of 20 gives 460. Only a changed result sets
        // the adapter again, so repeated measures at the same width skip it.
        int side = width - spaceSize * 2;
        if (length != side) {
            length = side;
            setColorAdapter(getColorAdapter());
        }
    }

    protected abstract com.larswerkman.lobsterpicker.ColorAdapter getColorAdapter();
}
