package com.meldator.corp.copytools.settings.apps;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Implementers wrap any item that can be bound to a UI list and provide
 * necessary interfaces to expose it's content data such as image and name.
 * It can also provide it's label via {@link #toString()} method as required by
 * ArrayAdapter contract.
 */
public abstract class AppListItem {
    /**
     * Subclasses fill label and icon; both stay null until they do.
     */
    protected final Context context;
    protected String label;
    protected Drawable icon;

    private String packageName;
    private boolean checked;

    public AppListItem(Context context) {
        this.context = context;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null until a subclass has set the label.
     */
    public String toString() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Unchecked by default until set.
     */
    public void setChecked(boolean value) {
        this.checked = value;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
