/*
 * Declares the internal, writable side of an asset. It joins the client IAsset and IEngVIdentifier
 * views and adds setters and getters for download status, sizes, counts, timing, and the pending,
 * auto-created and subscribed flags. getContentValues exports the fields as an Android
 * ContentValues set.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;

import com.briridor.virtuososdk.client.IAsset;

public interface IEngVAsset extends IAsset, IEngVIdentifier {

    void setFeedUuid(String uuid);
    void setErrorCount(long count);
    void setAssetId(String assetId);
    void setDownloadStatus(int status);
    void setCurrentSize(double current);
    void setExpectedSize(double size);
    void setContentLength(double size);
    void setRetryCount(int count);
    void setFirstPlayTime(long time);
    void setCompletionTime(long time);
    void setPending(boolean pending);
    void setAutoCreated(boolean state);
    boolean autoCreated();
    boolean subscribed();
    void setSubscribed(boolean state);
    boolean isPending();
    int getContentState();
    String customHeaderString();
    void setContentState(int state);
    int retryCount();
    String feedUuid();
    void setStatusCode(int statusCode);

    ContentValues getContentValues();
}
