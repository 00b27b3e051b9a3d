/*
 * Keeps one static launcher list for the process, plus a key-to-index map used by getLauncher.
 * Each public getter first calls loadLaunchers, which builds the list once, until reset clears the
 * flag. The build adds built-in launchers, then enabled custom ones, and then sorts by the stored
 * order. The filtered getters keep launchers whose isEnabledFor accepts the text. With auto
 * ordering on, the ones whose matches accepts it move to the front. onPreferenceChanged sends each
 * preference edit to reordering, to the auto-order flag or to the launcher that owns the key.
 */
package com.meldator.corp.copytools.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldator.corp.copytools.launcher.builtin.CalendarLauncher;
import com.meldator.corp.copytools.launcher.builtin.BrowserLauncher;
import com.meldator.corp.copytools.launcher.builtin.DialLauncher;
import com.meldator.corp.copytools.launcher.builtin.EmailLauncher;
import com.meldator.corp.copytools.launcher.builtin.SearchLauncher;
import com.meldator.corp.copytools.launcher.builtin.ShareLauncher;
import com.meldator.corp.copytools.launcher.builtin.SmsLauncher;
import com.meldator.corp.copytools.launcher.custom.CustomLaunchers;
import com.meldator.corp.copytools.settings.LauncherOrderParser;
import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LauncherRegistry {
	private static List<AppLauncher> launchers;
	private static Map<String, Integer> indexByKey;
	/**
	 * loadLaunchers overwrites this from "copy_popup_auto_order", so setAutoOrderEnabled only
	 * lasts until the next rebuild.
	 */
	private static boolean autoOrderEnabled = true;
	private static boolean loaded;

	public static void reset() {
		// Earlier callers keep the old list object; the next getter call builds a fresh one.
		loaded = false;
	}

	public static void setAutoOrderEnabled(boolean enabled) {
		LauncherRegistry.autoOrderEnabled = enabled;
	}
	
	public static List<AppLauncher> getLaunchers(Context ctx) {
		loadLaunchers(ctx);
		// This is the registry's own list, including disabled built-ins, and applyOrder sorts it
		// in place.
		return launchers;
	}
	
	public static List<AppLauncher> getLaunchersFor(Context ctx, String copyToolsText) {
		loadLaunchers(ctx);
		List<AppLauncher> list = new ArrayList<>();
		for (AppLauncher l : launchers) {
			if (l.isEnabledFor(copyToolsText)) {
				list.add(l);
			}
		}
		return list;
	}
	
	// Launchers matching the text come first
	public static List<AppLauncher> getOrderedLaunchersFor(Context ctx, String copyToolsText) {
		loadLaunchers(ctx);
		if (!autoOrderEnabled) {
			return getLaunchersFor(ctx, copyToolsText);
		}
		
		List<AppLauncher> priorityList = new ArrayList<>();
		List<AppLauncher> list = new ArrayList<>();
		for (AppLauncher l : launchers) {
			if (l.isEnabledFor(copyToolsText)) {
				if (l.matches(copyToolsText)) {
					priorityList.add(l);
				} else {
					list.add(l);
				}
			}
		}
		// Prepending keeps both groups in registry order: with A, B, C where only C matches, the
		// result is C, A, B.
		list.addAll(0, priorityList);
		return list;
	}

	private static void loadLaunchers(Context ctx) {
		if (loaded) return;
		
		Log.d("copytools", "Launchers recollected");
		
		launchers = new ArrayList<>();
		indexByKey = new HashMap<>();
		
		addLauncher(ctx, new DialLauncher());

		UriLauncher l = new UriLauncher("MAPS");
		// A non-zero titleRes makes getLabel return null.
		l.setTitleRes(R.string.launcher_maps_action_title);
		l.action = "android.intent.action.VIEW";
		l.packageName = "com.google.android.apps.maps";
		l.labelRes = R.string.launcher_maps_pref_title;
		l.summaryRes = R.string.launcher_maps_pref_desc;
		l.setTemplate("geo:0,0", "q");
		addLauncher(ctx, l);

        addLauncher(ctx, new SearchLauncher());
        addLauncher(ctx, new SmsLauncher(ctx));
        addLauncher(ctx, new EmailLauncher(ctx));
        addLauncher(ctx, new ShareLauncher());

		addLauncher(ctx, new CalendarLauncher(ctx));
		addLauncher(ctx, new BrowserLauncher());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Set<String> custom = prefs.getStringSet("CUSTOM_LAUNCHERS", null);
		if (custom != null) {
			for (String key : custom) {
				// The checked overload leaves disabled custom launchers out entirely, so
				// getLauncher returns null for them, unlike built-ins.
				addLauncher(ctx, CustomLaunchers.create(key), true);
			}
		}

		applyOrder(prefs.getString("launchers_order", null));
		autoOrderEnabled = prefs.getBoolean("copy_popup_auto_order", true);
		// loaded is set last, so if building throws, the next call starts over.
		loaded = true;
	}

	private static void addLauncher(Context ctx, AppLauncher launcher) {
		addLauncher(ctx, launcher, false);
	}

	// With checkEnabled, disabled launchers are left out of the list
	private static void addLauncher(Context ctx, AppLauncher launcher, boolean checkEnabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean enabled = prefs.getBoolean(launcher.getKey(), true);

		launcher.setEnabled(enabled);

		if (!checkEnabled || enabled) {
			launchers.add(launcher);
			// The index equals the insertion position; applyOrder later replaces this map after
			// sorting.
			indexByKey.put(launcher.getKey(), launchers.size() - 1);
		}
	}

	public static AppLauncher getLauncher(Context ctx, String key) {
		loadLaunchers(ctx);
		Integer i = indexByKey.get(key);
		if (i == null) return null;
		return launchers.get(i);
	}

	private static void applyOrder(String order) {
		if (order == null) return;
		
		final Map<String, Integer> positionByKey = LauncherOrderParser.parseOrder(order);
		// launchers missing from the stored order go last
		final int BIG_VALUE = launchers.size();

		// Collections.sort is stable, so launchers with equal positions, such as all unlisted ones
		// sharing BIG_VALUE, keep their insertion order.
		Collections.sort(launchers, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareLaunchers((AppLauncher) lhs, (AppLauncher) rhs);
			}
			public int compareLaunchers(AppLauncher first, AppLauncher second) {
				Integer val1 = positionByKey.get(first.getKey());
				Integer val2 = positionByKey.get(second.getKey());
				if (val1 == null) val1 = BIG_VALUE;
				if (val2 == null) val2 = BIG_VALUE;
				return val1.compareTo(val2);
			}
		});

		// Positions changed in the sort, so the index is rebuilt from the listed launchers alone;
		// stored keys with no launcher get none.
		positionByKey.clear();
		for (int i = 0; i < launchers.size(); i++) {
			positionByKey.put(launchers.get(i).getKey(), i);
		}
		// Without this swap, getLauncher would return whichever launcher now sits at the old
		// position.
		indexByKey = positionByKey;
	}
	
	public static void onPreferenceChanged(Context ctx, SharedPreferences sharedPreferences, String key) {
		if ("launchers_order".equals(key)) {
			applyOrder(sharedPreferences.getString(key, null));
			return;
		} else if ("copy_popup_auto_order".equals(key)) {
			setAutoOrderEnabled(sharedPreferences.getBoolean(key, true));
			return;
		}
		
		// launcher preference keys start with the launcher key, followed by '_'
		int pos = key.indexOf("_");
		// For "MAPS_x" the lookup uses "MAPS"; a key with no '_', or with one at index 0, is used
		// whole.
		String launcherKey = pos > 0 ? key.substring(0, pos) : key;
		// AppLauncher.onSharedPreferenceChanged acts only when the key equals its own key exactly,
		// so suffixed keys reach the launcher without toggling it.
		Launcher launcher = getLauncher(ctx, launcherKey);
		if (launcher != null && launcher instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			((SharedPreferences.OnSharedPreferenceChangeListener)launcher).onSharedPreferenceChanged(sharedPreferences, key);
		}
	}
}
