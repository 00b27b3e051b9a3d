/*
 * Shows a preference's dialog as a support AlertDialog styled with the app's AlertDialogTheme.
 * showDialog builds it with this preference as the click and dismiss listener, and uses an
 * inflated layout when one is set or the dialog message when none is. The live dialog is kept in a
 * field. onDismiss clears that field, onActivityDestroy uses it to close the dialog along with the
 * activity, and onSaveInstanceState checks it so that a showing dialog and its state come back
 * through onRestoreInstanceState. Subclasses supply the layout and may force the soft keyboard
 * open.
 */
package com.meldator.corp.copytools.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.meldator.corp.easycopyplus.R;

import java.lang.reflect.Method;

public abstract class AlertDialogPreference extends DialogPreference {

    private AlertDialog.Builder dialogBuilder;
    private Dialog dialog;

    public AlertDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // A back press or outside tap closes the dialog as negative unless a button said otherwise.
        onClick(null, DialogInterface.BUTTON_NEGATIVE);
        Context context = getContext();
        dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        // onCreateDialogView inflates with dialogBuilder's themed context, so the builder has to
        // be assigned above before this call.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            dialogBuilder.setView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }

        PreferenceManager preferenceManager = getPreferenceManager();
        try {
            // registerOnActivityDestroyListener is hidden, so it is reached through reflection
            Method method = preferenceManager.getClass().getDeclaredMethod(
                    "registerOnActivityDestroyListener",
                    PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            // Passing this makes onActivityDestroy run when the hosting activity is destroyed; if
            // the lookup or call throws, the trace is printed and the dialog still opens without
            // that hook.
            method.invoke(preferenceManager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field is what getDialog, onActivityDestroy and onSaveInstanceState read, while the
        // final local is used for the setup below.
        final Dialog dialog = this.dialog = dialogBuilder.create();
        // state is non-null only when reopening from a saved DialogSavedState, and it puts back
        // what the dialog held before.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        if (shouldAdjustSoftInput()) {
            adjustSoftInput(dialog);
        }
        // With this as the dismiss listener, onDismiss clears the field, so a closed dialog is
        // never saved as showing.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Asks the window to show the soft keyboard whenever the dialog takes focus.
     */
    private void adjustSoftInput(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.dialog = null;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Subclasses return true to have the keyboard forced visible when their dialog opens.
     */
    protected boolean shouldAdjustSoftInput() {
        return false;
    }

    @Override
    public void onActivityDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected View onCreateDialogView() {
        // A layout resource of 0 means no custom view, and showDialog then falls back to the
        // dialog message.
        if (getDialogLayoutResource() == 0) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
        return inflater.inflate(getDialogLayoutResource(), null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only a showing dialog gets the wrapper state; otherwise the parent state is returned as
        // is, so nothing reopens later.
        if (dialog != null && dialog.isShowing()) {
            DialogSavedState myState = new DialogSavedState(superState);
            myState.dialogShowing = true;
            myState.dialogState = dialog.onSaveInstanceState();
            return myState;
        }
        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly; null or any other state goes to the parent unchanged.
        if (state == null || !state.getClass().equals(DialogSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        DialogSavedState myState = (DialogSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Reopens the dialog, and its saved bundle reaches dialog.onRestoreInstanceState inside
        // showDialog.
        if (myState.dialogShowing) {
            showDialog(myState.dialogState);
        }
    }


    private static class DialogSavedState extends Preference.BaseSavedState {
        boolean dialogShowing;
        Bundle dialogState;

        public DialogSavedState(Parcel source) {
            super(source);

            // The fields are read in the order writeToParcel writes them after the parent data:
            // the flag as 1 or 0, then the bundle.
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public DialogSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Lets the framework rebuild the saved state from a parcel through the parcel constructor.
         */
        public static final Parcelable.Creator<DialogSavedState> CREATOR = new Parcelable.Creator<DialogSavedState>() {
            public DialogSavedState createFromParcel(Parcel in) {
                return new DialogSavedState(in);
            }

            public DialogSavedState[] newArray(int size) {
                return new DialogSavedState[size];
            }
        };
    }
}
