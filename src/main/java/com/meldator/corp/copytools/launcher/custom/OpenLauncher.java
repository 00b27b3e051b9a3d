/*
 * Opens a user-chosen app by package, with the package name stored in the key after the "MYOPEN|"
 * prefix. The constructor decodes the key and hands both key and package to PackageLauncher.
 * resolveAppInfo also loads a shared localized prefix once, and getLabel puts that prefix in front
 * of the parent's label.
 */
package com.meldator.corp.copytools.launcher.custom;

import android.content.Context;

import com.meldator.corp.copytools.launcher.PackageLauncher;
import com.meldator.corp.easycopyplus.R;

public class OpenLauncher extends PackageLauncher implements CustomLaunchers.CustomLauncherMarker {

	public static final String CUSTOM_LAUNCHER_PREFIX = "MYOPEN|"; //$NON-NLS-1$
	/**
	 * Static and shared by all instances; it stays null until resolveAppInfo runs with a non-null
	 * context.
	 */
	private static CharSequence openPrefix;

	// ==============================================================================================

	public static String encode(final String packageName) {
		return CUSTOM_LAUNCHER_PREFIX + packageName;
	}

	// ==============================================================================================

	public static String decode(final String key) {
		// Strips the prefix length from the front: "MYOPEN|org.app" gives "org.app".
		return key.substring(CUSTOM_LAUNCHER_PREFIX.length());
	}

	// ==============================================================================================

	public OpenLauncher(final String launcherKey) {
		super(launcherKey, decode(launcherKey));
	}

	// ==============================================================================================

	@Override
	public String resolveLabel(final Context context) {
		return getLabel(context);
	}

	// ==============================================================================================

	@Override
	protected void resolveAppInfo(final Context context) {
		super.resolveAppInfo(context);
		// Because the field is static, the text is loaded once and reused by every later instance.
		if (openPrefix == null && context != null) {
			openPrefix = context.getText(R.string.customlaunchers_open_prefix);
		}
	}

	@Override
	public String getLabel(final Context context) {
		// The prefix and the parent's label are joined with one space between them.
		return openPrefix + " " + super.getLabel(context);
	}

}
