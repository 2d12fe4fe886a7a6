/*
 * Declares the internal contract for an asset made of many segments, extending both the client
 * ISegmentedAsset and the writable IEngVAsset. An implementation is filled from an HLS or HSS
 * manifest through populate. It hands out IEngVirtuosoFileSegment objects for download and takes
 * their updates back through downloaderUpdateSegment, while keeping counts, sizes and file paths
 * on the asset.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentResolver;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.util.List;

public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset {
    /**
     * Retrieve all segments of the asset.
     *
     * @param context Application context if available
     * @return segments
     */
    List<ISegment> getAllSegments(Context context);

    void setValidatedFinalSize(double validatedFinalSize);

    void setCompletedCount(int completedCount);
    void setVideoCompletedCount(int videoCompletedCount);
    String playlistType();
    String version();
    String codecs();
    int getHeight();
    int getWidth();
    String getPlaybackManifest();
    int getCompletedCount(Context context);
    int getVideoCompletedCount();

    /**
     * Declared as a matching init and finalize pair for the download segment provider.
     */
    void initDownloadSegmentProvider();
    void finalizeDownloadSegmentProvider();

    boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment s);

    /**
     * Update the path of the file.
     *
     * @param context       Application context if available
     */
    void regenerateFilePath(ContentResolver cr, String contentFilter, Context context);


    /**
     * Two overloads select segments by a type given either as a String or as an int, narrowed
     * further by subtype.
     */
    List<ISegment> getSegmentsForTypes(Context context, String type, String subtype);
    List<ISegment> getSegmentsForTypes(Context context, int type, String subtype);

    void populate(IHlsManifest manifest, int totalSegments, String dir);

    /**
     * Unlike the HLS form, the HSS form also takes a separate count of video segments.
     */
    void populate(IHssManifest manifest,
                  int totalSegments,
                                                   int videoSegments,
                                                    String dir);


    boolean downloadEncryptionKeys();

    void removeSegments(ContentResolver cr);

    IEngVirtuosoFileSegment getNextDownloadSegment(Context ctx);

    List<IEngVirtuosoFileSegment> pendingFragments(Context ctx);

    void setLocalBaseDir(String localBaseDir);
}
