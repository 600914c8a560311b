/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * A tooltip whose text is computed from the mouse position, only once the mouse rested for the delay,
 * optionally merged with the component's own tooltip. Built with {@link ExtendedTootlipBuilder}.
 */
public class ExtendedTooltip extends MouseAdapter {
	private final JComponent component;
	private final Function<MouseEvent, String> completion;
	private final boolean merge;
	private final Timer timer;
	private MouseEvent lastEvent;
	private Popup popup;

	ExtendedTooltip(ExtendedTootlipBuilder builder) {
		component = builder.component;
		completion = builder.completion;
		merge = builder.merge;
		timer = new Timer(builder.delay, e -> show());
		timer.setRepeats(false);
	}

	/** Makes the tooltip follow the mouse over its component */
	public static void install(ExtendedTooltip tooltip) {
		tooltip.component.addMouseListener(tooltip);
		tooltip.component.addMouseMotionListener(tooltip);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		hide();
		lastEvent = e;
		timer.restart();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		timer.stop();
		hide();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		timer.stop();
		hide();
	}

	private void show() {
		if (lastEvent == null || !component.isShowing()) return;
		String text = completion.apply(lastEvent);
		if (merge) {
			String own = component.getToolTipText(lastEvent);
			if (own != null) text = (text == null ? own : "<html>" + stripHtml(own) + "<br>" + escape(text) + "</html>");
		}
		if (text == null) return;
		JToolTip tip = component.createToolTip();
		tip.setTipText(text);
		Point p = lastEvent.getLocationOnScreen();
		popup = PopupFactory.getSharedInstance().getPopup(component, tip, p.x, p.y + 20);
		popup.show();
	}

	private void hide() {
		if (popup != null) popup.hide();
		popup = null;
	}

	private static String stripHtml(String text) {
		return text.replaceAll("(?i)</?html>", "");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
