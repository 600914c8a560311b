/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

/**
 * Creates items from the text a user typed.
 * @param <T> the type of the items
 */
public interface StringBasedFactory<T> {
	/** @return the new item, or null if it could not be created */
	T createByString(String value);
}
