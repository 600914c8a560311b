/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.dalrivo.melmera.Compute.Guitar;

public class InvalidChordException extends RuntimeException {

    public InvalidChordException() {
    }

    public InvalidChordException(String msg) {
        super(msg);
    }
}
