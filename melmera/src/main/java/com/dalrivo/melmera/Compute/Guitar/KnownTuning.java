/*
 * Defines preset string tunings as arrays of note numbers, parsed from note names by NoteFormat,
 * each with a label and a string count taken from the array length. The presets are static fields
 * that create() builds when the class loads. Equality and hashing use the note array alone.
 */
package com.dalrivo.melmera.Compute.Guitar;

import com.dalrivo.melmera.GUI.zrenderer.NoteFormat;

import java.text.ParseException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class KnownTuning {

    /**
     * A parse failure in any preset throws from create() during class initialisation, so the class
     * then fails to load.
     */
    public static KnownTuning BASS_4_STANDARD = create("Bass - Standard", new String[]{"E1", "A1", "D2", "G2",});
    public static KnownTuning BASS_4_DROP_C = create("Bass - Drop C", new String[]{"C1", "A1", "D2", "G2",});
    public static KnownTuning BASS_4_DROP_D = create("Bass - Drop D", new String[]{"D1", "A1", "D2", "G2",});
    public static KnownTuning BASS_5_STANDARD = create("Bass - Standard", new String[]{"B0", "E1", "A1", "D2", "G2",});
    public static KnownTuning BASS_5_C = create("Bass - C", new String[]{"C1", "E1", "A1", "D2", "G2",});
    public static KnownTuning BASS_5_HIGH_C = create("Bass - High C", new String[]{"E1", "A1", "D2", "G2", "C3"});
    public static KnownTuning GUITAR_6_STANDARD = create("Guitar - Standard", new String[]{"E2", "A2", "D3", "G3", "B3", "E4"});
    public static KnownTuning GUITAR_6_DROP_D = create("Guitar - Dropped D ", new String[]{"D2", "A2", "D3", "G3", "B3", "E4"});
    public static KnownTuning GUITAR_7_STANDARD = create("Standard", new String[]{"B1", "E2", "A2", "D3", "G3", "B3", "E4"});
    public static KnownTuning GUITAR_8_STANDARD = create("Standard", new String[]{"F#1", "B1", "E2", "A2", "D3", "G3", "B3", "E4"});

    private final int strings;
    private final String label;
    /**
     * getNotes() hands out this array itself, so changes made by a caller alter the tuning.
     */
    private final int[] notes;
    private final boolean isDefault;
    protected static Logger logger = Logger.getLogger(KnownTuning.class);

    public int getStrings() {
        return strings;
    }

    public String getLabel() {
        return label;
    }

    public boolean isIsDefault() {
        return isDefault;
    }

    public int[] getNotes() {
        return notes;
    }

    private KnownTuning(int strings, String label, int[] notes) {
        this.strings = strings;
        this.label = label;
        this.notes = notes;
        // Any label that contains "standard" in any letter case counts as default: "Guitar -
        // Standard" does, "Bass - Drop C" does not.
        this.isDefault = label.toLowerCase().contains("standard");
    }

    static public KnownTuning create(String label, String[] notes) {
        int nn = notes.length;
        int[] played = new int[nn];
        try {
            for (int i = 0; i < played.length; i++) {
                // The parsed value is cast to Integer, so NoteFormat must yield an Integer for
                // these names; a ParseException is logged and rethrown unchecked.
                played[i] = (Integer) NoteFormat.getInstance().parseObject(notes[i]);
            }
        } catch (ParseException ex) {
            logger.error("while creating a known tuning", ex);
            throw new RuntimeException(ex);
        }
        return new KnownTuning(nn, label, played);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + Arrays.hashCode(this.notes);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final KnownTuning other = (KnownTuning) obj;
        // Label and string count are ignored, so presets with the same notes but different labels
        // are equal.
        if (!Arrays.equals(this.notes, other.notes)) {
            return false;
        }
        return true;
    }

}
