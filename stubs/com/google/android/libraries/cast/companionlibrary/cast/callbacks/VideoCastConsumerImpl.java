// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public class VideoCastConsumerImpl implements VideoCastConsumer {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    @Override
    public void onApplicationConnectionFailed(int errorCode) {
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    @Override
    public void onMediaLoadResult(int statusCode) {
    }

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
    }
}
