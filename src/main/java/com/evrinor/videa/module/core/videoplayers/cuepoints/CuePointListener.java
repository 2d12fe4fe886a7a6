package com.evrinor.videa.module.core.videoplayers.cuepoints;

/**
 * Interface which may be implemented to receive notifications
 * about CuePoints.
 */
public interface CuePointListener
{
    /**
     * Called with a CuePoint
     *
     * @param cuePoint - CuePoint data
     */
    void onCuePoint(CuePoint cuePoint);
}
