package com.evrinor.videa.module.core.components.containers.selector;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.evrinor.videa.module.core.databinding.Bindable;

import java.util.List;

/**
 * Listener type for handling load results in a Selector
 */
interface EntryLoadListener
{
	/**
	 * Called when the associated entry loading operation has completed, returning the results
	 *
	 * @param results The list of results associated with the operation itself
	 */
	void onEntries(final List<Pair<String, Bindable>> results);

	/**
	 * Called when the entry loading operation has failed, returning the error associated with the failure.
	 *
	 * @param error The error associated with the failure.
	 */
	void onError(@Nullable final Throwable error);
}
