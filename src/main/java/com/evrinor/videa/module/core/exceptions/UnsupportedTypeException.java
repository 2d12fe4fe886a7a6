package com.evrinor.videa.module.core.exceptions;

/**
 * Thrown when no registered generator supports the type a config entry names.
 */
public class UnsupportedTypeException extends InvalidConfigurationException {

	public UnsupportedTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
