package com.evrinor.videa.module.core.videoplayers.cuepoints;

import android.content.Context;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.List;

/**
 * Interface for an object which will fetch the cue points
 * for a given video asset.
 */
public interface CuePointFetcher
{
    /**
     * Called to start the fetch.
     *
     * @param context - Application context
     * @param asset - Video asset whose cue points we want to determine
     * @param videoData - Playable asset info of the video
     * @return - list of cue points to be used in player
     *
     * @throws InterruptedException - thrown when the thread is interrupted while waiting
     */
    List<? extends CuePoint> fetchCuePoints(Context context, CMSAsset asset, VideoDataFetchFactory.PlayableAssetInfo videoData) throws InterruptedException;
}
