/*
 * Turns the chord panel into an editor that reports its chord as a "value" property change. The
 * string-count spinner, the notes list, tuning changes, and Enter or focus loss in a finger field
 * all go through fireChordChanged. That method re-reads the chord from the fields and fires it
 * with currentChord, the last reported chord, as the old value. setChord instead fires once with
 * the chord passed in.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZIconButton;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.Guitar.Chord;
import com.dalrivo.melmera.Compute.ModeGuitarTabs;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class ChordEditor extends ChordPanel implements itMelmeraEditor<Chord> {

	private JButton btnClear;
	private DataField dataField = ModeGuitarTabs.EX_TUNING;
	private final ValueBuilder<int[]> valueBuilder = new FirstValueBuilder<int[]>();
	/**
	 * True only while setChord runs, so the tuning and finger updates it triggers in the
	 * superclass do not each fire their own event.
	 */
	private boolean settingChord = false;
	
	protected Chord currentChord = null;

	public ChordEditor() {
		this(false);
	}
	
	
	public ChordEditor(boolean withClearCommand) {
		// The finger fields already exist here because the ChordPanel constructor fills
		// arrTxtFinger before this body runs.
		for (JTextField txtFinger : arrTxtFinger) {
			txtFinger.addActionListener(this::txtFinger_actionPerformed);
			txtFinger.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent pE) {
					txtFinger_focusLost(pE);
				}
			});
		}
		if (withClearCommand) {
			btnClear = new ZIconButton(new AbstractAction("", 
					MyApp.getInstance().getIcon("delete.png")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					btnClear_actionPerformed(e);
				}
			});
			add(btnClear, "cell 1 0");
		}
		
	}

	public void btnClear_actionPerformed(ActionEvent e) {
		setChord(null);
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
		this.setValues((Collection<Chord>) (Collection) valueBuilder.buildValue(dataField, samples));
		// The editor is enabled only for a null or empty sample list; any samples disable it.
		setEnabled(samples == null || samples.isEmpty());
	}

	@Override
	public Chord getValue() {
		// Read afresh from the fields rather than taken from currentChord.
		return getChord();
	}

	@Override
	public void setValue(Chord value) {
		setChord(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (btnClear != null) {
			btnClear.setEnabled(enabled);
		}
	}

	@Override
	public void setChord(Chord pChord) {
		settingChord = true;
		Chord prev = this.currentChord;
		super.setChord(pChord);
		this.currentChord = pChord;
		// Fires with the given chord as the new value even when the fields would read back
		// differently. For example, a chord whose positions are all null reads back through
		// getChord as null.
		this.firePropertyChange("value", prev, this.currentChord);
		settingChord = false;
	}

	/**
	 * {@inheritDoc}
	 * <div style="background-color: #FFFFE0; font-family:courier, mono;">
	 * <span style="color: #999988; font-style: italic">
	 * {@code // fire new chord}
	 * </span>
	 * </div>
	 */
	@Override
	public void spiCordes_stateChanged(ChangeEvent pE) {
		super.spiCordes_stateChanged(pE);
		fireChordChanged();
	}


	@Override
	public void setTuning(int[] pTuning) {
		super.setTuning(pTuning);
		// ChordPanel.setChord calls setTuning, so while setChord runs this fire is skipped by the
		// settingChord check.
		fireChordChanged();
	}


	@Override
	public void lstNotes_actionPerformed(ActionEvent pE) {
		super.lstNotes_actionPerformed(pE);
		fireChordChanged();
	}


	public void txtFinger_actionPerformed(ActionEvent pE) {
		fireChordChanged();
	}

	public void txtFinger_focusLost(FocusEvent pE) {
		fireChordChanged();
	}

	private void fireChordChanged() {
		if (!settingChord) {
			Chord prev = this.currentChord;
			this.currentChord = getChord();
			this.firePropertyChange("value", prev, this.currentChord);
		}
	}


}
