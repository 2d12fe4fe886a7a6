package com.evrinor.videa.module.core.delegation;

import android.content.Context;
import android.content.Intent;

import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.Set;

/**
 * Builds playback Intents for the type keys listed in getPlaybackTypes(). Unlike the other
 * factories here, createPlaybackIntent declares no checked exception, so failure has to show up as
 * a runtime exception or through the returned value.
 */
public interface PlaybackIntentFactory {
    /**
    * Creates the Intent used to play a CMS asset.
    * @param playbackType - The type of playback to use.
    * @param context - The {@link Context} needed to launch the particular {@link android.app.Activity} to show the video.
    * @param assetInfo - an instance of {@link VideoDataFetchFactory.PlayableAssetInfo} describing the asset to play.
    * @return The Intent to launch the playback Activity.
    */
    Intent createPlaybackIntent(final String playbackType, final Context context, final VideoDataFetchFactory.PlayableAssetInfo assetInfo);

    /**
    * Returns the playback type keys supported by this factory.
    * @return A {@link Set} of the keys that should be handled with
    * {@link #createPlaybackIntent(String, Context, VideoDataFetchFactory.PlayableAssetInfo)}.
    */
    Set<String> getPlaybackTypes();
}
