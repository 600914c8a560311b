/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Builds an {@link ExtendedTooltip} for a component (the name's typo is the callers').
 */
public class ExtendedTootlipBuilder {
	final JComponent component;
	int delay = ToolTipManager.sharedInstance().getInitialDelay();
	Function<MouseEvent, String> completion = e -> null;
	boolean merge;

	public ExtendedTootlipBuilder(JComponent component) {
		this.component = component;
	}

	/** @param delay the time (ms) the mouse must rest before the tooltip shows */
	public ExtendedTootlipBuilder setDelay(int delay) {
		this.delay = delay;
		return this;
	}

	/** @param completion gives the tooltip text for the mouse position (null: no tooltip); it may be slow */
	public ExtendedTootlipBuilder setCompletion(Function<MouseEvent, String> completion) {
		this.completion = completion;
		return this;
	}

	/** @param merge true to show the component's own tooltip above the completion's text */
	public ExtendedTootlipBuilder setMerge(boolean merge) {
		this.merge = merge;
		return this;
	}

	public ExtendedTooltip build() {
		return new ExtendedTooltip(this);
	}
}
