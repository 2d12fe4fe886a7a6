/*
 * Registers a font face backed by an app asset and checks four things. The face loads to a
 * non-default Typeface, and the same instance comes back each time it is asked for. FontTextView
 * applies it. Unknown or null family names resolve to the default face.
 */
package com.evrinor.ui.views.typefaces;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontManagerTest {
    @Test
    public void registeredFacesLoadFromTheAssets() {
        final Context context = RuntimeEnvironment.getApplication();
        // The face is registered by its name and file extension.
        FontManager.addFontFace(new FontManager.FontFace("OpenSans-Bold", "ttf"));

        final FontManager.FontFace bold = FontManager.getFont("OpenSans-Bold");
        // toString returns the family name the face was registered under.
        assertEquals("OpenSans-Bold", bold.toString());
        final Typeface typeface = bold.toTypeface(context);
        assertNotSame(Typeface.DEFAULT, typeface);
        // A second load returns the same Typeface instance.
        assertSame(typeface, bold.toTypeface(context));

        final FontTextView view = new FontTextView(context);
        view.setFont(bold);
        // setFont gives the view the face's loaded typeface instance.
        assertSame(typeface, view.getTypeface());

        // an unknown or missing family falls back to the default face
        assertSame(FontManager.getDefaultFont(), FontManager.getFont("Unknown"));
        assertSame(FontManager.getDefaultFont(), FontManager.getFont(null));
        // The manager instance itself reports Typeface.DEFAULT.
        assertSame(Typeface.DEFAULT, FontManager.getInstance().getTypeface(context));
    }
}
