/*
 * Provides a SwitchPreference that swaps in a SwitchCompat widget and keeps it in step with the
 * stored value. Each bind copies the on and off texts, routes user toggles through the change
 * listener before saving them, and sets the switch from shared preferences.
 */
package com.meldator.corp.copytools.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.meldator.corp.easycopyplus.R;

public class MaterialSwitchPreference extends SwitchPreference {

    public MaterialSwitchPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.switch_widget);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        final SwitchCompat mySwitch = (SwitchCompat) view.findViewById(R.id.my_switch);

        if (mySwitch != null) {

            mySwitch.setTextOn(getSwitchTextOn());
            mySwitch.setTextOff(getSwitchTextOff());

            mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    // A rejected change is undone on the widget and not saved; an accepted one is
                    // written through setChecked.
                    if (!callChangeListener(isChecked)) {
                        // Listener didn't like it, change it back.
                        // CompoundButton will make sure we don't recurse.
                        buttonView.setChecked(!isChecked);
                        return;
                    }

                    MaterialSwitchPreference.this.setChecked(isChecked);
                }
            });

            // A missing stored value counts as on. The listener is already attached, so this call
            // runs it whenever the stored value differs from the widget's current state.
            mySwitch.setChecked(getSharedPreferences().getBoolean(getKey(), true));
        }
    }
}
