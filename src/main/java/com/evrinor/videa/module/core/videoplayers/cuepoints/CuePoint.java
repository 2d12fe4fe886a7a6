/*
 * Abstract base for cue points, the points during playback where something happens. Each instance
 * takes a unique serial number from a static counter shared by all subclasses when it is
 * constructed. Subclasses supply type, position, duration, priority, tag and progress-bar
 * visibility. Ordering uses position alone, with the two sentinel positions moved to the extremes
 * of the int range, and toString builds its summary from the same abstract getters.
 */
package com.evrinor.videa.module.core.videoplayers.cuepoints;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wrapper for information about a cue-point. Cue points
 * are used to indicate points during video playback at
 * which certain things happen.
 *
 */
public abstract class CuePoint implements Serializable, Comparable
{
    //STATIC VARIABLES
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    //CUE POINT TYPE
    public enum CuePointType
    {
        AD,
        OTHER,
        CW_VIDEO_AD,
        CW_VIDEO_CONTENT
    }

    //INSTANCE VARIABLES
    private final int serialNumber;

    //CONSTRUCTION
    protected CuePoint()
    {
        // getAndAdd returns the value before the increment, so the first cue point gets 0 and the
        // next gets 1. Being atomic, cue points built on different threads still get distinct
        // numbers.
        this.serialNumber = idCounter.getAndAdd(1);
    }

    /**
     * Final, so no subclass can change the numbering.
     */
    public final int getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * GETTERS
     */

    public abstract CuePointType getType();

    public abstract boolean isExclusive();

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract boolean isVisibleOnProgressBar();

    /**
     * The colour of this cue point's marker on the progress bar.
     */
    public int getMarkerStyle()
    {
        // Subclasses may override this; the default returns the same constant for every cue point.
        return 0xFFFFFF00;
    }

    public abstract int getPriority();

    protected abstract String getTag();


    @Override
    public int compareTo(Object object)
    {
        // Objects that are not cue points compare as equal instead of causing a
        // ClassCastException.
        if (!(object instanceof CuePoint))
        {
            return 0;
        }

        final CuePoint otherCuePoint = (CuePoint)object;

        // -2 marks the start of the video, -1 its end
        int thisPosition;
        // Example: positions -2, 5000 and -1 sort as -2, 5000, -1, because -2 becomes
        // Integer.MIN_VALUE and -1 becomes Integer.MAX_VALUE.
        switch (getPosition())
        {
            case -2:
                thisPosition = Integer.MIN_VALUE;
                break;
            case -1:
                thisPosition = Integer.MAX_VALUE;
                break;
            default:
                thisPosition = getPosition();
                break;
        }

        int otherPosition;
        switch (otherCuePoint.getPosition())
        {
            case -2:
                otherPosition = Integer.MIN_VALUE;
                break;
            case -1:
                otherPosition = Integer.MAX_VALUE;
                break;
            default:
                otherPosition = otherCuePoint.getPosition();
                break;
        }

        // Integer.compare is needed because subtracting MAX_VALUE and MIN_VALUE would overflow.
        // Equal positions return 0 whatever the serial numbers are.
        return Integer.compare(thisPosition, otherPosition);
    }

    @Override
    public String toString()
    {
        return "{" +
                "Tag=" + getTag() +
                ", EventType=" + getType().name() +
                ", isExclusive=" + isExclusive() +
                ", isVisibleOnProgressBar=" + isVisibleOnProgressBar() +
                ", position=" + getPosition() +
                '}';
    }
}
