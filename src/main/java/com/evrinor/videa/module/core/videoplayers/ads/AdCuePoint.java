package com.evrinor.videa.module.core.videoplayers.ads;

/**
 * Provides the offset of an ad cue point so that the ad player can schedule ad events.
 */

public interface AdCuePoint
{
    /**
     * @return An integer value indicating the offset to the ad cue point start, in milliseconds.
     * It is expected that a -1 value will indicate that the ad occurs at the end of the content,
     * and that a 0 value will indicate that the ad occurs at the beginning of the content.
     */

    int getOffset();
}
