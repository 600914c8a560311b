/*
 * Persists one chord per row of table chord, tied to an archive entry, and rebuilds ChordEntry
 * objects from those rows. Positions are stored relative to their smallest non-null value, which
 * goes in the root column, and readFromDb() adds it back so the rebuilt Chord sees the original
 * positions. create() writes with MERGE and returns a ChordEntry built from its arguments, not
 * from the stored row.
 */
package com.dalrivo.melmera.Compute.Guitar;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.analyzers.ChordInfo;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class ChordEntry {

    static final private String stmtInsertEntry = "MERGE INTO chord(entryid,tuning,root,positions,label,explicit) VALUES(?,?,?,?,?,?)";
    static final private String stmtReadAllEntry = "SELECT tuning,root,positions,label,explicit FROM chord WHERE entryid=?";
    static final private String stmtDeleteAllEntry = "DELETE FROM chord WHERE entryid=?";

    private final clArchiveEntry entry;
    private final Chord chord;

    protected static Logger logger = Logger.getLogger(clArchiveEntry.class);

    static public Set<ChordEntry> readFromDb(clArchiveEntry entry) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        Set<ChordEntry> chords = new HashSet<>();
        try (PreparedStatement prep = conn.prepareCall(stmtReadAllEntry)) {
            prep.setLong(1, entry.getId());
            ResultSet res = prep.executeQuery();
            while (res != null && res.next()) {
                // The array column comes back as Object[]; each tuning element is cast to Integer
                // and unboxed, so a null element would throw NullPointerException.
                Object[] rt = (Object[]) res.getArray("tuning").getArray();
                int[] rTuning = Arrays.stream(rt).mapToInt(v -> (Integer) v)
                        .toArray();
                int root = res.getInt("root");
                Object[] rp = (Object[]) res.getArray("positions").getArray();
                Integer[] rPositions = new Integer[rp.length];
                for (int i = 0; i < rp.length; i++) {
                    Object r = rp[i];
                    // Null entries stay null; the others get the root added back, so stored 0 and
                    // 2 with root 3 become 3 and 5.
                    rPositions[i] = r == null ? null
                            : ((Integer) r + root);
                }
                String label = res.getString("label");
                boolean explicit = res.getBoolean("explicit");
                ChordEntry chord = new ChordEntry(entry, rTuning, rPositions, label, explicit);
                chords.add(chord);
            }
        }
        return chords;
    }

    static public ChordEntry create(clArchiveEntry entry, ChordInfo info) throws SQLException {
        assert info != null;
        return create(entry, info.tuning, info.positions, info.chordName, info.explicit);
    }

    static public ChordEntry create(clArchiveEntry entry, int[] tuning, Integer[] positions, String name, boolean explicit) throws SQLException {
        // The returned object is built before the write, so if the write throws it is never
        // returned.
        ChordEntry chord = new ChordEntry(entry, tuning, positions, name, explicit);
        // The int tuning is boxed into Integer[] before it is passed to setObject as the array
        // value.
        Integer[] rTuning = new Integer[tuning.length];
        for (int i = 0; i < rTuning.length; i++) {
            rTuning[i] = tuning[i];
        }
        Decomposition decompo = decompose(positions);

        Connection conn = MyApp.getInstance().getArchive().getConnection();
        // MERGE makes H2 update a row with the same key instead of failing on it; the key columns
        // come from the table definition.
        try (PreparedStatement prep = conn.prepareCall(stmtInsertEntry)) {
            prep.clearParameters();
            prep.setLong(1, entry.getId());
            prep.setObject(2, rTuning);
            prep.setInt(3, decompo.root);
            prep.setObject(4, decompo.positions);
            prep.setString(5, name);
            prep.setBoolean(6, explicit);
            prep.executeUpdate();
        }
        return chord;
    }

    static public void delete(clArchiveEntry entry) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        try (PreparedStatement prep = conn.prepareCall(stmtDeleteAllEntry)) {
            prep.setLong(1, entry.getId());
            prep.execute();
        }

    }

    public ChordEntry(clArchiveEntry entry, int[] tuning, Integer[] positions, String name, boolean explicit) {
        chord = new Chord(tuning, positions, name, explicit);
        this.entry = entry;
    }

    public void delete() {
        throw new UnsupportedOperationException("Delet not yet implemented");
    }

    public clArchiveEntry getEntry() {
        return entry;
    }

    public Chord getChord() {
        return chord;
    }

    /**
     * Renders the relative positions as a parenthesised list, dropping the root; for example,
     * {null,3,5} gives (null,0,2).
     */
    static public String toDBPositionsString(Integer[] positions) {
        Decomposition decompo = decompose(positions);
        return Arrays.stream(decompo.positions).map(p -> (p == null) ? "null" : Integer.toString(p)).collect(Collectors.joining(",", "(", ")"));
    }

    static private Decomposition decompose(Integer[] positions) {
        // The smallest non-null position becomes the root; when no position is non-null the root
        // is 0 and all entries stay null.
        int root = Stream.of(positions).filter(Objects::nonNull).mapToInt(Integer::intValue).min().orElse(0);
        Integer[] rPositions = new Integer[positions.length];
        for (int i = 0; i < positions.length; i++) {
            Integer p = positions[i];
            rPositions[i] = p != null ? (p - root) : null;
        }
        return new Decomposition(root, rPositions);
    }

    /**
     * Pairs the subtracted root with the relative positions so that decompose() can return both
     * together.
     */
    private static class Decomposition {

        final public int root;
        final public Integer[] positions;

        public Decomposition(int root, Integer[] positions) {
            this.root = root;
            this.positions = positions;
        }
    }

}
