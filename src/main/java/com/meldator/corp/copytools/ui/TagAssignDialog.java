/*
 * Lets the user pick a tag from a spinner and passes the choice to the hosting activity, which
 * must be a ClipboardActivity. The preselected tag id comes from the arguments on first creation
 * and from the saved state afterwards. The tag list is loaded off the main thread, and the spinner
 * is filled when it arrives. OK and Cancel are rewired in onStart so that both go through
 * applySelection, which dismisses the dialog itself.
 */
package com.meldator.corp.copytools.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.meldator.corp.copytools.clipboard.ClipboardActivity;
import com.meldator.corp.copytools.data.ClipStore;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.easycopyplus.R;

import java.util.List;

public class TagAssignDialog extends DialogFragment {
    /**
     * Id of the tag to preselect; it stays 0 when the dialog was created without a tag.
     */
    private long tagId;

    private Spinner tagSpinner;

    public static TagAssignDialog newInstance(Tag tag) {
        TagAssignDialog dialog = new TagAssignDialog();

        if (tag != null) {
            Bundle arguments = new Bundle();
            arguments.putLong("tag", tag.getId());
            dialog.setArguments(arguments);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Saves the id the dialog was opened with, not the current spinner choice, so a recreated
        // dialog preselects the original tag again.
        outState.putLong("tag", tagId);

        super.onSaveInstanceState(outState);
    }

    /**
     * The assignment is posted to the activity's handler, so it runs after this click has been
     * handled and the dismiss has started. The spinner's selected item is read only when the
     * runnable runs. For Cancel, the posted runnable does nothing.
     */
    private void applySelection(boolean apply) {
        ClipboardActivity activity = (ClipboardActivity) getActivity();
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (apply) {
                    Tag tag = (Tag) tagSpinner.getSelectedItem();
                    activity.assignTag(tag);
                }
            }
        }, 0);

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The buttons exist only once the dialog is shown, which super.onStart does, so they are
        // looked up after it. Replacing their click listeners stops the default dismiss on click,
        // and applySelection dismisses instead.
        AlertDialog d = (AlertDialog) getDialog();
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applySelection(true);
                }
            });
            d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applySelection(false);
                }
            });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Saved state wins over the arguments when both exist, so a recreated dialog keeps the id
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) savedInstanceState = arguments;
        if (savedInstanceState != null) {
            tagId = savedInstanceState.getLong("tag");
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tag_assign_dialog, null);

        tagSpinner = (Spinner) view.findViewById(R.id.tag_chooser);

        // Tags are read from ClipStore on a background thread. The spinner gets its adapter in
        // onPostExecute on the main thread and has none until then.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadTags(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                populateSpinner((List<Tag>) o);
            }

            protected List<Tag> loadTags(Object... objects) {
                return ClipStore.getInstance(getActivity()).getTags();
            }

            protected void populateSpinner(List<Tag> tags) {
                // The spinner position is the list index plus one, and 0 is used when no tag
                // matches. For tags with ids 5 and 9 and a tagId of 9, the loop stops at i = 1 and
                // selects position 2.
                int selectedTagIndex = 0;
                for (int i = 0; i < tags.size(); i++) {
                    if (tags.get(i).getId() == tagId) {
                        selectedTagIndex = i + 1;
                        break;
                    }
                }
                tagSpinner.setAdapter(new TagSpinnerAdapter(getActivity(), tags));
                tagSpinner.setSelection(selectedTagIndex);
            }
        }.execute();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.tag_assign_dialog_title)
                .setCancelable(true)
                .setView(view)
                .setIcon(R.drawable.ic_bookmark_blue)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
