package com.briridor.virtuososdk.client;

/**
 * Raised when a backplane request cannot be made.
 */
public class BackplaneException extends Exception {

	private static final long serialVersionUID = 1L;

	public BackplaneException(String message) {
		super(message);
	}
}
