/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

import com.jidesoft.hints.ListDataIntelliHints;

/**
 * A text field editing a list of items, written as their texts separated by ";".
 * The text is read back on Enter and when the field loses the focus: each part names a known item
 * (one of the list or of the source items, case ignored); an unknown name is dropped, or, if unknown
 * items are allowed, created by the factory (right away with auto-create, else once the user agrees).
 * Typing completes the current part with the source items.
 * Listeners are told of each item created, added or removed.
 * @param <T> the type of the items
 */
public class ZTagField<T> extends JTextField {
	private static final String SEPARATOR = ";";

	private final StringBasedFactory<T> factory;
	private final List<T> items = new ArrayList<>();
	private List<T> sourceItems = new ArrayList<>();
	private final EventListenerList listeners = new EventListenerList();
	private final Hints hints;
	private boolean allowNullItem;
	private boolean allowUnknownItems;
	private boolean autoCreate;

	public ZTagField(StringBasedFactory<T> factory) {
		this.factory = factory;
		hints = new Hints();
		addActionListener(e -> commitText(Collections.emptyList()));
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) commitText(Collections.emptyList());
			}
		});
	}

	public void addActionItemListener(ItemActionListener<T> listener) {
		listeners.add(ItemActionListener.class, listener);
	}

	/** @param allow true if the list may hold null items (an empty part of the text) */
	public void setAllowNullItem(boolean allow) {
		allowNullItem = allow;
	}

	/** @param allow true if names of unknown items may be turned into new items by the factory */
	public void setAllowUnknownItems(boolean allow) {
		allowUnknownItems = allow;
	}

	/** @param auto true to create unknown items without asking the user */
	public void setAutoCreate(boolean auto) {
		autoCreate = auto;
	}

	/** @param sourceItems the known items, for reading the text and completing it */
	public void setSourceItems(Collection<T> sourceItems) {
		this.sourceItems = new ArrayList<>(sourceItems);
		hints.setCompletionList(this.sourceItems);
	}

	/** Replaces the items (listeners are not told) */
	public void setItems(T[] newItems) {
		items.clear();
		if (newItems != null)
			for (T item : newItems)
				if ((item != null || allowNullItem) && !items.contains(item)) items.add(item);
		refreshText();
	}

	public Object[] getItems() {
		return items.toArray();
	}

	public void addItem(T item) {
		if ((item == null && !allowNullItem) || items.contains(item)) return;
		items.add(item);
		refreshText();
		fireItemUpdated(item, ItemActionEvent.ADDED);
	}

	public void removeItem(T item) {
		if (!items.remove(item)) return;
		refreshText();
		fireItemUpdated(item, ItemActionEvent.REMOVED);
	}

	/**
	 * Puts an item in place of a part of the text, then reads the text back.
	 * @param pos the part's position (see {@link #convertCaretPositionToTagPosition(int)}), past the end to append
	 */
	public void setItem(int pos, T item) {
		List<String> parts = new ArrayList<>(Arrays.asList(getText().split(SEPARATOR, -1)));
		String text = (item == null ? "" : item.toString());
		if (pos < parts.size()) parts.set(pos, text);
		else parts.add(text);
		setTextQuietly(String.join(SEPARATOR, parts));
		commitText(item == null ? Collections.emptyList() : Collections.singletonList(item));
	}

	/** @return the position of the text part holding the caret position */
	public int convertCaretPositionToTagPosition(int caret) {
		String text = getText();
		int pos = 0;
		for (int i = 0; i < Math.min(caret, text.length()); i++)
			if (text.charAt(i) == SEPARATOR.charAt(0)) pos++;
		return pos;
	}

	/** Reads the items back from the text, then tells the listeners of the changes */
	private void commitText(Collection<T> known) {
		List<T> read = new ArrayList<>();
		List<T> created = new ArrayList<>();
		for (String part : getText().split(SEPARATOR)) {
			String name = part.trim();
			T item = null;
			if (!name.isEmpty()) {
				item = find(name, known, items, sourceItems);
				if (item == null && allowUnknownItems && (autoCreate || JOptionPane.showConfirmDialog(this,
						"Create \"" + name + "\"?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
					item = factory.createByString(name);
					if (item != null) created.add(item);
				}
			}
			if ((item != null || (name.isEmpty() && allowNullItem)) && !read.contains(item)) read.add(item);
		}
		List<T> old = new ArrayList<>(items);
		items.clear();
		items.addAll(read);
		refreshText();
		for (T item : old)
			if (!items.contains(item)) fireItemUpdated(item, ItemActionEvent.REMOVED);
		for (T item : read)
			if (!old.contains(item))
				fireItemUpdated(item, created.contains(item) ? ItemActionEvent.CREATED : ItemActionEvent.ADDED);
	}

	@SafeVarargs
	private static <T> T find(String name, Collection<T>... places) {
		for (Collection<T> place : places)
			for (T item : place)
				if (item != null && name.equalsIgnoreCase(item.toString())) return item;
		return null;
	}

	private void refreshText() {
		setTextQuietly(items.stream().map(i -> (i == null ? "" : i.toString())).collect(Collectors.joining(SEPARATOR + " ")));
	}

	/** Sets the text without popping the completion up */
	private void setTextQuietly(String text) {
		hints.setHintsEnabled(false);
		setText(text);
		hints.setHintsEnabled(true);
	}

	@SuppressWarnings("unchecked")
	private void fireItemUpdated(T item, int type) {
		ItemActionEvent<T> event = new ItemActionEvent<>(this, item, type);
		for (ItemActionListener<T> l : listeners.getListeners(ItemActionListener.class))
			l.itemUpdated(event);
	}

	/** Completes the text part being typed with the source items */
	private class Hints extends ListDataIntelliHints<T> {
		Hints() {
			super(ZTagField.this, new ArrayList<T>());
		}

		@Override
		protected Object getContext() {
			int caret = getCaretPosition();
			String text = getText();
			return text.substring(text.lastIndexOf(SEPARATOR.charAt(0), caret - 1) + 1, caret).trim();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void acceptHint(Object hint) {
			setItem(convertCaretPositionToTagPosition(getCaretPosition()), (T) hint);
		}
	}
}
