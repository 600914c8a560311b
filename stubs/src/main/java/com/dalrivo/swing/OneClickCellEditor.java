/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and editor of a column, made of two components: editing starts with the first click,
 * which reaches the editor, and ends once that click is over (the editor's value is then stored).
 */
public abstract class OneClickCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	/** The component editing a cell */
	protected JComponent editor;
	/** The component rendering the cells */
	protected JComponent renderer;

	private final MouseAdapter clickEnd = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
			// later, so that the editor handles the click first
			SwingUtilities.invokeLater(() -> stopCellEditing());
		}
	};

	public OneClickCellEditor(JComponent editor, JComponent renderer) {
		setEditor(editor);
		setRenderer(renderer);
	}

	public void setEditor(JComponent editor) {
		if (this.editor != null) listen(this.editor, false);
		this.editor = editor;
		if (editor != null) listen(editor, true);
	}

	public void setRenderer(JComponent renderer) {
		this.renderer = renderer;
	}

	private void listen(Component c, boolean add) {
		if (add) c.addMouseListener(clickEnd);
		else c.removeMouseListener(clickEnd);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				listen(child, add);
	}

	/** Makes the component look like a cell of the table (colours of the selection state) */
	protected void formatRendererEditor(JComponent comp, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		comp.setOpaque(true);
		comp.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		comp.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		formatRendererEditor(renderer, table, value, isSelected, hasFocus, row, column);
		return renderer;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		formatRendererEditor(editor, table, value, true, true, row, column);
		return editor;
	}
}
