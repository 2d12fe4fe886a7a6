package com.evrinor.videa.module.core.videoplayers.data;

import android.content.Context;

import com.evrinor.akamai.dialog.SimpleLoadingDialog;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;

/**
 * Implementation of a SimpleLoadingDialog specifically for loading playback data.
 */
public final class LoadingDialogFragment extends SimpleLoadingDialog
{
    /**
     * Create a new loading dialog with the specified context (used to retrieve
     * the appropriate loading resource from the config provided).
     *
     * @param context the context
     * @return      the dialog
     */
    public static SimpleLoadingDialog create(Context context)
    {
        // generate a dialog fragment with default data loading assets
        int dialogImgResource = ConfigManager.getInstance().getCurrentConfig().getLoadingImageResource(context);
        // Passes the configured loading image for both image parameters, together with the
        // localized loading text. The final argument is null.
        return SimpleLoadingDialog.newInstance(dialogImgResource, dialogImgResource, context.getResources().getString(AppResources.Strings.loading), null);
    }
}
