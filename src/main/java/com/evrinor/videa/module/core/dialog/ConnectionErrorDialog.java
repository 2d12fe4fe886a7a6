package com.evrinor.videa.module.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources.Strings;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.exceptions.MessageProvider;

/**
 * Error dialog for failed requests: try again, OK, and optionally view logcat, each mapped to a
 * Callback method.
 */
public final class ConnectionErrorDialog extends ConfirmationDialog<ConnectionErrorDialog.Callback> implements DialogInterface.OnClickListener {
    /**
     * This method creates an instance of ConnectionErrorDialog based upon the provided context.
     *
     * @param c Context to use to create the ConnectionErrorDialog
     * @param t {@link Throwable} to correlate with this dialog
     * @return ConnectionErrorDialog instance
     */
    public static ConnectionErrorDialog create(Context c, Throwable t) {
        ConnectionErrorDialog dialog = new ConnectionErrorDialog();

        Resources r = c.getResources();

        Bundle bundle = new Bundle();
        // Errors that provide their own message get the general error title. All others get the
        // connection error title.
        bundle.putString(BUNDLE_TITLE, (t instanceof MessageProvider) ? r.getString(Strings.error_title_general) :
                r.getString(Strings.connection_error_title));
        // Message precedence: the MessageProvider's getDisplayMessage, then the raw exception message
        // when analytics are on and t has one, then a connectivity text. For example, with
        // analytics off and the device offline, the result is the no-internet message.
        bundle.putString(BUNDLE_MESSAGE, (t instanceof MessageProvider) ? ((MessageProvider) t).getDisplayMessage() :
                (CoreConfig.analyticsEnabled && t != null && t.getMessage() != null) ? t.getMessage() :
                        r.getString(AndroidUtils.isConnected(c) ? Strings.connection_error_message :
                                Strings.connection_error_message_no_internet));

        bundle.putString(POSITIVE_BUTTON_TEXT, r.getString(Strings.try_again));
        bundle.putString(NEGATIVE_BUTTON_TEXT, r.getString(Strings.ok));
        // The neutral button appears only when analytics and logging are both enabled. A null text
        // makes createDialog leave it out.
        bundle.putString(NEUTRAL_BUTTON_TEXT, (CoreConfig.analyticsEnabled && Logger.isEnabled()) ? r.getString(Strings.view_logcat) : null);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Callback callback = this.getCallback();

        if (callback == null) {
            Logger.error(this.logTag, "No callback attached to this dialog!");
        } else {
            // Button ids other than these three are ignored.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    callback.onPositive();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    callback.onNegative();
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    callback.onNeutral();
                    break;
            }
        }
    }

    public static interface Callback extends ConfirmationDialog.Callback {
        /**
         * On positive.
         */
        void onPositive();

        /**
         * On negative.
         */
        void onNegative();

        /**
         * On neutral.
         */
        void onNeutral();
    }
}
