/*
 * Produces the Intent that launches video playback for a player type; "Default" is the only type
 * and opens CoreVideoPlayerActivity with the initial asset info through
 * BaseVideoPlayerActivity.createIntent. Every failure surfaces as
 * IntentGenerator.VideaIntentNotAvailable rather than as a declared exception.
 */
package com.evrinor.videa.module.core.delegation;

import android.content.Context;
import android.content.Intent;

import com.evrinor.videa.module.core.activities.videoplayer.BaseVideoPlayerActivity;
import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A default playback intent generation factory.
 */
final class VideoPlayerIntentFactory implements PlaybackIntentFactory
{
    private static final Set<String> playbackTypes = new HashSet<>();
    
    static
    {
        playbackTypes.add("Default");
    }
    
    VideoPlayerIntentFactory() {}
    
    @Override
    public final Intent createPlaybackIntent(final String playerType, final Context packageContext, final VideoDataFetchFactory.PlayableAssetInfo initialAssetInfo)
    {
        try
        {
            final Intent result;
            switch(playerType)
            {
                case "Default": { result = BaseVideoPlayerActivity.createIntent(packageContext, CoreVideoPlayerActivity.class, initialAssetInfo); break; }
                default: throw new InvalidConfigurationException("Could not determine video player type: " + playerType);
            }
        
            return(result);
        }
        catch(final InvalidConfigurationException | RuntimeException e)
        {
            throw new IntentGenerator.VideaIntentNotAvailable(e);
        }
    }
    
    @Override
    public final Set<String> getPlaybackTypes()
    {
        return(playbackTypes);
    }
}
