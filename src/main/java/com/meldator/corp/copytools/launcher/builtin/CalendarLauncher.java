/*
 * Builds a calendar insert intent from copied text. A user-chosen list preference decides which
 * event column (title, description or location) receives the text. The constructor declares that
 * single preference entry and reads its stored value into eventField, and
 * onSharedPreferenceChanged re-reads it when preferences change. createIntent takes the parent's
 * intent, points it at the events content URI and puts the text under eventField.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.meldator.corp.copytools.launcher.IntentLauncher;
import com.meldator.corp.copytools.launcher.PreferenceItem;
import com.meldator.corp.copytools.settings.PreferenceBinder;
import com.meldator.corp.copytools.utils.MyListPreference;
import com.meldator.corp.easycopyplus.R;

public class CalendarLauncher extends IntentLauncher implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Extra key that carries the copied text; it holds one of the three entry values and is
	 * "title" by default.
	 */
	private String eventField;

	public CalendarLauncher(Context context) {
		super("CALENDAR");
		this.titleRes = R.string.launcher_cal_action_title;
		this.action = Intent.ACTION_INSERT;
		this.labelRes = R.string.launcher_cal_pref_title;
		this.summaryRes = R.string.launcher_cal_pref_desc;
		final PreferenceItem itemField = new PreferenceItem("field", "field", R.string.launcher_param_generic_field_title,
				R.string.launcher_param_generic_field_desc, "title");
		itemField.setEntriesRes(R.array.launcher_cal_param_field_values);
		itemField.setEntryValues(new String[] { "title", "description", "eventLocation" });
		itemField.setPrefClass(MyListPreference.class);
		// entries holds only this item, which is why onSharedPreferenceChanged reads entries[0].
		entries = new PreferenceItem[] { itemField };

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The literal default "title" matches the default value given to the item above.
		this.eventField = prefs.getString(PreferenceBinder.keyFor(this, itemField), "title");
	}

	// ==============================================================================================

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		super.onSharedPreferenceChanged(prefs, key);
		final PreferenceItem itemField = entries[0];
		// Re-read on every preference change, not only for this key; a missing value falls back to
		// the item's default "title".
		eventField = prefs.getString(PreferenceBinder.keyFor(this, itemField), itemField.getDefaultValue());
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		Intent result = super.createIntent(context, data, preferPlainText);
		// setData replaces any data the parent set, so the intent always targets the events table.
		result.setData(CalendarContract.Events.CONTENT_URI);
		// eventField names the event column, so with "eventLocation" the copied text lands in the
		// location field.
		result.putExtra(eventField, data);
		return result;
	}
}
