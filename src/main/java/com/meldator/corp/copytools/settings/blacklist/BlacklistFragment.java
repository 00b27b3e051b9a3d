/*
 * Shows the blacklisted packages and lets the user set, per package, whether its apps, its
 * services or both are blocked. On each resume the preference sets BLACKLIST_APPS and
 * BLACKLIST_SERVICES are copied into fields, and the rows are built on a background thread.
 * Tapping a row opens OptionsDialog with two checkboxes; its OK button calls applyChoices to edit
 * the fields, and onPause writes both fields back. The "+" menu item swaps in
 * BlacklistChooserFragment to add packages.
 */
package com.meldator.corp.copytools.settings.blacklist;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.meldator.corp.copytools.settings.apps.AppListAdapter;
import com.meldator.corp.copytools.settings.apps.AppListItem;
import com.meldator.corp.copytools.settings.apps.InstalledAppItem;
import com.meldator.corp.easycopyplus.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlacklistFragment extends ListFragment {

	/**
	 * checked[0] is the apps flag and checked[1] the services flag, the index order that
	 * applyChoices reads.
	 */
	public static class OptionsDialog extends DialogFragment {

		private boolean[] checked;
		private int position;
		private String label;

		public void showFor(FragmentManager manager, int position,
				String label, boolean appsChecked, boolean serviceChecked) {
			this.checked = new boolean[] { appsChecked, serviceChecked };
			this.position = position;
			this.label = label;

			final String tag = "CONFIGURE_FRAGMENT_TAG";
			// Showing the dialog only when no fragment under this tag is added keeps a second tap
			// from stacking a second dialog.
			Fragment fragment = manager.findFragmentByTag(tag);
			if (fragment == null || !fragment.isAdded()) {
				show(manager, tag);
			}
		}

		/**
		 * Position, label and flags are saved so that a recreated dialog, whose fields start
		 * empty, can rebuild itself in onCreateDialog.
		 */
		@Override
		public void onSaveInstanceState(final Bundle outState) {
			Bundle result = outState;
			if (outState == null) {
				result = new Bundle();
			}

			result.putInt("position", position);
			result.putString("label", label);
			result.putBooleanArray("values", checked);
			super.onSaveInstanceState(result);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("position");
				label = savedInstanceState.getString("label");
				checked = savedInstanceState.getBooleanArray("values");
			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					getActivity(), R.style.AlertDialogTheme);
			builder.setTitle(label);
			builder.setCancelable(true);
			builder.setMultiChoiceItems(R.array.blacklist_options, checked,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							// Writes into the same array the dialog displays, so checked holds the
							// current ticks when OK is pressed.
							checked[which] = isChecked;
						}
					});
			builder.setIcon(android.R.drawable.ic_lock_lock);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finds the list by tag instead of keeping a reference, so the choices
							// reach the current BlacklistFragment even after recreation. If no
							// such fragment is found, the choices are dropped.
							BlacklistFragment fragment = (BlacklistFragment) getFragmentManager()
									.findFragmentByTag(FRAGMENT_TAG);
							if (fragment != null) {
								fragment.applyChoices(position, checked);
							}
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			return builder.create();
		}

	}

	private OptionsDialog chooser;
	private AppListAdapter entryAdapter;
	public static final String FRAGMENT_TAG = "BLACKLIST_SETTINGS_FRAGMENT_TAG";
	/**
	 * Working copies of the two preference sets. They are replaced on each resume, edited by
	 * applyChoices and written back in onPause, and stay null until the first onPreExecute runs.
	 */
	private Set<String> blockedApps;
	private Set<String> blockedServices;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		chooser = new OptionsDialog();
		entryAdapter = new AppListAdapter(getActivity(),
				R.layout.blacklist_entry_row);
		setListAdapter(entryAdapter);
		setListShown(false);

		ListView listview = getListView();
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row's adapter position goes to the dialog, and applyChoices later uses it to
				// find the same entry.
				InstalledAppItem item = (InstalledAppItem) parent
						.getItemAtPosition(position);

				String label = item.getLabel();
				chooser.showFor(
						getFragmentManager(),
						position,
						label,
						blockedApps.contains(item.getPackageName()),
						blockedServices.contains(item.getPackageName()));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.blacklist_pref_title);

		final Context context = getActivity();

		// Runs on every resume, so packages added in BlacklistChooserFragment appear on return.
		new AsyncTask<String, Object, List<AppListItem>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setListShown(false);

				SharedPreferences prfs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());

				// The fields are replaced with fresh copies here, on the main thread before the
				// load, so onPause always writes whole sets.
				blockedApps = new HashSet<String>();
				blockedApps.addAll(prfs.getStringSet(
						"BLACKLIST_APPS",
						new HashSet<String>()));
				blockedServices = new HashSet<String>();
				blockedServices.addAll(prfs.getStringSet(
						"BLACKLIST_SERVICES",
						new HashSet<String>()));
			}

			@Override
			protected List<AppListItem> doInBackground(String... params) {
				// A package blocked for apps, services or both gets exactly one row.
				Set<String> packageNames = new HashSet<String>();
				packageNames.addAll(blockedApps);
				packageNames.addAll(blockedServices);

				PackageManager pm = context.getPackageManager();

				List<AppListItem> entries = new ArrayList<AppListItem>();
				for (String packageName : packageNames) {
					try {
						// Packages that are no longer installed throw NameNotFoundException and
						// get no row, but they stay in the sets and are written back in onPause.
						// Rows follow HashSet order and are not sorted.
						ApplicationInfo appInfo = pm.getApplicationInfo(
								packageName, 0);
						InstalledAppItem entry = new InstalledAppItem(context,
								appInfo);
						entry.loadLabel(context);
						entries.add(entry);
					} catch (PackageManager.NameNotFoundException e) {
					}
				}

				return entries;
			}

			@Override
			protected void onPostExecute(List<AppListItem> result) {
				entryAdapter.setItems(result);
				// The list animates in only if the fragment is still resumed; otherwise it appears
				// without animation.
				if (isResumed()) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
				super.onPostExecute(result);
			}

		}.execute();

	}

	@Override
	public void onPause() {

		SharedPreferences prfsBlacklist = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor edit = prfsBlacklist.edit();
		// Writes the working sets back with commit, which stores them before returning, so dialog
		// changes persist when the screen is left.
		edit.putStringSet("BLACKLIST_APPS", this.blockedApps);
		edit.putStringSet("BLACKLIST_SERVICES",
				this.blockedServices);
		edit.commit();

		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 0 is the id that onOptionsItemSelected treats as the add action.
		MenuItem add = menu.add(0, 0, 0, "+");
		add.setIcon(R.drawable.ic_action_add_to_queue).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			BlacklistChooserFragment chooserFragment = BlacklistChooserFragment
					.newInstance();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			// Replaces this list in R.id.container and puts the change on the back stack, so Back
			// returns here and onResume reloads the sets the chooser saved.
			// commitAllowingStateLoss lets the transaction run even after state was saved.
			transaction.replace(R.id.container, chooserFragment,
					BlacklistChooserFragment.FRAGMENT_TAG);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.blacklist_fragment, null);
	}

	/**
	 * Adds the package to, or removes it from, each working set according to values[0] (apps) and
	 * values[1] (services); nothing is stored until onPause. Example: values {false, true} removes
	 * the package from blockedApps, keeps it in blockedServices and leaves the row in place.
	 */
	public void applyChoices(int position, boolean[] values) {
		InstalledAppItem item = (InstalledAppItem) entryAdapter
				.getItem(position);
		if (values[0]) {
			this.blockedApps.add(item.getPackageName());
		} else {
			this.blockedApps.remove(item.getPackageName());
		}

		if (values[1]) {
			this.blockedServices.add(item.getPackageName());
		} else {
			this.blockedServices.remove(item.getPackageName());
		}

		// Neither apps nor services blocked any more: drop the entry
		if (!values[0] && !values[1]) {
			entryAdapter.remove(item);
			entryAdapter.notifyDataSetChanged();
		}
	}

}
