/*
 * Turns copied text into a web-page view intent. resolveAppInfo probes which app handles a fixed
 * sample web address, and isEnabledFor and matches decide whether the text qualifies. createIntent
 * extracts an address from the text, falling back to the raw text, and forces an http scheme
 * before building an ACTION_VIEW intent.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

public class BrowserLauncher extends AppLauncher {

	public BrowserLauncher() {
		super("BROWSER");
		this.action = Intent.ACTION_VIEW;
		this.titleRes = R.string.launcher_browser_action_title;
		this.labelRes = R.string.launcher_browser_pref_title;
		this.summaryRes = R.string.launcher_browser_pref_desc;

	}

	// ==============================================================================================

	@Override
	protected void resolveAppInfo(final Context context) {
		// Resolution uses a fixed sample address rather than the clipboard text, so the resolved
		// app is whichever one handles ordinary web links.
		super.resolveLauncher(context, "http://www.google.com"); //$NON-NLS-1$
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		String url = CommonUtils.findUrlOrIp(data);
		if (url == null) {
			url = data;
		}

		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			url = "http://" + url;
		}

		return new Intent(action, Uri.parse(url));
	}

	// ==============================================================================================

	@Override
	public boolean isEnabledFor(final String value) {
		// Uses the same findUrlOrIp lookup as createIntent, so the launcher is offered only when
		// that lookup returns a value.
		return isEnabled() && CommonUtils.findUrlOrIp(value) != null;
	}

	// ==============================================================================================

	@Override
	public boolean matches(final String value) {
		return CommonUtils.isWebUrlOrIp(value);
	}
}
