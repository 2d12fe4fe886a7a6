package com.evrinor.videa.module.core.videoplayers;

/**
 * Listener to be used for events sent through a container.
 */
public interface ContainerListener
{
    /**
     * Fired when a user touches the video surface.
     */
    void onSurfaceTouch();

    /**
     * Fired when a user touches a control.
     */
    void onControlTouch();

    /**
     * Fired when the user resumes playback.
     */
    void onUserResumesPlayback();
}
