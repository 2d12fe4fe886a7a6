package com.evrinor.videa.module.core.components.containers.selector;

import android.util.Pair;

import com.evrinor.videa.module.core.databinding.Bindable;

/**
 * Listener type for handling item selection within a Selector.
 *
 * @see AbstractSelector
 */
interface EntrySelectionListener
{
	/**
	 * Called when the selection state of a specific entry has been changed, typically meaning it has been activated for the first time.
	 * @param entry The entry that has been selected.
	 */
	void onEntrySelected(final Pair<String, Bindable> entry);
}
