/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.util.EventListener;

/**
 * Told when an item is created, added or removed.
 * @param <T> the type of the items
 */
public interface ItemActionListener<T> extends EventListener {
	void itemUpdated(ItemActionEvent<T> e);
}
