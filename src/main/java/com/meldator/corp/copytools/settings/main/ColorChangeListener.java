/*
 * Copies every live and final colour reported by the picker into the owning PopupColorPreference's
 * color field, which that preference saves when its dialog closes with OK.
 */
package com.meldator.corp.copytools.settings.main;

import com.larswerkman.lobsterpicker.OnColorListener;

class ColorChangeListener implements OnColorListener {
    final PopupColorPreference preference;

    ColorChangeListener(PopupColorPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onColorChanged(int newColor) {
        preference.color = newColor;
    }

    @Override
    public void onColorSelected(int newColor) {
        preference.color = newColor;
    }
}
