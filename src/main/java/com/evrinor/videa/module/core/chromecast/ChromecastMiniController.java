/*
 * Cast mini controller restyled from the cast config's theme: background color, the accent color
 * on both progress indicators and the play/pause icon, and text styles for the title and subtitle.
 */
package com.evrinor.videa.module.core.chromecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;

import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.AppResources;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

/**
 * Lint's ViewConstructor check is suppressed because this view needs a config, so it can only be
 * built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public final class ChromecastMiniController extends MiniController {

    private final ColorableProgressBar progressBar;

    public ChromecastMiniController(Context context, VideaCastConfig config) {
        super(context, null);
        setClipChildren(false);
        final VideaCastConfig.CastTheme theme = config.getTheme();
        setBackgroundColor(theme.getBackgroundColor());
        this.progressBar = (ColorableProgressBar) findViewById(AppResources.Ids.progressBar);
        this.progressBar.setColor(theme.getAccentColor());
        ((ColorableProgressBar) mLoading).setColor(theme.getAccentColor());
        theme.getTitleStyle().applyTo(mTitle);
        theme.getReceiverStyle().applyTo(mSubTitle);
        mPlayPause.setColorFilter(theme.getAccentColor(), PorterDuff.Mode.SRC_IN);
    }
}
