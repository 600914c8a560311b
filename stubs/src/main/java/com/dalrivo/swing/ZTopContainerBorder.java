/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A border holding a component above the content of a container (see {@link #installe(JComponent)}):
 * the component is a real child of the container, laid out in the border's top area, a line under it.
 */
public class ZTopContainerBorder implements Border {
	private static final int GAP = 4;
	private final JComponent component;

	public ZTopContainerBorder(JComponent component) {
		this.component = component;
	}

	/**
	 * Puts the border around the target and the component in it. The target's layout keeps
	 * laying out its other children, inside the border.
	 */
	public void installe(JComponent target) {
		target.setBorder(BorderFactory.createCompoundBorder(this, target.getBorder()));
		target.setLayout(new TopLayout(target.getLayout()));
		target.add(component);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return new Insets(component.getPreferredSize().height + 2 * GAP + 1, 0, 0, 0);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color line = UIManager.getColor("Separator.foreground");
		g.setColor(line != null ? line : Color.GRAY);
		int lineY = y + component.getPreferredSize().height + GAP;
		g.drawLine(x, lineY, x + width - 1, lineY);
	}

	/** Lays the component out in the top area, and leaves the rest to the target's own layout */
	private class TopLayout implements LayoutManager2 {
		private final LayoutManager delegate;

		TopLayout(LayoutManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {
			if (comp != component && delegate != null) delegate.addLayoutComponent(name, comp);
		}

		@Override
		public void addLayoutComponent(Component comp, Object constraints) {
			if (comp == component || delegate == null) return;
			if (delegate instanceof LayoutManager2) ((LayoutManager2) delegate).addLayoutComponent(comp, constraints);
			else if (constraints instanceof String) delegate.addLayoutComponent((String) constraints, comp);
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			if (comp != component && delegate != null) delegate.removeLayoutComponent(comp);
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return (delegate != null ? delegate.preferredLayoutSize(parent) : component.getPreferredSize());
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return (delegate != null ? delegate.minimumLayoutSize(parent) : component.getMinimumSize());
		}

		@Override
		public Dimension maximumLayoutSize(Container target) {
			return (delegate instanceof LayoutManager2 ? ((LayoutManager2) delegate).maximumLayoutSize(target)
					: new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		}

		@Override
		public float getLayoutAlignmentX(Container target) {
			return (delegate instanceof LayoutManager2 ? ((LayoutManager2) delegate).getLayoutAlignmentX(target) : 0.5f);
		}

		@Override
		public float getLayoutAlignmentY(Container target) {
			return (delegate instanceof LayoutManager2 ? ((LayoutManager2) delegate).getLayoutAlignmentY(target) : 0.5f);
		}

		@Override
		public void invalidateLayout(Container target) {
			if (delegate instanceof LayoutManager2) ((LayoutManager2) delegate).invalidateLayout(target);
		}

		@Override
		public void layoutContainer(Container parent) {
			if (delegate != null) delegate.layoutContainer(parent);
			Insets in = parent.getInsets();
			component.setBounds(in.left, GAP, parent.getWidth() - in.left - in.right, component.getPreferredSize().height);
		}
	}
}
