package com.evrinor.videa.module.core.exceptions;

/**
 * Thrown when some required permission has not been granted.
 */
public class PermissionsNotAvailableException extends RuntimeException {

	/**
	 * Constructor.
	 * @param message the detail message
	 */
	public PermissionsNotAvailableException(String message) {
		// Unchecked, so callers need not declare or catch it.
		super(message);
	}
}
