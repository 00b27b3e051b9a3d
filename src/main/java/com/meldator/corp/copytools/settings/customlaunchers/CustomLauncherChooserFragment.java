/*
 * Lets the user choose which apps appear as custom launchers, shown as one list in two groups.
 * Apps that accept shared plain text get their normal label and a share-encoded name. Launcher
 * apps not already listed follow, with an "open" prefix on their label and an open-encoded name.
 * Each group is sorted by collated label, and a row is ticked when its encoded name is in the
 * CUSTOM_LAUNCHERS preference set; the chosen names go to CustomLaunchers.saveLaunchers.
 */
package com.meldator.corp.copytools.settings.customlaunchers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.meldator.corp.copytools.launcher.custom.CustomLaunchers;
import com.meldator.corp.copytools.launcher.custom.CustomShareLauncher;
import com.meldator.corp.copytools.launcher.custom.OpenLauncher;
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

public class CustomLauncherChooserFragment extends AppListFragment {

	/**
	 * Uses a Collator for the default locale, so labels sort by that locale's alphabet.
	 */
	public static final Comparator<AppListItem> labelComparator = new Comparator<AppListItem>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppListItem lhs, AppListItem rhs) {
			return collator.compare(lhs.getLabel(), rhs.getLabel());
		}
	};

	public static final String FRAGMENT_TAG = "CUSTOM_LAUNCHERS_FRAGMENT_TAG";

	public CustomLauncherChooserFragment() {
		super(R.string.customlaunchers_add_title, R.layout.app_entry_row);
	}

	public static CustomLauncherChooserFragment newInstance() {
		return new CustomLauncherChooserFragment();
	}

	@Override
	public void saveSelection(Set<String> newSelection) {
		CustomLaunchers.saveLaunchers(getActivity(), newSelection);		
	}

	@Override
	public Set<String> loadSelection() {
		SharedPreferences prfs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Copied into a new set so the caller can change it without altering the set read from
		// preferences. An entry ticks a row only when it equals that row's encoded name.
		Set<String> customLaunchers = new HashSet<String>();
		customLaunchers.addAll(prfs.getStringSet(
				"CUSTOM_LAUNCHERS", new HashSet<String>()));
		return customLaunchers;
	}

	@Override
	public List<AppListItem> loadApps(AppListLoader loader, String filter,
			Set<String> selected) {
		// Apps that accept shared plain text come first
		Intent shareLaunch = new Intent();
		shareLaunch.setAction(Intent.ACTION_SEND);
		shareLaunch.setType("text/plain");

		Context context = loader.getContext();
		final PackageManager pm = loader.getPackageManager();

		List<ResolveInfo> activities = pm.queryIntentActivities(shareLaunch, 0);
		List<String> apps = new ArrayList<String>();

		List<AppListItem> result = new ArrayList<AppListItem>();
		if (activities != null) {
			for (ResolveInfo resInfo : activities) {
				String packageName = resInfo.activityInfo.applicationInfo.packageName;
				// apps records only packages that passed the filter, and the same list carries
				// over to the open group below.
				if (apps.contains(packageName)) {
					continue;
				}

				String encoded = CustomShareLauncher.encode(packageName);

				InstalledAppItem item = new InstalledAppItem(context,
						resInfo.activityInfo.applicationInfo);
				// The row's package name is replaced by its encoded form, so the ticked state and
				// the saved selection both work on encoded names, not plain package names.
				item.setPackageName(encoded);
				item.setChecked(selected.contains(encoded));
				item.loadLabel(context);

				if (matchesFilter(filter, item)) {
					result.add(item);
					apps.add(packageName);
				}
			}
			Collections.sort(result, labelComparator);
		}

		// Then launchable apps not listed above, offered to be opened
		Intent launchOnOpen = new Intent(Intent.ACTION_MAIN, null);
		launchOnOpen.addCategory(Intent.CATEGORY_LAUNCHER);

		activities = pm.queryIntentActivities(launchOnOpen, 0);

		// Resource text plus a space, put before each label in the open group; labels in the share
		// group get no prefix.
		String customlaunchersOpenPrefix = context
				.getText(R.string.customlaunchers_open_prefix) + " ";

		List<AppListItem> resultOpenApps = new ArrayList<AppListItem>();
		if (activities != null) {
			for (ResolveInfo resInfo : activities) {
				String packageName = resInfo.activityInfo.applicationInfo.packageName;
				// A package shown in the share group is skipped here. A package filtered out there
				// can still appear here, because its label now carries the prefix.
				if (apps.contains(packageName)) {
					continue;
				}

				String encoded = OpenLauncher.encode(packageName);

				InstalledAppItem item = new InstalledAppItem(context,
						resInfo.activityInfo.applicationInfo);
				item.setPackageName(encoded);
				item.setChecked(selected.contains(encoded));
				item.loadLabelWithAffixes(context, customlaunchersOpenPrefix, "");

				// Matching runs on the prefixed label, so a filter that is part of the prefix
				// matches every open entry.
				if (matchesFilter(filter, item)) {
					resultOpenApps.add(item);
					apps.add(packageName);
				}
			}

			// Each group is sorted separately before appending, which keeps every share entry
			// above every open entry.
			Collections.sort(resultOpenApps, labelComparator);
			result.addAll(resultOpenApps);
		}

		return result;
	}

	/**
	 * A null or empty filter matches everything; otherwise the label must contain the filter,
	 * ignoring case.
	 */
	private boolean matchesFilter(String filter, AppListItem item) {
		return filter == null || "".equals(filter)
				|| item.getLabel().toLowerCase().contains(filter.toLowerCase());
	}

}
