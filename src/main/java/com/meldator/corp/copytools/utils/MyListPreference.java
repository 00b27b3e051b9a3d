package com.meldator.corp.copytools.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.meldator.corp.easycopyplus.R;

import java.lang.reflect.Method;

/**
 * A ListPreference whose dialog is built with the support AlertDialog and AlertDialogTheme. It
 * keeps the platform's handling itself: it saves and restores a showing dialog and dismisses it
 * when the activity is destroyed.
 */
public class MyListPreference extends ListPreference
{
    /**
     * Set while the dialog exists and cleared in onDismiss; getDialog, onActivityDestroy and
     * onSaveInstanceState all read it.
     */
    private Dialog mDialog;
    private android.support.v7.app.AlertDialog.Builder mBuilder;

    public MyListPreference(Context context)
    {
        super(context);
    }

    public MyListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The preference is both the button listener and the dismiss listener, so clicks and the final
     * result come back through onClick, onDismiss and onDialogClosed.
     */
    @Override
    protected void showDialog(Bundle state)
    {
        // A back press or outside tap closes the dialog as negative unless an item said otherwise.
        onClick(null, DialogInterface.BUTTON_NEGATIVE);
        Context context = getContext();

        mBuilder = new android.support.v7.app.AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        // A layout resource gives a custom view; without one the dialog message is shown instead.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            mBuilder.setView(contentView);
        } else {
            mBuilder.setMessage(getDialogMessage());
        }

        // Must run after the default buttons are set, because it removes the positive button and
        // adds the single-choice list.
        onPrepareDialogBuilder(mBuilder);

        // The register method is looked up by reflection and made accessible so onActivityDestroy
        // can dismiss the dialog. If that fails, the trace is printed and the dialog still opens.
        final PreferenceManager preferenceManager = getPreferenceManager();
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = preferenceManager.getClass()
                    .getDeclaredMethod("registerOnActivityDestroyListener",
                            PreferenceManager.OnActivityDestroyListener.class);
            method.setAccessible(true);
            method.invoke(preferenceManager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Dialog dialog = this.mDialog = mBuilder.create();
        // A non-null state comes from onRestoreInstanceState and restores the dialog's saved view
        // state.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        if (needInputMethod()) {
            requestInputMethod(dialog);
        }
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    private void requestInputMethod(Dialog dialog)
    {
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Super reports the result through onDialogClosed; mDialog is cleared afterwards so
        // getDialog returns null once closed.
        super.onDismiss(dialog);
        mDialog = null;
    }

    /**
     * Returns the {@link Dialog} of this MyListPreference.
     *
     * @return The {@link Dialog}, or null if the {@link Dialog} is not being
     * shown.
     */
    @Override
    public Dialog getDialog()
    {
        return mDialog;
    }



    @Override
    public void onActivityDestroy()
    {
        // Dismiss the dialog
        if ((mDialog != null) && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Creates the content view for the dialog.
     * <p>
     * The default content view is the referenced {@link #setDialogLayoutResource(int)}. If no layout
     * resource is provided this method returns null.
     *
     * @return Return the content view for the dialog.
     * @see #setDialogLayoutResource(int)
     */
    @Override
    protected View onCreateDialogView()
    {
        // 0 means no layout resource was set.
        if (getDialogLayoutResource() == 0) {
            return null;
        }

        // Inflating with the builder's context gives the view the dialog theme; mBuilder is
        // already set because showDialog creates it first.
        final LayoutInflater inflater = LayoutInflater.from(mBuilder.getContext());
        return inflater.inflate(getDialogLayoutResource(), null);
    }

    /*
     * ListPreference related methods
     */
    /**
     * The index of the clicked entry. Stored when the dialog is opened and queried when it's closed.
     */
    private int mClickedDialogEntryIndex;

    private int getValueIndex()
    {
        // -1 when the current value is not among the entry values.
        return findIndexOfValue(getValue());
    }

    /**
     * Prepares the dialog builder to be shown when the preference is clicked.
     * Use this to set custom properties on the dialog.
     * <p>
     * Do not {@link android.app.AlertDialog.Builder#create()} or {@link android.app.AlertDialog.Builder#show()}.
     *
     * @param builder The dialog builder to prepare.
     */
    protected void onPrepareDialogBuilder(android.support.v7.app.AlertDialog.Builder builder)
    {
        // Pre-checks the stored value; an index of -1 leaves no item checked.
        mClickedDialogEntryIndex = getValueIndex();
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Tapping an item takes the place of the removed OK button. It stores the
                        // index, reports a positive click, then dismisses, which ends in
                        // onDialogClosed(true).
                        mClickedDialogEntryIndex = which;
                        MyListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });

        /*
         * The typical interaction for list-based dialogs is to have
         * click-on-an-item dismiss the dialog instead of the user having to
         * press 'Ok'.
         */
        builder.setPositiveButton(null, null);
    }

    /**
     * Called when the dialog is dismissed and should be used to save data to
     * the {@link SharedPreferences}.
     *
     * @param positiveResult Whether the positive button was clicked (true), or
     *            the negative button was clicked or the dialog was canceled (false).
     */
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        final CharSequence[] entryValues = getEntryValues();

        // A negative result, a cancel or index -1 leaves the value unchanged; the change listener
        // can still veto the new value.
        if (positiveResult && (mClickedDialogEntryIndex >= 0) && (entryValues != null)) {
            final String value = entryValues[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // Only a showing dialog adds its own state; otherwise the plain super state is returned.
        if ((mDialog != null) && mDialog.isShowing()) {
            final DialogSavedState myState = new DialogSavedState(superState);
            myState.wasDialogShowing = true;
            myState.dialogState = mDialog.onSaveInstanceState();
            return myState;
        }
        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if ((state == null) || !state.getClass().equals(DialogSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        final DialogSavedState myState = (DialogSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.wasDialogShowing) {
            // Re-opens the dialog and hands it the saved view state.
            showDialog(myState.dialogState);
        }
    }



    /**
     * Indicate whether an input method is requested for the dialog showed by
     * the kind of Preference.
     *
     * @return Whether an input method is requested.
     */
    protected boolean needInputMethod()
    {
        // Subclasses return true to force the soft keyboard visible when the dialog opens.
        return false;
    }

    /**
     * SavedState, a subclass of {@link Preference.BaseSavedState}, will store the state
     * of this MyListPreference, including whether its dialog was showing.
     * <p>
     * It is important to always call through to super methods.
     */
    private static class DialogSavedState extends Preference.BaseSavedState
    {
        boolean wasDialogShowing;
        Bundle dialogState;

        public DialogSavedState(Parcel source)
        {
            // Fields are read in the same order writeToParcel writes them, after the super state.
            super(source);
            wasDialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            // Stored as 1 or 0; the parcel constructor reads it back with == 1.
            dest.writeInt(wasDialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public DialogSavedState(Parcelable superState)
        {
            super(superState);
        }

        /**
         * Needed so the state can be recreated from a parcel.
         */
        public static final Creator<DialogSavedState> CREATOR = new Creator<DialogSavedState>()
        {
            @Override
            public DialogSavedState createFromParcel(Parcel in)
            {
                return new DialogSavedState(in);
            }

            @Override
            public DialogSavedState[] newArray(int size)
            {
                return new DialogSavedState[size];
            }
        };
    }

}
