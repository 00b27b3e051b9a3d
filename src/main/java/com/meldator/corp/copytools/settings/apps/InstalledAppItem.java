/*
 * Wraps one installed application as a list item that starts checked, takes its package name from
 * the ApplicationInfo, and loads its icon and label only when asked.
 */
package com.meldator.corp.copytools.settings.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * App item wrapper for an installed app. It uses the ApplicationInfo
 * of the app to load the icon and the name.
 */
public class InstalledAppItem extends AppListItem {

    private final ApplicationInfo applicationInfo;

    public InstalledAppItem(Context context, ApplicationInfo applicationInfo) {
        super(context);
        this.applicationInfo = applicationInfo;
        setChecked(true);
        setPackageName(applicationInfo.packageName);
    }

    @Override
    public Drawable getIcon() {
        // The icon is loaded once and then cached in the inherited field.
        if (icon == null) {
            icon = applicationInfo.loadIcon(context.getPackageManager());
        }

        return icon;
    }

    public void loadLabelWithAffixes(Context context, CharSequence prefix, CharSequence suffix) {
        // The label is built only once and later calls keep it even with other affixes; prefix "["
        // and suffix "]" on name "Maps" give "[Maps]". If no name resolves, the package name is
        // used without affixes.
        if (label == null) {
            CharSequence resolvedName = applicationInfo.loadLabel(context.getPackageManager());
            if (resolvedName != null) {
                label = prefix + resolvedName.toString() + suffix;
            } else {
                label = applicationInfo.packageName;
            }
        }
    }

    public void loadLabel(Context context) {
        loadLabelWithAffixes(context, "", "");
    }

}
