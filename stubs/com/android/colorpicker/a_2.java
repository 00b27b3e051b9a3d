// Stand-in for the AOSP colour picker's swatch type, kept only for its listener: a_3.a(int) is
// called with a swatch's colour when the swatch is tapped.
package com.android.colorpicker;

public class a_2 {

    public interface a_3 {
        void a(int color);
    }
}
