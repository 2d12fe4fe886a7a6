/*
 * Describes one device of the user as the backplane records it, as a Parcelable: its ids,
 * nickname, model, versions, sync and change times, and a readable and settable download flag.
 */
package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import java.util.Date;

/**
 * A device registered with the backplane for the user.
 */
public interface IBackplaneDevice extends Parcelable {

	String id();

	String externalId();

	String nickname();

	boolean downloadEnabled();

	void setDownloadEnabled(boolean enabled);

	boolean isCurrentDevice();

	String deviceModel();

	String deviceProtocol();

	String clientVersion();

	String deviceVersion();

	Date lastSync();

	Date lastModified();
}
