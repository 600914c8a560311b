/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The base table of the program's lists.
 */
public class ZTable extends JTable {

	public ZTable(TableModel model) {
		super(model);
	}
}
