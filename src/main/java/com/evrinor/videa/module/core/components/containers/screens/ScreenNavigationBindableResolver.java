package com.evrinor.videa.module.core.components.containers.screens;

import android.content.Context;
import android.os.Parcelable;

import com.evrinor.videa.module.core.databinding.Bindable;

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
     */
    Bindable resolve(final Context context, final Bindable parentBindable);
}
