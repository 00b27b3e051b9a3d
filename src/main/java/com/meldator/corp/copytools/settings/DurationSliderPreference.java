/*
 * Keeps a whole number of seconds between 1 and 10, shows it as the summary and edits it in a
 * dialog with a seek bar. onCreateDialogView maps the stored value onto the bar and tracks drags
 * in pendingSeconds. onDialogClosed passes that pending value to setSeconds only on OK and only if
 * the change listener approves.
 */
package com.meldator.corp.copytools.settings;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldator.corp.copytools.utils.AlertDialogPreference;
import com.meldator.corp.easycopyplus.R;

public class DurationSliderPreference extends AlertDialogPreference {

	private int seconds;
	private int pendingSeconds = 3;

	public DurationSliderPreference(Context context) {
		super(context, null);
		setDialogLayoutResource(R.layout.slider_preference_dialog);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The fallback given to getPersistedInt is the current field; setSeconds then clamps
		// whatever comes back.
		setSeconds(restorePersistedValue ? getPersistedInt(seconds) : 3);
	}

	@Override
	public CharSequence getSummary() {
		return formatSeconds(seconds);
	}

	private String formatSeconds(int seconds) {
		return seconds + " s";
	}

	public void setSeconds(int value) {
		// Clamps before persisting, so 15 is stored as 10 and 0 as 1.
		value = Math.max(1, Math.min(value, 10));

		if (shouldPersist())
			persistInt(value);

		// The value is persisted even when unchanged, but notifyChanged, which refreshes the
		// summary, runs only on a real change.
		if (value != seconds) {
			seconds = value;
			notifyChanged();
		}
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();

		final TextView valueText = view.findViewById(R.id.slider_value_text);
		valueText.setText(formatSeconds(seconds));

		SeekBar seekbar = view.findViewById(R.id.slider_preference_seekbar);
		// Progress 0..9 stands for 1..10 seconds, so 3 seconds sits at progress 2.
		seekbar.setMax(9);
		seekbar.setProgress(seconds - 1);
		// Reset here so that OK without any drag keeps the current value.
		pendingSeconds = seconds;
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Drags and the progress restored with a reopened dialog both set the pending value.
				pendingSeconds = progress + 1;
				valueText.setText(formatSeconds(pendingSeconds));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (callChangeListener(pendingSeconds)) {
				setSeconds(pendingSeconds);
			}
		}

		super.onDialogClosed(positiveResult);
	}
}
