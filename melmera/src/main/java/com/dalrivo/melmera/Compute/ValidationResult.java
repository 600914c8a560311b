/*
 * Immutable pair of a criticity level and a message, both public final fields set once by the
 * constructor.
 */
package com.dalrivo.melmera.Compute;

public class ValidationResult {
	public final Criticity result;
	public final String message;
	
	/**
	 * @param pResult
	 * @param pMessage
	 */
	public ValidationResult(Criticity pResult, String pMessage) {
		result = pResult;
		message = pMessage;
	}
	
	public enum Criticity {
		SUCCESS,
		UNUSED,
		CRITICAL		
	}
}
