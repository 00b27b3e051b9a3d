// Stand-in for the AOSP colour picker's swatch type, kept only for its listener:
// OnColorSelectedListener.onColorSelected(int) is called with a swatch's colour when the swatch
// is tapped.
package com.android.colorpicker;

public class ColorPickerSwatch {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
