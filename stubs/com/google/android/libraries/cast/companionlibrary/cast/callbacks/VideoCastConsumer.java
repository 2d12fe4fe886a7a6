// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public interface VideoCastConsumer {

    void onConnected();

    void onDisconnected();

    void onConnectionFailed(ConnectionResult result);

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationConnectionFailed(int errorCode);

    void onApplicationDisconnected(int errorCode);

    void onRemoteMediaPlayerStatusUpdated();

    void onRemoteMediaPlayerMetadataUpdated();

    void onMediaLoadResult(int statusCode);

    void onCastAvailabilityChanged(boolean castPresent);
}
