/*
 * Wraps an AdCuePoint as a cue point of type AD that is exclusive, has zero duration and priority
 * -1, and shows on the progress bar. Its position comes from the source offset in milliseconds,
 * with one special case.
 */
package com.evrinor.videa.module.core.videoplayers.ads;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.videoplayers.cuepoints.CuePoint;

/**
 * A cue point which marks an ad break in the content.
 */

public final class AdBreak<T extends AdCuePoint> extends CuePoint
{
    // support
    
    private static final String logTag = Logger.getTag(AdBreak.class);
    
    // variables
    
    private final T source;
    
    // constructor
    
    public AdBreak(final T source)
    {
        this.source = source;
    }
    
    // overrides
    
    @Override
    public final CuePointType getType()
    {
        return CuePointType.AD;
    }
    
    @Override
    public final boolean isExclusive()
    {
        return true;
    }
    
    @Override
    public final int getPosition()
    {
        final int adStart;
        
        // An offset of 0 is reported as position -2. An offset of -1 stays -1, and any other
        // offset passes through unchanged. For example, 0 gives -2, -1 gives -1, and 15000 gives
        // 15000.
        switch (this.source.getOffset())
        {
            case -1:
                adStart = -1;
                break;
                
            case 0:
                adStart = -2;
                break;
                
            default:
                adStart = this.source.getOffset();
                break;
        }
        
        return adStart;
    }
    
    @Override
    public final int getDuration()
    {
        return 0;
    }
    
    @Override
    public final boolean isVisibleOnProgressBar()
    {
        return true;
    }
    
    @Override
    public final int getPriority()
    {
        return -1;
    }
    
    @Override
    protected final String getTag()
    {
        return logTag;
    }
}
