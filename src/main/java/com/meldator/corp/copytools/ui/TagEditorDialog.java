/*
 * A dialog for creating or editing a tag's name and color. newInstance puts a tag's id, name and
 * color into the arguments, and onStateSave writes the current values under the same keys.
 * onCreateDialog reads saved state first and falls back to the arguments; with neither it starts
 * with id -1 and red. After the dialog is shown, onStart routes both buttons through
 * saveAndDismiss. That method hides the keyboard, then posts the save and the dismissal to the
 * activity's handler.
 */
package com.meldator.corp.copytools.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.colorpicker.ColorPickerPalette;
import com.android.colorpicker.ColorPickerSwatch;
import com.meldator.corp.copytools.MainActivity;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

public class TagEditorDialog extends DialogFragment {
    private ColorPickerPalette colorPalette;
    private EditText nameEditor;
    private int color;
    private long tagId;
    private boolean closing;

    /**
     * A null tag leaves the arguments unset, so onCreateDialog keeps id -1 and opens in add mode.
     */
    public static TagEditorDialog newInstance(Tag tag) {
        TagEditorDialog d = new TagEditorDialog();
        if (tag != null) {
            Bundle b = new Bundle();
            b.putLong("tag_id", tag.getId());
            b.putCharSequence("text", tag.getName());
            b.putInt("color", tag.getColor());
            d.setArguments(b);
        }
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putLong("tag_id", tagId);
        outState.putInt("color", color);
        // nameEditor is only assigned in onCreateDialog, so state saved before that omits the text
        // and the dialog later starts with an empty name.
        if (nameEditor != null)
            outState.putCharSequence("text", nameEditor.getText());
        super.onSaveInstanceState(outState);
    }

    private void saveAndDismiss(final boolean save) {
        // Only the first tap closes the dialog; later ones would save the tag again.
        if (closing) return;
        closing = true;
        // The host must be MainActivity, because its handler runs the delayed step and its saveTag
        // stores the result.
        final MainActivity activity = (MainActivity) getActivity();
        View focus = getDialog().getCurrentFocus();
        long delay = 0;
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // When the keyboard was open, save and dismiss wait 220 ms so it can hide first; with
            // no focused view they run at once.
            delay = 220;
        }

        // The name is read now, at tap time, not when the delayed runnable runs.
        final String name = nameEditor.getText().toString();
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancel, or OK with an empty name, dismisses without saving.
                if (name != null && !"".equals(name) && save)
                    activity.saveTag(tagId, name, color);

                dismiss();
            }
        }, delay);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after the dialog is shown, so getButton returns the real buttons. A listener
        // set directly on a button replaces the builder's handler, which would close the dialog on
        // every tap.
        final AlertDialog d = (AlertDialog) getDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAndDismiss(true);
                    }
                });

        d.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAndDismiss(false);
                    }
                });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.tag_editor_dialog, null);

        final int[] colors = getResources().getIntArray(R.array.colors);
        colorPalette = (ColorPickerPalette) v.findViewById(R.id.color_palette);
        // Picking a swatch stores its color and redraws the palette so the new selection is
        // marked.
        colorPalette.init(colors.length, 5, new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                color = selectedColor;
                colorPalette.drawPalette(colors, selectedColor);
            }
        });

        nameEditor = (EditText) v.findViewById(R.id.editor);
        // Set sane defaults.
        tagId = -1;
        color = getResources().getColor(R.color.red);
        Bundle args = getArguments();
        // Saved state takes priority over the arguments, so edits made before the dialog was
        // recreated survive.
        Bundle b = (savedInstanceState == null) ? args : savedInstanceState;
        if (b != null) {
            color = b.getInt("color");
            CharSequence text  = b.getCharSequence("text");
            if (text != null) {
                nameEditor.setText(text);
                nameEditor.setSelection(text.length());
            }
            tagId = b.getLong("tag_id");
        }
        colorPalette.drawPalette(colors, color);

        nameEditor.setHint(R.string.tag_name_hint);
        int padding = CommonUtils.dpToPx(getActivity(), 10);
        nameEditor.setPadding(padding, padding, padding, padding);
        nameEditor.setTextSize(14);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // An id of -1 means a new tag and selects the add title and icon; any other id selects the
        // edit variants.
        AlertDialog d = builder.setTitle(tagId == -1 ?
                R.string.add_tag_dialog_title : R.string.edit_tag_dialog_title)
                .setCancelable(true)
                .setView(v)
                .setIcon(tagId == -1 ? R.drawable.ic_menu_add : R.drawable.ic_menu_edit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The keyboard opens with the dialog so the name can be typed at once.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return d;
    }
}
