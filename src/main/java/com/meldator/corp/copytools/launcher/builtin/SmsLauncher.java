/*
 * Builds a messaging intent from copied text, with a mode preference choosing whether the text is
 * the recipient number or the message body. The constructor picks the intent shape by platform
 * level. From KitKat on, it targets the default SMS package with ACTION_SENDTO and no MIME type;
 * on earlier versions it uses ACTION_VIEW with the legacy SMS directory type. createIntent applies
 * the package and type, then sets an sms: URI holding either the number or nothing, putting the
 * text in the sms_body extra in the second case. onSharedPreferenceChanged keeps smsMode current.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.meldator.corp.copytools.launcher.IntentLauncher;
import com.meldator.corp.copytools.launcher.PreferenceItem;
import com.meldator.corp.copytools.settings.PreferenceBinder;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.copytools.utils.MyListPreference;
import com.meldator.corp.easycopyplus.R;

/**
 * Silences the lint API-level check; the KitKat-only Telephony call is guarded by the SDK_INT test
 * in the constructor.
 */
@SuppressLint("NewApi")
public class SmsLauncher extends IntentLauncher {

	private String smsMode;
	/**
	 * Stays null before KitKat or when the lookup throws, and then no package is forced on the
	 * intent.
	 */
	private String defaultSmsPackage;
	/**
	 * Non-null only on older platforms, or when the default package lookup throws; it is cleared
	 * once the lookup succeeds.
	 */
	private String mimeType;

	public SmsLauncher(final Context context) {
		super("SMS"); //$NON-NLS-1$
		this.titleRes = R.string.launcher_sms_action_title;
		this.action = Intent.ACTION_VIEW;
		this.labelRes = R.string.launcher_sms_pref_title;
		this.summaryRes = R.string.launcher_sms_pref_desc;
		this.mimeType = "vnd.android-dir/mms-sms"; //$NON-NLS-1$
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
				// Reached only if getDefaultSmsPackage returns without throwing; otherwise action
				// and mimeType keep their older-platform values.
				action = Intent.ACTION_SENDTO;
				mimeType = null;
			} catch (final Exception e) {
				// ignore
			}
		}

		final PreferenceItem itemField = new PreferenceItem("field", "field", R.string.launcher_param_generic_field_title,
				R.string.launcher_param_generic_field_desc, "auto"); //$NON-NLS-1$
		itemField.setEntriesRes(R.array.launcher_sms_param_values);
		itemField.setEntryValues(new String[] { "auto", "smsto", "content" }); //$NON-NLS-1$ //$NON-NLS-2$
		itemField.setPrefClass(MyListPreference.class);
		entries = new PreferenceItem[] { itemField };

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.smsMode = prefs.getString(PreferenceBinder.keyFor(this, itemField), itemField.getDefaultValue());
	}

	// ==============================================================================================

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		super.onSharedPreferenceChanged(prefs, key);
		final PreferenceItem itemField = entries[0];
		smsMode = prefs.getString(PreferenceBinder.keyFor(this, itemField), itemField.getDefaultValue());
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		// determine what to load to extra and to data
		final Intent result = super.createIntent(context, data, preferPlainText);
		if (defaultSmsPackage != null) {
			result.setPackage(defaultSmsPackage);
		}

		if (mimeType != null) {
			result.setType(mimeType);
		}

		// "smsto" always uses the text as the number, "auto" does so only when isPhone accepts it,
		// and "content" or any other value never does.
		boolean useUri = "smsto".equals(smsMode);

		if ("auto".equals(smsMode)) {
			if (CommonUtils.isPhone(data)) {
				useUri = true;
			}
		}

		if (useUri) {
			// With a null mimeType, setDataAndType leaves the intent with the URI and no type,
			// which is the KitKat-and-later shape.
			result.setDataAndType(Uri.parse("sms:" + data.trim()), mimeType); //$NON-NLS-1$
		} else {
			result.setDataAndType(Uri.parse("sms:"), mimeType); // $NON-NLS-1$
			// Body route: the sms: URI has no recipient and the copied text travels in the
			// "sms_body" extra.
			result.putExtra("sms_body", data); //$NON-NLS-1$

		}
		return result;
	}

	// ==============================================================================================

	@Override
	public boolean matches(final String value) {
		return CommonUtils.isPhone(value);
	}

}
