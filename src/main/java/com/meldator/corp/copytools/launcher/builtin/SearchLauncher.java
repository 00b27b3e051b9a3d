/*
 * Starts a web search for the copied text by building an ACTION_WEB_SEARCH intent with the text as
 * the SearchManager query extra.
 */
package com.meldator.corp.copytools.launcher.builtin;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;

import com.meldator.corp.copytools.launcher.AppLauncher;
import com.meldator.corp.easycopyplus.R;

public class SearchLauncher extends AppLauncher {

	public SearchLauncher() {
		super("SEARCH");
		this.titleRes = R.string.launcher_search_action_title;
		this.action = Intent.ACTION_WEB_SEARCH;
		this.labelRes = R.string.launcher_search_pref_title;
		this.summaryRes = R.string.launcher_search_pref_desc;
	}

	// ==============================================================================================

	@Override
	public Intent createIntent(final Context context, final String data, boolean preferPlainText) {
		// Builds a fresh intent instead of calling the parent, so preferPlainText has no effect
		// here.
		final Intent result = new Intent();
		result.setAction(action);
		result.putExtra(SearchManager.QUERY, data);
		return result;
	}
}
