/*
 * Registers the app's bundled font faces with FontManager when the application starts.
 * CoreStaticInitializer adds an instance to DelegateManager as a startup hook in its static block,
 * and DelegateManager later calls start.
 */
package com.evrinor.videa.module.core.initialization;

import android.app.Application;

import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.videa.module.core.delegation.AppStartupHook;

/**
 * Registers the core fonts with the {@link FontManager} when the application starts.
 */
final class TypefaceInitializer implements AppStartupHook {

    /*
        Sets up all of the core configurable fonts within the application.
     */
    @Override
    public final void start(Application application) {
        // Each face is given by its base name and the "ttf" extension. The Application argument is
        // not used, and the eleven faces are added in this fixed order.
        FontManager.addFontFace(new FontManager.FontFace("GothamHTF-Book", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-Bold", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-BoldItalic", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-ExtraBold", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-ExtraBoldItalic", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-Italic", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-Light", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-LightItalic", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-Regular", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-Semibold", "ttf"));
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-SemiboldItalic", "ttf"));
    }
}
