/*
 * Extends the client settings with a refresh, the battery threshold as an int, a download throttle
 * percentage, and a full reset.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISettings;

/**
 * Engine view of the settings.
 */
public interface IInternalSettings extends ISettings {

	ISettings refresh();

	int getBatteryThresholdAsInt();

	int getDownloadThrottle();

	ISettings setDownloadThrottle(int throttlePercent);

	ISettings resetAll();
}
