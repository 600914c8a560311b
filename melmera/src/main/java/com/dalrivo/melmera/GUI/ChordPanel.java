package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.Guitar.Chord;
import com.dalrivo.melmera.GUI.zrenderer.FingerPositionFormat;

import java.util.Arrays;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.text.InternationalFormatter;

/**
 * This class is responsible for displaying the appearance of a new chord while selecting it.
 * It also extends {@link TuningPanel} which means that it can select the open 
 * notes defining the chord tuning.
 * And it is composed of an array of {@link JTextField} where to specify the position of
 * the fingers on the guitar fretboard for each opened note.
 */
public class ChordPanel extends TuningPanel {

	/**
	 * One field per possible string; only the first spiCordes count of them are shown.
	 */
	protected final JTextField[] arrTxtFinger = new JTextField[MAX_CORDES];


	public ChordPanel() {
		super();
		for (int i = 0; i < arrTxtFinger.length; i++) {
			// a formatter serves one field only
			InternationalFormatter formatter = new InternationalFormatter(FingerPositionFormat.getInstance());
			// Text the finger format can't accept is refused while typing instead of being kept.
			formatter.setAllowsInvalid(false);
			arrTxtFinger[i] = new JFormattedTextField(formatter);
			arrTxtFinger[i].setColumns(2);
		}
		for (int i = 0; i < arrTxtFinger.length; i++) {
			// The first field starts a new row after one skipped cell; the others follow on that
			// row.
			if (i == 0)
				add(arrTxtFinger[i], "newline, skip");
			else
				add(arrTxtFinger[i]);
		}
		// the starting strings' finger fields, without selecting a tuning as spiCordes_stateChanged does
		showFingers();
	}

	@Override
	public void spiCordes_stateChanged(ChangeEvent e) {
		super.spiCordes_stateChanged(e);
		showFingers();
	}

	/** Shows a finger field for each string */
	private void showFingers() {
		int cordes = (Integer) spiCordes.getValue();
		for (int i = 0; i < arrTxtFinger.length; i++) {
			// Surplus fields are hidden, not cleared, so their text stays.
			arrTxtFinger[i].setVisible(i < cordes);
		}
	}

    /**
     * return the chord displayed on the panel. If there is no chord specified returns {@code null}. 
     * Negative finger positions are treated as unset.
     * 
     * @return the chord in display or {@code null} if there is no tuning or no finger position.
     */
    public Chord getChord() {
        int[] tuning = getTuning();
        if (tuning == null)
            return null;

        Integer[] fingers = new Integer[tuning.length];
        boolean allnull = true;
        for (int i = 0; i < fingers.length; i++) {
        	String txt = arrTxtFinger[i].getText();
            Integer fgr = null;
            try {
            	fgr = Integer.valueOf(txt);
            	// Negative and unparsable text, the empty field included, count as unset. For
            	// example, "3", "", "-1" give [3, null, null].
            	if (fgr < 0 ) {
            		fgr = null;
            	} else {
            		allnull = false;
            	}
            } catch (NumberFormatException e) {
            	// do nothing
            }
            fingers[i] = fgr;
        }
        
        // A chord is returned only if at least one string has a position of zero or more.
        if (allnull) {
        	return null;
        }
        
        return new Chord(tuning, fingers, null, true);
    }

	public void setChord(Chord chord) {
		// Null clears the tuning and every finger field.
		if (chord == null) {
			setTuning(null);
			for (JTextField txt : arrTxtFinger) {
				((JFormattedTextField) txt).setValue(null);
			}
		} else {
			setTuning(chord.tuning);
			// Fields past chord.positions keep their earlier value.
			for (int i = 0; i < chord.positions.length; i++) {
				Integer position = chord.positions[i];
				// the value, not only the text: a formatted field shows its value again when it loses the focus
				((JFormattedTextField) arrTxtFinger[i]).setValue(position);
			}
		}
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Arrays.stream(arrTxtFinger).forEach(c -> c.setEnabled(enabled));
	}

}
