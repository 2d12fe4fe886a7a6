package com.evrinor.videa.module.core.identity.watchhistory;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * A media session as the app's VideoPlayer keeps it while playing an asset: its extras carry the
 * asset's PlayableAssetInfo under the player's keys, its metadata the duration, and each playback
 * state the position. Watch history providers are handed it as the player hands it to them.
 */
final class PlayingSession
{
    private final MediaSessionCompat session;
    private final Bundle extras;
    private final long durationMs;

    PlayingSession(final Context context, final CMSAsset asset, final long durationMs)
    {
        this.session = new MediaSessionCompat(context, "VideoPlayer");
        final Bundle custom = new Bundle(PlayableAssetInfo.class.getClassLoader());
        custom.putParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_PLAYABLE_ASSET_INFO", new PlayableAssetInfo.Builder(asset)
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_TITLE, asset.getName())
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_SOURCE, "http://127.0.0.1/media/" + asset.getName() + ".mp4")
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_FORMAT, "video/mp4").build());
        this.extras = new Bundle(PlayableAssetInfo.class.getClassLoader());
        this.extras.putBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES", custom);
        this.session.setExtras(this.extras);
        this.durationMs = durationMs;
    }

    PlayingSession attach(final WatchHistoryProvider provider)
    {
        provider.onSessionCreated(this.session);
        // As the player tells its session listeners of the extras it set.
        provider.onExtrasChanged2(this.extras);
        // Then the asset's metadata goes on, as when the player applies the asset. Robolectric's
        // sessions do not carry metadata to controllers, so it is delivered to the controller the
        // provider made, as the platform would.
        final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this.durationMs).build();
        this.session.setMetadata(metadata);
        this.session.setActive(true);
        try
        {
            final Field field = WatchHistoryProvider.class.getDeclaredField("mediaSession");
            field.setAccessible(true);
            final MediaController controller = (MediaController) ((MediaControllerCompat) field.get(provider)).getMediaController();
            Shadows.shadowOf(controller).executeOnMetadataChanged((MediaMetadata) metadata.getMediaMetadata());
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        // The provider takes the metadata in on a background thread.
        settle();
        return this;
    }

    /**
     * Ends the session as the player does when playback ends; the provider records the last state
     * on a background thread.
     */
    void end(final WatchHistoryProvider provider)
    {
        provider.onSessionDestroyed2();
        settle();
    }

    private static void settle()
    {
        ShadowLooper.idleMainLooper();
        try
        {
            Thread.sleep(200L);
        }
        catch(InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    PlayingSession state(final int state, final long positionMs)
    {
        this.session.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, positionMs, 1f).build());
        return this;
    }
}
