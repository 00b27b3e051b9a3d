/*
 * An EditText that takes the Back key before the input method sees it. While the field is visible,
 * Back only drops its focus and is consumed; a field that is not visible passes Back on to the
 * normal handling.
 */
package com.meldator.corp.copytools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class BackHandlingEditText extends EditText {
    public BackHandlingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.getVisibility() == View.VISIBLE) {
                clearFocus();
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
