package com.meldator.corp.copytools.settings.apps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meldator.corp.copytools.utils.AbstractListLoader;

/**
 * This loader extends our AbstractListLoader to also expose the package manager
 * to the implementations of {@link #loadInBackground}.
 */
public abstract class AppListLoader extends AbstractListLoader<AppListItem> {

    private PackageManager packageManager;

    public AppListLoader(Context context) {
        super(context);
        // The package manager is fetched once from the given context and kept for
        // loadInBackground, which runs on a worker thread.
        packageManager = context.getPackageManager();
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }
}
