/*
 * Holds a launcher setting's key, literal title, title and summary resource ids, and default value
 * as a string, all fixed by the constructor. The preference class, entries resource and entry
 * values are optional and can be added later through setters. The class does no work itself;
 * callers read everything back through its getters to build their settings screens.
 */
package com.meldator.corp.copytools.launcher;

import android.preference.Preference;

/**
 * One settings entry a launcher exposes. UriLauncher uses the keys as query parameter names.
 * prefClass and entryValues stay null, and entriesRes stays 0, until set.
 */
public class PreferenceItem {
	private String key, title, defaultValue;
	private int titleRes, summaryRes;
	private Class<? extends Preference> prefClass;
	private int entriesRes;
	private String[] entryValues;

	public PreferenceItem(String key, String title, int titleRes, int summaryRes, String defaultValue) {
		this.key = key;
		this.title = title;
		this.titleRes = titleRes;
		this.summaryRes = summaryRes;
		this.defaultValue = defaultValue;
	}

	public void setPrefClass(Class<? extends Preference> prefClass) { this.prefClass = prefClass; }
	public String getKey()		{ return key;			}
	public int getTitleRes()	{ return titleRes;		}
	public String getTitle()	{ return title;			}
	public Class<? extends Preference> getPrefClass() { return prefClass; }
	public int getSummaryRes()	{ return summaryRes;	}
	public String getDefaultValue()	{ return defaultValue;	}
	public void setEntriesRes(int entriesRes)	{ this.entriesRes = entriesRes; }
	public void setEntryValues(String[] entryValues)	{ this.entryValues = entryValues; }
	public int getEntriesRes()	{ return entriesRes;	}
	public String[] getEntryValues()	{ return entryValues;	}
}
