/*
 * Provides a switch preference whose icon can be drawn in colour or greyscale and which can be
 * flagged as locked; isAvailable combines the two flags for LauncherOrderParser.
 */
package com.meldator.corp.copytools.settings;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meldator.corp.easycopyplus.R;

public class LauncherPreference extends MaterialSwitchPreference {
    private ImageView icon;
    /**
     * Kept apart from the view so onBindView can reapply it each time the row is bound.
     */
    private boolean iconActive = true;
    private boolean locked = false;

    public LauncherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.launcher_switch_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        icon = (ImageView) view.findViewById(android.R.id.icon);
        setIconActive(iconActive);
    }

    public void setIconActive(boolean active) {
        iconActive = active;
        // Before the first bind there is no icon view, so only the flag is stored; saturation 0
        // renders the icon greyscale and 1 in full colour.
        if (icon != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(active ? 1 : 0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            this.icon.setColorFilter(filter);
        }
    }

    public boolean getLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * False only when the icon is inactive and the preference is locked.
     */
    public boolean isAvailable() {
        return iconActive || !locked;
    }
}
