/*
 * Tri-state check box editor for a boolean field that may hold several values. setValues shows the
 * shared value, or the mixed state when the values differ or are absent. A user action clears the
 * mixed state and fires a "value" property change. The data field, value builder and samples are
 * kept in a helper object.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.jidesoft.swing.TristateCheckBox;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class BasicBooleanZEditor extends TristateCheckBox  implements itMelmeraEditor<Boolean>, ActionListener {
	
	private final MelmeraRendererHelper delegate;

	public BasicBooleanZEditor() {
		delegate = new MelmeraRendererHelper<>(this);
	}
	
	/**
	 * Set while setValues updates the box; actionPerformed returns early while it is true, so
	 * programmatic updates fire no change.
	 */
	boolean refreshing = false;

	@Override
	public void setValues(Collection<Boolean> values) {
		refreshing = true;
		if ((values == null) || (values.isEmpty()))
			setValue(null);
		else {
			// Example: {true, true} selects the box; {true, false} gives the mixed state.
			Optional<Boolean> first = values.stream().findAny();
			if (!first.isPresent())
				setValue(null);
			else if (values.stream().anyMatch(b -> !first.get().equals(b)))
				setValue(null);
			else
				setValue(first.get());
		}		
		refreshing = false;
	}

	@Override
	public void setValue(Boolean value) {
		if (value == null )
			setState(STATE_MIXED); // mixed state
		else
			if (! (value instanceof Boolean))
				throw new IllegalArgumentException("BasicBooleanZEditor accepts only null or boolean");
			else setSelected(value);
	}

	@Override
	public Boolean getValue() {
		if (isMixed())
			return null;
		return isSelected();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		// break endless loop
		if (refreshing) return;
		// Leaving mixed here makes getValue return a boolean rather than null in the fired event.
		if (isMixed())
			setMixed(false);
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
