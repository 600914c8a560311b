package com.dalrivo.melmera.Compute;

/**
 * Raised when an element (entry, tag...) cannot be read from the archive.
 */
public class ElementNotFoundException extends Exception {

	public ElementNotFoundException(String message) {
		super(message);
	}

	public ElementNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public ElementNotFoundException(Throwable cause) {
		super(cause);
	}
}
