/*
 * Base for simple alert dialogs: subclasses put title, message and button texts into the fragment
 * arguments under the keys below, then handle button clicks in onClick. onCreate reads those
 * arguments, and createDialog builds a non-cancelable AlertDialog from them. onAttach keeps the
 * hosting activity as the typed callback until onDetach clears it. An optional dismiss listener is
 * called after each dismiss and dropped in onDestroy.
 */
package com.evrinor.videa.module.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evrinor.akamai.dialog.AbstractDialogFragment;
import com.evrinor.support.Logger;

public abstract class ConfirmationDialog<T extends ConfirmationDialog.Callback> extends AbstractDialogFragment implements DialogInterface.OnClickListener {
    protected static final String BUNDLE_TITLE = "ConfirmationDialog.BUNDLE_TITLE";
    protected static final String BUNDLE_MESSAGE = "ConfirmationDialog.BUNDLE_MESSAGE";
    protected static final String POSITIVE_BUTTON_TEXT = "ConfirmationDialog.POSITIVE_BUTTON_TEXT";
    protected static final String NEGATIVE_BUTTON_TEXT = "ConfirmationDialog.NEGATIVE_BUTTON_TEXT";
    protected static final String NEUTRAL_BUTTON_TEXT = "ConfirmationDialog.NEUTRAL_BUTTON_TEXT";

    private DialogInterface.OnDismissListener dismissListener;

    private String title;
    private String message;

    private String positiveText;
    private String negativeText;
    private String neutralText;

    /**
     * The hosting activity, stored by onAttach. It is null before attach and after detach, which
     * the subclasses' onClick methods check.
     */
    private T callback;

    /**
     * Sets on dismiss listener.
     *
     * @param dismissListener the dismiss listener
     * @return this dialog
     */
    public final ConfirmationDialog setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        // Returns this so the call can be chained after a subclass factory.
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: arguments must have been set before the fragment is created, as the
        // subclass create methods do. Keys that are missing give null texts.
        this.title = getArguments().getString(BUNDLE_TITLE);
        this.message = getArguments().getString(BUNDLE_MESSAGE);

        this.positiveText = getArguments().getString(POSITIVE_BUTTON_TEXT);
        this.negativeText = getArguments().getString(NEGATIVE_BUTTON_TEXT);
        this.neutralText = getArguments().getString(NEUTRAL_BUTTON_TEXT);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.callback = (T) activity;
        } catch (ClassCastException ex) {
            Logger.error(this.logTag, activity.getClass().getSimpleName() + " must implement the proper callback class");
            throw ex;
        }
    }

    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        // The positive button is always added, while the negative and neutral buttons appear only
        // when their text is non-null. Every button reports to this fragment's onClick.
        builder.setPositiveButton(this.positiveText, this);

        if (this.negativeText != null) {
            builder.setNegativeButton(this.negativeText, this);
        }

        if (this.neutralText != null) {
            builder.setNeutralButton(this.neutralText, this);
        }

        AlertDialog ad = builder.create();
        // Cancel is turned off on both the dialog and the fragment, so back presses and outside
        // taps do nothing and only a button closes it.
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        setCancelable(false);

        return ad;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Called after the base dismiss handling, and only if a listener was set.
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.callback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.dismissListener = null;
    }

    /**
     * Gets callback.
     *
     * @return the callback
     */
    protected final T getCallback() {
        return this.callback;
    }

    /**
     * Marker interface for the callbacks the hosting activity has to implement.
     */
    public interface Callback {}
}
