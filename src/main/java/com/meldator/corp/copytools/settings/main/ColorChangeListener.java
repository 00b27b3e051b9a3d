package com.meldator.corp.copytools.settings.main;

import com.a.a.e;

/**
 * Both callbacks store the colour in the preference, so whichever fired last is the colour saved
 * on OK.
 */
class ColorChangeListener implements e {
    final PopupColorPreference preference;

    ColorChangeListener(PopupColorPreference preference) {
        this.preference = preference;
    }

    @Override
    public void a(int newColor) {
        preference.color = newColor;
    }

    @Override
    public void b(int newColor) {
        preference.color = newColor;
    }
}
