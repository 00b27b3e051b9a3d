/*
 * Turns the copied text into a data URI by filling a template. setTemplate builds
 * "uri?key=PARAM_0" plus one "&prefKey=PARAM_n" for each preference item, while setScheme builds
 * "scheme:PARAM_0". buildIntent replaces each placeholder with the URI-encoded value and adds the
 * action and optional package.
 */
package com.meldator.corp.copytools.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UriLauncher extends AppLauncher {
	private String uriTemplate;
	protected String targetPackage;

	// placeholder in the template for the parameter at index
	private static String paramName(int index) { return "PARAM_"+index;	}

	public UriLauncher(String key) { super(key); }

	protected void setTemplate(String uri, String key, PreferenceItem[] prefs) {
		// For example, setTemplate("geo:0,0", "q") gives "geo:0,0?q=PARAM_0", which buildUri turns
		// into "geo:0,0?q=a%20b" for the text "a b".
		String query = "?" + key + "=" + paramName(0);
		if (prefs != null) {
			int i = 0;
			for (PreferenceItem pref : prefs) {
				String prefKey = pref.getKey();
				query += "&" + prefKey + "=" + paramName(++i);
			}
		}
		entries = prefs;
		uriTemplate = uri + query;
	}

	protected void setTemplate(String uri, String key) {
		setTemplate(uri, key, null);
	}

	protected void setScheme(String scheme) {
		uriTemplate = scheme+":" + paramName(0);
		entries = null;
	}

	private Uri buildUri(String text, String[] params) {
		String uriStr = uriTemplate.replaceAll(paramName(0), Uri.encode(text));
		if (params != null) {
			int i = 0;
			// params fill PARAM_1 onward in array order, matching the order of the preference
			// items given to setTemplate.
			for (String s : params) {
				String pName = paramName(++i);
				uriStr = uriStr.replaceAll(pName, Uri.encode(s));
			}
		}
		return Uri.parse(uriStr);
	}

	@Override
	public Intent createIntent(Context ctx, String copyToolsText, boolean alwaysAsk) {
		return buildIntent(copyToolsText, null);
	}

	protected Intent buildIntent(String text, String[] params) {
		Intent intent = new Intent();
		if (action != null) {
			intent.setAction(action);
		}
		if (targetPackage != null) {
			intent.setPackage(targetPackage);
		}
		intent.setData(buildUri(text, params));
		return intent;
	}
}
