package com.evrinor.ui.views.typefaces;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view that shows its text in a {@link FontManager.FontFace}.
 */
public class FontTextView extends AppCompatTextView {
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null face sets the default face.
     */
    public void setFont(FontManager.FontFace font) {
        setTypeface((font == null ? FontManager.getDefaultFont() : font).toTypeface(getContext()));
    }
}
