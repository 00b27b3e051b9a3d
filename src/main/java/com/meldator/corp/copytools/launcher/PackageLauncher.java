/*
 * Opens a fixed app through its package's launch intent and ignores the copied text. When the
 * package has no launch intent, createIntent returns null and launch shows the not-found toast.
 */
package com.meldator.corp.copytools.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageLauncher extends AppLauncher {
	private String targetPackageName;

	public PackageLauncher(String key, String packageName) {
		super(key);
		targetPackageName = packageName;
	}

	private String getPackageName() { return targetPackageName;	}

	@Override
	public Intent createIntent(Context ctx, String copyToolsText, boolean alwaysAsk) {
		PackageManager manager = ctx.getPackageManager();
		return manager.getLaunchIntentForPackage(getPackageName());
	}
}
