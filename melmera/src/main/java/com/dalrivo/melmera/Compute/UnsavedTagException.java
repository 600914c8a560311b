/*
 * Checked exception declaring no fields or constructors; only its type carries meaning.
 */
package com.dalrivo.melmera.Compute;

public class UnsavedTagException extends Exception {
}
