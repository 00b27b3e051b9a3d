/*
 * Dialog preference for the copy popup's background colour. onCreateDialogView links the colour
 * slider to the shade slider and starts at the stored colour or a resource default.
 * ColorChangeListener records each change in color, and onDialogClosed writes that colour with a
 * fixed alpha to shared preferences, only on OK.
 */
package com.meldator.corp.copytools.settings.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.meldator.corp.copytools.settings.SettingsActivity;
import com.meldator.corp.copytools.ui.colorpicker.FullWidthColorSlider;
import com.meldator.corp.copytools.ui.colorpicker.FullWidthShadeSlider;
import com.meldator.corp.copytools.utils.AlertDialogPreference;
import com.meldator.corp.easycopyplus.R;

class PopupColorPreference extends AlertDialogPreference {

	final MainSettingsFragment fragment;
	/**
	 * Last colour reported by the shade slider listener; saved only if the dialog closes with
	 * OK.
	 */
	int color;

	PopupColorPreference(MainSettingsFragment mainSettingsFragment, Context context, AttributeSet attrs) {
		super(context, attrs);
		// The fragment supplies the activity used for tracking and the resources for the default
		// colour.
		this.fragment = mainSettingsFragment;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			((SettingsActivity) fragment.getActivity()).trackMainAction("CLICK_CHANGE_COLOR");
			// Alpha is forced to 245 of 255, so even a fully opaque pick is saved slightly
			// translucent.
			int newColor = android.support.v4.graphics.ColorUtils.setAlphaComponent(color, 245);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			// Written straight under the preference's own key, bypassing persistInt and any change
			// listener.
			editor.putInt("copy_popup_bg_color", newColor);
			editor.apply();
		}
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();

		FullWidthColorSlider colorSlider = view.findViewById(R.id.shadeslider);
		FullWidthShadeSlider shadeSlider =
			view.findViewById(R.id.opacityslider);
		// The colour slider passes its selection to the shade slider, and the listener on the
		// shade slider reports the final colour.
		colorSlider.addDecorator(shadeSlider);
		shadeSlider.addOnColorListener(new ColorChangeListener(this));
		shadeSlider.setShadePosition(colorSlider.selectColor(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("copy_popup_bg_color", fragment.getResources().getColor(R.color.popupBackground))));

		return view;
	}
}
