/*
 * The minimal launcher contract is a preference key, an icon, a title resource and launch. By
 * default getLabel gives null and matches gives false, so only subclasses that override matches
 * get ranked first.
 */
package com.meldator.corp.copytools.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class Launcher {
	//how to show the selectable item
	protected Drawable icon;
	protected String key;
	protected int titleRes;

	public Launcher(String key) { this.key = key; }

	public void setIcon(Drawable icon)		{ this.icon = icon; }
	public void setTitleRes(int titleRes)	{ this.titleRes = titleRes;	}

	public Drawable getIcon(Context ctx)	{ return icon;			}
	public int getTitleRes()				{ return titleRes;		}
	public String getKey()					{ return key;			}

	public String getLabel(Context ctx) {
		return null;
	}

	public abstract void launch(Context ctx, String copyToolsText, boolean alwaysAsk);

	public boolean matches(String copyToolsText) {
		return false;
	}
}
