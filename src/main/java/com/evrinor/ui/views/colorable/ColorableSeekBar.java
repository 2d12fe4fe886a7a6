/*
 * Tints a seek bar's track and thumb, keeping a separate color for each. Construction loads
 * bundled track and thumb drawables, then reads the customColor attribute (darker gray by default)
 * and applies it to both. Every color setter and drawable setter ends in applyColorFilters. That
 * method posts a pass to the UI queue which reads both stored colors when it runs, so the latest
 * values win however many passes are queued.
 */
package com.evrinor.ui.views.colorable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.evrinor.ui.views.R;

import java.util.concurrent.atomic.AtomicInteger;

public class ColorableSeekBar extends SeekBar
{
    //******************************************************************************************************************
    //Member Data
    //******************************************************************************************************************
    private final AtomicInteger color = new AtomicInteger(0);
    /**
     * Kept apart from color so the thumb can differ from the track; setColor writes the same value
     * to both.
     */
    private final AtomicInteger thumbColor = new AtomicInteger(0);

    //******************************************************************************************************************
    //Constructors
    //******************************************************************************************************************
    public ColorableSeekBar(Context context)
    {
        super(context);
        // With null attributes, both track and thumb start darker gray.
        applyAttributes(null);
    }

    public ColorableSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public ColorableSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    /**
     * Only usable from API 21, where SeekBar has the four-argument constructor.
     */
    @TargetApi(21)
    public ColorableSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(attrs);
    }

    //******************************************************************************************************************
    //Logic
    //******************************************************************************************************************
    private void applyAttributes(AttributeSet attrs)
    {
        // In edit mode nothing is loaded or tinted, so the layout preview shows the stock SeekBar.
        if(!isInEditMode())
        {
            final Resources r = this.getResources();

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                final Resources.Theme theme = this.getContext().getTheme();
                // setSplitTrack exists from API 21. False draws the track continuously under the
                // thumb instead of leaving a gap around it.
                this.setSplitTrack(false);
                this.setProgressDrawable(r.getDrawable(R.drawable.app_scrubber_progress_horizontal_holo_light, theme));
                // The indeterminate state loads the same resource as the progress track, so both
                // modes look and tint alike.
                this.setIndeterminateDrawable(r.getDrawable(R.drawable.app_scrubber_progress_horizontal_holo_light, theme));
                this.setThumb(r.getDrawable(R.drawable.app_scrubber_control_selector_holo_light, theme));
            }
            else
            {
                // Below Lollipop the themeless getDrawable overload is the only one available.
                this.setProgressDrawable(r.getDrawable(R.drawable.app_scrubber_progress_horizontal_holo_light));
                this.setIndeterminateDrawable(r.getDrawable(R.drawable.app_scrubber_progress_horizontal_holo_light));
                this.setThumb(r.getDrawable(R.drawable.app_scrubber_control_selector_holo_light));
            }

            // Each setter above has already posted a filter pass. This call stores the real color,
            // and because every queued pass reads the colors at run time, all of them apply it.
            this.setColor(ColorableAttributes.getCustomColor(this.getContext(), attrs, getResources().getColor(android.R.color.darker_gray)));
        }
    }

    /**
     * Convenience method equal to {@link #setColors(int, int) setColors(color, color)}.
     *
     * @param color  the new primary color for this seek bar.
     */
    public void setColor(int color)
    {
        // For example, setColor(red) stores red as both the track and the thumb color and queues
        // one filter pass.
        this.setColors(color, color);
    }

    /**
     * Invokes this class to set the color of this view's progress bar and separate color for the thumb drawable.
     *
     * @param color       the new primary color for this seek bar.
     * @param thumbColor  the new color for the thumb drawable of this seek bar.
     */
    public void setColors(int color, int thumbColor)
    {
        this.color.set(color);
        this.thumbColor.set(thumbColor);

        // Both values are stored before the pass is queued, so a pass queued earlier that has not
        // yet run also picks up this pair.
        this.applyColorFilters();
    }

    /**
     * Invokes this class to apply the correct color filters.
     */
    public void applyColorFilters()
    {
        if(!this.isInEditMode())
        {
            // The drawables are touched only inside the posted runnable on the UI thread's queue.
            post(new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         // mutate keeps the filter on this bar's own drawable state. SRC_IN
                         // replaces the drawable's colors with the chosen color while keeping its
                         // alpha shape.
                         getProgressDrawable().mutate().setColorFilter(color.get(), PorterDuff.Mode.SRC_IN);
                         getIndeterminateDrawable().mutate().setColorFilter(color.get(), PorterDuff.Mode.SRC_IN);

                         // getThumb was added in API 16, so on older versions the thumb stays
                         // untinted while the track still takes the color.
                         if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                         {
                             ColorableSeekBar.this.getThumb().mutate().setColorFilter(thumbColor.get(), PorterDuff.Mode.SRC_IN);
                         }
                     }
                 });
        }
    }

    @Override
    public void setProgressDrawable(Drawable d)
    {
        super.setProgressDrawable(d);
        // A newly set track drawable arrives untinted, so both stored colors are applied again.
        this.applyColorFilters();
    }

    @Override
    public void setIndeterminateDrawable(Drawable d)
    {
        super.setIndeterminateDrawable(d);
        this.applyColorFilters();
    }

    @Override
    public void setThumb(Drawable thumb)
    {
        super.setThumb(thumb);
        // A replaced thumb arrives untinted; this queued pass gives it the stored thumb color.
        this.applyColorFilters();
    }
}
