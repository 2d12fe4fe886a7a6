package com.evrinor.videa.module.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources.Strings;
import com.evrinor.videa.module.core.permissions.Explanation;

/**
 * A {@link ConfirmationDialog} that shows the reasoning behind a permission request and hands the explanation back to
 * its callback once acknowledged.
 */
public final class PermissionsExplanationDialog extends ConfirmationDialog<PermissionsExplanationDialog.Callback> {
    private static final String BUNDLE_EXPLANATION = "PermissionsExplanationDialog.BUNDLE_EXPLANATION";

    private Explanation explanation;

    /**
     * Initializes a new instance of the {@link PermissionsExplanationDialog} class with the provided information.
     *
     * @param context     The {@link Context} to use to create the dialog
     * @param explanation The explanation to show, or null to use the default one
     * @return PermissionsExplanationDialog instance containing the provided information for use in creating the actual dialog instance.
     */
    public static PermissionsExplanationDialog create(Context context, Explanation explanation) {
        PermissionsExplanationDialog dialog = new PermissionsExplanationDialog();

        // A null explanation is replaced by the default, so the title, message and parcelable
        // argument always come from a real instance.
        if (explanation == null) {
            explanation = Explanation.createDefault(context);
        }

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, explanation.getTitle());
        bundle.putString(BUNDLE_MESSAGE, explanation.getMessage());
        bundle.putString(POSITIVE_BUTTON_TEXT, context.getResources().getString(Strings.ok));

        // Stored as a Parcelable in the arguments so the same explanation is read back in onCreate
        // and handed to the callback.
        bundle.putParcelable(BUNDLE_EXPLANATION, explanation);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.explanation = this.getArguments().getParcelable(BUNDLE_EXPLANATION);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Detaching clears the callback in the base class, so the dialog is dismissed instead of
        // staying open with nothing to deliver to.
        this.dismissSafely();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Callback callback = this.getCallback();

        if (callback != null) {
            // Falls back to a default explanation if the argument was absent.
            callback.onExplanation(this.explanation == null ? Explanation.createDefault(this.getActivity()) : this.explanation);
        } else {
            Logger.error(this.logTag, "Failed to deliver explanation result; no callback is attached");
        }

        // Dismissed whether or not the explanation was delivered.
        this.dismissSafely();
    }

    public static interface Callback extends ConfirmationDialog.Callback {
        /**
         * On explanation.
         *
         * @param explanation the explanation
         */
        void onExplanation(Explanation explanation);
    }
}
