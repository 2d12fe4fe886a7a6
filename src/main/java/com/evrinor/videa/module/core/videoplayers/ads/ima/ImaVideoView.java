/*
 * A VideoView that plays ads and keeps its own record of whether playback is stopped, paused or
 * playing. The record is updated by start, pause and stopPlayback, and by the media player's
 * completion and error events. On completion the media player is reset and rebound to the view's
 * surface before the listener hears of it. On an error the listener is told, and the error is
 * reported back to the player as handled.
 */
package com.evrinor.videa.module.core.videoplayers.ads.ima;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evrinor.support.Logger;

/**
 * A VideoView used to play back IMA ads. Completion and error events from the media player are
 * forwarded to the attached { @link ImaAdListener}; most of the ad logic lives in ImaAdPlayer.
 */

public class ImaVideoView extends VideoView
{
    // constants
    
    private enum PlaybackState
    {
        STOPPED, PAUSED, PLAYING;
    }
    
    interface ImaAdListener
    {
        void onAdCompleted();
        void onAdError();
    }
    
    // members
    
    private ImaAdListener imaListener;
    private PlaybackState playbackState;
    private MediaController mediaController;
    protected final String logTag = Logger.getTag(this.getClass());
    
    // constructor
    
    public ImaVideoView(Context context)
    {
        super(context);
        this.initListeners();
    }
    
    // private methods
    
    private void initListeners()
    {
        // The view starts in STOPPED state before any ad path is set.
        this.playbackState = PlaybackState.STOPPED;
        
        // create our own media controller
        
        this.mediaController = new MediaController(this.getContext());
        // The controller is created and anchored to this view.
        this.mediaController.setAnchorView(this);
        
        // get notified of events on playback related with our media player
        
        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                Logger.debug(ImaVideoView.this.logTag, "Got completion event from media player");
    
                // reset returns the media player to its idle state, and setDisplay rebinds it to
                // this view's surface holder. The player is back on this surface before
                // onAdCompleted runs.
                mp.reset();
                mp.setDisplay(ImaVideoView.this.getHolder());
                ImaVideoView.this.playbackState = PlaybackState.STOPPED;
                
                if (ImaVideoView.this.imaListener != null)
                {
                    ImaVideoView.this.imaListener.onAdCompleted();
                }
                else
                {
                    Logger.warn(ImaVideoView.this.logTag, "No listener is attached; completion event may go unhandled!");
                }
            }
        });
        
        this.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Logger.error(ImaVideoView.this.logTag, "Got error event from media player");
                
                // Returning true below tells MediaPlayer that the error was handled, so the
                // completion listener is not invoked for this failure.
                ImaVideoView.this.playbackState = PlaybackState.STOPPED;
                
                if (ImaVideoView.this.imaListener != null)
                {
                    ImaVideoView.this.imaListener.onAdError();
                }
                else
                {
                    Logger.warn(ImaVideoView.this.logTag, "No listener is attached; error event may go unhandled!");
                }
                
                // return true to mark the error event as handled
                
                return true;
            }
        });
    }
    
    // public methods
    
    @Override
    public void start()
    {
        // The state is recorded as PLAYING after super.start, so it does not reflect whether
        // playback has actually begun.
        super.start();
        
        this.playbackState = PlaybackState.PLAYING;
    }
    
    @Override
    public void stopPlayback()
    {
        super.stopPlayback();
        
        this.playbackState = PlaybackState.STOPPED;
    }
    
    @Override
    public void pause()
    {
        super.pause();
        this.playbackState = PlaybackState.PAUSED;
    }
    
    public void release()
    {
        // Playback is stopped before the listener is cleared. Media player events after this only
        // log a warning.
        this.stopPlayback();
        this.imaListener = null;
    }
    
    // getters / setters
    
    public void setImaAdListener(ImaAdListener listener)
    {
        this.imaListener = listener;
    }
}
