/*
 * Supplies the colors, prompt text, client session and image loading that the AkamaiAuthDialog
 * base asks for. The accent color comes from the current configuration and the client from the
 * configured authentication provider.
 */
package com.evrinor.videa.module.core.identity.authentication.akamai;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.akamai.AkamaiAuthDialog;
import com.evrinor.akamai.AkamaiClient;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.helpers.ImageLoader;

public final class AkamaiAuthStyle extends AkamaiAuthDialog
{
    @Override
    @ColorInt
    protected final int getAccentColor(@NonNull final Context context)
    {
        // Uses the same configured accent color as the loading dialogs that AkamaiAuthProvider
        // shows after login and logout.
        return ConfigManager.getInstance().getCurrentConfig().getAccentColor(context);
    }

    @Override
    @ColorInt
    protected final int getBorderColor(@NonNull final Context context)
    {
        return Color.GRAY;
    }

    @Override
    @ColorInt
    protected final int getTextColor(@NonNull final Context context)
    {
        return Color.DKGRAY;
    }

    @NonNull
    @Override
    protected final AkamaiClient getSession()
    {
        // Assumes the configured authentication provider is an AkamaiAuthProvider; any other type
        // makes this cast throw ClassCastException. The dialog therefore works on that provider's
        // own client and its state.
        return ((AkamaiAuthProvider)ConfigManager.getInstance().getAuthenticationProvider()).getAkamaiClient();
    }

    @NonNull
    @Override
    protected final String getPromptText(@NonNull final Context context)
    {
        return context.getResources().getString(AppResources.Strings.akamai_auth_login_prompt);
    }

    @Override
    @ColorInt
    protected final int getBackgroundColor(@NonNull final Context context)
    {
        return context.getResources().getColor(android.R.color.white);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final void loadImage(@NonNull final ImageView imageView, @NonNull final String url, @Nullable final ErrorCallback errorCallback)
    {
        // Only failures are passed back: the error listener hands the Volley error to
        // errorCallback when one is given, and nothing else is reported to the dialog.
        ImageLoader.loadImageWithCallbacks(imageView.getContext(), url, null, imageView, null, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError error)
            {
                if(errorCallback != null)
                {
                    errorCallback.onError(error);
                }
            }
        });
    }
}
