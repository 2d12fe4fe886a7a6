package com.evrinor.videa.module.core.components.containers.screens;

import android.content.Context;
import android.os.Parcelable;

import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;

/**
 * An interface designed to provide an object to use for bindings for a screen through parent inspection.
 */
public interface ScreenNavigationBindableResolver extends Parcelable
{
    /*
     *  PUBLIC INTERFACE METHODS
     */
    
    /**
     * Resolves a source to use for a binding, based on the given parent Bindable.
     * 
     * @param context The context to potentially base resolution upon
     * @param parentBindable The parent Bindable associated with the current component being resolved
     * 
     * @return The Bindable context to use for a binding.
     * @throws InterruptedException if interrupted while waiting for the binding to resolve
     * @throws InvalidConfigurationException if the binding cannot be resolved from the configuration
     */
    Bindable resolve(final Context context, final Bindable parentBindable) throws InterruptedException, InvalidConfigurationException;
}
