/*
 * Describes a column of an archive entry by its value class, name, special flag and whether it can
 * be grouped, and provides one shared constant per known column. The special flag decides which
 * search criteria registerField accepts: true needs AdhocCriteria and false needs ColumnCriteria.
 * FreeColumnField always passes false. Equality is inherited from Object, so when formats are
 * looked up by field, a field matches only itself and not another instance with the same name.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.Guitar.Chord;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

public class ColumnField<T> implements DataField<T> {

    public final static ColumnField SAMPLE = new ColumnField<>(clArchiveEntry.class, "colSample", true, false);
    public final static ColumnField FILE = new ColumnField<>(FileQuery.class, "colFileName", true, false);
    public final static ColumnField FILETYPE = new ColumnField<>(String.class, "colFileType", false, false);
    public final static ColumnField DESCRIPTION = new ColumnField<>(String.class, "colDescription", true, false);
    public final static ColumnField CHORDS = new ColumnField<>(Chord.class, "speChord", true, false);
    public final static ColumnField RELENTRIES = new ColumnField<>(clEntryEntry.class, "speRelEntries", true, true);

    public final static ColumnField MATCHING = new ColumnField<>(Float.class, "colMatching", true, false);
    
    /**
     * Of these four status and time columns, only CREATION and MODIFICATION can be grouped.
     */
    public final static ColumnField FILESTATUS = new ColumnField<>(clArchiveEntry.enFileStatus.class, "colFileStatus", true, false);
    public final static ColumnField CREATION = new ColumnField<>(Timestamp.class, "colCreation", true, true);
    public final static ColumnField MODIFICATION = new ColumnField<>(Timestamp.class, "colModification", true, true);
    public final static ColumnField LAST_REFRESH = new ColumnField<>(Timestamp.class, "colLast_Refresh", true, false);
    /**
     * Tag columns use the raw List class, so no element type is recorded for them.
     */
    public final static ColumnField TAGS_FEELING = new ColumnField<>(List.class, "colFeelingTags", true, true);
    public final static ColumnField TAGS_SOURCE = new ColumnField<>(List.class, "colSourceTags", true, true);
    public final static ColumnField RATING = new ColumnField<>(enRating.class, "colRating", false, false);
    public final static ColumnField OBSOLETE = new ColumnField<>(Boolean.class, "colObsolete", false, false);

    /**
     * Numeric audio properties, none of them special and none groupable.
     */
    public final static ColumnField CHANNELS = new ColumnField<>(Integer.class, "colChannels", false, false);
    public final static ColumnField BITRATE = new ColumnField<>(Integer.class, "colBitrate", false, false);
    public final static ColumnField DURATION = new ColumnField<>(Float.class, "colDuration", false, false);
    public final static ColumnField SAMPLERATE = new ColumnField<>(Float.class, "colSampleRate", false, false);

    
    /**
     * Declared as ColumnField but built through FreeColumnField, which forces the special flag to
     * false.
     */
    public final static ColumnField ISTR1 = new FreeColumnField<>(String.class, "colInfostr1", false);
    public final static ColumnField ISTR2 = new FreeColumnField<>(String.class, "colInfostr2", false);
    public final static ColumnField ISTR3 = new FreeColumnField<>(String.class, "colInfostr3", false);
    public final static ColumnField ISTR4 = new FreeColumnField<>(String.class, "colInfostr4", false);
    public final static ColumnField ISTR5 = new FreeColumnField<>(String.class, "colInfostr5", false);
    public final static ColumnField ISTR6 = new FreeColumnField<>(String.class, "colInfostr6", false);
    public final static ColumnField ISTR7 = new FreeColumnField<>(String.class, "colInfostr7", false);
    public final static ColumnField ISTR8 = new FreeColumnField<>(String.class, "colInfostr8", false);
    public final static ColumnField GROUPS = new ColumnField<>(Set.class, "colGroups", true, false);

    private final String name;
    private final boolean specific;
    private final boolean cangroup;
    /**
     * Public in addition to being returned by getValueClass.
     */
    public final Class<T> valueClass;

    public ColumnField(Class<T> valueClass, String name, boolean specific, boolean cangroup) {
        this.name = name;
        this.specific = specific;
        this.valueClass = valueClass;
        this.cangroup = cangroup;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isColumnField() {
        return true;
    }

    @Override
    public boolean isSpecialField() {
        return specific;
    }

    @Override
    public Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public boolean canGroup() {
        return cangroup;
    }

    public static class FreeColumnField<T> extends ColumnField<T> {

        /**
         * The special flag is fixed to false, so these fields take ColumnCriteria comparators when
         * registered.
         */
        public FreeColumnField(Class<T> valueClass, String name, boolean cangroup) {
            super(valueClass, name, false, cangroup);
        }
    }

}
