/*
 * Dialog reporting a screen rendering failure, with a single go-back button that the hosting
 * activity handles through onGoBack.
 */
package com.evrinor.videa.module.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources.Strings;
import com.evrinor.videa.module.core.CoreConfig;

public final class RenderErrorDialog extends ConfirmationDialog<RenderErrorDialog.Callback> {
    /**
     * Create render error dialog.
     *
     * @param c the context
     * @param t the error that caused the rendering failure
     * @return the render error dialog
     */
    public static RenderErrorDialog create(Context c, Throwable t) {
        RenderErrorDialog dialog = new RenderErrorDialog();

        Resources r = c.getResources();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, r.getString(Strings.error_screen_rendering_failed_title));
        // With analytics enabled and t given, the throwable's message is appended after a colon to
        // the rendering failure text. Otherwise the text stands alone.
        bundle.putString(BUNDLE_MESSAGE, r.getString(Strings.error_screen_rendering_failed) + ((CoreConfig.analyticsEnabled && t != null) ? (": " + t.getMessage()) : ""));

        bundle.putString(POSITIVE_BUTTON_TEXT, r.getString(Strings.go_back));

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every click goes to onGoBack, and with no attached callback it is only logged.
        Callback c = this.getCallback();

        if (c == null) {
            Logger.error(this.logTag, "No callback attached to this dialog!");
        } else {
            c.onGoBack();
        }
    }

    public static interface Callback extends ConfirmationDialog.Callback {
        /**
         * On go back.
         */
        void onGoBack();
    }
}
