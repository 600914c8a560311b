/*
 * Checked exception for a file that cannot be played, declared by itFilePlayer.play; its
 * constructors mirror Exception's.
 */
package com.dalrivo.melmera.Compute.analyzers;

public class NotPlayableFileException extends Exception{

    public NotPlayableFileException() {
    }

    public NotPlayableFileException(String message) {
	super(message);
    }

    public NotPlayableFileException(String message, Throwable cause) {
	super(message, cause);
    }

    public NotPlayableFileException(Throwable cause) {
	super(cause);
    }

}
