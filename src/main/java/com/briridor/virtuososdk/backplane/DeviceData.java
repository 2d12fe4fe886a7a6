/*
 * Pairs a backplane device with two sets of storage and battery settings: base values and local
 * overrides. fromSettings fills only the overrides from a Settings object, so the base values keep
 * the marker -1000; they are set only when reading from a Parcel. Setters change only the
 * overrides and clamp negative input, while the reset methods put an override back to -1000, or
 * null for the path. The whole object, including its Device, travels as a Parcelable whose read
 * and write orders must match.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.IBackplaneDeviceData;

public class DeviceData implements IBackplaneDeviceData {

	/**
	 * Rebuilds a DeviceData through the Parcel constructor, which reads the fields in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<IBackplaneDeviceData> CREATOR = new Parcelable.Creator<IBackplaneDeviceData>() {
		@Override
		public IBackplaneDeviceData createFromParcel(Parcel source) {
			return new DeviceData(source);
		}

		@Override
		public IBackplaneDeviceData[] newArray(int size) {
			return new DeviceData[size];
		}
	};

	/**
	 * -1000 marks a value that has not been filled; no setter writes these four fields, only
	 * readFromParcel does.
	 */
	long headroom = -1000;
	long maxStorage = -1000;
	long cellQuota = -1000;
	double batteryThreshold = -1000;

	/**
	 * Overrides also start at -1000; the setters clamp negatives to 0 or -1, so after a setter
	 * call an override is never -1000.
	 */
	long overriddenHeadroom = -1000;
	long overriddenMaxStorage = -1000;
	long overriddenCellQuota = -1000;
	double overriddenBatteryThreshold = -1000;
	
	String destinationPath = null;
	String overriddenDestinationPath = null;
	
	Device device = null;
	
	private DeviceData() {}
	DeviceData(Parcel source) {
    	readFromParcel(source);
    }
	
	/**
	 * Copies the Settings values directly, without the clamping the setters apply, so a negative
	 * value from Settings is kept as it is.
	 */
	public static DeviceData fromSettings(Settings settings, Device device) {
		DeviceData dd = new DeviceData();
		dd.device = device;
		dd.overriddenHeadroom = settings.getHeadroom();
		dd.overriddenMaxStorage = settings.getMaxStorageAllowed();
		dd.overriddenCellQuota = settings.getCellularDataQuota();
		dd.overriddenBatteryThreshold = settings.getBatteryThreshold();
		dd.overriddenDestinationPath = settings.getDestinationPath();
		return dd;
	}

	@Override
	public IBackplaneDevice device() {
		return this.device;
	}
	
	@Override
	public long headroom() {
		return headroom;
	}

	@Override
	public long maxstorage() {
		return maxStorage;
	}

	@Override
	public long cellQuota() {
		return cellQuota;
	}

	@Override
	public double batteryThreshold() {
		return batteryThreshold;
	}
	
	@Override
	public String destinationPath() {
		return destinationPath;
	}

	@Override
	public long overriddenHeadroom() {
		return overriddenHeadroom;
	}

	@Override
	public long overriddenMaxstorage() {
		return overriddenMaxStorage;
	}

	@Override
	public long overriddenCellQuota() {
		return overriddenCellQuota;
	}

	@Override
	public double overriddenBatteryThreshold() {
		return overriddenBatteryThreshold;
	}
	
	@Override
	public String overriddenDestinationPath() {
		return overriddenDestinationPath;
	}

	@Override
	public void setHeadroom(long headroom) {
		if (headroom < 0) {
			// negative headroom is stored as 0.
			headroom = 0;
		}
		overriddenHeadroom = headroom;
	}

	/**
	 * For example setMaxStorage(-5) stores -1 and setMaxStorage(0) stores 0; headroom, by
	 * contrast, maps negatives to 0.
	 */
	@Override
	public void setMaxStorage(long quota) {
		if (quota < 0) {
			// negative max storage quota is stored as -1.
			quota = -1;
		}
		overriddenMaxStorage = quota;
	}

	@Override
	public void setCellQuota(long quota) {
		if (quota < 0) {
			// negative cell quota is stored as -1.
			quota = -1;
		}
		overriddenCellQuota = quota;
	}

	@Override
	public void setBatteryThreshold(double batteryThreshold) {
		if (batteryThreshold < 0) {
			// negative battery threshold is stored as 0.
			batteryThreshold = 0;
		}
		overriddenBatteryThreshold = batteryThreshold;
	}

	@Override
	public void setDestinationPath(String path) {
		// Null and empty both become "/", so this setter never leaves the override null; only
		// resetDestinationPath clears it.
		if (TextUtils.isEmpty(path)) {
			path = "/";
		}
		overriddenDestinationPath = path;
	}

	@Override
    public int describeContents() {
        return 0;
    }
	
	
	/**
	 * Order must mirror writeToParcel: device, two paths, four base values, then four overrides; a
	 * mismatch misreads every following field.
	 */
	protected void readFromParcel(Parcel source) {
		// Passing Device's class loader lets the nested object be rebuilt through Device.CREATOR.
		device = (Device) source.readParcelable(Device.class.getClassLoader());
		destinationPath = (String)readStringProperty(source);
		overriddenDestinationPath = (String)readStringProperty(source);
 
		headroom = source.readLong();
		maxStorage = source.readLong();
		cellQuota = source.readLong();
		batteryThreshold = source.readDouble();

		overriddenHeadroom = source.readLong();
		overriddenMaxStorage = source.readLong();
		overriddenCellQuota = source.readLong();
		overriddenBatteryThreshold = source.readDouble();

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable stores the class name ahead of the data so readParcelable can find
		// Device.CREATOR; a null device is written as null and read back as null.
		dest.writeParcelable(device, 0);
		writeStringProperty(dest, destinationPath);
		writeStringProperty(dest, overriddenDestinationPath);

		dest.writeLong(headroom);
		dest.writeLong(maxStorage);
		dest.writeLong(cellQuota);
		dest.writeDouble(batteryThreshold);
		
		dest.writeLong(overriddenHeadroom);
		dest.writeLong(overriddenMaxStorage);
		dest.writeLong(overriddenCellQuota);
		dest.writeDouble(overriddenBatteryThreshold);
	}
	
	/**
	 * Same encoding as Device: null is written as "null", and any letter case of "null" reads back
	 * as null.
	 */
	public void writeStringProperty(Parcel dest, String value) {
		dest.writeString(value == null ? "null" : value);
	}
	public String readStringProperty(Parcel source) {
		String value = source.readString();
		if ("null".equalsIgnoreCase(value)) {
			value = null;
		}
		return value;
	}

	/**
	 * Restores the -1000 marker the field starts with, undoing setHeadroom.
	 */
	@Override
	public void resetHeadroom() {
		overriddenHeadroom = -1000;
	}
	
	@Override
	public void resetMaxStorage() {
		overriddenMaxStorage = -1000;
	}
	
	@Override
	public void resetCellQuota() {
		overriddenCellQuota = -1000;
	}
	
	@Override
	public void resetBatteryThreshold() {
		overriddenBatteryThreshold = -1000;
	}
	
	@Override
	public void resetDestinationPath(String path) {
		// clears the override; the argument is not used.
		overriddenDestinationPath = null;
	}
}
