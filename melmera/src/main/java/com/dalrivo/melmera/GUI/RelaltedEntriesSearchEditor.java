package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clEntryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * The search editor of the related entries ({@link ColumnField#RELENTRIES}). Its value is one relation: 
 * the entry sought entries are related to (or none, or any: {@link com.dalrivo.melmera.Compute.clArchiveEntry#DUMMY_ENTRY}, 
 * or a group) and the relation type ({@code null} for all types). It is chosen with a {@link clRelatedEntriesFileChooser},
 * and a new choice replaces the previous one.
 */
public class RelaltedEntriesSearchEditor extends AbstractRelatedEntriesPanel {

	/**
	 * Defaults to the related entries field; setDataField may replace it with any non-null field.
	 */
	private DataField dataField = ColumnField.RELENTRIES;

	public RelaltedEntriesSearchEditor() {
		super(null);
	}

	@Override
	protected void initFileChooser() {
		// Set up only once: later calls keep the chooser and its options as they are.
		if (filechooser != null)
			return;
		super.initFileChooser();
		// One relation only. The null entry, any entry, group relation types and no relation type
		// (null, the default) are all accepted as search values.
		filechooser.setMultiSelectionEnabled(false);
		filechooser.setAllowNullEntrySelection(true);
		filechooser.setAllowAnyEntrySelection(true);
		filechooser.setAllowNullRelationTypeSelection(true);
		filechooser.setAllowGroupRelationTypeSelection(true);
		filechooser.setDefaultRelationType(null);
	}

	/**
	 * {@inheritDoc}
	 * The chosen relation replaces the current one.
	 */
	@Override
	protected Set<clEntryEntry> selectEntriesToAdd(String title) {
		Set<clEntryEntry> selection = super.selectEntriesToAdd(title);
		// Cleared only when something was chosen, so a cancelled or empty choice keeps the current
		// relation.
		if (selection != null && !selection.isEmpty()) {
			relations.clear();
		}
		return selection;
	}

	/**
	 * Sets the relations in a list of its own, which the editor can change
	 */
	@Override
	public void setValues(Collection<clEntryEntry> relations) {
		// Copied so that clearing on a new choice never changes the caller's collection; null is
		// passed on as is.
		super.setValues(relations != null ? new ArrayList<>(relations) : null);
	}

	@Override
	public void setDataField(DataField d) {
		assert d != null;
		this.dataField = d;
	}

	@Override
	public DataField getDataField() {
		return dataField;
	}
}
