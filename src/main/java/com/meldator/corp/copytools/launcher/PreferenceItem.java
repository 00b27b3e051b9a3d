package com.meldator.corp.copytools.launcher;

import android.preference.Preference;

/**
 * One settings entry a launcher exposes. UriLauncher uses the keys as query parameter names.
 * prefClass and extras stay null, and flags stay 0, until set.
 */
public class PreferenceItem {
	private String key, title, summary;
	private int titleRes, summaryRes;
	private Class<? extends Preference> prefClass;
	private int flags;
	private String[] extras;

	public PreferenceItem(String key, String title, int titleRes, int summaryRes, String summary) {
		this.key = key;
		this.title = title;
		this.titleRes = titleRes;
		this.summaryRes = summaryRes;
		this.summary = summary;
	}

	public void setPrefClass(Class<? extends Preference> prefClass) { this.prefClass = prefClass; }
	public String getKey()		{ return key;			}
	public int getTitleRes()	{ return titleRes;		}
	public String getTitle()	{ return title;			}
	public Class<? extends Preference> getPrefClass() { return prefClass; }
	public int getSummaryRes()	{ return summaryRes;	}
	public String getSummary()	{ return summary;		}
	public void setFlags(int flags)		{ this.flags = flags; }
	public void setExtras(String[] extras)	{ this.extras = extras; }
	public int getFlags()	{ return flags;		}
	public String[] getExtras()	{ return extras;	}
}
