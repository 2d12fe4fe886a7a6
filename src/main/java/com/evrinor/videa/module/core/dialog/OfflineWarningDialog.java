/*
 * Offline warning dialog that shows a caller-given message with OK and Cancel buttons and tells
 * its callback which one was pressed.
 */
package com.evrinor.videa.module.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources;

public final class OfflineWarningDialog extends ConfirmationDialog<OfflineWarningDialog.Callback> {
    /**
     * This method creates an instance of {@link OfflineWarningDialog} based upon the provided {@link Context}.
     *
     * @param c       Context to use to create the {@link OfflineWarningDialog}
     * @param message the message
     * @return {@link OfflineWarningDialog} instance
     */
    public static OfflineWarningDialog create(Context c, String message) {
        // Uses the platform's own OK and Cancel strings for the buttons, and the message is passed
        // through unchanged.
        OfflineWarningDialog dialog = new OfflineWarningDialog();

        Resources r = c.getResources();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, r.getString(AppResources.Strings.offline_warning_title));
        bundle.putString(POSITIVE_BUTTON_TEXT, r.getString(android.R.string.ok));
        bundle.putString(NEGATIVE_BUTTON_TEXT, r.getString(android.R.string.cancel));
        bundle.putString(BUNDLE_MESSAGE, message);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Callback callback = this.getCallback();

        if (callback == null) {
            Logger.error(this.logTag, "No callback attached to this dialog!");
        } else {
            // Only the positive button maps to onPositive2. Any other value, here the negative
            // button, goes to onNegative2.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    callback.onPositive2();
                    break;

                default:
                    callback.onNegative2();
                    break;
            }
        }
    }

    /**
     * Implemented by the hosting activity, which ConfirmationDialog takes as the callback when the
     * dialog attaches.
     */
    public static interface Callback extends ConfirmationDialog.Callback {
        /**
         * On positive.
         */
        void onPositive2();

        /**
         * On negative.
         */
        void onNegative2();

    }
}
