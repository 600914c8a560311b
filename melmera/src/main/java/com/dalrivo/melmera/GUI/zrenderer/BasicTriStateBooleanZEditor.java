/*
 * Tri-state check box editor. A collection of booleans shows as checked or unchecked when all
 * agree, and as mixed otherwise. getValue maps the mixed, selected and other states to null, true
 * and false. Every fired action also fires a "value" property change. The data field, value
 * builder and samples are held by a helper.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.jidesoft.swing.TristateCheckBox;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BasicTriStateBooleanZEditor extends TristateCheckBox  implements itMelmeraEditor<Boolean> {
	
	private final MelmeraRendererHelper delegate;

	public BasicTriStateBooleanZEditor() {
		delegate = new MelmeraRendererHelper<>(this);
	}

	@Override
	public void setValues(Collection<Boolean> values) {
		// A null collection means mixed; an empty one reaches the same state through the empty
		// Optional below.
		if (values == null) {
			setValue(null);
			return;
		}
		Optional<Boolean> first = values.stream().findAny();
		if (!first.isPresent())
			setValue(null);
		else if (values.stream().anyMatch(b -> !first.get().equals(b)))
			setValue(null);
		else
			setValue(first.get());
	}

	@Override
	public void setValue(Boolean value) {
		if (value == null )
			setState(STATE_MIXED); // mixed state
		else
			if (! (value instanceof Boolean))
				throw new IllegalArgumentException("BasicTriStateBooleanZEditor accepts only null or boolean");
			else setSelected(value);
	}

	@Override
	public Boolean getValue() {
		int state = getState();
		// 2 = mixed, 1 = selected
		if (STATE_MIXED == state)
			return null;
		if (STATE_SELECTED == state)
			return true;
		return false;
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		super.fireActionPerformed(event);
		// Runs after the action listeners are notified. The value sent is null when the state is
		// mixed, and the null old value keeps the event from being dropped.
		firePropertyChange("value", null, getValue());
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
