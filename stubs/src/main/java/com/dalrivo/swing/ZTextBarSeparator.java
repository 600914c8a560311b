/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A title bar: a label on a gradient background, and components added after it
 * (constraint "After", BorderLayout.AFTER_LINE_ENDS).
 */
public class ZTextBarSeparator extends JPanel {
	/** The component showing the title */
	protected JComponent label;
	private Color gradientFrom;
	private Color gradientTo;

	public ZTextBarSeparator(String text) {
		this(new JLabel(text));
		label.setFont(label.getFont().deriveFont(Font.BOLD));
	}

	public ZTextBarSeparator(JComponent labelComp) {
		super(new BorderLayout(5, 0));
		label = labelComp;
		label.setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		add(label, BorderLayout.BEFORE_LINE_BEGINS);
	}

	/** Sets the background gradient, painted from left to right */
	public void setBackgroundGradient(Color from, Color to) {
		gradientFrom = from;
		gradientTo = to;
		repaint();
	}

	/** Sets the title text */
	public void setLabel(String text) {
		if (label instanceof JLabel) ((JLabel) label).setText(text);
		else if (label instanceof AbstractButton) ((AbstractButton) label).setText(text);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (gradientFrom == null || gradientTo == null) {
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, gradientFrom, getWidth(), 0, gradientTo));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
