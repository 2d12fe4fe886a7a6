package com.evrinor.ui.views.typefaces;

import android.content.Context;
import android.graphics.Typeface;

import com.evrinor.support.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the font faces the application ships as assets (under {@code fonts/}), looked up
 * by family name. An unknown or null family gives the default face, the system's default typeface.
 */
public final class FontManager {
    private static final String TAG = Logger.getTag(FontManager.class);
    private static final String ASSET_FOLDER = "fonts/";

    private static final FontManager INSTANCE = new FontManager();
    private static final FontFace DEFAULT_FONT = new FontFace(null, null);
    private static final Map<String, FontFace> fonts = new ConcurrentHashMap<>();

    private FontManager() {
    }

    public static FontManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the face under its name; a face of the same name is replaced.
     */
    public static void addFontFace(FontFace font) {
        fonts.put(font.getName(), font);
    }

    public static FontFace getDefaultFont() {
        return DEFAULT_FONT;
    }

    public static FontFace getFont(String family) {
        final FontFace font = (family == null) ? null : fonts.get(family);
        return (font == null) ? DEFAULT_FONT : font;
    }

    /**
     * The same as {@link #getFont(String)}.
     */
    public static FontFace getTypeface(String family) {
        return getFont(family);
    }

    /**
     * The typeface of the default face.
     */
    public Typeface getTypeface(Context context) {
        return DEFAULT_FONT.toTypeface(context);
    }

    /**
     * A font file in the assets, named {@code fonts/<name>.<extension>}; its typeface is loaded
     * once. {@link #toString()} gives the name, which {@link #getFont(String)} takes back.
     */
    public static final class FontFace {
        private final String name;
        private final String extension;
        private volatile Typeface typeface;

        public FontFace(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        public String getName() {
            return name;
        }

        /**
         * The face's typeface, or the default typeface when the face has no file or its file
         * cannot be loaded.
         */
        public Typeface toTypeface(Context context) {
            if(name == null) {
                return Typeface.DEFAULT;
            }

            if(typeface == null) {
                final String path = ASSET_FOLDER + name + "." + extension;

                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch(RuntimeException e) {
                    Logger.error(TAG, "Failed to load font " + path, e);
                    return Typeface.DEFAULT;
                }
            }

            return typeface;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
