package com.dalrivo.melmera.Compute;

/**
 * Raised when an element (entry, tag...) cannot be read from the archive.
 * Unchecked: clTag.readFromDb and the saved-search converters throw it without declaring it.
 */
public class ElementNotFoundException extends RuntimeException {

	public ElementNotFoundException(String message) {
		super(message);
	}

	public ElementNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString(), as in RuntimeException(Throwable).
	 */
	public ElementNotFoundException(Throwable cause) {
		super(cause);
	}
}
