package com.dalrivo.melmera.Compute;

/**
 * Raised when a search cannot be turned into a valid query on the archive.
 */
public class InvalidQueryException extends Exception {
}
