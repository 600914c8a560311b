package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.melmera.GUI.EntryPanelRow;
import com.dalrivo.melmera.GUI.LabelledItem;

import java.util.List;

/**
 * Builds an {@link EntryPanelRow}: a row without title, visible by default.
 *
 * @param <L> the kind of labelled items of the row
 */
public class EntryPanelrowBuilder<L extends LabelledItem> {

	private List<L> left = null;
	private List<L> right = null;
	private String rowConstraints = null;

	/**
	 * @param left the items on the left side of the row
	 */
	public EntryPanelrowBuilder<L> setLeft(List<L> left) {
		this.left = left;
		return this;
	}

	/**
	 * @param right the items on the right side of the row
	 */
	public EntryPanelrowBuilder<L> setRight(List<L> right) {
		this.right = right;
		return this;
	}

	/**
	 * @param rowConstraints the MigLayout constraints of the row
	 */
	public EntryPanelrowBuilder<L> setRowConstraints(String rowConstraints) {
		this.rowConstraints = rowConstraints;
		return this;
	}

	/**
	 * @return a row that the user cannot delete
	 */
	public EntryPanelRow build() {
		return build(false);
	}

	/**
	 * @return a row that the user can delete
	 */
	public EntryPanelRow buildDeletable() {
		return build(true);
	}

	/**
	 * Both public builds share this, so a deletable row differs from a plain one only in the last
	 * flag.
	 */
	private EntryPanelRow build(boolean deletable) {
		// The null title makes RowHelper draw no header separator. The true makes the row visible.
		return new EntryPanelRow(null, left, right, rowConstraints, true, deletable);
	}
}
