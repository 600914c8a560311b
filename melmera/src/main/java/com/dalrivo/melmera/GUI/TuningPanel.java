package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.Guitar.KnownTuning;
import com.dalrivo.melmera.Compute.Guitar.KnownTunings;
import com.dalrivo.melmera.GUI.zrenderer.TuningFormat;

import java.awt.event.ActionEvent;
import java.text.ParsePosition;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * This class selects a tuning: the number of strings of the instrument ({@link #spiCordes}) and 
 * the open notes of these strings ({@link #lstNotes}). The notes are chosen among the {@link KnownTunings}
 * having that number of strings, or typed as notes separated by "-" (see {@link TuningFormat}).
 * An empty list means that there is no tuning.
 */
public class TuningPanel extends JPanel {

	/**
	 * The highest number of strings
	 */
	public static final int MAX_CORDES = 8;
	/**
	 * The number of strings
	 */
	protected final JSpinner spiCordes = new JSpinner(new SpinnerNumberModel(6, 1, MAX_CORDES, 1));
	/**
	 * The open notes: a {@link KnownTuning} or the text of a tuning
	 */
	protected final JComboBox<Object> lstNotes = new JComboBox<>();
	/**
	 * True while the panel itself changes its components: their events are not the user's
	 */
	private boolean adjusting = false;

	protected static Logger loggerGUI = Logger.getLogger(TuningPanel.class);

	public TuningPanel() {
		super(new MigLayout("insets 0"));
		// Editable, so a tuning can be typed as notes, not only picked from the list.
		lstNotes.setEditable(true);
		// Matches the spinner's initial 6 strings; clearing the selection afterwards means no
		// tuning is shown.
		fillNotes(6);
		lstNotes.setSelectedItem(null);
		// Listeners are added after the first fill, so that fill triggers no handler.
		spiCordes.addChangeListener(this::spiCordes_stateChanged);
		lstNotes.addActionListener(e -> {
			// Events raised while the panel fills or selects by itself are ignored, so a change
			// made in code never resets the number of strings.
			if (!adjusting)
				lstNotes_actionPerformed(e);
		});
		add(spiCordes);
		add(lstNotes, "span, growx");
	}

	/**
	 * Fills the list with the known tunings having the given number of strings
	 * 
	 * @param cordes the number of strings
	 */
	private void fillNotes(int cordes) {
		// Saved and restored, not reset to false, so a call nested inside setTuning keeps the
		// outer guard on.
		boolean was = adjusting;
		adjusting = true;
		// A new model drops the typed text and the selection. Known tunings are sorted by label.
		lstNotes.setModel(new DefaultComboBoxModel<>(KnownTunings.getInstance().getAll().stream()
				.filter(kt -> kt.getStrings() == cordes)
				.sorted(Comparator.comparing(KnownTuning::getLabel))
				.toArray()));
		adjusting = was;
	}

	/**
	 * Called when the number of strings changes: the list gets the known tunings of that number of strings. 
	 * When the user made the change, the standard tuning of that number of strings is selected.
	 * 
	 * @param e the event of the spinner
	 */
	public void spiCordes_stateChanged(ChangeEvent e) {
		int cordes = (Integer) spiCordes.getValue();
		fillNotes(cordes);
		// Skipped when setTuning changed the count, so its own tuning stays instead of the
		// default. Selects null if no default exists for that count.
		if (!adjusting) {
			adjusting = true;
			lstNotes.setSelectedItem(KnownTunings.getInstance().getAll().stream()
					.filter(kt -> kt.getStrings() == cordes && kt.isIsDefault())
					.findFirst().orElse(null));
			adjusting = false;
		}
	}

	/**
	 * Called when the user selects or types a tuning: a typed tuning sets the number of strings
	 * 
	 * @param e the event of the list
	 */
	public void lstNotes_actionPerformed(ActionEvent e) {
		int[] tuning = getTuning();
		// Only a typed tuning can differ in length, since the list holds tunings of the current
		// count. Typing 7 notes while the spinner shows 6 sets 7 and shows the tuning again.
		if (tuning != null && tuning.length != (Integer) spiCordes.getValue()) {
			setTuning(tuning);
		}
	}

	/**
	 * @return the tuning in display (midi codes of the open notes), or {@code null} if there is none or if 
	 * the typed text is not a tuning
	 */
	public int[] getTuning() {
		Object selected = lstNotes.getSelectedItem();
		if (selected instanceof KnownTuning)
			return ((KnownTuning) selected).getNotes();
		if (selected == null || selected.toString().trim().isEmpty())
			return null;
		try {
			int[] tuning = (int[]) TuningFormat.getInstance().parseObject(selected.toString().trim(), new ParsePosition(0));
			// Empty, or more than MAX_CORDES (8) notes, is not a tuning: the spinner could not
			// show it.
			return (tuning == null || tuning.length == 0 || tuning.length > MAX_CORDES) ? null : tuning;
		} catch (IllegalArgumentException ex) {
			loggerGUI.debug("Not a tuning: \"" + selected + "\"", ex);
			return null;
		}
	}

	/**
	 * Displays a tuning
	 * 
	 * @param tuning the midi codes of the open notes, or {@code null} for no tuning
	 */
	public void setTuning(int[] tuning) {
		boolean was = adjusting;
		adjusting = true;
		if (tuning != null) {
			// The spinner is set first, because its listener replaces the list model for the new
			// count. A selection made before that would be lost.
			spiCordes.setValue(tuning.length);
			KnownTuning known = KnownTunings.getInstance().getTuning(tuning);
			// A known tuning is shown as itself, any other as its formatted text, which getTuning
			// parses back.
			lstNotes.setSelectedItem(known != null ? known : TuningFormat.getInstance().format(tuning));
		} else {
			lstNotes.setSelectedItem(null);
		}
		adjusting = was;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The children are set too: disabling a panel does not disable its components.
		super.setEnabled(enabled);
		spiCordes.setEnabled(enabled);
		lstNotes.setEnabled(enabled);
	}

}
