/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer painting odd rows in an alternate colour, with an inner spacing around the cell content.
 * The colours set on it only last for the cell being rendered.
 */
public class ZTableCellRenderer extends DefaultTableCellRenderer {
	private static Color alternateColor;
	private static Border innerSpacing = BorderFactory.createEmptyBorder();

	/** Sets the background of the odd rows of all these renderers (null: no alternate colour) */
	public static void setAlternateColor(Color color) {
		alternateColor = color;
	}

	/** Sets the space kept around the cell content of all these renderers */
	public static void setInnerCellSpacing(int top, int left, int bottom, int right) {
		innerSpacing = BorderFactory.createEmptyBorder(top, left, bottom, right);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// DefaultTableCellRenderer keeps a colour set on it for the next cells: forget it
		super.setForeground(null);
		super.setBackground(null);
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected && alternateColor != null && row % 2 == 1)
			super.setBackground(alternateColor);
		setBorder(BorderFactory.createCompoundBorder(getBorder(), innerSpacing));
		return this;
	}
}
