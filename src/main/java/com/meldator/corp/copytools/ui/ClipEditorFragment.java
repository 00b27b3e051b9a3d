/*
 * Shows a dialog for editing an existing clip or adding a new one, with a text box and a tag
 * spinner. onCreateDialog reads position, tag, text and hint from saved state or from the
 * arguments built by newInstance, then builds the form and loads tags in the background. onStart
 * routes both buttons through confirm. confirm hides the keyboard, waits briefly, passes the text
 * and chosen tag to MainActivity.saveEditedClip and dismisses. An incoming tag of 0 turns the
 * passed text into a hint and leaves the box empty.
 */
package com.meldator.corp.copytools.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldator.corp.copytools.MainActivity;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.copytools.utils.CommonUtils;
import com.meldator.corp.easycopyplus.R;

import java.util.List;

public class ClipEditorFragment extends DialogFragment {

    /**
     * Negative means a new clip; 0 and above selects the edit title and is handed back to
     * saveEditedClip unchanged.
     */
    private int position;
    private CharSequence text;
    private CharSequence hint;
    /**
     * An incoming 0 is rewritten to -1 in onCreateDialog, so that is the value later saved and
     * compared against tag ids.
     */
    private long tag;
    private Spinner tagChooser;
    private EditText editText;

    public ClipEditorFragment() {
    }

    public static ClipEditorFragment newInstance(String text, long tagId, int position) {
        ClipEditorFragment frag = new ClipEditorFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putLong("tag", tagId);
        args.putCharSequence("text", text);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // A new clip has already been rewritten from 0 to -1 here, so a restored dialog skips the
        // new-clip branch and keeps the typed text as text rather than moving it into the hint.
        outState.putLong("tag", tag);
        outState.putInt("position", position);
        // editText is set only in onCreateDialog; without it, text and hint are left out of the
        // bundle.
        if (editText != null) {
            outState.putCharSequence("text", editText.getText());
            outState.putCharSequence("hint", editText.getHint());
        }
        super.onSaveInstanceState(outState);
    }

    private void confirm(final boolean saveText) {
        final MainActivity activity = (MainActivity) getActivity();

        long delay = 0L;
        View focusedView = getDialog().getCurrentFocus();
        if (focusedView != null) {
            // Hide Keyboard
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Gives the keyboard about 220 ms to hide before the save and dismiss run.
            delay = 220L;
        }

        // Read now, so the delayed Runnable uses the text as it was when the button was pressed.
        final String addText = editText.getText().toString();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Cancel, or OK with empty text, only dismisses; nothing is saved.
                if (addText != null && ! "".equals(addText) && saveText) {
                    Tag tag = (Tag) tagChooser.getSelectedItem();
                    activity.saveEditedClip(position, addText, tag);
                }
                ClipEditorFragment.this.dismiss();
            }
        };

        // Wait for the keyboard to hide before saving and closing
        activity.getHandler().postDelayed(runnable, delay);
    }

    @Override
    public void onStart() {
        super.onStart();

        // override default button handlers to avoid dialog dismiss

        AlertDialog d = (AlertDialog) getDialog();

        // The buttons exist only once the dialog is shown, which is why this runs in onStart. A
        // listener set here replaces the default one that closes the dialog, so confirm decides
        // when it closes.
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipEditorFragment.this.confirm(true);
            }
        });

        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipEditorFragment.this.confirm(false);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int dialogTitle;

        Bundle bundle;
        // Saved state wins over arguments, so a recreated dialog shows the user's edits instead of
        // the original clip.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }
        if (bundle != null) {
            text = bundle.getCharSequence("text");
            tag = bundle.getLong("tag");
            hint = bundle.getCharSequence("hint");
            position = bundle.getInt("position");
        }

        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.clip_editor_dialog, null);

        tagChooser = (Spinner) dialogView.findViewById(R.id.tag_chooser);

        final Context context = getActivity().getApplicationContext();

        // onPostExecute runs on the main thread after onCreateDialog has returned, so it compares
        // against tag after the 0-to-(-1) rewrite below.
        AsyncTask<Object, Object, List<Tag>> tagLoader = new AsyncTask<Object, Object, List<Tag>>() {
            @Override
            protected List<Tag> doInBackground(Object[] objects) {
                return this.loadTags(objects);
            }

            @Override
            protected void onPostExecute(List<Tag> tags) {
                this.setTagsOnSpinner(tags);
            }

            protected List<Tag> loadTags(Object...values) {
                ClipStore clipStore = ClipStore.getInstance(context);
                return clipStore.getTags();
            }

            protected void setTagsOnSpinner(List<Tag> tags) {
                // The spinner index is the list index plus one. For example, if the third tag (i =
                // 2) has the clip's id, entry 3 is selected; if none matches, entry 0 stays
                // selected.
                int selection = 0;
                for (int i = 0; i < tags.size(); i++) {
                    if (tags.get(i).getId() == tag) {
                        selection = i + 1;
                        break;
                    }
                }
                tagChooser.setAdapter(new TagSpinnerAdapter(context, tags));
                tagChooser.setSelection(selection);
            }
        };
        tagLoader.execute();

        editText = (EditText) dialogView.findViewById(R.id.editor);

        // Prepare the form. If it's a add new clip, we use the text to make it a hint
        if (tag == 0L) {
            // Because -1 is what gets saved, this branch runs only on the first creation of a
            // new-clip dialog.
            tag = -1L;
            this.hint = this.text;
            this.text = "";
        }

        editText.setHint(this.hint);
        editText.setText(this.text);

        // Add padding to EditText (in pixels)
        int padding = CommonUtils.dpToPx(getActivity(), 10);
        editText.setPadding(padding, padding, padding, padding);

        // Sets a text size of 14sp
        editText.setTextSize(14.0f);
        // Focus the editText at the end of the string
        editText.setSelection(this.text.length());

        // Set the title of dialog
        if (position >= 0) { // 0 is a valid value
            dialogTitle = R.string.clipboard_edit_popup_title;
        } else {
            dialogTitle = R.string.clipboard_add_popup_title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // The null button listeners are replaced in onStart, so the default close-on-click
        // behaviour never applies.
        builder.setTitle(dialogTitle)
                .setCancelable(true)
                .setView(dialogView)
                .setIcon(R.drawable.ic_menu_edit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog ad = builder.create();

        // Open the keyboard when the dialog comes up.
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return ad;
    }
}
