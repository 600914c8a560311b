/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.util.EventObject;

/**
 * An item was created, added or removed.
 * @param <T> the type of the items
 */
public class ItemActionEvent<T> extends EventObject {
	/** The item was created (from a text) and added */
	public static final int CREATED = 1;
	/** The item was added */
	public static final int ADDED = 2;
	/** The item was removed */
	public static final int REMOVED = 3;

	private final T item;
	private final int type;

	/**
	 * @param source the component
	 * @param item the item concerned
	 * @param type {@link #CREATED}, {@link #ADDED} or {@link #REMOVED}
	 */
	public ItemActionEvent(Object source, T item, int type) {
		super(source);
		this.item = item;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** @return the item created, added or removed */
	public T getNewItem() {
		return item;
	}
}
