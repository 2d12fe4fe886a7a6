package com.briridor.virtuososdk.exceptions;

/**
 * Raised when content or a request uses something the SDK does not support.
 */
public class UnsupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedException(String message) {
		super(message);
	}
}
