package com.evrinor.ui.views.colorable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrinor.support.Logger;
import com.evrinor.ui.views.R;
import com.evrinor.ui.views.typefaces.FontEditText;

import java.lang.reflect.Field;

/**
 * A TextInputLayout that tracks at most one FontEditText child and pushes the stored text, hint
 * and underline colors onto it when the child is added and whenever the colors change.
 */
public class ColorableFontEditTextLayout extends TextInputLayout
{
    //******************************************************************************************************************
    //Member Data
    //******************************************************************************************************************
    private static final String TAG = Logger.getTag(ColorableFontEditTextLayout.class);

    private FontEditText editText;

    /**
     * These three colors default to white until setColors runs. A layout built without
     * attributes keeps the white defaults and applies them when its FontEditText is added.
     */
    private int textColor = Color.WHITE;
    private int hintTextColor = Color.WHITE;
    private int underlineColor = Color.WHITE;

    //******************************************************************************************************************
    //Constructors
    //******************************************************************************************************************
    public ColorableFontEditTextLayout(Context context)
    {
        super(context);
        applyAttributes(context, null);
    }

    public ColorableFontEditTextLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ColorableFontEditTextLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    //******************************************************************************************************************
    //Logic
    //******************************************************************************************************************
    private void applyAttributes(Context context, AttributeSet attrs)
    {
        // Without attributes nothing is set here, so the white defaults above remain.
        if(attrs != null)
        {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorableFontEditTextLayout);

            if(attributes != null)
            {
                // Any of the three attributes missing from the XML falls back to white.
                final int textColor = attributes.getColor(R.styleable.ColorableFontEditTextLayout_textColor, Color.WHITE);
                final int hintTextColor = attributes.getColor(R.styleable.ColorableFontEditTextLayout_textColorHint, Color.WHITE);
                final int underlineColor = attributes.getColor(R.styleable.ColorableFontEditTextLayout_underlineColor, Color.WHITE);

                // During inflation the FontEditText child is usually not added yet, so this mostly
                // stores the colors and addView applies them later.
                this.setColors(textColor, hintTextColor, underlineColor);

                attributes.recycle();
            }
            else
            {
                this.setColors(Color.WHITE, Color.WHITE, Color.WHITE);
            }
        }
    }

    /**
     * Invokes this object to reaffirm its current color configuration.
     */
    public final void applyColors()
    {
        final FontEditText editText = this.editText;

        if(editText != null)
        {
            editText.setTextColor(this.textColor);
            editText.setHintTextColor(this.hintTextColor);
            editText.setSupportBackgroundTintList(ColorStateList.valueOf(this.underlineColor));

            // Re-apply the FontEditText's typeface to this layout
            setTypeface(editText.getTypeface());

            // Clear the cursor drawable resource so the cursor follows the text color
            try
            {
                // A private TextView field is reached by reflection. If the lookup or write fails,
                // the error is logged and the colors set above still hold.
                Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorDrawableResField.setAccessible(true);
                cursorDrawableResField.set(editText, 0);
            }
            catch(Exception ex)
            {
                Logger.error(TAG, "Failed to set color for cursor drawable of EditText", ex);
            }
        }

        // Apply the hint color to the layout's hint color state lists through reflection
        try
        {
            // Both fields (defaultHintTextColor, focusedTextColor) are looked up in one try block. If the first
            // lookup fails, the second is skipped, and only the failure is logged.
            final Field hintTextColorScl = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            hintTextColorScl.setAccessible(true);
            hintTextColorScl.set(this, ColorStateList.valueOf(this.hintTextColor));

            final Field corScl = TextInputLayout.class.getDeclaredField("focusedTextColor");
            corScl.setAccessible(true);
            corScl.set(this, ColorStateList.valueOf(this.hintTextColor));
        }
        catch(Exception ex)
        {
            Logger.error(TAG, "Failed to set color for collapsed state of TextInputLayout", ex);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);

        // Children that are not a FontEditText are added normally and never tracked.
        if(child instanceof FontEditText)
        {
            // The check runs after super.addView, so a second FontEditText is already attached
            // when this throws.
            if(this.editText != null) throw new IllegalStateException("Only one FontEditText can exist here");

            this.editText = (FontEditText)child;
            this.applyColors();
        }
    }

    /**
     * Invokes this object to set the text, hint text, and underline colors.
     */
    public final void setColors(int textColor, int hintTextColor, int underlineColor)
    {
        this.textColor = textColor;
        this.hintTextColor = hintTextColor;
        this.underlineColor = underlineColor;

        // Takes effect at once if the child exists; otherwise addView applies the colors when the
        // child arrives.
        this.applyColors();
    }

    /**
     * Returns the underlying FontEditText object.
     */
    public final FontEditText getFontEditText()
    {
        return this.editText;
    }
}
