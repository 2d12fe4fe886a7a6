/*
 * Declares the internal, writable view of one segment of a segmented asset. It extends the client
 * ISegment with type, subtype, MIME type, sizes, status, paths, encryption fields and raw manifest
 * data, plus update and updatevalues for writing the segment's state back.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;

public interface IEngVirtuosoFileSegment extends ISegment {

    int getType();
    int getDuration();

    String getSubtype();
    void setSubtype(String subtype);
    String getMimeType();
    void setMimeType(String mimeType);

    /**
     * Completion can be read with isMarkedComplete and set either by flag through
     * setMarkedComplete or directly with markComplete.
     */
    boolean isMarkedComplete();

    void setType(int type);
    void setCurrentSize(double current);
    void setExpectedSize(double size);
    void setContentLength(double size);
    void setPending(boolean pending);
    void setStatusCode(int statusCode);
    void setDownloadStatus(int status);
    void setMarkedComplete(boolean complete);

    void setFilePath(String f);
    String internalFilePath();

    void markComplete();

    boolean isRawDataSegment();

    String getTemplatedSubtypeSub();

    String getTemplatedSubtypeSubTag();

    String encryptMethod();

    String encryptData();

    void setRemotePath(String remotePath);

    String getRawData();
    String getRawAttribs();
    String getRawTag();
    int getRawParent();
    int getRawId();

    boolean update(Context context, boolean add);
    ContentValues updatevalues(boolean completeSegment);

    void generateFilePath();
}
