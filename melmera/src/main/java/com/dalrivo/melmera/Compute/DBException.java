package com.dalrivo.melmera.Compute;

/**
 * Raised when the archive cannot be brought to the expected state (update, downgrade, scripts).
 */
public class DBException extends Exception {

	public DBException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
