/*
 * Media route chooser dialog that forwards its show and dismiss events to the hosting activity
 * whenever that activity implements DialogInterface.OnShowListener or OnDismissListener, so the
 * activity can react to the device picker opening and closing.
 */
package com.evrinor.videa.module.core.chromecast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.MediaRouteChooserDialogFragment;

public final class ChooserDialogFragment extends MediaRouteChooserDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final FragmentActivity activity = ChooserDialogFragment.this.getActivity();
                if (activity instanceof DialogInterface.OnShowListener) {
                    ((DialogInterface.OnShowListener) activity).onShow(dialog);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first, so the fragment handles its own dismissal before the activity is told.
        super.onDismiss(dialog);
        final FragmentActivity activity = this.getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
