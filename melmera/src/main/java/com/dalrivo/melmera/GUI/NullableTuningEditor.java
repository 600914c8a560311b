/*
 * Turns TuningPanel into a search editor whose value is the tuning. It fires a "value" property
 * change after every change, whether the change comes from setTuning, the notes list or the
 * strings spinner. A cross button sets the tuning to null, which means no criteria.
 * fireTuningChanged remembers the last tuning it notified, so each event carries the previous and
 * the new value.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZIconButton;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ModeGuitarTabs;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.event.ChangeEvent;

/**
 * A tuning editor whose value can be reset to no tuning with a cross button. It is the search editor of 
 * the tuning field ({@link ModeGuitarTabs#EX_TUNING}), where no tuning means no criteria.
 */
public class NullableTuningEditor extends TuningPanel implements itMelmeraEditor<int[]> {

	private final JButton btnClear;
	private DataField dataField = ModeGuitarTabs.EX_TUNING;
	private final ValueBuilder<int[]> valueBuilder = new FirstValueBuilder<int[]>();
	/**
	 * The tuning last notified to the "value" property listeners
	 */
	private int[] currentTuning = null;

	public NullableTuningEditor() {
		btnClear = new ZIconButton(new AbstractAction("", MyApp.getInstance().getIcon("delete.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				setTuning(null);
			}
		});
		add(btnClear, "cell 1 0");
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

	@Override
	public void setSamples(List<clArchiveEntry> samples) {
		setValues(valueBuilder.buildValue(dataField, samples));
		// Editing is allowed only with no samples; when samples are given, the editor shows the
		// value built from them and cannot be edited.
		setEnabled(samples == null || samples.isEmpty());
	}

	@Override
	public int[] getValue() {
		return getTuning();
	}

	@Override
	public void setValue(int[] value) {
		setTuning(value);
	}

	@Override
	public void setTuning(int[] tuning) {
		super.setTuning(tuning);
		fireTuningChanged();
	}

	@Override
	public void lstNotes_actionPerformed(ActionEvent e) {
		super.lstNotes_actionPerformed(e);
		fireTuningChanged();
	}

	@Override
	public void spiCordes_stateChanged(ChangeEvent e) {
		super.spiCordes_stateChanged(e);
		fireTuningChanged();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// btnClear is still null if setEnabled runs while the superclass constructor is running,
		// before it is assigned.
		if (btnClear != null) {
			btnClear.setEnabled(enabled);
		}
	}

	private void fireTuningChanged() {
		// The previous value is read before currentTuning is replaced, so the event reports the
		// change from the last notified tuning.
		int[] prev = currentTuning;
		currentTuning = getTuning();
		// LabelledSearchEditor listens to this property to run the search validators again.
		firePropertyChange("value", prev, currentTuning);
	}
}
