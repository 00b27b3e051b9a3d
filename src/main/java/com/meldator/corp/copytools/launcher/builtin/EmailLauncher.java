/*
 * Builds a mail compose intent from copied text. A mode preference ("auto", "mailto", "content")
 * decides whether the text becomes the recipient address or the message body. The constructor and
 * onSharedPreferenceChanged keep mailMode in step with stored preferences. createIntent picks the
 * address or body route, appends a signature unless plain text is preferred, lets the parent put
 * the body under EXTRA_TEXT, then sets a mailto URI as data.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;

import com.meldator.corp.copytools.launcher.IntentLauncher;
import com.meldator.corp.copytools.launcher.PreferenceItem;
import com.meldator.corp.copytools.settings.PreferenceBinder;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.MyListPreference;
import com.meldator.corp.easycopyplus.R;

public class EmailLauncher extends IntentLauncher {

	/**
	 * One of "auto", "mailto" or "content"; any other value takes the same route as "content".
	 */
	private String mailMode;

	public EmailLauncher(Context context) {
		super("EMAIL");
		this.titleRes = R.string.launcher_email_action_title;
		this.labelRes = R.string.launcher_email_pref_title;
		this.summaryRes = R.string.launcher_email_pref_desc;
		this.action = Intent.ACTION_SENDTO;
		this.extraKey = Intent.EXTRA_TEXT;

		final PreferenceItem itemField = new PreferenceItem("field", "field", R.string.launcher_param_generic_field_title,
				R.string.launcher_param_generic_field_desc, "auto");
		itemField.setEntriesRes(R.array.launcher_email_param_values);
		itemField.setEntryValues(new String[] { "auto", "mailto", "content" });
		itemField.setPrefClass(MyListPreference.class);
		entries = new PreferenceItem[] { itemField };

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.mailMode = prefs.getString(PreferenceBinder.keyFor(this, itemField), itemField.getDefaultValue());
	}

	// ==============================================================================================

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		super.onSharedPreferenceChanged(prefs, key);
		PreferenceItem itemField = entries[0];
		mailMode = prefs.getString(PreferenceBinder.keyFor(this, itemField), itemField.getDefaultValue());
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		// determine what to load to extra and to data
		SpannableStringBuilder text;
		// "mailto" always uses the text as the address, "auto" does so only when isEmail accepts
		// it, and "content" never does.
		boolean useUri = "mailto".equals(mailMode);

		if ("auto".equals(mailMode)) {
			if (CommonUtils.isEmail(data)) {
				useUri = true;
			}
		}

		Uri mailtoUri;
		if (useUri) {
			// On the address route the body starts empty, so with preferPlainText the extra text
			// is an empty string.
			text = SpannableStringBuilder.valueOf(""); //$NON-NLS-1$
			mailtoUri = Uri.parse("mailto:" + data.trim()); //$NON-NLS-1$
		} else {
			text = SpannableStringBuilder.valueOf(data);
			// A bare mailto URI has no recipient, leaving the address for the user while the text
			// goes in the body.
			mailtoUri = Uri.parse("mailto:"); // $NON-NLS-1$
		}

		// append the signature
		if (!preferPlainText) {
			// The signature is added on both routes, so on the address route it makes up the whole
			// body.
			text.append("\n\n------------------\n" +
					context.getResources().getString(R.string.launcher_email_sent_by) + " " +
					context.getResources().getString(R.string.launcher_email_link) + " - http://link.example/app");
		}

		final Intent result = super.createIntent(context, text.toString(), preferPlainText);
		// Data is set after the parent builds the intent, so this mailto URI is the one the intent
		// carries.
		result.setData(mailtoUri);
		return result;
	}

	// ==============================================================================================

	@Override
	public boolean matches(final String value) {
		return CommonUtils.isEmail(value);
	}

}
