/*
 * Offers the copied text to any app that accepts shared plain text. The parent puts the text under
 * EXTRA_TEXT with ACTION_SEND, and this class sets the text/plain type and wraps the result in a
 * system chooser titled with the share label. getIcon supplies a fixed share icon from app
 * resources.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.meldator.corp.copytools.launcher.IntentLauncher;
import com.meldator.corp.easycopyplus.R;

public class ShareLauncher extends IntentLauncher {

	public ShareLauncher() {
		super("SHARE");
		this.extraKey = Intent.EXTRA_TEXT;
		this.action = Intent.ACTION_SEND;
		this.titleRes = R.string.launcher_share_action_title;
		this.labelRes = R.string.launcher_share_pref_title;
		this.summaryRes = R.string.launcher_share_pref_desc;
	}

	// ==============================================================================================

	@Override
	public Drawable getIcon(final Context context) {
		return context.getResources().getDrawable(R.drawable.ic_action_share);
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		final Intent result = super.createIntent(context, data, preferPlainText);
		result.setType("text/plain");//$NON-NLS-1$
		// The returned intent is the chooser wrapper, not the send intent itself, so the user
		// picks a target on each launch.
		return Intent.createChooser(result, context.getResources().getText(R.string.launcher_share_pref_title));
	}
}
