/*
 * Declares a parcelable view of one device's download limits and destination path: for each
 * setting a plain getter, an overridden getter, a setter and a reset, so the whole set can be
 * written to a Parcel and passed along.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

/**
 * The storage settings of a backplane device, with the values the device overrides.
 */
public interface IBackplaneDeviceData extends Parcelable {

	IBackplaneDevice device();

	long headroom();

	long maxstorage();

	long cellQuota();

	double batteryThreshold();

	String destinationPath();

	long overriddenHeadroom();

	long overriddenMaxstorage();

	long overriddenCellQuota();

	double overriddenBatteryThreshold();

	String overriddenDestinationPath();

	void setHeadroom(long headroom);

	void setMaxStorage(long quota);

	void setCellQuota(long quota);

	void setBatteryThreshold(double batteryThreshold);

	void setDestinationPath(String path);

	void resetHeadroom();

	void resetMaxStorage();

	void resetCellQuota();

	void resetBatteryThreshold();

	/**
	 * Unlike the other resets, this one takes a path.
	 */
	void resetDestinationPath(String path);
}
