package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;
import android.os.Parcelable;

/**
 * An analytics event as the SDK stores and uploads it.
 */
public interface IVirtuosoEvent extends Parcelable {

	String eventid();

	/**
	 * @return the time of the event in milliseconds
	 */
	long timestamp();

	String name();

	String bearer();

	String assetId();

	String stringData();

	long numericData();

	boolean custom();

	boolean hasNumericData();

	String provider();

	/**
	 * Stores the event through the provider of the application.
	 */
	boolean save(Context context);
}
