package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

/**
 * A status report of the download engine.
 */
public interface IVirtuosoDownloadEngineStatus extends Parcelable {

	/**
	 * @return one of Common.EngineStatus
	 */
	int status();
}
