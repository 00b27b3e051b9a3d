/*
 * Builds an intent with only the optional action and, when extraKey is set, the copied text as a
 * string extra; no data or package is set.
 */
package com.meldator.corp.copytools.launcher;

import android.content.Context;
import android.content.Intent;

public abstract class IntentLauncher extends AppLauncher {
	protected String extraKey;

	public IntentLauncher(String key) { super(key);	}

	@Override
	public Intent createIntent(Context ctx, String copyToolsText, boolean alwaysAsk) {
		Intent intent = new Intent();
		if (action != null) {
			intent.setAction(action);
		}
		if (extraKey != null) {
			intent.putExtra(extraKey, copyToolsText);
		}
		return intent;
	}
}
