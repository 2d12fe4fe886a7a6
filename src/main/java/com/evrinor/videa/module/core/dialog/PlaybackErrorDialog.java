/*
 * Playback error dialog with a single OK button, whose click is passed to the hosting activity's
 * onAcknowledge.
 */
package com.evrinor.videa.module.core.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;

public final class PlaybackErrorDialog extends ConfirmationDialog<PlaybackErrorDialog.Callback> {
    /**
     * Creates a new {@link PlaybackErrorDialog} instance.
     *
     * @param c {@link Context} used to resolve the dialog texts
     * @param t {@link Throwable} to associate with this dialog
     * @return a new {@link PlaybackErrorDialog} instance.
     */
    public static PlaybackErrorDialog create(Context c, Throwable t) {
        PlaybackErrorDialog dialog = new PlaybackErrorDialog();

        Resources r = c.getResources();

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, r.getString(AppResources.Strings.video_player_error_title));
        // The throwable's own message is shown only when analytics are enabled and t carries a
        // message. Otherwise the general playback error text is used, for example when t is null.
        bundle.putString(BUNDLE_MESSAGE, (CoreConfig.analyticsEnabled && t != null && t.getMessage() != null) ? t.getMessage() : r.getString(AppResources.Strings.video_player_error_playback_general));

        bundle.putString(POSITIVE_BUTTON_TEXT, r.getString(AppResources.Strings.ok));

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button click maps to onAcknowledge, though create sets up only the positive button.
        // With no callback attached, the click is only logged.
        Callback callback = this.getCallback();

        if (callback == null) {
            Logger.error(this.logTag, "No callback attached to this dialog!");
        } else {
            callback.onAcknowledge();
        }
    }

    /**
     * Must be implemented by the hosting activity, since ConfirmationDialog takes the activity as
     * this callback on attach.
     */
    public static interface Callback extends ConfirmationDialog.Callback {
        /**
         * On acknowledge.
         */
        void onAcknowledge();
    }
}
