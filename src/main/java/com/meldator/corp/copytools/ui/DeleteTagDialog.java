/*
 * Confirms deleting a tag: it shows the tag name in the prompt with a checkbox and, on OK, passes
 * the checkbox state to the hosting MainActivity. The name and color travel in the fragment
 * arguments and, across recreation, in the saved state, so the dialog can be rebuilt without the
 * Tag object.
 */
package com.meldator.corp.copytools.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldator.corp.copytools.MainActivity;
import com.meldator.corp.copytools.data.Tag;
import com.meldator.corp.easycopyplus.R;

public class DeleteTagDialog extends DialogFragment {

    private String tagText;
    private int tagColor;
    private CheckBox alsoDeleteCheckBox;

    /**
     * A null tag sets no arguments, so the name and color keep their defaults.
     */
    public static DeleteTagDialog newInstance(Tag tag) {
        DeleteTagDialog dialog = new DeleteTagDialog();
        if(tag != null) {
            Bundle args = new Bundle();
            args.putCharSequence("text", tag.getName());
            args.putInt("color", tag.getColor());
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * Public no-argument constructor so the framework can recreate the fragment; data arrives
     * through newInstance arguments.
     */
    public DeleteTagDialog() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState == null) {
            outState = new Bundle();
        }
        outState.putInt("color", tagColor);
        outState.putCharSequence("text", tagText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.tag_delete_dialog, null);
        Bundle from = getArguments();
        // Saved state takes priority over the original arguments.
        if(savedInstanceState != null) {
            from = savedInstanceState;
        }
        if(from != null) {
            tagColor = from.getInt("color");
            CharSequence text = from.getCharSequence("text");
            tagText = text != null ? text.toString() : null;
        }
        alsoDeleteCheckBox = (CheckBox) dialogView.findViewById(R.id.also_delete_clips);
        TextView deleteText = (TextView) dialogView.findViewById(R.id.delete_tag_text);
        // Appends the name to the layout's prompt, e.g. a prompt of Delete tag with the name Work
        // becomes Delete tag Work ?
        deleteText.setText(deleteText.getText() + " " + tagText + " ?");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.delete_tag_dialog_title)
                .setCancelable(true)
                .setView(dialogView)
                .setIcon(R.drawable.ic_delete_black)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        boolean alsoDelete = alsoDeleteCheckBox.isChecked();
                        // The host must be a MainActivity, or this cast throws.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.onTagDeleteConfirmed(alsoDelete);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
        return builder.create();
    }

}
