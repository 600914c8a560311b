/*
 * Stores, loads and deletes an archive entry's chords as ChordBitSet rows in table chordbs, keyed
 * by the entry's id. create() turns each Chord into its bitset plus all its rotations, lets an
 * original chord replace an equal rotation recorded for an earlier chord, and writes one row per
 * surviving bitset. readFromDb() rebuilds the bitsets from the root, the chord bits and the
 * original flag.
 */
package com.dalrivo.melmera.Compute.Guitar;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ChordBitSetEntry {

    static final private String stmtInsertEntry = "INSERT INTO chordbs(entryid,root,chord,original) VALUES(?,?,?,?)";
    static final private String stmtReadAllEntry = "SELECT root,chord,original FROM chordbs WHERE entryid=?";
    static final private String stmtDeleteAllEntry = "DELETE FROM chordbs WHERE entryid=?";

    private final clArchiveEntry entry;
    private final ChordBitSet chordBitSet;

    protected ChordBitSetEntry(clArchiveEntry entry, ChordBitSet chordBitSet) {
        this.chordBitSet = chordBitSet;
        this.entry = entry;
    }

    static public Set<ChordBitSetEntry> readFromDb(clArchiveEntry entry) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        Set<ChordBitSetEntry> chords = new HashSet<>();
        try (PreparedStatement prep = conn.prepareCall(stmtReadAllEntry)) {
            prep.setLong(1, entry.getId());
            ResultSet res = prep.executeQuery();
            while (res != null && res.next()) {
                int root = res.getInt("root");
                int chord = res.getInt("chord");
                boolean original = res.getBoolean("original");
                ChordBitSet cbs = new ChordBitSet(root, chord, original);
                ChordBitSetEntry cbse = new ChordBitSetEntry(entry, cbs);
                chords.add(cbse);
            }
        }
        return chords;
    }

    static public Set<ChordBitSetEntry> create(clArchiveEntry entry, Collection<? extends Chord> chords) throws SQLException {
        Set<ChordBitSet> bitSets = new HashSet<>();
        // A null collection leaves the set empty, so no row is written and an empty set is
        // returned.
        if (chords == null) {
            bitSets = Collections.emptySet();
        } else {
            nextChord:
            for (Chord chord : chords) {
                ChordBitSet current = ChordBitSet.from(chord);
                // Chords with fewer than three distinct pitch classes are dropped here.
                if (current == null) {
                    continue;
                }
                // Removing the match keeps one bitset per root and bit pattern, and lets an
                // original displace a rotation added for an earlier chord.
                Iterator<ChordBitSet> it = bitSets.iterator();
                while (it.hasNext()) {
                    final ChordBitSet previous = it.next();
                    if (!current.isSame(previous)) {
                        continue;
                    }
                    // a non-original chord already present is skipped entirely
                    if (!current.isOriginal()) {
                        continue nextChord;
                    }
                    it.remove();
                }
                bitSets.add(current);
                // similars() includes current itself, which the check below skips. For example,
                // with C E G followed by E G C, the first adds root 0 {0,4,7} as original plus the
                // rotations root 4 {0,3,8} and root 7 {0,5,9}. The second, root 4 {0,3,8} as
                // original, replaces that rotation, and its own rotations already exist, leaving
                // three rows, two of them original.
                for (ChordBitSet similar : current.similars()) {
                    // a rotation that is already there, as an original chord, is not added again
                    if (bitSets.stream().noneMatch(similar::isSame)) {
                        bitSets.add(similar);
                    }
                }
            }
        }

        Set<ChordBitSetEntry> bitSetsE = new HashSet<>(bitSets.size());
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        // One statement is reused for every insert, with its parameters cleared first; an
        // exception ends the loop after the earlier inserts have already run.
        try (PreparedStatement prep = conn.prepareCall(stmtInsertEntry)) {
            for (ChordBitSet cbs : bitSets) {
                int root = cbs.getRoot();
                int chord = cbs.getChord();
                boolean original = cbs.isOriginal();
                prep.clearParameters();
                prep.setLong(1, entry.getId());
                prep.setInt(2, root);
                prep.setInt(3, chord);
                prep.setBoolean(4, original);
                prep.executeUpdate();
                bitSetsE.add(new ChordBitSetEntry(entry, cbs));
            }
        }
        return bitSetsE;
    }

    static public void delete(clArchiveEntry entry) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        try (PreparedStatement prep = conn.prepareCall(stmtDeleteAllEntry)) {
            prep.setLong(1, entry.getId());
            prep.execute();
        }
    }

    public clArchiveEntry getEntry() {
        return entry;
    }

    public ChordBitSet getChordBitSet() {
        return chordBitSet;
    }

}
