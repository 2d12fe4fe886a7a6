package com.evrinor.videa.module.core.tracking;

import android.content.Context;

import com.evrinor.videa.module.core.components.actions.EventAction;
import com.evrinor.videa.module.core.databinding.DataBinder;

/**
 * This interface defines the functionality required for implementation of a component action bound
 * event.
 */
public interface ComponentHandler
{
	/**
	 * Gets the ID of the component this handler is bound to.
	 * 
	 * @return The {@link String} value.
	 */
	String getComponentId();
	
	/**
	 * Handles the event for the bound component.
	 * 
	 * @param context The software {@link Context} available to the app.
	 * @param binder The {@link DataBinder} that is providing access to data for the event.
	 * @param action The triggering {@link EventAction}.
	 */
	void bind(final Context context, final DataBinder binder, final EventAction action);
}
