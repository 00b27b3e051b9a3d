/*
 * Maps stored launcher keys to user-defined launcher objects by key prefix, and persists the set
 * of those keys in default shared preferences. saveLaunchers replaces the previous set, then
 * resets LauncherRegistry.
 */
package com.meldator.corp.copytools.launcher.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.launcher.LauncherRegistry;

import java.util.Set;

public class CustomLaunchers {

	public static AppLauncher create(final String key) {
		// The share prefix is tested first. A key with neither prefix yields null, which callers
		// must handle.
		if (key.startsWith(CustomShareLauncher.CUSTOM_LAUNCHER_PREFIX)) {
			return new CustomShareLauncher(key);
		}
		if (key.startsWith(OpenLauncher.CUSTOM_LAUNCHER_PREFIX)) {
			return new OpenLauncher(key);
		}
		return null;
	}

	/**
	 * Tag interface with no methods; CustomShareLauncher and OpenLauncher implement it.
	 */
	public static interface CustomLauncherMarker {

	}

	public static void saveLaunchers(final Context context, final Set<String> customLaunchers) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final Set<String> custLaun = prefs.getStringSet("CUSTOM_LAUNCHERS", null);
		final SharedPreferences.Editor ed = prefs.edit();
		if (custLaun != null) {
			// Each old key's flag is removed first, so launchers dropped from the new set lose
			// their entry, while every key in the new set is written back as true.
			for (final String str : custLaun) {
				ed.remove(str);
			}
		}
		for (final String str : customLaunchers) {
			ed.putBoolean(str, true);
		}
		ed.putStringSet("CUSTOM_LAUNCHERS", customLaunchers);

		// commit writes synchronously, so the new set is stored before the registry reset.
		ed.commit();
		LauncherRegistry.reset();
	}
}
