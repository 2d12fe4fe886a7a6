package com.evrinor.ui.views.typefaces;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An edit text that shows its text in a {@link FontManager.FontFace}.
 */
public class FontEditText extends AppCompatEditText {
    public FontEditText(Context context) {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null face sets the default face.
     */
    public void setFont(FontManager.FontFace font) {
        setTypeface((font == null ? FontManager.getDefaultFont() : font).toTypeface(getContext()));
    }
}
