/*
 * Tints a horizontal progress bar with one color from the customColor attribute, falling back to
 * the platform darker gray. The constructors load a bundled progress drawable and then the color.
 * Each later color or drawable change ends in applyColorFilter. That method posts the tinting to
 * the view's message queue, so it runs against whatever drawables and color are current when it
 * executes.
 */
package com.evrinor.ui.views.colorable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.evrinor.ui.views.R;

import java.util.concurrent.atomic.AtomicInteger;

public class ColorableProgressBar extends ProgressBar
{
    //******************************************************************************************************************
    //Member Data
    //******************************************************************************************************************
    private final AtomicInteger color = new AtomicInteger(0);

    //******************************************************************************************************************
    //Constructors
    //******************************************************************************************************************
    public ColorableProgressBar(Context context)
    {
        super(context);
        // With a null attribute set, getCustomColor returns its default, so a bar built in code
        // starts darker gray.
        applyAttributes(null);
    }

    public ColorableProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public ColorableProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    /**
     * Only usable from API 21, where ProgressBar has the four-argument constructor.
     */
    @TargetApi(21)
    public ColorableProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(attrs);
    }

    //******************************************************************************************************************
    //Logic
    //******************************************************************************************************************
    @SuppressWarnings("deprecation")
    private void applyAttributes(AttributeSet attrs)
    {
        // In edit mode (layout preview) nothing is loaded or tinted, so the preview shows the
        // plain ProgressBar look.
        if(!isInEditMode())
        {
            final Resources resources = this.getResources();
            // The theme is fetched only where the themed getDrawable overload exists; below
            // Lollipop it stays null and goes unused.
            final Resources.Theme theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? this.getContext().getTheme(): null);
            final Drawable drawable;

            // getDrawable(int, Theme) exists only from API 21, so older devices take the
            // deprecated one-argument form that the SuppressWarnings covers.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                drawable = resources.getDrawable(R.drawable.app_progress_horizontal_holo_light, theme);
            }
            else
            {
                drawable = resources.getDrawable(R.drawable.app_progress_horizontal_holo_light);
            }

            // The overridden setter already posts a filter pass with whatever color is stored. The
            // setColor call below posts a second one, and both read the final color when they run.
            this.setProgressDrawable(drawable);
            this.setColor(ColorableAttributes.getCustomColor(this.getContext(), attrs, this.getResources().getColor(android.R.color.darker_gray)));
        }
    }

    /**
     * Invokes this class to set the color of this view.
     */
    public void setColor(int color)
    {
        // The color is stored before applying because the posted runnable reads the field only
        // when it runs, so even several queued passes all use the latest value.
        this.color.set(color);

        this.applyColorFilter();
    }

    /**
     * Invokes this class to apply the current color filter configuration as this view changes.
     */
    private void applyColorFilter()
    {
        if(!this.isInEditMode())
        {
            // Posting moves the drawable work onto the UI thread's queue, so setColor does not
            // touch the drawables directly.
            post(new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         // mutate gives this bar its own drawable state, so the filter does not
                         // tint other drawables loaded from the same resource. SRC_IN keeps the
                         // drawable's alpha shape and replaces its colors with the chosen one.
                         getProgressDrawable().mutate().setColorFilter(color.get(), PorterDuff.Mode.SRC_IN);
                         getIndeterminateDrawable().mutate().setColorFilter(color.get(), PorterDuff.Mode.SRC_IN);
                     }
                 });
        }
    }

    @Override
    public void setProgressDrawable(Drawable d)
    {
        super.setProgressDrawable(d);
        // A newly set drawable arrives untinted, so the current color is applied to it again.
        this.applyColorFilter();
    }

    @Override
    public void setIndeterminateDrawable(Drawable d)
    {
        super.setIndeterminateDrawable(d);
        this.applyColorFilter();
    }
}
