/*
 * Holds an IMA cue point in whole seconds and reports its offset in milliseconds. The two special
 * values, -1 and 0, pass through unchanged.
 */
package com.evrinor.videa.module.core.videoplayers.ads.ima;

import com.evrinor.videa.module.core.videoplayers.ads.AdCuePoint;

/**
 * The immutable representation of an IMA SDK ad cue point.
 */

public class ImaCuePoint implements AdCuePoint
{
    // member data
    
    private final int seconds;
    
    // constructor
    
    public ImaCuePoint(final int seconds)
    {
        this.seconds = seconds;
    }
    
    // overrides
    
    @Override
    public final int getOffset()
    {
        final int offset;
        
        // The values -1 and 0 are kept as-is, and any other value is multiplied by 1000. For
        // example, 15 seconds gives 15000 and -1 gives -1.
        switch (this.seconds)
        {
            case -1:
                offset = -1;
                break;
    
            case 0:
                offset = 0;
                break;
                
            default:
                offset = this.seconds * 1000;      // convert to ms
                break;
        }
        
        return offset;
    }
    
    @Override
    public String toString()
    {
        return "IMAAd @ " + this.seconds + "s";
    }
}
