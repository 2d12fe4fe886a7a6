package com.evrinor.ui.views.colorable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.evrinor.ui.views.R;

/**
 * Provides common utility functions for colorable view extensions.
 */
public final class ColorableAttributes
{
    //******************************************************************************************************************
    //Logic
    //******************************************************************************************************************
    /**
     * Parses the color attribute from the custom xml format and returns the custom color set to this view. If no custom color is explicitly assigned the default is returned.
     *
     * @param context       the context to obtain the attributes from.
     * @param attrs         the attribute set to extract the color from.
     * @param defaultColor  the default value of the custom color.
     *
     * @return the custom color assigned to this object, or the defaultColor if no color is explicitly assigned in the xml.
     */
    public static int getCustomColor(Context context, AttributeSet attrs, int defaultColor)
    {
        // Null attrs, as with views built in code, return defaultColor without any lookup.
        if(attrs != null)
        {
            final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorableView);

            if(attributes != null)
            {
                // defaultColor is replaced only when customColor is present in the XML or style.
                defaultColor = attributes.getColor(R.styleable.ColorableView_customColor, defaultColor);
            }

            if(attributes != null)
            {
                // Recycled after reading; the TypedArray must not be touched after this.
                attributes.recycle();
            }
        }

        return defaultColor;
    }
}
