package com.evrinor.videa.module.core.tracking;

import android.content.Context;
import android.os.Bundle;

import com.evrinor.videa.module.core.databinding.DataBinder;

/**
 * This interface defines the functionality required for implementation of an implicit event, and
 * the ability to have the event processed/tracked along with the custom event name and additional
 * metadata.
 */
public interface BundleHandler
{
	/**
	 * Gets the ID of the event name that is considered applicable to trigger the handler.
	 * 
	 * @return The {@link String} value.
	 */
	String getEventName();
	
	/**
	 * Method required for handling of an implicit event, including the specific bundle of data
	 * that was originally provided.
	 * 
	 * @param context The software {@link Context} available to the app.
	 * @param binder The {@link DataBinder} that is providing access to data for the event.
	 * @param bundle The {@link Bundle} that provides additional information about the event
	 * that occurred.
	 */
	void handle(final Context context, final DataBinder binder, final Bundle bundle);
}
