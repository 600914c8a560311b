/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

/**
 * A slider showing a progress (set by the program with setValue) that the user may move:
 * only the user's moves are told to the manual change listeners, once a drag is over.
 * While the user drags, the program's progress does not move the knob.
 */
public class ZProgressSlider extends JSlider {
	private final List<Consumer<ManualChangeEvent>> manualChangeListeners = new ArrayList<>();

	public ZProgressSlider(int min, int max) {
		super(min, max, min);
	}

	public void addManualChangeListener(Consumer<ManualChangeEvent> listener) {
		manualChangeListeners.add(listener);
	}

	@Override
	public void setValue(int n) {
		boolean manual = isUserEvent();
		if (!manual && getValueIsAdjusting()) return;
		super.setValue(n);
		if (manual && !getValueIsAdjusting()) fireManualChange();
	}

	@Override
	public void setValueIsAdjusting(boolean adjusting) {
		boolean wasAdjusting = getValueIsAdjusting();
		super.setValueIsAdjusting(adjusting);
		if (wasAdjusting && !adjusting) fireManualChange();
	}

	/** @return true if the event being dispatched is the user's mouse or key action on this slider */
	private boolean isUserEvent() {
		AWTEvent e = EventQueue.getCurrentEvent();
		return e instanceof InputEvent && e.getSource() == this;
	}

	private void fireManualChange() {
		ManualChangeEvent event = new ManualChangeEvent(this, getValue());
		for (Consumer<ManualChangeEvent> l : manualChangeListeners)
			l.accept(event);
	}

	/** The user moved the slider */
	public static class ManualChangeEvent extends ChangeEvent {
		private final int value;

		public ManualChangeEvent(ZProgressSlider source, int value) {
			super(source);
			this.value = value;
		}

		/** @return the value the user chose */
		public int getValue() {
			return value;
		}
	}
}
