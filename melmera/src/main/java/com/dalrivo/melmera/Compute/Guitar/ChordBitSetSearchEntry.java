/*
 * Keeps a search query's chord in table searchchordbs, which has no entry id and so holds one
 * shared set of rows. create() stores the query's bitset and all its rotations and tolerates rows
 * that already exist, readFromDb() loads the rows, and delete() empties the table. Rows therefore
 * accumulate across create() calls until delete() runs.
 */
package com.dalrivo.melmera.Compute.Guitar;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.h2.api.ErrorCode;

public class ChordBitSetSearchEntry {

    static final private String stmtInsertEntry = "INSERT INTO searchchordbs(root,chord,original) VALUES(?,?,?)";
    static final private String stmtReadAllEntry = "SELECT root,chord,original FROM searchchordbs";
    static final private String stmtDeleteAllEntry = "DELETE FROM searchchordbs";

    private final ChordBitSet chordBitSet;

    protected ChordBitSetSearchEntry(ChordBitSet chordBitSet) {
        this.chordBitSet = chordBitSet;
    }

    static public Set<ChordBitSetSearchEntry> readFromDb(clArchiveEntry entry) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        Set<ChordBitSetSearchEntry> chords = new HashSet<>();
        // With no WHERE clause, every row in the table is returned.
        try (PreparedStatement prep = conn.prepareCall(stmtReadAllEntry)) {
            ResultSet res = prep.executeQuery();
            while (res != null && res.next()) {
                int root = res.getInt("root");
                int chord = res.getInt("chord");
                boolean original = res.getBoolean("original");
                ChordBitSet cbs = new ChordBitSet(root, chord, original);
                ChordBitSetSearchEntry cbse = new ChordBitSetSearchEntry(cbs);
                chords.add(cbse);
            }
        }
        return chords;
    }

    static public Set<ChordBitSetSearchEntry> create(Chord query) throws SQLException {
        ChordBitSet query_bitset = ChordBitSet.from(query);
        // A query with fewer than three distinct pitch classes writes nothing and yields an empty
        // set.
        if (query_bitset == null) {
            return Collections.emptySet();
        }
        Set<ChordBitSet> bitSets = new HashSet<>();

        // similars() holds the query itself, flagged original, plus its non-original rotations;
        // for a triad that makes three bitsets.
        bitSets.addAll(query_bitset.similars());

        Set<ChordBitSetSearchEntry> bitSetsE = new HashSet<>(bitSets.size());
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        try (PreparedStatement prep = conn.prepareCall(stmtInsertEntry)) {
            for (ChordBitSet cbs : bitSets) {
                int root = cbs.getRoot();
                int chord = cbs.getChord();
                boolean original = cbs.isOriginal();
                prep.clearParameters();
                prep.setInt(1, root);
                prep.setInt(2, chord);
                prep.setBoolean(3, original);
                try {
                    // A row rejected as a duplicate is still added to the returned set, so the
                    // result always lists every rotation of the query.
                    prep.executeUpdate();
                } catch (SQLException sqlex) {
                    // duplicate key errors are ignored
                    if (ErrorCode.DUPLICATE_KEY_1 != sqlex.getErrorCode()) {
                        throw sqlex;
                    }
                }
                bitSetsE.add(new ChordBitSetSearchEntry(cbs));
            }
        }
        return bitSetsE;
    }

    /**
     * Clears the whole table at once, since it is not split by entry.
     */
    static public void delete() throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        try (PreparedStatement prep = conn.prepareCall(stmtDeleteAllEntry)) {
            prep.execute();
        }
    }

    public ChordBitSet getChordBitSet() {
        return chordBitSet;
    }

}
