// Stand-in for the Google IMA SDK (v3 API shape): written from the calls in this project; a plain ad service.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the loaded breaks through the display container's VideoAdPlayer: the pre-roll on start(),
 * a mid-roll once the content progress passes its offset (polled every 250 ms), the post-roll on
 * contentComplete(). Each break is CONTENT_PAUSE_REQUESTED, loadAd/playAd, STARTED, and when the
 * player reports the ad ended (or failed) COMPLETED and CONTENT_RESUME_REQUESTED; after the last
 * break ALL_ADS_COMPLETED. Events are sent on the main thread.
 */
public final class AdsManager {

    static final class AdBreak {
        final float offset;
        final String mediaUrl;
        boolean played;

        AdBreak(float offset, String mediaUrl) {
            this.offset = offset;
            this.mediaUrl = mediaUrl;
        }
    }

    private static final long POLL_MS = 250L;

    private final AdDisplayContainer container;
    private final ContentProgressProvider contentProgressProvider;
    private final List<AdBreak> breaks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private AdBreak current;
    private boolean started;
    private boolean destroyed;
    private boolean allCompleted;

    /**
     * Only end and error reports do anything here. Play, pause and resume reports from the ad
     * player are ignored, so this stub never sends PAUSED or RESUMED events. The IMA SDK sends
     * those events when a custom ad player reports a pause or a resume.
     */
    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onEnded() {
            if (current != null) {
                finishBreak();
            }
        }

        @Override
        public void onError() {
            if (current != null) {
                AdErrorEvent event = new AdErrorEvent(new AdError("Ad playback failed: " + current.mediaUrl, null));
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(event);
                }
                finishBreak();
            }
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            if (current == null && contentProgressProvider != null) {
                VideoProgressUpdate progress = contentProgressProvider.getContentProgress();
                if (progress != null && progress != VideoProgressUpdate.VIDEO_TIME_NOT_READY) {
                    AdBreak due = null;
                    for (AdBreak adBreak : breaks) {
                        if (!adBreak.played && adBreak.offset > 0 && adBreak.offset <= progress.getCurrentTime()) {
                            if (due != null) {
                                due.played = true;
                            }
                            due = adBreak;
                        }
                    }
                    if (due != null) {
                        playBreak(due);
                    }
                }
            }
            handler.postDelayed(this, POLL_MS);
        }
    };

    AdsManager(AdDisplayContainer container, ContentProgressProvider contentProgressProvider, List<AdBreak> breaks) {
        this.container = container;
        this.contentProgressProvider = contentProgressProvider;
        this.breaks = breaks;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        this.errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        this.errorListeners.remove(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        this.eventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        this.eventListeners.remove(listener);
    }

    public void init() {
        if (this.container != null && this.container.getPlayer() != null) {
            this.container.getPlayer().addCallback(this.callback);
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    fire(AdEvent.AdEventType.LOADED);
                }
            }
        });
    }

    public void start() {
        if (this.started || this.destroyed) {
            return;
        }
        this.started = true;
        for (AdBreak adBreak : this.breaks) {
            if (!adBreak.played && adBreak.offset == 0f) {
                playBreak(adBreak);
                break;
            }
        }
        this.handler.postDelayed(this.poll, POLL_MS);
    }

    public void pause() {
        VideoAdPlayer player = player();
        if (this.current != null && player != null) {
            player.pauseAd();
        }
    }

    public void resume() {
        VideoAdPlayer player = player();
        if (this.current != null && player != null) {
            player.resumeAd();
        }
    }

    public void destroy() {
        this.destroyed = true;
        this.handler.removeCallbacksAndMessages(null);
        VideoAdPlayer player = player();
        if (player != null) {
            if (this.current != null) {
                player.stopAd();
            }
            player.removeCallback(this.callback);
        }
        this.current = null;
    }

    /** Offsets in seconds; 0 is the pre-roll and -1 the post-roll. */
    public List<Float> getAdCuePoints() {
        List<Float> cuePoints = new ArrayList<>(this.breaks.size());
        for (AdBreak adBreak : this.breaks) {
            cuePoints.add(adBreak.offset);
        }
        return cuePoints;
    }

    void onContentComplete() {
        if (this.destroyed) {
            return;
        }
        this.handler.removeCallbacks(this.poll);
        for (AdBreak adBreak : this.breaks) {
            if (!adBreak.played && adBreak.offset < 0f) {
                if (this.current == null) {
                    playBreak(adBreak);
                }
                return;
            }
        }
        if (this.current == null) {
            completeAll();
        }
    }

    private void playBreak(AdBreak adBreak) {
        VideoAdPlayer player = player();
        adBreak.played = true;
        if (player == null) {
            return;
        }
        this.current = adBreak;
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.loadAd(adBreak.mediaUrl);
        player.playAd();
        fire(AdEvent.AdEventType.STARTED);
    }

    private void finishBreak() {
        boolean postRoll = this.current.offset < 0f;
        this.current = null;
        VideoAdPlayer player = player();
        if (player != null) {
            player.stopAd();
        }
        fire(AdEvent.AdEventType.COMPLETED);
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        boolean remaining = false;
        for (AdBreak adBreak : this.breaks) {
            remaining |= !adBreak.played;
        }
        if (postRoll || !remaining) {
            completeAll();
        }
    }

    private void completeAll() {
        if (!this.allCompleted) {
            this.allCompleted = true;
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }

    private VideoAdPlayer player() {
        return this.container != null ? this.container.getPlayer() : null;
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : this.eventListeners) {
            listener.onAdEvent(event);
        }
    }
}
