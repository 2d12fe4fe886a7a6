// Stand-in for the Google IMA SDK (v3 API shape): written from the calls in this project; a plain ad service.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the ad tag it is given as a VMAP-like document: each AdBreak element has a timeOffset
 * ("start", "end" or HH:MM:SS[.mmm]) and its ad is the first MediaFile URL inside it; breaks
 * without one are left out. The listeners are called on the main thread.
 */
public final class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private AdsManager adsManager;

    AdsLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        this.errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        this.errorListeners.remove(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        this.loadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        this.loadedListeners.remove(listener);
    }

    public void requestAds(final AdsRequest request) {
        new Thread("AdsLoader") {
            @Override
            public void run() {
                try {
                    final List<AdsManager.AdBreak> breaks = readBreaks(request.getAdTagUrl());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adsManager = new AdsManager(request.getAdDisplayContainer(), request.getContentProgressProvider(), breaks);
                            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(adsManager);
                            for (AdsLoadedListener listener : loadedListeners) {
                                listener.onAdsManagerLoaded(event);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdErrorEvent event = new AdErrorEvent(new AdError("Failed to load ad tag: " + request.getAdTagUrl(), e));
                            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                                listener.onAdError(event);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /** Tells the manager of the last request that the content has ended, so it plays the post-roll. */
    public void contentComplete() {
        if (this.adsManager != null) {
            this.adsManager.onContentComplete();
        }
    }

    private List<AdsManager.AdBreak> readBreaks(String adTagUrl) throws Exception {
        Uri uri = Uri.parse(adTagUrl);
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != 200) {
                throw new FileNotFoundException("Response code " + connection.getResponseCode() + " for " + adTagUrl);
            }
            in = connection.getInputStream();
        } else {
            in = this.context.getContentResolver().openInputStream(uri);
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<AdsManager.AdBreak> breaks = new ArrayList<>();
            Float offset = null;
            String media = null;
            // Only AdBreak time offsets and MediaFile URLs nested in the break are read; a VMAP
            // break that points to its VAST through AdTagURI, and VAST wrappers, give no ad here,
            // whereas the real SDK follows them.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (name != null && name.indexOf(':') >= 0) {
                    name = name.substring(name.indexOf(':') + 1);
                }
                if (event == XmlPullParser.START_TAG && "AdBreak".equals(name)) {
                    offset = parseOffset(parser.getAttributeValue(null, "timeOffset"));
                    media = null;
                } else if (event == XmlPullParser.START_TAG && "MediaFile".equals(name) && offset != null && media == null) {
                    media = parser.nextText().trim();
                } else if (event == XmlPullParser.END_TAG && "AdBreak".equals(name)) {
                    if (offset != null && media != null && !media.isEmpty()) {
                        breaks.add(new AdsManager.AdBreak(offset, media));
                    }
                    offset = null;
                }
            }
            return breaks;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Float parseOffset(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        if ("start".equalsIgnoreCase(value)) {
            return 0f;
        }
        if ("end".equalsIgnoreCase(value)) {
            return -1f;
        }
        // VMAP also defines n% and #n offsets; they give null here, so such breaks are dropped.
        String[] parts = value.split(":");
        if (parts.length != 3) {
            return null;
        }
        try {
            return Integer.parseInt(parts[0]) * 3600f + Integer.parseInt(parts[1]) * 60f + Float.parseFloat(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
