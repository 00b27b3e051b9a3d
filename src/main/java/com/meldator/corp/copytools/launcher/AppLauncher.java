/*
 * Base for launchers that pass the copied text to another app through the intent from
 * createIntent. getIcon, getLabel and resolveLabel fill icon and label lazily through
 * resolveAppInfo, which resolves that intent with an empty text. resolveLauncher only sets
 * whichever of the two is still null. The enabled flag mirrors the boolean preference stored under
 * the launcher key. launch builds the intent again with the real text and shows a toast when
 * nothing can handle it.
 */
package com.meldator.corp.copytools.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.meldator.corp.easycopyplus.R;

import java.util.List;

public abstract class AppLauncher extends Launcher implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected PreferenceItem[] entries;
	protected String packageName;
	protected String action;
	protected boolean enabled;

	protected String label;
	protected int summaryRes;
	protected int labelRes;

	public AppLauncher(String key) { super(key); }

	public boolean isEnabledFor(String key)	{ return isEnabled();	}
	public boolean isEnabled()				{ return enabled;		}
	public void setEnabled(boolean enabled)	{ this.enabled = enabled;}

	public Drawable getIcon(Context ctx) {
		if (icon == null) {
			resolveAppInfo(ctx);
		}
		return icon;
	}

	// A titleRes of 0 means the app label is shown
	public String getLabel(Context ctx) {
		if (titleRes == 0) {
			if (label == null && ctx != null) {
				resolveAppInfo(ctx);
			}
			return label;
		} else {
			return null;
		}
	}

	public int getSummaryRes()	{ return summaryRes;	}
	public int getLabelRes()	{ return labelRes;		}

	/**
	 * Same as getLabel, but keyed on labelRes. A non-zero labelRes, a string resource id, gives
	 * null.
	 */
	public String resolveLabel(Context ctx) {
		if (labelRes == 0) {
			if (label == null && ctx != null) {
				resolveAppInfo(ctx);
			}
			return label;
		} else {
			return null;
		}
	}

	public PreferenceItem[] getEntries() { return entries; }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (getKey().equals(key)) {
			// The default of true means a launcher whose preference was never written counts as
			// enabled.
			setEnabled(prefs.getBoolean(key, true));
		}
	}

	/**
	 * A null argument keeps the current flag, but resolution still runs.
	 */
	public void applyEnabled(Context ctx, Boolean enabled) {
		if (enabled != null) {
			setEnabled(enabled);
		}
		resolveAppInfo(ctx);
	}

	protected void resolveAppInfo(Context ctx) {
		resolveLauncher(ctx, "");
	}

	// Resolves icon and label from the activity handling the intent; when there is no
	// usable default, the first match is taken, preferring one from packageName
	protected void resolveLauncher(Context ctx, String sampleText) {
		Intent intent = createIntent(ctx, sampleText, false);
		PackageManager pm = ctx.getPackageManager();
		ResolveInfo resInfo = null;

		if (intent != null) {
			resInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// A result from the "android" package is not taken as the default, so the full list of
			// matches is queried instead.
			if (resInfo == null || "android".equals(resInfo.activityInfo.packageName)) {
				List<ResolveInfo> resInfos =pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (resInfos.size() > 0) {
					resInfo = resInfos.get(0);
					if (packageName != null) {
						for (ResolveInfo info : resInfos) {
							if (info.activityInfo != null && packageName.equals(info.activityInfo.packageName)) {
								resInfo = info;
								break;
							}
						}
					}
				}
			}
		}

		if (icon == null) {
			// When no activity resolves, a bundled icon and the fixed "UNKNOWN APP" label are
			// used, so both fields get a value.
			if (resInfo == null) {
				icon = ctx.getResources().getDrawable(R.drawable.launcher_icon_default);
			} else {
				icon = resInfo.loadIcon(pm);
			}
		}

		if (label == null) {
			if (resInfo == null) {
				label = "UNKNOWN APP";
			} else {
				label = resInfo.loadLabel(pm).toString();
			}
		}
	}

	public abstract Intent createIntent(Context ctx, String copyToolsText, boolean alwaysAsk);

	@Override
	public void launch(Context ctx, String copyToolsText, final boolean alwaysAsk) {
		Intent intent = createIntent(ctx, copyToolsText, alwaysAsk);

		// This check prevents startActivity from throwing ActivityNotFoundException when no
		// activity accepts the final intent.
		if (intent == null || intent.resolveActivity(ctx.getPackageManager()) == null) {
			Toast.makeText(ctx, R.string.error_no_package_found, Toast.LENGTH_SHORT).show();
			return;
		}

		// NEW_TASK allows ctx to be a non-Activity context; setFlags replaces any flags that
		// createIntent set.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
