package com.briridor.virtuososdk.internal.interfaces;

/**
 * Settings that can go back to their defaults.
 */
public interface IResettable {

	IPersistable reset();
}
