package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

/**
 *
 * Describes the state of the Virtuoso Engine to an interested client.
 *
 * Can be extended as necessary to add new types of status
 *
 */
public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus {
    /**
     * Defaults to 1 until setStatus is called; a parcelled instance takes its code from the parcel
     * instead.
     */
    private int statusCode = 1;
    private Bundle extraBundle = new Bundle();

    /**
     * Create a default VirtuosoEngineStatus
     */
    public VirtuosoEngineStatus () {
        super();
    }

    /**
     * Create from parcel.
     * @param p parcel to Unmarshall
     */
    public VirtuosoEngineStatus(Parcel p) {
        super();
        readFromParcel(p);
    }

    /**
     * Set the status of the engine
     * @param status the status to set
     */
    public void setStatus(int status) {
        statusCode = status;
    }
    /**
     * Make any extra status we have available
     * @param bundle the extra status bundle
     */
    public void setExtras(Bundle bundle) {
        extraBundle = bundle;
    }

    @Override
    public int status() {
        return statusCode;
    }

    public Bundle extras() {
        return extraBundle;
    }

    /**
     * True only for failure reasons 4 or 5. With no extras or no "failure_reason" key the reason
     * is -1, so this returns false.
     */
    public boolean blockedOnStorageOrHeadroom() {
        int reason = failureReason();
        return(reason == 4 || reason == 5);
    }

    public boolean blockedOnDownloadLimitReached() {
        int reason = failureReason();
        return(reason == 19);
    }

    /**
     * Returns -1 both when extras are null and when the key is absent.
     */
    public long maxDownloadSize() {
        if (extraBundle != null) {
            return extraBundle.getLong("max_download_size", -1);
        }
        return -1;
    }

    /**
     * Returns null when there are no extras or no "virtuoso_file" entry. A stored Parcelable that
     * is not an IIdentifier makes the cast throw ClassCastException.
     */
    public IIdentifier virtuosoFile() {
        IIdentifier result = null;
        if (extraBundle != null)
        {
            Parcelable  file = extraBundle.getParcelable("virtuoso_file");
            if (file != null) {
                result = (IIdentifier)file;
            }
        }
        return result;
    }

    public int failureReason() {
        if (extraBundle != null) {
           return  extraBundle.getInt("failure_reason",-1);
        }
        return -1;
    }

    /* Parcelable methods */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the same order writeToParcel writes: the int status, then the bundle. This
     * class's loader is passed so Parcelable extras such as "virtuoso_file" can be resolved.
     */
    protected void readFromParcel(Parcel p) {
        statusCode = p.readInt();
        extraBundle = p.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(statusCode);
        p.writeBundle(extraBundle);
    }

    /**
     * Typed on the interface so callers can unparcel an IVirtuosoDownloadEngineStatus, but it
     * always builds a VirtuosoEngineStatus.
     */
    public static final Creator<IVirtuosoDownloadEngineStatus> CREATOR = new Creator<IVirtuosoDownloadEngineStatus>() {
        @Override
        public IVirtuosoDownloadEngineStatus createFromParcel(Parcel p) {
            return new VirtuosoEngineStatus(p);
        }

        @Override
        public IVirtuosoDownloadEngineStatus[] newArray(int size) {
            return new VirtuosoEngineStatus[size];
        }
    };
}
