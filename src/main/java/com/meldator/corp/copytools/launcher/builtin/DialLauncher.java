/*
 * Opens the dialer for a phone number found in copied text. The number, or the raw text when none
 * is found, is passed to the parent's tel-scheme URI builder.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.content.Context;
import android.content.Intent;

import com.meldator.corp.copytools.launcher.UriLauncher;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

public class DialLauncher extends UriLauncher {

	public DialLauncher() {
		super("DIAL");
		titleRes = R.string.launcher_dial_action_title;
		action = Intent.ACTION_VIEW;
		labelRes = R.string.launcher_dial_pref_title;
		summaryRes = R.string.launcher_dial_pref_desc;
		setScheme("tel");
	}

	@Override
	public boolean matches(final String value) {
		return CommonUtils.isPhone(value);
	}

	@Override
	public boolean isEnabledFor(final String value) {
		return isEnabled() && CommonUtils.findPhone(value) != null;
	}

	@Override
	public Intent createIntent(Context context, final String value, boolean preferPlainText) {
		// Passing only the found number keeps surrounding words out of the tel URI. When findPhone
		// returns null, the whole text is used.
		final String target = CommonUtils.findPhone(value);
		return super.createIntent(context, (target != null) ? target : value, preferPlainText);
	}

}
