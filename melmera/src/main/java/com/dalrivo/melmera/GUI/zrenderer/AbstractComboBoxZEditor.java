/*
 * Abstract combo-box base for editors. Each action event also fires a "value" property change, and
 * the edited value is read back as a one-element set. The data field, value builder and samples
 * are stored in a helper object created in the constructor, and every accessor here forwards to
 * it.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;

public abstract class AbstractComboBoxZEditor<E> extends JComboBox implements itMelmeraEditor<E> {
	
	/**
	 * Holds the data field, value builder and samples for this component.
	 */
	private final MelmeraRendererHelper delegate;

	public AbstractComboBoxZEditor(Object[] items) {
		super(items);
		delegate  = new MelmeraRendererHelper<>(this);
	}
	
	@Override
	protected void fireActionEvent() {
		super.fireActionEvent();
		// The old value is passed as null so the event is not dropped when the selection equals
		// the previous value.
		firePropertyChange("value", null, getSelectedItem());
	}

	@Override
	public Collection<E> getValues() {
		Set<E> res = new HashSet<>();
		// An editable box reads the editor's item, which need not match any list entry. A
		// non-editable box reads the selection. Either way the set holds one element, which may be
		// null.
		if (isEditable()) {
			res.add((E) getEditor().getItem());
		} else {
			res.add((E) getSelectedItem());
		}
		return res;
	}

	@Override
	public void setDataField(DataField d) {
		delegate.setDataField(d);
	}

	@Override
	public DataField getDataField() {
		return delegate.getDataField();
	}
	
	public ValueBuilder getValueBuilder() {
		return delegate.getValueBuilder();
	}
	
	public void setValueBuilder(ValueBuilder valueBuilder) {
		delegate.setValueBuilder(valueBuilder);
	}
	
	@Override
	public void setSamples(List<clArchiveEntry> samples) {
		delegate.setSamples(samples);
	}
}
