/*
 * Lets the user pick installed launcher apps to add to the blacklist, on top of AppListFragment,
 * which gets the current selection from loadSelection and the rows from loadApps, and hands the
 * result to saveSelection. The blacklist is kept in two default-preference string sets,
 * BLACKLIST_APPS and BLACKLIST_SERVICES. A package counts as selected when it is in either set,
 * and saving rebuilds both sets from the chosen package names. Rows are launcher apps only, one
 * per package, filtered by label and sorted by collated label.
 */
package com.meldator.corp.copytools.settings.blacklist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.meldator.corp.copytools.settings.apps.AppListFragment;
import com.meldator.corp.copytools.settings.apps.AppListItem;
import com.meldator.corp.copytools.settings.apps.AppListLoader;
import com.meldator.corp.copytools.settings.apps.InstalledAppItem;
import com.meldator.corp.easycopyplus.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlacklistChooserFragment extends AppListFragment {

	/**
	 * Orders rows by label with a Collator for the default locale, fetched once when the class
	 * loads, so sorting follows that locale's alphabet rather than raw character codes.
	 */
	public static final Comparator<AppListItem> labelComparator = new Comparator<AppListItem>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppListItem lhs, AppListItem rhs) {
			return collator.compare(lhs.getLabel(), rhs.getLabel());
		}
	};

	public static final String FRAGMENT_TAG = "BLACKLIST_CHOOSER_FRAGMENT_TAG";

	public BlacklistChooserFragment() {
		super(R.string.blacklist_add_title, R.layout.app_entry_row);
	}

	public static BlacklistChooserFragment newInstance() {
		return new BlacklistChooserFragment();
	}

	@Override
	public void saveSelection(Set<String> newSelection) {
		SharedPreferences prfs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		Set<String> blockedApps = prfs.getStringSet(
				"BLACKLIST_APPS", new HashSet<String>());
		Set<String> blockedServices = prfs.getStringSet(
				"BLACKLIST_SERVICES",
				new HashSet<String>());

		// Already blacklisted packages keep their app/service state,
		// newly selected ones are blocked for both.
		Set<String> currentApps = new HashSet<String>();
		Set<String> currentServices = new HashSet<String>();
		// Packages missing from newSelection go into neither set, so unticking a row unblocks the
		// package fully. Example: apps {a}, services {b} and selection {a, b, c} give apps {a, c}
		// and services {b, c}.
		for (String packageName : newSelection) {
			if (blockedServices.contains(packageName)) {
				currentServices.add(packageName);
				if (blockedApps.contains(packageName)) {
					currentApps.add(packageName);
				}
			} else {
				if (!blockedApps.contains(packageName)) {
					currentServices.add(packageName);
				}
				currentApps.add(packageName);
			}
		}

		SharedPreferences.Editor edit = prfs.edit();
		edit.putStringSet("BLACKLIST_APPS", currentApps);
		edit.putStringSet("BLACKLIST_SERVICES",
				currentServices);
		// commit writes to storage before it returns.
		edit.commit();
	}

	@Override
	public Set<String> loadSelection() {
		SharedPreferences prfs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Union of both sets, copied into a new set so the caller can change it without altering
		// the sets read from preferences.
		Set<String> blockedApps = new HashSet<String>();
		blockedApps.addAll(prfs.getStringSet(
				"BLACKLIST_APPS", new HashSet<String>()));
		blockedApps.addAll(prfs.getStringSet(
				"BLACKLIST_SERVICES", new HashSet<String>()));
		return blockedApps;
	}

	@Override
	public List<AppListItem> loadApps(AppListLoader loader, String filter,
			Set<String> selected) {
		List<String> apps = new ArrayList<String>();

		final Context context = loader.getContext();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final PackageManager pm = loader.getPackageManager();
		List<ResolveInfo> launcherActivities = pm.queryIntentActivities(intent, 0);
		if (launcherActivities == null) {
			launcherActivities = new ArrayList<ResolveInfo>();
		}

		List<AppListItem> result = new ArrayList<AppListItem>();
		for (ResolveInfo resInfo : launcherActivities) {
			String packageName = resInfo.activityInfo.packageName;
			// apps holds the packages already added, so several launcher activities of one package
			// yield one row. Only packages that passed the filter are recorded, so a filtered-out
			// package is simply tested again.
			if (apps.contains(packageName)) {
				continue;
			}
			InstalledAppItem item = new InstalledAppItem(context,
					resInfo.activityInfo.applicationInfo);
			item.setChecked(selected.contains(item.getPackageName()));
			item.loadLabel(context);

			if (matchesFilter(filter, item)) {
				result.add(item);
				apps.add(packageName);
			}
		}
		Collections.sort(result, labelComparator);
		return result;
	}

	/**
	 * A null or empty filter matches every item. Otherwise the label must contain the filter,
	 * ignoring case, so "mail" matches "Gmail".
	 */
	private boolean matchesFilter(String filter, AppListItem item) {
		return filter == null || "".equals(filter)
				|| item.getLabel().toLowerCase().contains(filter.toLowerCase());
	}

}
