package com.dalrivo.melmera.Compute;

/**
 * Reordering these constants changes their ordinal values, which any ordinal-based storage would
 * depend on.
 */
public enum TriggerStrategy {
	DELAY,   // wait before triggering
	IMMEDIATE, // trigger now
	BYPASS,    // do not trigger
}
