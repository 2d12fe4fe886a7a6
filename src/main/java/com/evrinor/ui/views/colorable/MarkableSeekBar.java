package com.evrinor.ui.views.colorable;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.evrinor.support.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Custom implementation of {@link ColorableSeekBar} that allows any number of 'markers' to indicate particular positions or ranges on the seekbar. Use {@link #addMarkers(List)}
 * to add new markers.
 */
public class MarkableSeekBar extends ColorableSeekBar
{
    //******************************************************************************************************************
    //Member Data
    //******************************************************************************************************************
    private final List<RawMarker> markers = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by computeMarkers and only read by onDraw. Both methods are synchronized
     * on this view, so a draw never sees a partly filled array.
     */
    private DrawnMarker[] markerShapes = new DrawnMarker[0];
    private final Paint paint = new Paint();
    /**
     * One rect is reused for every marker draw.
     */
    private final RectF rect = new RectF();

    private boolean rounded = true;

    /**
     * In pixels. A point marker is markerRadius wide and twice markerRadius tall. Example: radius
     * 4px gives half 2, so the marker is 4px wide and 8px tall. An odd radius of 5 gives half 2.
     */
    private int markerRadius = 0;
    private int markerHalfRadius = 0;

    //******************************************************************************************************************
    //Constructors
    //******************************************************************************************************************
    public MarkableSeekBar(Context context)
    {
        super(context);

        this.applyDefaults();
    }

    public MarkableSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.applyDefaults();
    }

    public MarkableSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.applyDefaults();
    }

    @TargetApi(21)
    public MarkableSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.applyDefaults();
    }

    //******************************************************************************************************************
    //Logic
    //******************************************************************************************************************
    /**
     * Invoked this class to perform configuration of this view before marking takes place.
     */
    private void applyDefaults()
    {
        // Outside the editor the radius defaults to 2 dp. In the preview it stays 0.
        if(!this.isInEditMode())
        {
            this.setMarkerRadius(2);
        }
    }

    /**
     * Invokes this class to set the radius for all markers.
     *
     * @param dp  the radius in density-independent pixels.
     */
    public void setMarkerRadius(int dp)
    {
        this.markerRadius = Utils.dpToPx(this.getContext(), dp);
        this.markerHalfRadius = this.markerRadius / 2;

        // Posted so the shapes are rebuilt on the UI thread. Before layout the width is 0, and
        // onSizeChanged recomputes them once a real size exists.
        post(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     computeMarkers();
                     invalidate();
                 }
             });
    }

    /**
     * Invokes this class to configure whether markers draw in rectangular shape or rounded shape.
     *
     * @param rounded  whether to set markers with a rounded corners (true), or as rectangular shapes (false).
     */
    public final void setRoundedMarkers(boolean rounded)
    {
        this.rounded = rounded;

        post(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     computeMarkers();
                     invalidate();
                 }
             });
    }

    /**
     * Invokes this class to add a list of markers to be visualized.
     *
     * @param markers  the list of markers to visualize.
     */
    public final void addMarkers(List<RawMarker> markers)
    {
        // Duplicates are kept and each one is drawn. A null list throws NullPointerException from
        // addAll.
        this.markers.addAll(markers);

        post(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     computeMarkers();
                     invalidate();
                 }
             });
    }

    /**
     * Invokes this class to remove all markers.
     */
    public void clearMarkers()
    {
        this.markers.clear();

        post(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     computeMarkers();
                     invalidate();
                 }
             });
    }

    @Override
    public synchronized void setMax(int max)
    {
        // Marker x positions scale by max, so a new max needs a recompute.
        super.setMax(max);

        if(!this.isInEditMode())
        {
            post(new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         computeMarkers();
                         invalidate();
                     }
                 });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs directly rather than posted, because the new width is already in place.
        this.computeMarkers();
        this.invalidate();
    }

    /**
     * Invokes this class to translate the raw markers into drawable shapes for onDraw calls.
     */
    private synchronized void computeMarkers()
    {
        final RawMarker[] snapshot = this.markers.toArray(new RawMarker[0]);
        this.markerShapes = new DrawnMarker[snapshot.length];

        final int max = this.getMax();
        final int paddingL = this.getPaddingLeft();
        final int paddingR = this.getPaddingRight();
        final int height = this.getHeight();
        final int paddingB = this.getPaddingBottom();
        final int paddingT = this.getPaddingTop();
        // Track width inside the horizontal padding; every x position scales against it.
        final int width = this.getWidth() - paddingL - paddingR;

        // Midpoint between the top padding and the bottom content edge, using int arithmetic.
        // Example: height 40, paddingT 4, paddingB 6 gives (4 - 34) / 2 + 34 = 19.
        final float y = ((paddingT - (height - paddingB)) / 2) + (height - paddingB);

        for(int i = 0; i < snapshot.length; ++i)
        {
            final RawMarker raw = snapshot[i];

            // The float cast keeps the ratio from truncating to 0. Example: paddingL 10, width
            // 200, position 25, max 100 gives 10 + 200 * 0.25 = 60.
            final float startX = paddingL + (width * ((float)raw.position / max));

            // A zero duration draws a point marker centered on startX.
            if(raw.duration == 0)
            {
                this.markerShapes[i] = new DrawnMarker(new RectF(startX - this.markerHalfRadius, y - this.markerRadius, startX + this.markerHalfRadius, y + this.markerRadius), raw.color);
            }
            else
            {
                // A range marker runs from startX to startX plus the scaled duration, padded by
                // half the radius on each side. Example: duration 20, max 100, width 200, half 2
                // gives a right edge of 60 + 40 + 2 = 102.
                this.markerShapes[i] = new DrawnMarker(new RectF(startX - this.markerHalfRadius, y - this.markerRadius, startX + (width * ((float)raw.duration / max)) + this.markerHalfRadius, y + this.markerRadius), raw.color);
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(this.rounded)
        {
            for(DrawnMarker marker : this.markerShapes)
            {
                this.paint.setColor(marker.color);
                this.rect.set(marker.bounds.left, marker.bounds.top, marker.bounds.right, marker.bounds.bottom);
                // markerRadius serves as the corner radius on both axes.
                canvas.drawRoundRect(this.rect, this.markerRadius, this.markerRadius, this.paint);
            }
        }
        else
        {
            for(DrawnMarker marker : this.markerShapes)
            {
                this.paint.setColor(marker.color);
                this.rect.set(marker.bounds.left, marker.bounds.top, marker.bounds.right, marker.bounds.bottom);
                canvas.drawRect(this.rect, this.paint);
            }
        }
    }

    //******************************************************************************************************************
    //Sub-Classes
    //******************************************************************************************************************
    private static final class DrawnMarker
    {
        //**************************************************************************************************************
        //Member Data
        //**************************************************************************************************************
        private final RectF bounds;
        private final int color;

        //**************************************************************************************************************
        //Constructors
        //**************************************************************************************************************
        private DrawnMarker(RectF bounds, int color)
        {
            this.bounds = bounds;
            this.color = color;
        }
    }

    /**
     * A marker that conveys a raw position and duration. For points requiring 0 duration, add a single {@link RawMarker} instance to {@link #addMarkers(List)}. For visualizing
     * markers representing a range of positions { [p1, d1], [p2, d2], ... [pN, dN] } then create a {@link RawMarker} instance for each point pX and duration dX and add all
     * {@link RawMarker} instances to {@link #addMarkers(List)}.  A marker that starts at the very beginning of the seekbar with a 20-position duration is { 0, 20 }.
     */
    public static final class RawMarker implements Parcelable
    {
        /**
         * Position and duration use the same units as the seek bar's max.
         */
        public static final Creator<RawMarker> CREATOR =
                new Creator<RawMarker>()
                {
                    @Override
                    public RawMarker createFromParcel(Parcel in)
                    {
                        return new RawMarker(in);
                    }

                    @Override
                    public RawMarker[] newArray(int size)
                    {
                        return new RawMarker[size];
                    }
                };

        //**************************************************************************************************************
        //Member Data
        //**************************************************************************************************************
        private final int position;
        private final int duration;
        private final int color;

        //**************************************************************************************************************
        //Constructors
        //**************************************************************************************************************
        public RawMarker(int position, int duration, int color)
        {
            this.position = position;
            this.duration = duration;
            this.color = color;
        }

        @Override
        public final String toString()
        {
            // Integer.toHexString drops leading zeros, so 0x00ff0000 prints as "ff0000".
            return "{pos=" + this.position + ", dur=" + this.duration + ", color=0x" + Integer.toHexString(this.color) + "}";
        }

        // PARCELABLE IMPLEMENTATION

        private RawMarker(Parcel in)
        {
            // Must read in the same order that writeToParcel writes: position, duration, color.
            this.position = in.readInt();
            this.duration = in.readInt();
            this.color = in.readInt();
        }

        @Override
        public final int describeContents()
        {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(this.position);
            dest.writeInt(this.duration);
            dest.writeInt(this.color);
        }
    }
}
