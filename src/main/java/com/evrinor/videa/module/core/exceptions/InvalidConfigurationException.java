package com.evrinor.videa.module.core.exceptions;

/**
 * Thrown when a part of the config is missing or cannot be parsed. Checked, so every parse step
 * declares it.
 */
public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
