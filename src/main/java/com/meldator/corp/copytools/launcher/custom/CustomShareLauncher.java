/*
 * Sends copied text as plain text to one chosen app, whose package name sits in the launcher key
 * after the "MYSHARE|" prefix. encode builds such a key and decode strips the prefix. createIntent
 * restricts the parent's ACTION_SEND intent to the decoded package.
 */
package com.meldator.corp.copytools.launcher.custom;

import android.content.Context;
import android.content.Intent;

import com.meldator.corp.copytools.launcher.IntentLauncher;

public class CustomShareLauncher extends IntentLauncher implements CustomLaunchers.CustomLauncherMarker {

	public static final String CUSTOM_LAUNCHER_PREFIX = "MYSHARE|"; //$NON-NLS-1$

	// ==============================================================================================

	public static String encode(final String packageName) {
		return CUSTOM_LAUNCHER_PREFIX + packageName;
	}

	// ==============================================================================================

	public static String decode(final String key) {
		// Expects a key that starts with the prefix: "MYSHARE|org.app" gives "org.app". A key
		// shorter than the prefix makes substring throw StringIndexOutOfBoundsException.
		return key.substring(CUSTOM_LAUNCHER_PREFIX.length());
	}

	// ==============================================================================================

	public CustomShareLauncher(final String launcherKey) {
		super(launcherKey);
		this.extraKey = Intent.EXTRA_TEXT;
		this.action = Intent.ACTION_SEND;
	}

	// ==============================================================================================

	@Override
	public String resolveLabel(final Context context) {
		// The label comes straight from getLabel with no further resolution step.
		return getLabel(context);
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		final Intent result = super.createIntent(context, data, preferPlainText);
		// The key inherited from the parent is decoded on each call, so the package always matches
		// the key this launcher was created with.
		result.setPackage(decode(key));
		result.setType("text/plain"); //$NON-NLS-1$
		return result;
	}

}
