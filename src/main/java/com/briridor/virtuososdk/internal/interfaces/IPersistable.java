package com.briridor.virtuososdk.internal.interfaces;

/**
 * Settings that are written back to the provider.
 */
public interface IPersistable {

	void persist();

	/**
	 * Puts back the defaults and persists them.
	 */
	IPersistable reset();
}
