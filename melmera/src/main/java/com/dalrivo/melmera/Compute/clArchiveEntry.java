/*
 * Represents one archived item, a file (url set) or a named group (url null), as an in-memory view
 * of an entry row with lazy loading, write-through setters and change events. Factories insert or
 * look up rows; constructors fill fields from a query row or from an id only, and Status records
 * how much is loaded, getters calling CompleteData when their level is missing. Most _set methods
 * write one column and fire on a static support shared by all entries only when updateDB is true,
 * and always fire on the entry's own support. Other instances with the same archive and id listen
 * on the shared support and apply the value without writing.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.Data;
import com.dalrivo.melmera.Compute.ExtraData.DataHelper;
import com.dalrivo.melmera.Compute.ExtraData.DataSet;
import com.dalrivo.melmera.Compute.ExtraData.DataType;
import com.dalrivo.melmera.Compute.Guitar.Chord;
import com.dalrivo.melmera.Compute.Guitar.ChordBitSetEntry;
import com.dalrivo.melmera.Compute.Guitar.ChordEntry;
import com.dalrivo.melmera.Compute.analyzers.ChordInfo;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.NotPlayableFilePlayer;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.analyzers.itFilePlayer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

/**
 * Serializable by identity: readObject and readResolve swap the stream copy for a fresh entry with
 * the same id in the archive the application has open, so its data is reloaded from the database
 * on first use.
 */
public class clArchiveEntry implements Serializable {

    /**
     * Event names for the per-entry and shared supports. Those used as case labels in
     * commonPropertyChange must be distinct constants, and a shared event whose name has no case
     * there, such as PROP_FILENAME, PROP_CHORDS or PROP_DELETED, is re-fired unchanged on each
     * matching instance's own support.
     */
    public static final String PROP_RATING = "rating";
    public static final String PROP_OBSOLETE = "obsolete";
    public static final String PROP_DURATION = "duration";
    public static final String PROP_SIZEINBITS = "bits";
    public static final String PROP_SAMPLERATE = "samplerate";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_CHANNELS = "channels";
    public static final String PROP_TYPE = "type";
    public static final String PROP_INFOSTR1 = "infoinstr1";
    public static final String PROP_INFOSTR2 = "infoinstr2";
    public static final String PROP_INFOSTR3 = "infoinstr3";
    public static final String PROP_INFOSTR4 = "infoinstr4";
    public static final String PROP_INFOSTR5 = "infoinstr5";
    public static final String PROP_INFOSTR6 = "infoinstr6";
    public static final String PROP_INFOSTR7 = "infoinstr7";
    public static final String PROP_INFOSTR8 = "infoinstr8";
    public static final String PROP_CHORDS = "fingerings";
    public static final String PROP_EXTRADATA = "extradata";
    public static final String PROP_HASBUILDER = "hasbuilder";
    public static final String PROP_TAGSFEELING = "tagsfeeling";
    public static final String PROP_TAGSSOURCE = "tagssource";
    public static final String PROP_ALREADYSEEN = "alreadySeen";
    public static final String PROP_FILENAME = "filaname";
    public static final String PROP_DELETED = "deleted";
    public static final int DUMMYID = -999;

    /**
     * Built with a null archive, so CompleteData returns at once and never queries; with a null
     * url, initBaseData marks it as a group named "Any". Building it at class initialization runs
     * the protected constructor, which reads the application's data type provider, so MyApp must
     * be usable before this class is first loaded.
     */
    public static final clArchiveEntry DUMMY_ENTRY = new clArchiveEntry(null, 999, null, null, "Any");

    /**
     * Used wherever the refresh-time column is null. Time 0 is the epoch, so computeBaseFileStatus
     * treats any existing file with a positive lastModified as newer and reports OUTDATED.
     */
    public static final Timestamp NULLL_TIMESTAMP = new Timestamp(0);

    /**
     * Row key in the entry table, -1 until a constructor sets it. equals compares only this value,
     * and the per-entry statements bind it.
     */
    protected long id = -1;
    /**
     * A null archive makes CompleteData do nothing, which is how DUMMY_ENTRY is built; after
     * deserialization readObject sets it from the application.
     */
    protected transient clArchive archive;
    /**
     * Both are null for a group; for a file entry, file holds the url column and path holds the
     * parent folder column, both set by initBaseData or _setFile.
     */
    protected transient File file = null, path = null;
    protected transient String filename = null;
    /**
     * Scalar fields sit in one-element SingletonList holders so that getValue can hand out the
     * holder itself as a Collection; setters replace the element in place, so a caller keeping the
     * holder sees later values.
     */
    protected transient SingletonList<String> filetype = new SingletonList<>(null);
    protected transient SingletonList<enRating> rating = new SingletonList<>(enRating.UR);
    protected transient SingletonList<Float> sampleRate = new SingletonList<>(-1.f);
    protected transient SingletonList<Integer> sizeInBits = new SingletonList<>(-1);
    protected transient SingletonList<Float> duration = new SingletonList<>(-1.f);
    /**
     * Derived in initBaseData from whether the url column is null; it is not stored as a column of
     * its own.
     */
    private transient boolean group = false;
    protected transient SingletonList<Integer> channels = new SingletonList<>(-1);
    protected transient SingletonList<Integer> type = new SingletonList<>(null);
    protected transient SingletonList<String> description = new SingletonList<>(null);
    protected transient SingletonList<Boolean> hasBuilder = new SingletonList<>(false);
    protected transient SingletonList<Timestamp> creationTimestamp = new SingletonList<>(null);
    protected transient SingletonList<Timestamp> modifiedTimestamp = new SingletonList<>(null);
    protected transient SingletonList<Timestamp> fileRefreshedTimestamp = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr1 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr2 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr3 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr4 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr5 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr6 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr7 = new SingletonList<>(null);
    protected transient SingletonList<String> infoStr8 = new SingletonList<>(null);
    /**
     * Null means not loaded: getChords reads the chords through ChordEntry on demand, and
     * CompleteData resets this to null so that a reload also refreshes the chords.
     */
    protected transient Set<ChordEntry> chordentries = null;
    /**
     * Starts as the application defaults set by the constructor, so getExtraData answers with
     * defaults before any database read; _setExtraDatas replaces it as a whole.
     */
    protected transient DataSet datas = null;
    protected transient SingletonList<Boolean> obsolete = new SingletonList<>(false);
    /**
     * How much of the row is loaded, compared by declaration order ID < FILE < MINIMUM < FULL;
     * getters call CompleteData when below the level they need, and CompleteData raises it to
     * FULL.
     */
    protected transient Status status = Status.ID;
    /**
     * Cached by getFilePlayer, and also set from DelegateFileInfo whenever the file is read.
     */
    protected transient itFilePlayer filePlayer = null;

    /**
     * Last lists read by getTags_Feeling and getTags_Source, used as the old value in tag change
     * events; they start empty, so the first event has a non-null old value.
     */
    transient List<clEntryTag> tagsfeeling = Collections.emptyList();
    transient List<clEntryTag> tagssource = Collections.emptyList();

    protected static Logger logger = Logger.getLogger(clArchiveEntry.class);

    /**
     * Search relevance; 1 unless the row came from a query with a matching column.
     */
    protected transient SingletonList<Float> matchingLevel = new SingletonList<>(1f);
    /**
     * UNCHECKED until computed; getFileStatus computes it from the file system on first call.
     */
    protected transient SingletonList<enFileStatus> fileStatus = new SingletonList<>(enFileStatus.UNCHECKED);
    /**
     * Initialised to file and path; the row constructor may replace the folder with column 28 when
     * that column is present.
     */
    protected transient File realParentFolder, realFile;
    /**
     * Per-category cache for getCategorysTags, keyed by parent tag id; cleared whenever tags
     * change or refreshFromDB runs.
     */
    protected transient Map<Long, Set<clTag>> cattags = new HashMap<>();
    /**
     * One summary built from the search columns by the row constructor; null when the row had
     * none, which getFoundWith turns into an empty list.
     */
    protected transient List<clTagsSummary> foundWith = null;
    private transient SingletonList<Boolean> alreadySeen = new SingletonList<>(false);

    /**
     * Eighteen parameters in the order create binds them; create passes UR as the rating and the
     * JSON of the merged default and file data as extra. The database generates the id, which is
     * read back through getGeneratedKeys.
     */
    private final static String stmtInsertEntry = "INSERT INTO entry(url,path,filename,rating,samplerate,bitrate,duration,channels, infostr1, infostr2, infostr3, infostr4, infostr5, infostr6, infostr7,infostr8,extra,filetype) VALUES(?, ?,?, ?, ?, ?,?,?,?, ?, ?, ?,?,?, ?,?, ?, ?)";
    /**
     * Rewrites every file-derived column in one statement for _setFile, with the id as parameter
     * 19. The url is not null condition, repeated in most single-column updates below, keeps group
     * rows out of these writes.
     */
    private final static String stmtUpdateEntryFile = "UPDATE entry set url=?, path=?,filename=?,samplerate=?,bitrate=?, duration=?, channels=?, filemodified=?, infostr1=?, infostr2=?, infostr3=?, infostr4=?, infostr5=?, infostr6=?, infostr7=?,infostr8=?, extra=?, filetype=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryBitrate = "UPDATE entry set bitrate=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntrySamplerate = "UPDATE entry set samplerate=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryChannels = "UPDATE entry set channels=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr1 = "UPDATE entry set infostr1=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr2 = "UPDATE entry set infostr2=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr3 = "UPDATE entry set infostr3=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr4 = "UPDATE entry set infostr4=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr5 = "UPDATE entry set infostr5=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr6 = "UPDATE entry set infostr6=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr7 = "UPDATE entry set infostr7=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryInfoStr8 = "UPDATE entry set infostr8=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryExtraData = "UPDATE entry set extra=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryDuration = "UPDATE entry set duration=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryObsolete = "UPDATE entry set obsolete=? WHERE (id=?) and (url is not null)";
    private final static String stmtDeleteEntry = "DELETE entry WHERE (id=?)";
    private final static String stmtUpdateEntryRating = "UPDATE entry SET rating=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryHasBuilder = "UPDATE entry SET hasbuilder=? WHERE (id=?) and (url is not null)";
    private final static String stmtUpdateEntryType = "UPDATE entry SET idtype=? WHERE (id=?) and (url is not null)";
    /**
     * Has no url condition, so group entries can store a description too.
     */
    private final static String stmtUpdateEntryDescription = "UPDATE entry SET description=? WHERE (id=?)";
    /**
     * The reverse of the other conditions: only a group row, whose url is null, can be renamed.
     */
    private final static String stmtUpdateEntryName = "UPDATE entry SET filename=?, filetype=? WHERE (id=?) and (url is  null)";

    /**
     * Reads the file's technical data through DelegateFileInfo and stores it; when a row with the
     * same url already exists, that existing entry is updated and returned.
     */
    public static clArchiveEntry createFileEntry(File file)
            throws SQLException, IOException {
        return create(new DelegateFileInfo(file));
    }

    /**
     * A group is a row with a null url and path; its name goes into filename.
     */
    public static clArchiveEntry createGroupEntry(String groupname)
            throws SQLException {
        assert groupname != null;
        return create(new DelegateFileInfo(groupname));
    }

    /**
     * Inserts a row from info and returns it reloaded from the database. On a duplicate-key error,
     * or when the re-read fails, it looks the row up by url instead and rewrites it with info's
     * data through _setFile, returning null when that lookup finds nothing. Any other SQLException
     * propagates.
     */
    static clArchiveEntry create(DelegateFileInfo info) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        long id = -1;
        clArchiveEntry entry = null;
        try {
            // prepareCall is used for a plain INSERT; the generated id is read back below through
            // getGeneratedKeys.
            PreparedStatement prep = conn.prepareCall(stmtInsertEntry);
            prep.clearParameters();
            prep.setString(1, info.file != null ? info.file.getPath() : null);
            prep.setString(2, info.path != null ? info.path.getPath() : null);
            prep.setString(3, info.filename);
            prep.setString(4, enRating.UR.toString());
            prep.setFloat(5, info.getSampleRate());
            prep.setInt(6, info.getSizeInBits());
            prep.setFloat(7, info.getDuration());
            prep.setInt(8, info.getChannels());
            prep.setString(9, info.getInfoStr1());
            prep.setString(10, info.getInfoStr2());
            prep.setString(11, info.getInfoStr3());
            prep.setString(12, info.getInfoStr4());
            prep.setString(13, info.getInfoStr5());
            prep.setString(14, info.getInfoStr6());
            prep.setString(15, info.getInfoStr7());
            prep.setString(16, info.getInfoStr8());

            // Defaults come first and values from the file replace them per DataType: a default
            // for type A plus file values for A and B leaves the file's A and B. Collectors.toMap
            // throws IllegalStateException if the file reports two values of the same type.
            Data[] extra = info.getExtraData();
            Map<DataType, Data> base = getDefaultExtraData();
            if (extra != null) {
                Map<DataType, Data> read = Stream.of(extra)
                        .collect(Collectors.toMap(d -> d.getDataType(), Function.identity()));
                base.putAll(read);
            }
            String json = DataHelper.toString(new DataSet(base.values()));
            prep.setString(17, json);
            prep.setString(18, info.filetype);

            prep.executeUpdate();
            // The first generated key column is the new entry id.
            ResultSet res = prep.getGeneratedKeys();
            res.next();
            id = res.getLong(1);
            logger.debug("Entry created with id = " + id);
            prep.close();
            // Reading back gives a fully loaded entry, since readFromDb calls CompleteData, with
            // the values the insert did not bind, such as the timestamps.
            entry = readFromDb(id);
            logger.debug("Entry re-read after creation with id = " + entry.id);
            // Flags the archive as changed once the insert has succeeded.
            entry.archive.indicateHasChanged();
            // Chords are not part of the entry row, so they are written here with updateDB true,
            // which also fills the chord bitset table; the entry is FULL at this point, so no
            // further reload happens.
            entry._setChords(info.getChords(), true);
            entry.filePlayer = info.getFilePlayer();

            // A new entry is not a search result, and its file has not been checked yet.
            entry.matchingLevel.set(1f);
            entry.fileStatus.set(enFileStatus.UNCHECKED);
        } catch (SQLException sqlex) {
            // Only a duplicate key is tolerated; entry stays null, and the lookup by url below
            // takes over.
            if (ErrorCode.DUPLICATE_KEY_1 != sqlex.getErrorCode()) {
                throw sqlex;
            }
            // already exists ...
        } catch (ElementNotFoundException ex) {
            // A re-read failure is logged and handled like a duplicate, by the lookup below.
            logger.error("Re-reading entry after creation", ex);
        }
        if (entry != null) {
            return entry;
        }
        if (entry == null) {
            // Reached after a duplicate key or a failed re-read. The existing row is found by url
            // with viewed status and fully loaded, then _setFile with updateDB true overwrites its
            // technical columns and chords with the freshly read info.
            entry = readFromDbComplete(info.file);
            if (entry == null) {
                return null;
            }
            entry._setFile(info, true);
        }

        return entry;
    }

    /**
     * Builds an entry from its id and loads the whole row; any failure, including no row for the
     * id, is logged and rethrown as ElementNotFoundException.
     */
    public static clArchiveEntry readFromDb(long id) throws ElementNotFoundException {
        try {
            clArchiveEntry entry = new clArchiveEntry(MyApp.getInstance().getArchive(), id);
            entry.CompleteData();
            return entry;
        } catch (Exception ex) {
            logger.error("While creating entry by reflection", ex);
            throw new ElementNotFoundException(ex);
        }
    }

    /**
     * Returns the row for the file as read by the minimum query without viewed status, or null.
     * The entry is not completed, so later getters may still trigger CompleteData.
     */
    public static clArchiveEntry readFromDbLimited(File file) throws ElementNotFoundException {
        return readFromDb(file, false);
    }

    /**
     * Looks the file up with viewed status and then loads the full row, so the returned entry is
     * FULL; null when no row has this url.
     */
    public static clArchiveEntry readFromDbComplete(File file) throws ElementNotFoundException {
        clArchiveEntry entry = readFromDb(file, true);
        if (entry != null) {
            entry.CompleteData();
        }
        return entry;
    }

    /**
     * Matches on the url column, which holds File.getPath() as written by create and _setFile, so
     * the same file reached through a different path string is not found. Only the first matching
     * row is used.
     */
    public static clArchiveEntry readFromDb(File file, boolean withViewedStatus) throws ElementNotFoundException {
        assert file != null;
        logger.debug("Looking entry for file " + file);
        clArchiveEntry entry = null;
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        ResultSet res = null;
        String filepath = file.getPath();
        try {
            // setMinimum asks the builder for its reduced column list; the row constructor then
            // picks MINIMUM or FULL from how many columns actually come back.
            ArchiveQueryBuilder builder = new ArchiveQueryBuilder()
                    .setMinimum(true)
                    .setWithViewedStatus(withViewedStatus);
            String query = builder
                    .buildSelect()
                    .append(" where url=?")
                    .toString();

            logger.debug(query);
            PreparedStatement prep = conn.prepareCall(query);
            prep.clearParameters();
            prep.setString(1, filepath);
            res = prep.executeQuery();
            if (res.next()) {
                entry = new clArchiveEntry(MyApp.getInstance().getArchive(), res);
            }
            prep.close();
            return entry;
        } catch (SQLException ex) {
            logger.error(ex);
            throw new ElementNotFoundException("Error while looking for an entry with file=" + filepath, ex);
        }
    }

    /**
     * A constructor for an archive entry that read all it's data from a
     * ResultSet built from an entry query.
     */
    public clArchiveEntry(clArchive archive, ResultSet res) throws SQLException {
        // Columns 1 to 4 are id, url, path and filename; the chained constructors set the
        // defaults, the base data and status FILE before the remaining columns are read.
        this(archive, res.getLong(1), res.getString(2), res.getString(3), res.getString(4));
        ResultSetMetaData rsmd = res.getMetaData();
        int columnsNumber = rsmd.getColumnCount();
        // A row with at least NORMAL_ELEMENT columns is a full entry row. Setting FULL before the
        // _set calls below matters, because each of them calls CompleteData while status is below
        // FULL, which would query the database again for every field.
        status = columnsNumber >= ArchiveQueryBuilder.NORMAL_ELEMENT ? Status.FULL : Status.MINIMUM;

        try {
            creationTimestamp.set(res.getTimestamp(5));
            modifiedTimestamp.set(res.getTimestamp(6));
            // A short row carries only the refresh time in column 7, where a full row has the
            // rating; groups read neither.
            if (!group && columnsNumber < ArchiveQueryBuilder.NORMAL_ELEMENT) {
                Timestamp timestamp = res.getTimestamp(7);
                fileRefreshedTimestamp.set(timestamp != null ? timestamp : NULLL_TIMESTAMP);
            } else if (!group && columnsNumber >= ArchiveQueryBuilder.NORMAL_ELEMENT) {

                // Values are applied with updateDB false: they come from the database, so nothing
                // is written, and only this instance's own support fires, which has no listeners
                // yet.
                _setRating(enRating.valueOf(res.getString(7)), false);
                _setSampleRate(res.getFloat(8), false);
                _setSampleSizeInBits(res.getInt(9), false);
                _setDescription(res.getString(10), false);

                // getInt returns 0 for SQL NULL, so wasNull is checked to store null for an unset
                // type.
                Integer entrytype = res.getInt(11);
                if (res.wasNull()) {
                    entrytype = null;
                }
                _setType(entrytype, false);
                _setDuration(res.getFloat(13), false);
                _setChannels(res.getInt(14), false);
                _setInfoStr1(res.getString(15), false);
                _setInfoStr2(res.getString(16), false);
                _setInfoStr3(res.getString(17), false);
                _setInfoStr4(res.getString(18), false);
                _setInfoStr5(res.getString(19), false);
                _setInfoStr6(res.getString(20), false);
                _setInfoStr7(res.getString(21), false);
                _setInfoStr8(res.getString(22), false);
                _setExtraDatas(res.getString(23), false);
                _setObsolete(res.getBoolean(24), false);

                Timestamp timestamp = res.getTimestamp(25);
                if (timestamp == null) {
                    timestamp = NULLL_TIMESTAMP;
                }
                fileRefreshedTimestamp.set(timestamp);
                // Column 29 holds the viewed flag and column 26 the file type.
                alreadySeen.set(res.getBoolean(29));
                filetype.set(res.getString(26));
                matchingLevel.set(1f);

                // Columns 27, 28, 30 and 31 exist only in some queries, so each read tolerates
                // H2's column-not-found error and keeps the default, while any other SQL error
                // goes to the outer catch.
                Float matching = null;
                try {
                    // If the column exists but is NULL, getFloat returns 0, so the level becomes
                    // 0.
                    matching = res.getFloat(30);
                } catch (SQLException ex) {
                    if (ErrorCode.COLUMN_NOT_FOUND_1 != ex.getErrorCode()) {
                        throw ex;
                    }
                }
                matchingLevel.set(matching);

                try {
                    // Column 28 gives the folder where the file actually is, which may differ from
                    // path; realFile joins it with the stored filename.
                    realParentFolder = new File(res.getString(28));
                    realFile = new File(realParentFolder, filename);
                } catch (SQLException ex) {
                    if (ErrorCode.COLUMN_NOT_FOUND_1 != ex.getErrorCode()) {
                        throw ex;
                    }
                }
                fileStatus.set(enFileStatus.UNCHECKED);

                // The file system decides between FOUND, NOTFOUND and OUTDATED, and
                // computeFileStatus lets a MISPLACED value from column 27 override that result.
                try {
                    enFileStatus fs = enFileStatus.valueOf(res.getString(27));
                    computeFileStatus(fs);
                } catch (SQLException ex) {
                    if (ErrorCode.COLUMN_NOT_FOUND_1 != ex.getErrorCode()) {
                        throw ex;
                    }
                }

                // Column 31 holds a text explaining the match; when present, it becomes a single
                // summary scored with the matching level, or with 0 if the matching column was
                // missing.
                foundWith = null;
                try {
                    String explain = res.getString(31);
                    if (!res.wasNull()) {
                        foundWith = new ArrayList<>(1);
                        foundWith.add(new clTagsSummary(matching != null ? matching.floatValue() : 0.0f, explain));
                    }
                } catch (SQLException ex) {
                    if (ErrorCode.COLUMN_NOT_FOUND_1 != ex.getErrorCode()) {
                        throw ex;
                    }
                }

            }
        } catch (SQLException ex) {
            // An SQL error while reading the row is logged, and the entry keeps whatever was set
            // before the failure, with its status already decided above.
            logger.error("While retrieving values from resultset", ex);
        }
        logger.debug(">> Found: " + filename + ": " + matchingLevel + "(" + foundWith + ")");
        // Registers this instance on the shared support; CompleteData relies on this and skips
        // registration for MINIMUM and FULL entries.
        listenToCommonPropertyChange();
    }

    /**
     * A minimum constructor for an archive entry.
     */
    public clArchiveEntry(clArchive archive, long id, String url, String path, String filename) {
        // Runs no query: the entry has status FILE and loads the rest lazily. The list queries
        // below use it for related, grouped and child entries.
        this(archive, id);
        initBaseData(url, path, filename);
        if (group) {
            realParentFolder = realFile = null;
        } else {
            realParentFolder = this.path;
            realFile = this.file;
        }
    }

    /**
     * Common start for every constructor: status ID, matching level 1, default extra data and a
     * fresh per-entry support. It does not register on the shared support; that happens in the row
     * constructor or on the first CompleteData.
     */
    protected clArchiveEntry(clArchive archive, long id) {
        this.archive = archive;
        this.id = id;
        matchingLevel.set(1f);
        datas = this.getDefaultExtraData();
        propertyChangeSupport = new PropertyChangeSupport(this);
        status = Status.ID;
    }

    public clArchive getArchive() {
        return archive;
    }

    /**
     * Re-reads the current file through DelegateFileInfo and writes the technical columns and
     * chords back.
     */
    public void refreshTechData() throws UnsupportedAudioFileException, SQLException, IOException {
        _setFile(file, true);
    }

    public void setFile(File file) throws SQLException, IOException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setFile(file, true);
    }

    protected void _setFile(File file, boolean updateDB) throws SQLException, IOException {
        _setFile(new DelegateFileInfo(file), updateDB);
    }

    /**
     * Copies everything DelegateFileInfo read from the file into this entry. Technical fields are
     * set with updateDB false and, when updateDB is true, written together by one UPDATE; chords
     * pass updateDB through and so go straight to the chord tables. Because those field setters
     * run with false, the shared support hears only about the chord change.
     */
    void _setFile(DelegateFileInfo info, boolean updateDB) throws SQLException {
        assert info != null;
        this.file = info.file;
        path = info.path;
        filename = info.filename;
        filetype.set(info.filetype);
        realFile = info.file;

        // The refresh time comes from the info, so computeBaseFileStatus at the end compares the
        // file's lastModified against it.
        fileRefreshedTimestamp.set(new Timestamp(info.fileRefreshedTimestamp));
        if (status.compareTo(Status.FILE) < 0) {
            status = Status.FILE;
        }
        _setSampleRate(info.getSampleRate(), false);
        _setSampleSizeInBits(info.getSizeInBits(), false);
        _setChannels(info.getChannels(), false);
        _setDuration(info.getDuration(), false);
        _setInfoStr1(info.getInfoStr1(), false);
        _setInfoStr2(info.getInfoStr2(), false);
        _setInfoStr3(info.getInfoStr3(), false);
        _setInfoStr4(info.getInfoStr4(), false);
        _setInfoStr5(info.getInfoStr5(), false);
        _setInfoStr6(info.getInfoStr6(), false);
        _setInfoStr7(info.getInfoStr7(), false);
        _setInfoStr8(info.getInfoStr8(), false);
        ChordInfo[] chordsInfo = info.getChords();
        _setChords(chordsInfo, updateDB);

        // The file's values are merged into the current DataSet object itself, keyed by DataType,
        // so types the file does not report keep their earlier values.
        Data[] extra = info.getExtraData();
        DataSet base = getDatas();
        if (extra != null) {
            Map<DataType, Data> read = Stream.of(extra)
                    .collect(Collectors.toMap(d -> d.getDataType(), Function.identity()));
            base.putAll(read);
        }
        _setExtraDatas(base, false);
        filePlayer = info.getFilePlayer();

        // Every column is written from the fields just set, so the database matches memory; a
        // group row is left unchanged by the url condition.
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryFile);
            prep.clearParameters();
            prep.setString(1, file.getPath());
            prep.setString(2, path.getPath());
            prep.setString(3, filename);
            prep.setFloat(4, sampleRate.get());
            prep.setInt(5, sizeInBits.get());
            prep.setFloat(6, duration.get());
            prep.setInt(7, channels.get());
            prep.setTimestamp(8, fileRefreshedTimestamp.get());
            prep.setString(9, infoStr1.get());
            prep.setString(10, infoStr2.get());
            prep.setString(11, infoStr3.get());
            prep.setString(12, infoStr4.get());
            prep.setString(13, infoStr5.get());
            prep.setString(14, infoStr6.get());
            prep.setString(15, infoStr7.get());
            prep.setString(16, infoStr8.get());
            String json = DataHelper.toString(datas);
            prep.setString(17, json);
            prep.setString(18, filetype.get());
            prep.setLong(19, id);
            prep.executeUpdate();
        }
        // Uses the file field just assigned from info to refresh the file status from disk.
        computeBaseFileStatus(file);
    }

    public void setFileName(String name) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setFileName(name, true);
    }

    /**
     * Only groups can be renamed; the file type is whatever DelegateFileInfo derives from the bare
     * name.
     */
    protected void _setFileName(String name, boolean updateDB) throws SQLException {
        if (!isGroup()) {
            throw new IllegalStateException("Cannot modify the filename of non group entries");
        }
        assert name != null;
        String old = this.filename;
        DelegateFileInfo info = new DelegateFileInfo(name);
        String new_fileext = info.filetype;

        // The database is updated before the fields, so a failed UPDATE leaves the entry
        // unchanged.
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryName);
            prep.clearParameters();
            prep.setString(1, name);
            prep.setString(2, new_fileext);
            prep.setLong(3, id);
            prep.executeUpdate();
        }
        this.filename = name;
        this.filetype.set(new_fileext);

        // Only a write that reached the database is announced to other instances; the local event
        // always fires.
        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_FILENAME, old, name);
        }
        propertyChangeSupport.firePropertyChange(PROP_FILENAME, old, name);
    }

    /**
     * Example: refreshed at 1000 ms and modified at 2000 ms gives OUTDATED; modified at 1000 ms or
     * earlier gives FOUND; a missing file gives NOTFOUND whatever the times. Groups have no file
     * and are FOUND. getFileRefreshedTimestamp may load the row first.
     */
    private void computeBaseFileStatus(File file) {
        if (isGroup()) {
            fileStatus.set(enFileStatus.FOUND);
        } else if (!file.exists()) {
            fileStatus.set(enFileStatus.NOTFOUND);
        } else if (file.lastModified() > getFileRefreshedTimestamp().getTime()) {
            fileStatus.set(enFileStatus.OUTDATED);
        } else {
            fileStatus.set(enFileStatus.FOUND);
        }
    }

    /**
     * The parameter comes from the database; only MISPLACED is kept from it, and any other stored
     * value is recomputed from the file system.
     */
    private void computeFileStatus(enFileStatus fileStatus) {
        computeBaseFileStatus(file);
        if (enFileStatus.MISPLACED.equals(fileStatus)) {
            this.fileStatus.set(fileStatus);
        }
    }

    /**
     * Turns analyser chord data into Chords, dropping any whose positions are all null; a chord
     * with an empty positions array is dropped too, since allMatch on an empty stream is true. A
     * null array means no chords and still clears the stored ones.
     */
    protected final void _setChords(ChordInfo[] chordsInfo, boolean updateDB) throws SQLException {
        Set<Chord> newChords = new HashSet<>();
        if (chordsInfo != null) {
            for (ChordInfo info : chordsInfo) {
                if (!Arrays.stream(info.positions).allMatch(Objects::isNull)) {
                    newChords.add(Chord.from(info));
                }
            }
        }
        _setChords(newChords, updateDB);
    }

    /**
     * Replaces the entry's chords. With updateDB, the existing ChordEntry rows are deleted and one
     * is created per chord, then the bitset rows are rebuilt; without it, plain in-memory
     * ChordEntry objects are built. The old value in the events may be null when chords were never
     * loaded.
     */
    protected final void _setChords(Set<? extends Chord> chords, boolean updateDB) throws SQLException {
        // Completing first means the chordentries set below is not discarded by a later
        // CompleteData, which resets it to null.
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        Set<ChordEntry> old = chordentries;
        Set<ChordEntry> newChords = new HashSet<>();
        if (updateDB) {
            ChordEntry.delete(this);
            for (Chord c : chords) {
                ChordEntry ce = ChordEntry.create(this, c.tuning, c.positions, c.chordName, c.explicit);
                newChords.add(ce);
            }
        } else {
            for (Chord c : chords) {
                ChordEntry ce = new ChordEntry(this, c.tuning, c.positions, c.chordName, c.explicit);
                newChords.add(ce);
            }
        }
        chordentries = newChords;
        if (updateDB) {
            ChordBitSetEntry.delete(this);
            ChordBitSetEntry.create(this, chords);
        }

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_CHORDS, old, chords);
        }
        propertyChangeSupport.firePropertyChange(PROP_CHORDS, old, chords);
    }

    /**
     * Needs only FILE; a group throws after loading because it has no folder.
     */
    public File getParentFolder() throws IllegalStateException {
        if (status.compareTo(Status.FILE) < 0) {
            CompleteData();
        }
        if (isGroup()) {
            throw new IllegalStateException("No Parent folder info for groups");
        }
        return path;
    }

    public String getFilename() {
        if (status.compareTo(Status.FILE) < 0) {
            CompleteData();
        }
        return filename;
    }

    /**
     * Asks for FULL even though _setFile also fills the type, because the file type is read during
     * the full load.
     */
    public String getFileType() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return filetype.get();
    }

    public File getFile() {
        if (status.compareTo(Status.FILE) < 0) {
            CompleteData();
        }
        if (isGroup()) {
            throw new IllegalStateException("No File info for groups");
        }
        return file;
    }

    /**
     * Like the other public setters, it refuses when isModfiable is false and then delegates with
     * updateDB true.
     */
    public void setRating(enRating rating) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setRating(rating, true);
    }

    /**
     * Pattern shared by the scalar setters below: complete the row first so the old value is the
     * stored one, write the column, update the holder, then fire. The UPDATE runs before the field
     * changes, so a failing statement leaves memory as it was. A null rating is stored as UR.
     */
    protected void _setRating(enRating rating, boolean updateDB) throws SQLException {
        if (rating == null) {
            rating = enRating.UR;
        }
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        enRating oldRating = this.rating.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryRating);
            prep.clearParameters();
            prep.setString(1, rating.toString());
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.rating.set(rating);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_RATING, oldRating, rating);
        }
        propertyChangeSupport.firePropertyChange(PROP_RATING, oldRating, rating);
    }

    public enRating getRating() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return rating.get();
    }

    public long getId() {
        return id;
    }

    public void setDuration(float duration) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setDuration(duration, true);
    }

    protected void _setDuration(float duration, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        float old = this.duration.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryDuration);
            prep.clearParameters();
            prep.setFloat(1, duration);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.duration.set(duration);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_DURATION, old, duration);
        }
        propertyChangeSupport.firePropertyChange(PROP_DURATION, old, duration);
    }

    public float getDuration() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return duration.get();
    }

    /**
     * Created on first use from the analyser for the file, falling back to a NotPlayableFilePlayer
     * when no analyser handles it; the result, including the fallback, is cached.
     */
    public itFilePlayer getFilePlayer() {
        if (filePlayer == null) {
            itFileAnalyser analyser = FileAnalyserProvider.getInstance().getAnalyser(file);
            if (analyser == null) {
                return this.filePlayer = new NotPlayableFilePlayer(file);
            }
            filePlayer = analyser.getFilePlayer(file);
        }
        return filePlayer;
    }

    public void setSampleSizeInBits(int BitsResolution) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setSampleSizeInBits(BitsResolution, true);
    }

    /**
     * Stored in the bitrate column; BITRATE in getValue and setValue maps to this field.
     */
    protected void _setSampleSizeInBits(int sizeInBits, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        int old = this.sizeInBits.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryBitrate);
            prep.clearParameters();
            prep.setInt(1, sizeInBits);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.sizeInBits.set(sizeInBits);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_SIZEINBITS, old, sizeInBits);
        }
        propertyChangeSupport.firePropertyChange(PROP_SIZEINBITS, old, sizeInBits);
    }

    public int getSampleSizeInBits() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return sizeInBits.get();
    }

    public void setSampleRate(float sampleRate) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setSampleRate(sampleRate, true);
    }

    protected void _setSampleRate(float sampleRate, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        float old = this.sampleRate.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntrySamplerate);
            prep.clearParameters();
            prep.setFloat(1, sampleRate);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.sampleRate.set(sampleRate);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_SAMPLERATE, old, sampleRate);
        }
        propertyChangeSupport.firePropertyChange(PROP_SAMPLERATE, old, sampleRate);
    }

    public float getSampleRate() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return sampleRate.get();
    }

    public void setChannels(int channels) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setChannels(channels, true);
    }

    protected void _setChannels(int channels, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        int old = this.channels.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryChannels);
            prep.clearParameters();
            prep.setInt(1, channels);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.channels.set(channels);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_CHANNELS, old, channels);
        }
        propertyChangeSupport.firePropertyChange(PROP_CHANNELS, old, channels);
    }

    public int getChannels() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return channels.get();
    }

    /**
     * Tag links live in two tables, entrytagsource and entrytagfeeling; each tag row gives id,
     * label and description, with level 1 for tags on this entry itself.
     */
    private final static String stmtAddTag_Source = "INSERT INTO entrytagsource(entryid,tagid) VALUES(?, ?)";
    private final static String stmtDeleteTag_Source = "DELETE FROM entrytagsource WHERE (entryid=?) and (tagid=?)";
    private final static String stmtReadTags_Source = "SELECT t.id, t.label, t.description, 1 as level, et.entryid  FROM entrytagsource et join tag t on (et.tagid=t.id) WHERE (et.entryid=?)";
    private final static String stmtReadTagsExt_Source = "select * from (SELECT t.id, t.label, t.description, 1 as level, et.entryid  FROM entrytagsource et join tag t on (et.tagid=t.id) WHERE (et.entryid=set(@id,?))"
            + "UNION "
            + "SELECT t.id, t.label, t.description, 2 as level, ee.entryid  FROM ((entryentry ee join entrytagsource tf on (ee.entryid=tf.entryid)) join tag t on (tf.tagid=t.id)) WHERE (ee.entryid2=@id) and (ee.type='G')) order by casewhen(level=1,1,2), label";

    private final static String stmtClearHash_feeling = "DELETE FROM entrytaghash WHERE (entryid=?) and (combinaison=?)";
    private final static String stmtAddHash_feeling = "INSERT INTO entrytaghash(entryid,hash,combinaison) VALUES (?,?,?)";

    private final static String stmtAddTag_Feeling = "INSERT INTO entrytagfeeling(entryid,tagid) VALUES(?, ?)";
    private final static String stmtDeleteTag_Feeling = "DELETE FROM entrytagfeeling WHERE (entryid=?) and (tagid=?)";
    private final static String stmtReadtags_feeling = "SELECT t.id, t.label, t.description, 1 as level, et.entryid  FROM entrytagfeeling et join tag t on (et.tagid=t.id) WHERE (et.entryid=?)";
    private final static String stmtReadtagsExt_feeling = "select * from (SELECT t.id, t.label, t.description, 1 as level, et.entryid FROM entrytagfeeling et join tag t on (et.tagid=t.id) WHERE (et.entryid=set(@id,?))"
            + "UNION "
            + "SELECT t.id, t.label, t.description, 2 as level, ee.entryid FROM ((entryentry ee join entrytagfeeling tf on (ee.entryid=tf.entryid)) join tag t on (tf.tagid=t.id)) WHERE (ee.entryid2=@id) and (ee.type='G')) order by casewhen(level=1,1,2), label";

    /**
     * Children of a group: rows where this entry is the entryid of a G link.
     */
    private final static String stmtReadGroupChildren = "SELECT et2.id, et2.url, et2.path, et2.filename FROM entryentry ee, entry et2 WHERE (ee.entryid2=et2.id) and (ee.entryid=?) and (ee.type='G')";
    /**
     * The reverse: groups whose G link has this entry as entryid2.
     */
    private final static String stmtReadGroups = "SELECT et2.id, et2.url, et2.path, et2.filename FROM entryentry ee, entry et2 WHERE (ee.entryid=et2.id) and (ee.entryid2 =?) and (ee.type='G')";
    /**
     * R and D relations in both directions, without going through groups; a link read backwards
     * reports D as lowercase d while R stays R. Only file entries are returned.
     */
    private final static String stmtReadRelEntryNoGroup = "SELECT et2.id, et2.url, et2.path, et2.filename, ee.type, et2.id as entryid, 1 as level FROM entryentry ee, entry et2 WHERE (ee.entryid2=et2.id) and (ee.entryid=set(@id,?)) and ((ee.type='R') or (ee.type='D')) and (et2.url is not null) UNION SELECT et2.id, et2.url, et2.path, et2.filename, casewhen(ee.type='R','R','d'), et2.id as entryid, 1 as level  FROM entryentry ee, entry et2 WHERE (ee.entryid=et2.id) and (ee.entryid2=@id) and ((ee.type='R') or (ee.type='D')) and (et2.url is not null)";
    private final static String stmtReadRelEntry = "SELECT et2.id, et2.url, et2.path, et2.filename, ee.type FROM entryentry ee, entry et2 WHERE (ee.entryid2=et2.id) and (ee.entryid=set(@id,?)) and ((ee.type='R') or (ee.type='D')) UNION SELECT et2.id, et2.url, et2.path, et2.filename, casewhen(ee.type='R','R','d') FROM entryentry ee, entry et2 WHERE (ee.entryid=et2.id) and (ee.entryid2=@id) and ((ee.type='R') or (ee.type='D'))";
    /**
     * Extends relations through groups: level 1 is direct; level 2 covers relations of groups
     * containing this entry and members of groups related to it; level 3 covers members of groups
     * related to this entry's groups. Column 6 names the entry the relation was found through.
     */
    private final static String stmtReadRelEntryExt = "select * from (SELECT et2.id, et2.url, et2.path, et2.filename, ee.type, ee.entryid, 1 as level FROM entryentry ee, entry et2 WHERE (ee.entryid2=et2.id) and (ee.entryid=set(@id,?)) and ((ee.type='R') or (ee.type='D')) and (et2.url is not null) "
            + " UNION SELECT et2.id, et2.url, et2.path, et2.filename, casewhen(ee.type='R','R','d') as type,ee.entryid2,1 as level FROM entryentry ee, entry et2 WHERE (ee.entryid=et2.id) and (ee.entryid2=@id) and ((ee.type='R') or (ee.type='D')) and (et2.url is not null)"
            + "UNION SELECT et2.id, et2.url, et2.path, et2.filename, ee.type, eg.entryid, 2 as level FROM entryentry eg, entryentry ee, entry et2 WHERE (eg.entryid2=@id) and (eg.entryid=ee.entryid) and (eg.type='G') and (ee.entryid2=et2.id) and ((ee.type='R') or (ee.type='D')) and (et2.url is not null) "
            + "UNION SELECT et2.id, et2.url, et2.path, et2.filename, casewhen(ee.type='R','R','d') as type, eg.entryid, 2 as level FROM entryentry eg, entryentry ee, entry et2 WHERE (eg.entryid2=@id) and (eg.entryid=ee.entryid2) and (eg.type='G') and (ee.entryid=et2.id) and ((ee.type='R') or (ee.type='D')) and (et2.url is not null) "
            + "UNION SELECT et2.id, et2.url, et2.path, et2.filename, ee.type, eg.entryid, 3 as level  FROM entryentry eg, entryentry ee, entryentry eg2, entry et2 WHERE (eg.entryid2=@id) and (eg.entryid=ee.entryid) and (eg.type='G') and (ee.entryid2=eg2.entryid) and ((ee.type='R') or (ee.type='D')) and (eg2.entryid2=et2.id) and (eg2.type='G') and (et2.url is not null) "
            + "UNION SELECT et2.id, et2.url, et2.path, et2.filename, casewhen(ee.type='R','R','d') as type, eg.entryid, 3 as level  FROM entryentry eg, entryentry ee, entryentry eg2, entry et2 WHERE (eg.entryid2=@id) and (eg.entryid=ee.entryid2) and (eg.type='G') and (ee.entryid=eg2.entryid) and ((ee.type='R') or (ee.type='D')) and (eg2.entryid2=et2.id) and (eg2.type='G') and (et2.url is not null) "
            + "UNION SELECT et2.id, et2.url, et2.path, et2.filename, ee.type, eg.entryid, 2  as level FROM entryentry eg, entryentry ee, entry et2 WHERE (ee.entryid=@id) and (eg.entryid=ee.entryid2) and ((ee.type='R') or (ee.type='D')) and (eg.type='G') and (eg.entryid2=et2.id) and (et2.url is not null) "
            + "UNION SELECT et2.id, et2.url, et2.path, et2.filename, casewhen(ee.type='R','R','d') as type, eg.entryid, 2  as level FROM entryentry eg, entryentry ee, entry et2 WHERE (ee.entryid2=@id) and (eg.entryid=ee.entryid) and ((ee.type='R') or (ee.type='D')) and (eg.type='G') and (eg.entryid2=et2.id) and (et2.url is not null) "
            + ") order by casewhen(level=1,1,2), type, filename";

    /**
     * MERGE keyed on entryid inserts the viewed row once and leaves it in place on later calls.
     */
    private final static String stmtInsertAlreadySeen = "MERGE INTO viewed KEY(entryid) VALUES(?)";

    /**
     * Reads the direct source tags and caches them as the value later events report as old.
     */
    public List<clEntryTag> getTags_Source() throws SQLException {
        this.tagssource = getTags(stmtReadTags_Source, false);
        return tagssource;
    }

    public List<clEntryTag> getTags_Feeling() throws SQLException {
        this.tagsfeeling = getTags(stmtReadtags_feeling, true);
        return tagsfeeling;
    }

    /**
     * With groups enabled, also lists tags inherited from groups containing this entry; the result
     * is not cached.
     */
    public List<clEntryTag> getTags_SourceExpanded() throws SQLException {
        return getTags(MyApp.getInstance().doGroups() ? stmtReadTagsExt_Source : stmtReadTags_Source, false);
    }

    public List<clEntryTag> getTags_FeelingExpanded() throws SQLException {
        return getTags(MyApp.getInstance().doGroups() ? stmtReadtagsExt_feeling : stmtReadtags_feeling, true);
    }

    /**
     * ?1 and ?2 are numbered parameters reused across the branches: tags under category ?2 from
     * both link tables, plus the category tag itself when it is linked directly. The union removes
     * duplicates.
     */
    private final static String stmtReadCategoryTags = "select t.id, t.label, t.description from ( select et.tagid from entrytagfeeling et, tag t where (et.tagid=t.id) and (et.entryid=?1) and (t.parentid = ?2) union select et.tagid from entrytagsource et , tag t where (et.tagid=t.id) and (et.entryid=?1) and (t.parentid = ?2) union select et.tagid from entrytagfeeling et where (et.entryid=?1) and (et.tagid = ?2) union select et.tagid from entrytagsource et where (et.entryid=?1) and (et.tagid = ?2) ) et, tag t where (et.tagid=t.id) order by et.tagid ";

    /**
     * Cached per category; an SQL error is logged and caches an empty set, which stays until the
     * cache is cleared.
     */
    public Set<clTag> getCategorysTags(Long parent) {
        assert parent != null;
        Set<clTag> ts = cattags.get(parent);
        if (ts != null) {
            return ts;
        }
        ts = new HashSet<>();
        try {
            Connection conn = MyApp.getInstance().getArchive().getConnection();
            PreparedStatement prep = conn.prepareCall(stmtReadCategoryTags);
            prep.setLong(1, id);
            prep.setLong(2, parent);
            ResultSet res = prep.executeQuery();
            if (res != null) {
                while (res.next()) {
                    clTag tag = new clTag(res.getInt(1), res.getString(2), res.getString(3));
                    ts.add(tag);
                }
            }
        } catch (SQLException e) {
            logger.error("While getting all tags from entry=" + id + " for tag category=" + parent, e);
        }
        cattags.put(parent, ts);
        return ts;
    }

    /**
     * Level 1 rows belong to this entry; other levels get a bare entry built from the id in column
     * 5, which loads itself on demand.
     */
    private List<clEntryTag> getTags(String quy, boolean isfeeling) throws SQLException {
        List<clEntryTag> relentries = new ArrayList<>();
        Connection conn = archive.getConnection();
        PreparedStatement prep = conn.prepareCall(quy);
        prep.setLong(1, id);
        ResultSet res = prep.executeQuery();
        if (res != null) {
            while (res.next()) {
                clTag t = new clTag(res.getInt(1), res.getString(2), res.getString(3));
                int level = res.getInt(4);
                clArchiveEntry real = level == 1 ? this : new clArchiveEntry(archive, res.getInt(5));
                clEntryTag rel;
                if (isfeeling) {
                    rel = new clEntryTagFeeling(this, t, level, real);
                } else {
                    rel = new clEntryTagSource(this, t, level, real);
                }
                relentries.add(rel);
            }
        }
        return relentries;
    }

    /**
     * Called when this entry's source tags were changed in the database: reloads them and tells
     * other instances, whose commonPropertyChange reloads without announcing again.
     */
    void sourceTagsChanged() {
        List<clEntryTag> oldtags = informSourceTagsChanged();
        commonPropertyChangeSupport.firePropertyChange(this, PROP_TAGSSOURCE, oldtags, tagssource);
    }

    /**
     * Clears the category cache, since it mixes source and feeling tags, then reloads. A read
     * error keeps the old list as the new value, so the event reports no change.
     */
    protected List<clEntryTag> informSourceTagsChanged() {
        cattags.clear();
        List<clEntryTag> oldtags = this.tagssource;
        try {
            getTags_Source();
        } catch (SQLException ex) {
            logger.error("while reading source tags for properyChange", ex);
        }
        propertyChangeSupport.firePropertyChange(PROP_TAGSSOURCE, oldtags, tagssource);
        return oldtags;
    }

    void feelingTagsChanged() {
        List<clEntryTag> oldtags = informFeelingTagsChanged();
        commonPropertyChangeSupport.firePropertyChange(this, PROP_TAGSFEELING, oldtags, tagsfeeling);
    }

    protected List<clEntryTag> informFeelingTagsChanged() {
        cattags.clear();
        List<clEntryTag> oldtags = this.tagsfeeling;
        try {
            getTags_Feeling();
        } catch (SQLException ex) {
            logger.error("while reading source tags for properyChange", ex);
        }
        propertyChangeSupport.firePropertyChange(PROP_TAGSFEELING, oldtags, tagsfeeling);
        return oldtags;
    }

    public boolean isObsolete() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return obsolete.get();
    }

    /**
     * Returns true here. Every public setter, setValue and Delete check it, so an override
     * returning false makes them throw, except setAlreadySeen, which returns quietly.
     */
    public boolean isModfiable() {
        return true;
    }

    public String getDescription() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return description.get();
    }

    /**
     * Timestamps need only MINIMUM, the level of a short query row, which already carries them.
     */
    public Timestamp getModifiedTimestamp() {
        if (status.compareTo(Status.MINIMUM) < 0) {
            CompleteData();
        }
        return modifiedTimestamp.get();
    }

    public Timestamp getCreationTimestamp() {
        if (status.compareTo(Status.MINIMUM) < 0) {
            CompleteData();
        }
        return creationTimestamp.get();
    }

    public Timestamp getFileRefreshedTimestamp() {
        if (status.compareTo(Status.MINIMUM) < 0) {
            CompleteData();
        }
        return fileRefreshedTimestamp.get();
    }

    /**
     * The group flag is known from FILE on, since it is derived from the url.
     */
    public boolean isGroup() {
        if (status.compareTo(Status.FILE) < 0) {
            CompleteData();
        }
        return group;
    }

    /**
     * Info strings need the full row.
     */
    public String getInfoStr1() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr1.get();
    }

    public String getInfoStr2() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr2.get();
    }

    public String getInfoStr3() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr3.get();
    }

    public String getInfoStr4() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr4.get();
    }

    public String getInfoStr5() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr5.get();
    }

    public String getInfoStr6() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr6.get();
    }

    public String getInfoStr7() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr7.get();
    }

    public String getInfoStr8() {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        return infoStr8.get();
    }

    /**
     * Reads without completing, so an entry still below FULL answers with the defaults set by the
     * constructor.
     */
    public Data getExtraData(DataType dataType) {
        return datas.get(dataType);
    }

    /**
     * Loaded once through ChordEntry and cached until CompleteData or _setChords replaces it; each
     * call builds a fresh set of Chords.
     */
    public Set<Chord> getChords() throws SQLException {
        if (chordentries == null) {
            chordentries = ChordEntry.readFromDb(this);
        }
        return chordentries.stream().map(ce -> ce.getChord()).collect(Collectors.toSet());
    }

    /**
     * Returns the live set: _setFile merges into it directly, while setExtraData clones it before
     * changing it.
     */
    public DataSet getDatas() {
        return datas;
    }

    public void setType(Integer type) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setType(type, true);
    }

    /**
     * A null or 0 type is written as SQL NULL while the field keeps the value given; for 0, the
     * field holds 0 until the row is read again, when wasNull turns it into null.
     */
    public void _setType(Integer type, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        Integer old = this.type.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryType);
            prep.clearParameters();
            if (type == null || type == 0) {
                prep.setNull(1, Types.NUMERIC);
            } else {
                prep.setLong(1, type);
            }
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.type.set(type);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_TYPE, old, type);
        }
        propertyChangeSupport.firePropertyChange(PROP_TYPE, old, type);
    }

    public void setObsolete(boolean obsolete) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setObsolete(obsolete, true);
    }

    /**
     * Same pattern as _setRating, for the obsolete flag.
     */
    private void _setObsolete(boolean obsolete, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        boolean oldObs = this.obsolete.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryObsolete);
            prep.clearParameters();
            prep.setBoolean(1, obsolete);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.obsolete.set(obsolete);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_OBSOLETE, oldObs, obsolete);
        }
        propertyChangeSupport.firePropertyChange(PROP_OBSOLETE, oldObs, obsolete);
    }

    public void setDescription(String description) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setDescription(description, true);
    }

    /**
     * A null description is bound explicitly as a VARCHAR NULL.
     */
    private void _setDescription(String description, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.description.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryDescription);
            prep.clearParameters();
            if (description == null) {
                prep.setNull(1, Types.VARCHAR);
            } else {
                prep.setString(1, description);
            }
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.description.set(description);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_DESCRIPTION, old, description);
        }
        propertyChangeSupport.firePropertyChange(PROP_DESCRIPTION, old, description);
    }

    /**
     * The eight info string setters differ only in the column and event name they use.
     */
    public void setInfoStr1(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr1(value, true);
    }

    public void setInfoStr2(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr2(value, true);
    }

    public void setInfoStr3(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr3(value, true);
    }

    public void setInfoStr4(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr4(value, true);
    }

    public void setInfoStr5(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr5(value, true);
    }

    public void setInfoStr6(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr6(value, true);
    }

    public void setInfoStr7(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr7(value, true);
    }

    public void setInfoStr8(String value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        _setInfoStr8(value, true);
    }

    /**
     * Each info string has its own column and its own statement; otherwise the eight private
     * setters are identical.
     */
    private void _setInfoStr1(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr1.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr1);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr1.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR1, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR1, old, value);
    }

    private void _setInfoStr2(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr2.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr2);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr2.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR2, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR2, old, value);
    }

    private void _setInfoStr3(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr3.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr3);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr3.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR3, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR3, old, value);
    }

    private void _setInfoStr4(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr4.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr4);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr4.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR4, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR4, old, value);
    }

    private void _setInfoStr5(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr5.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr5);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr5.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR5, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR5, old, value);
    }

    private void _setInfoStr6(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr6.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr6);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr6.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR6, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR6, old, value);
    }

    private void _setInfoStr7(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr7.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr7);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr7.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR7, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR7, old, value);
    }

    private void _setInfoStr8(String value, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        String old = this.infoStr8.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryInfoStr8);
            prep.clearParameters();
            prep.setString(1, value);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.infoStr8.set(value);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_INFOSTR8, old, value);
        }
        propertyChangeSupport.firePropertyChange(PROP_INFOSTR8, old, value);
    }

    /**
     * Changes one typed value: the current set is cloned, the value is put under its type,
     * replacing any earlier one, and the whole set is written as JSON. Cloning keeps the old set
     * intact as the event's old value.
     */
    public void setExtraData(Data data) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }
        assert data != null;
        DataSet newDataSet = (DataSet) this.datas.clone();
        newDataSet.put(data.getDataType(), data);
        _setExtraDatas(newDataSet, true);
    }

    /**
     * The values become a new DataSet, so types not listed are dropped, unlike the merge in
     * _setFile.
     */
    private void _setExtraDatas(Data[] values, boolean updateDB) throws SQLException {
        DataSet dataset = new DataSet(Arrays.asList(values));
        _setExtraDatas(dataset, updateDB);
    }

    /**
     * Parses the JSON stored in the extra column.
     */
    private void _setExtraDatas(String values, boolean updateDB) throws SQLException {
        DataSet dataset = DataHelper.toDataSet(values);
        _setExtraDatas(dataset, updateDB);
    }

    /**
     * A null set becomes an empty DataSet, so this method never leaves datas null; with updateDB,
     * the whole set is written as one JSON string.
     */
    private void _setExtraDatas(DataSet dataset, boolean updateDB) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        DataSet old = datas;
        if (dataset == null) {
            dataset = new DataSet();
        }
        if (updateDB) {
            String json = DataHelper.toString(dataset);
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateEntryExtraData);
            prep.clearParameters();
            prep.setString(1, json);
            prep.setLong(2, id);
            prep.executeUpdate();
        }
        this.datas = dataset;

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_EXTRADATA, old, dataset);
        }
        propertyChangeSupport.firePropertyChange(PROP_EXTRADATA, old, dataset);
    }

    public float getMatchingLevel() {
        return matchingLevel.get();
    }

    public File getRealParentFolder() {
        if (status.compareTo(Status.FILE) < 0) {
            CompleteData();
        }
        return realParentFolder;
    }

    public File getRealFile() {
        if (status.compareTo(Status.FILE) < 0) {
            CompleteData();
        }
        return realFile;
    }

    /**
     * An entry not read from a search row reports no summaries.
     */
    public List<clTagsSummary> getFoundWith() {
        if (foundWith != null) {
            return foundWith;
        }
        return Collections.emptyList();
    }

    public boolean isAlreadySeen() {
        return alreadySeen.get();
    }

    /**
     * Marks the entry as viewed; when the entry is not modifiable it returns without throwing,
     * unlike the other setters.
     */
    public void setAlreadySeen(boolean alreadySeen) throws SQLException {
        if (!isModfiable()) {
            return;
        }
        _setAlreadySeen(true, true);
    }

    /**
     * With updateDB, a row for this id is merged into the viewed table; the flag held in memory is
     * whatever is passed.
     */
    protected void _setAlreadySeen(boolean alreadySeen, boolean updateDB) throws SQLException {
        boolean oldAS = this.alreadySeen.get();
        if (updateDB) {
            Connection conn = archive.getConnection();
            PreparedStatement prep = conn.prepareCall(stmtInsertAlreadySeen);
            prep.clearParameters();
            prep.setLong(1, id);
            prep.executeUpdate();
            prep.close();
        }
        this.alreadySeen.set(alreadySeen);

        if (updateDB) {
            commonPropertyChangeSupport.firePropertyChange(this, PROP_ALREADYSEEN, oldAS, alreadySeen);
        }
        propertyChangeSupport.firePropertyChange(PROP_ALREADYSEEN, oldAS, alreadySeen);
    }

    /**
     * Computed on demand and then kept; it is only recomputed when _setFile runs or the row is
     * read again.
     */
    public enFileStatus getFileStatus() {
        if (enFileStatus.UNCHECKED.equals(fileStatus.get())) {
            computeBaseFileStatus(file);
        }
        return fileStatus.get();
    }

    /**
     * UNCHECKED means not yet computed; MISPLACED comes only from the database, and the other
     * values come from computeBaseFileStatus.
     */
    public enum enFileStatus {
        UNCHECKED, FOUND, NOTFOUND, MISPLACED, OUTDATED
    }

    /**
     * Returns the value of a column-like field as a collection. Computed fields map their source's
     * values, extra data types give the stored values, and most column fields return their live
     * SingletonList holder, so the result can change as the entry changes. An unknown field gives
     * null.
     */
    public Collection getValue(DataField dataField) throws SQLException {
        if (status.compareTo(Status.FULL) < 0) {
            CompleteData();
        }
        // A computed field applies its compute to each value of its source field, recursing
        // through getValue, so it can build on any other field.
        if (dataField instanceof ComputedField) {
            return (List) getValue(((ComputedField) dataField).getSource())
                    .stream()
                    .map(((ComputedField) dataField)::compute)
                    .collect(Collectors.toList());
        } else if (dataField instanceof ComplexComputedField) {
            // A complex computed field works on the whole entry and yields a single value.
            return new SingletonList<>(((ComplexComputedField) dataField).compute(this));
        } else if (dataField instanceof DataType) {
            Data data = getExtraData((DataType) dataField);
            if (data == null) {
                return Collections.emptyList();
            }
            return (List) data.stream().collect(Collectors.toList());
        } else if (ColumnField.SAMPLE.equals(dataField)) {
            // SAMPLE yields the entry itself, wrapped in a one-element list.
            return new SingletonList(this);
        } else if (ColumnField.MATCHING.equals(dataField)) {
            return matchingLevel;
        } else if (ColumnField.FILESTATUS.equals(dataField)) {
            return fileStatus;
        } else if (ColumnField.CREATION.equals(dataField)) {
            return creationTimestamp;
        } else if (ColumnField.MODIFICATION.equals(dataField)) {
            return modifiedTimestamp;
        } else if (ColumnField.LAST_REFRESH.equals(dataField)) {
            return fileRefreshedTimestamp;
        } else if (ColumnField.TAGS_FEELING.equals(dataField)) {
            // Tag fields run a query on every call and refresh the cached tag lists.
            return getTags_Feeling();
        } else if (ColumnField.TAGS_SOURCE.equals(dataField)) {
            return getTags_Source();
        } else if (ColumnField.RATING.equals(dataField)) {
            return rating;
        } else if (ColumnField.OBSOLETE.equals(dataField)) {
            return obsolete;
        } else if (ColumnField.CHANNELS.equals(dataField)) {
            return channels;
        } else if (ColumnField.BITRATE.equals(dataField)) {
            return sizeInBits;
        } else if (ColumnField.DURATION.equals(dataField)) {
            return duration;
        } else if (ColumnField.SAMPLERATE.equals(dataField)) {
            return sampleRate;
        } else if (ColumnField.ISTR1.equals(dataField)) {
            return infoStr1;
        } else if (ColumnField.ISTR2.equals(dataField)) {
            return infoStr2;
        } else if (ColumnField.ISTR3.equals(dataField)) {
            return infoStr3;
        } else if (ColumnField.ISTR4.equals(dataField)) {
            return infoStr4;
        } else if (ColumnField.ISTR5.equals(dataField)) {
            return infoStr5;
        } else if (ColumnField.ISTR6.equals(dataField)) {
            return infoStr6;
        } else if (ColumnField.ISTR7.equals(dataField)) {
            return infoStr7;
        } else if (ColumnField.ISTR8.equals(dataField)) {
            return infoStr8;
        } else if (ColumnField.DESCRIPTION.equals(dataField)) {
            return description;
        } else if (ColumnField.FILETYPE.equals(dataField)) {
            return filetype;
        } else if (ColumnField.CHORDS.equals(dataField)) {
            return getChords();
        } else if (ColumnField.GROUPS.equals(dataField)) {

            // Groups are collected in query order without duplicates; two group entries are equal
            // when their ids match.
            List<clEntryEntry> asList = getGroups();
            Set<clArchiveEntry> asSet = new LinkedHashSet<>(asList.size());
            for (clEntryEntry ee : asList) {
                asSet.add(ee.getRelated());
            }
            return asSet;
        }
        return null;
    }

    /**
     * Dispatches to the matching public setter. The value must be of the type that setter takes,
     * otherwise the cast throws ClassCastException; fields with no setter here, such as computed
     * fields or timestamps, throw UnsupportedOperationException.
     */
    public void setValue(DataField dataField, Object value) throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot modify a non modfiable entry");
        }

        if (dataField instanceof DataType) {
            // Any extra data type accepts a value, wrapped with its type.
            Data data = new Data((DataType) dataField, value);
            setExtraData(data);
        } else if (ColumnField.RATING.equals(dataField)) {
            setRating((enRating) value);
        } else if (ColumnField.OBSOLETE.equals(dataField)) {
            setObsolete((Boolean) value);
        } else if (ColumnField.CHANNELS.equals(dataField)) {
            setChannels((Integer) value);
        } else if (ColumnField.BITRATE.equals(dataField)) {
            setSampleSizeInBits((Integer) value);
        } else if (ColumnField.DURATION.equals(dataField)) {
            setDuration((Float) value);
        } else if (ColumnField.SAMPLERATE.equals(dataField)) {
            setSampleRate((Float) value);
        } else if (ColumnField.ISTR1.equals(dataField)) {
            setInfoStr1((String) value);
        } else if (ColumnField.ISTR2.equals(dataField)) {
            setInfoStr2((String) value);
        } else if (ColumnField.ISTR3.equals(dataField)) {
            setInfoStr3((String) value);
        } else if (ColumnField.ISTR4.equals(dataField)) {
            setInfoStr4((String) value);
        } else if (ColumnField.ISTR5.equals(dataField)) {
            setInfoStr5((String) value);
        } else if (ColumnField.ISTR6.equals(dataField)) {
            setInfoStr6((String) value);
        } else if (ColumnField.ISTR7.equals(dataField)) {
            setInfoStr7((String) value);
        } else if (ColumnField.ISTR8.equals(dataField)) {
            setInfoStr8((String) value);
        } else if (ColumnField.DESCRIPTION.equals(dataField)) {
            setDescription((String) value);
        } else if (ColumnField.CHORDS.equals(dataField)) {
            // A single chord replaces all stored chords; null clears them.
            _setChords(value == null ? Collections.<Chord>emptySet() : Collections.singleton((Chord) value), true);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reloads every column and drops the category tag cache; the cached source and feeling tag
     * lists stay as they are.
     */
    public void refreshFromDB() throws ElementNotFoundException {
        this.CompleteData();
        cattags.clear();
    }

    /**
     * Deletes the row, then fires PROP_DELETED on the shared support, which the default branch of
     * commonPropertyChange relays to the own listeners of every instance with this id.
     */
    public void Delete() throws SQLException {
        if (!isModfiable()) {
            throw new UnsupportedOperationException("Cannot delete a non modfiable entry");
        }
        PreparedStatement prep = archive.getConnection().prepareCall(stmtDeleteEntry);
        prep.setLong(1, id);
        prep.executeUpdate();
        commonPropertyChangeSupport.firePropertyChange(this, PROP_DELETED, false, true);
        propertyChangeSupport.firePropertyChange(PROP_DELETED, false, true);
    }

    /**
     * Guards CompleteData against re-entry: the _set methods it calls would otherwise call it
     * again, because status stays below FULL until the end.
     */
    protected boolean completing_data = false;

    /**
     * Loads every column of the row by id and raises status to FULL. Each column is applied in its
     * own try, so one bad value is logged while the rest still load. Throws
     * ElementNotFoundException when the query fails or finds no row, after clearing the guard so a
     * later call can retry.
     */
    protected void CompleteData() throws ElementNotFoundException {
        if (archive == null) {
            // this is a DUMMY_ENTRY
            return;
        }
        if (completing_data) {
            return;
        }
        completing_data = true;
        Connection conn = archive.getConnection();
        ResultSet res = null;
        try {
            Statement stat = conn.createStatement();
            // The id is a long, so appending it directly gives a numeric condition.
            String query = new ArchiveQueryBuilder()
                    .buildSelect()
                    .append(" where id=")
                    .append(id)
                    .toString();
            res = stat.executeQuery(query);
            if (!res.next()) {
                completing_data = false;
                throw new ElementNotFoundException("No entry found for id " + id);
            }
        } catch (SQLException ex) {
            completing_data = false;
            throw new ElementNotFoundException("Error while looking for an entry with entryid=" + id, ex);
        }

        try {
            // Sets file, path, group and filename first, and raises status to FILE.
            initBaseData(res.getString(2), res.getString(3), res.getString(4));
        } catch (SQLException ex) {
            logger.error("While retrieving entry's base data", ex);
        }

        try {
            // The _set methods run with updateDB false, so values are only copied and local
            // listeners notified; their own CompleteData calls return at once because of the
            // guard.
            _setRating(enRating.valueOf(res.getString(7)), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's Rating from query", ex);
        }
        try {
            _setSampleRate(res.getFloat(8), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's SampleRate from query", ex);
        }
        try {
            _setSampleSizeInBits(res.getInt(9), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's BitSize from query", ex);
        }
        try {
            String d = res.getString(10);
            if (res.wasNull()) {
                d = null;
            }
            _setDescription(d, false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's Description from query", ex);
        }
        try {

            Integer t = res.getInt(11);
            if (res.wasNull()) {
                t = null;
            }
            _setType(t, false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's Type from query", ex);
        }
        try {
            _setDuration(res.getFloat(13), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's Duration from query", ex);
        }
        try {
            creationTimestamp.set(res.getTimestamp(5));
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's CreationTimestamp from query", ex);
        }
        try {
            modifiedTimestamp.set(res.getTimestamp(6));
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's ModificationTimestamp from query", ex);
        }
        try {
            _setChannels(res.getInt(14), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's Channels from query", ex);
        }
        try {
            Timestamp timestamp = res.getTimestamp(25);
            fileRefreshedTimestamp.set(timestamp != null ? timestamp : NULLL_TIMESTAMP);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's FileRefreshedTimestamp from query", ex);
        }
        try {
            _setInfoStr1(res.getString(15), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString1 from query", ex);
        }
        try {
            _setInfoStr2(res.getString(16), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString2 from query", ex);
        }
        try {
            _setInfoStr3(res.getString(17), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString3 from query", ex);
        }
        try {
            _setInfoStr4(res.getString(18), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString4 from query", ex);
        }
        try {
            _setInfoStr5(res.getString(19), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString5 from query", ex);
        }
        try {
            _setInfoStr6(res.getString(20), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString6 from query", ex);
        }
        try {
            _setInfoStr7(res.getString(21), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString7 from query", ex);
        }
        try {
            _setInfoStr8(res.getString(22), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's InfoString8 from query", ex);
        }
        try {
            String json = res.getString(23);
            _setExtraDatas(json, false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's extra Data from query", ex);
        }
        try {
            _setObsolete(res.getBoolean(24), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's Obsolete from query", ex);
        }
        try {
            _setAlreadySeen(res.getBoolean(29), false);
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's AlreadySeen from query", ex);
        }
        try {
            filetype.set(res.getString(26));
        } catch (SQLException ex) {
            logger.warn("While retriveing entry's FileType from query", ex);
        }
        // Chords are not in the row, so they are dropped here and reloaded by the next getChords.
        chordentries = null;
        completing_data = false;
        // An entry built from an id or by the minimum constructor is still at ID or FILE, so it
        // registers on the shared support here, on its first full load.
        if (status.compareTo(Status.FULL) < 0) {
            if (status.compareTo(Status.MINIMUM) < 0) {
                // an entry read from a result set listens already
                listenToCommonPropertyChange();
            }
            status = Status.FULL;
        }

    }

    /**
     * Builds one Data for each data type that declares a default, taken from the current
     * application mode's provider; types without a default are absent.
     */
    public static DataSet getDefaultExtraData() {
        Set<Data> data = ((AbstractApplicationMode) MyApp.getInstance().mode).getDataTypeProvider()
                .stream()
                .filter(dt -> dt.getDefautValue().isPresent())
                .map(dt -> new Data(dt, dt.getDefautValue().get()))
                .collect(Collectors.toSet());
        return new DataSet(data);
    }

    protected final void listenToCommonPropertyChange() {
        listenToCommonPropertyChange(new WeakReference<>(this));
    }

    // the listener holds the entry weakly: an entry no longer used is released, and its listener removed at the next event
    private static void listenToCommonPropertyChange(final WeakReference<clArchiveEntry> entry) {
        // The method is static, so the anonymous listener holds no hidden reference to the entry,
        // only the weak one; otherwise the shared support would keep every entry alive.
        commonPropertyChangeSupport.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                clArchiveEntry listening = entry.get();
                if (listening == null) {
                    commonPropertyChangeSupport.removePropertyChangeListener(this);
                } else {
                    listening.commonPropertyChange(evt);
                }
            }
        });
    }

    /**
     * A null url marks a group and leaves file and path null; otherwise path must be non-null,
     * because new File(null) throws NullPointerException.
     */
    private void initBaseData(String url, String path, String filename) {
        if (url != null) {
            file = new File(url);
            this.path = new File(path);
            group = false;
        } else {
            file = null;
            this.path = null;
            group = true;
        }
        this.filename = filename;
        this.realFile = this.file;
        this.realParentFolder = this.path;
        // Enum.compareTo returns the ordinal difference, so -1 here means the status is exactly
        // ID, the only level below FILE.
        if (status.compareTo(Status.FILE) == -1) {
            status = Status.FILE;
        }
    }

    /**
     * Applies a change announced on the shared support to this instance with updateDB false, so
     * the database is written only once, by the instance that made the change. The event source is
     * cast to clArchiveEntry, so the shared support must only fire events built with an entry as
     * source.
     */
    protected void commonPropertyChange(PropertyChangeEvent evt) {
        clArchiveEntry entry = (clArchiveEntry) evt.getSource();
        if (!isInterestingCommonEvent(entry)) {
            return;
        }
        try {
            switch (evt.getPropertyName()) {
                case PROP_RATING:
                    this._setRating((enRating) evt.getNewValue(), false);
                    break;
                case PROP_CHANNELS:
                    _setChannels((int) evt.getNewValue(), false);
                    break;
                case PROP_DESCRIPTION:
                    _setDescription((String) evt.getNewValue(), false);
                    break;
                case PROP_DURATION:
                    this._setDuration((float) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR1:
                    this._setInfoStr1((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR2:
                    this._setInfoStr2((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR3:
                    this._setInfoStr3((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR4:
                    this._setInfoStr4((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR5:
                    this._setInfoStr5((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR6:
                    this._setInfoStr6((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR7:
                    this._setInfoStr7((String) evt.getNewValue(), false);
                    break;
                case PROP_INFOSTR8:
                    this._setInfoStr8((String) evt.getNewValue(), false);
                    break;
                case PROP_EXTRADATA:
                    this._setExtraDatas((DataSet) evt.getNewValue(), false);
                    break;
                case PROP_OBSOLETE:
                    this._setObsolete((Boolean) evt.getNewValue(), false);
                    break;
                case PROP_SAMPLERATE:
                    this._setSampleRate((float) evt.getNewValue(), false);
                    break;
                case PROP_SIZEINBITS:
                    this._setSampleSizeInBits((int) evt.getNewValue(), false);
                    break;
                case PROP_TYPE:
                    this._setType((Integer) evt.getNewValue(), false);
                    break;
                case PROP_ALREADYSEEN:
                    this._setAlreadySeen((Boolean) evt.getNewValue(), false);
                    // falls through: the feeling tags are refreshed as well
                case PROP_TAGSFEELING:
                    informFeelingTagsChanged();
                    break;
                case PROP_TAGSSOURCE:
                    informSourceTagsChanged();
                    break;
                default:
                    propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                    break;
            }
        } catch (SQLException e) {
            logger.error("while propagating propertyChangeEvent to sibblings entries", e);
        }
    }

    /**
     * Same archive and same id; this is also true for the source entry itself, which then
     * re-applies a value it already holds.
     */
    protected boolean isInterestingCommonEvent(clArchiveEntry entry) {
        if (Objects.equals(entry.archive, archive) && (entry.id == id)) {
            return true;
        }
        return false;
    }

    /**
     * Direct R and D relations, read in both directions; with groups disabled, the query also
     * leaves out group entries. A row that fails to read is skipped without logging.
     */
    public List<clEntryEntry> getRelEntries() throws SQLException {
        List<clEntryEntry> relentries = new ArrayList<>();
        Connection conn = archive.getConnection();
        PreparedStatement prep = conn.prepareCall(archive.doGroups() ? stmtReadRelEntry : stmtReadRelEntryNoGroup);
        prep.setLong(1, id);
        ResultSet res = prep.executeQuery();
        if (res != null) {
            while (res.next()) {
                try {
                    clArchiveEntry entry = new clArchiveEntry(archive, res.getInt(1), res.getString(2), res.getString(3), res.getString(4));
                    // Relation.Type.valueOf uses the type text exactly as returned, so R, D and
                    // the reversed d each need a constant of that exact name.
                    clEntryEntry rel = new clEntryEntry(this, entry, Relation.Type.valueOf(res.getString(5)), 1, null);
                    relentries.add(rel);
                } catch (SQLException e) {
                }
            }
        }
        return relentries;
    }

    public List<clEntryEntry> getRelEntriesExpanded() throws SQLException {
        List<clEntryEntry> relentries = new ArrayList<>();
        Connection conn = archive.getConnection();
        PreparedStatement prep = conn.prepareCall(archive.doGroups() ? stmtReadRelEntryExt : stmtReadRelEntryNoGroup);
        prep.setLong(1, id);
        ResultSet res = prep.executeQuery();
        if (res != null) {
            while (res.next()) {
                try {
                    clArchiveEntry entry = new clArchiveEntry(archive, res.getInt(1), res.getString(2), res.getString(3), res.getString(4));
                    // Column 6 is the entry the relation was found through; for a direct relation
                    // it equals this id and realentry stays null, otherwise it is a bare entry for
                    // that group.
                    clArchiveEntry realentry = res.getInt(6) == id ? null : new clArchiveEntry(archive, res.getInt(6));
                    clEntryEntry rel = new clEntryEntry(this, entry, Relation.Type.valueOf(res.getString(5)), res.getInt(7), realentry);
                    relentries.add(rel);
                } catch (SQLException ex) {
                    logger.error("While retriveing entry's Extended related entries", ex);
                }
            }
        }
        return relentries;
    }

    /**
     * Groups containing this entry, each as a relation of type g.
     */
    public List<clEntryEntry> getGroups() throws SQLException {
        List<clEntryEntry> groups = new ArrayList<>();
        Connection conn = archive.getConnection();
        PreparedStatement prep = conn.prepareCall(stmtReadGroups);
        prep.setLong(1, id);
        ResultSet res = prep.executeQuery();
        if (res != null) {
            while (res.next()) {
                try {
                    clArchiveEntry entry = new clArchiveEntry(archive, res.getInt(1), res.getString(2), res.getString(3), res.getString(4));
                    clEntryEntry rel = new clEntryEntry(this, entry, Relation.Type.g, 1, null);
                    groups.add(rel);
                } catch (SQLException e) {
                }
            }
        }
        return groups;
    }

    /**
     * Members of this group, as relations of type G; a file entry throws IllegalArgumentException.
     */
    public List<clEntryEntry> getGroupChildren() throws SQLException {
        if (!isGroup()) {
            throw new IllegalArgumentException("Cannot get children of a non-group entry");
        }
        List<clEntryEntry> children = new ArrayList<>();
        Connection conn = archive.getConnection();
        PreparedStatement prep = conn.prepareCall(stmtReadGroupChildren);
        prep.setLong(1, id);
        ResultSet res = prep.executeQuery();
        if (res != null) {
            while (res.next()) {
                try {
                    clArchiveEntry entry = new clArchiveEntry(archive, res.getInt(1), res.getString(2), res.getString(3), res.getString(4));
                    clEntryEntry rel = new clEntryEntry(this, entry, Relation.Type.G, 1, null);
                    children.add(rel);
                } catch (SQLException e) {
                }
            }
        }
        return children;
    }

    /**
     * Entries are equal when their ids match, whatever their archive or loaded data.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof clArchiveEntry)) {
            return false;
        }
        return this.id == ((clArchiveEntry) obj).id;
    }

    /**
     * May load the row, because getFilename completes an entry still at status ID.
     */
    @Override
    public String toString() {
        return getFilename();
    }

    /**
     * Lower-cased text after the last dot: "Song.MP3" gives "mp3". A dot at index 0, as in ".cfg",
     * a trailing dot, as in "name.", or no dot at all gives "".
     */
    public static String extractFileExtension(String filename) {
        if (filename == null) {
            throw new NullPointerException("A filename must ne provided");
        }
        int i = filename.lastIndexOf('.');

        String fileext = i > 0 && i < filename.length() - 1
                ? filename.substring(i + 1).toLowerCase(Locale.ENGLISH)
                : "";
        return fileext;
    }

    /**
     * Declaration order is the loading order the getters compare against; inserting a level shifts
     * every compareTo in this class.
     */
    protected static enum Status implements Comparable<Status> {
        ID,
        FILE,
        MINIMUM,
        FULL;
    }

    /**
     * One support for all entries, holding one weak-reference listener per registered instance.
     */
    protected static final CommonPropertyChangeSupport commonPropertyChangeSupport = new CommonPropertyChangeSupport();

    protected static class CommonPropertyChangeSupport extends PropertyChangeSupport {

        /**
         * PropertyChangeSupport needs a non-null source; 0 is used here and never reaches
         * listeners as long as events go through the four-argument method below.
         */
        public CommonPropertyChangeSupport() {
            super(0);
        }

        /**
         * Fires only when the values differ or one of them is null, with the entry as the event
         * source.
         */
        public void firePropertyChange(clArchiveEntry entry, String propertyName, Object oldValue, Object newValue) {
            if (oldValue == null || newValue == null || !oldValue.equals(newValue)) {
                firePropertyChange(new PropertyChangeEvent(entry, propertyName, oldValue, newValue));
            }
        }
    }

    /**
     * Per-instance listeners; its events carry this entry as source.
     */
    protected PropertyChangeSupport propertyChangeSupport;

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public static void refreshEntryTagsHashes(Connection conn, long id, enTagsCombinaison combinaison, boolean dogroups) throws SQLException {
        EntryTagHashSupport.getInstance().refreshEntryTagsHashes(conn, id, combinaison, dogroups);
    }

    /**
     * Status is reset to ID so the first getter reloads the row, and the archive becomes the one
     * the application has open now.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        status = Status.ID;
        archive = MyApp.getInstance().getArchive();
    }

    // the transient fields are not restored: the entry read is replaced by a new one, which reads its data when asked
    private Object readResolve() {
        // The new entry has status ID and registers on the shared support at its first
        // CompleteData.
        return new clArchiveEntry(archive, id);
    }

    /**
     * A fixed one-element list used as a mutable holder: set(T) replaces the element, while the
     * structural List methods and set(int, T) throw UnsupportedOperationException. It lets a
     * scalar field be handed out as a Collection of size 1.
     */
    public static class SingletonList<T> implements List<T> {

        private T element;

        public SingletonList(T element) {
            this.element = element;
        }

        @Override
        public int size() {
            // Always one element, even when that element is null.
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean contains(Object o) {
            // Null-safe, so contains(null) is true when the element is null.
            return Objects.equals(element, o);
        }

        @Override
        public Iterator<T> iterator() {
            return new Itr();
        }

        @Override
        public Object[] toArray() {
            Object[] arr = {element};
            return arr;
        }

        @Override
        public <S> S[] toArray(S[] a) {
            S[] r = a.length > 1
                    ? a
                    : (S[]) Array.newInstance(a.getClass().getComponentType(), 1);

            r[0] = (S) element;
            return r;
        }

        @Override
        public boolean add(T e) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean addAll(Collection<? extends T> c) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean addAll(int index, Collection<? extends T> c) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException("Not supported.");
        }

        public T get() {
            return element;
        }

        @Override
        public T get(int index) {
            // Index 0 returns the element; any index above 0 throws.
            if (index > 0) {
                throw new IndexOutOfBoundsException();
            }
            return element;
        }

        /**
         * Replaces the element in place; a caller holding this list through getValue sees the new
         * value.
         */
        public void set(T element) {
            this.element = element;
        }

        @Override
        public T set(int index, T element) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public void add(int index, T element) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public T remove(int index) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public int indexOf(Object o) {
            if (Objects.equals(element, o)) {
                return 0;
            }
            return -1;
        }

        @Override
        public int lastIndexOf(Object o) {
            return indexOf(o);
        }

        @Override
        public ListIterator<T> listIterator() {
            return new ListItr();
        }

        @Override
        public ListIterator<T> listIterator(int index) {
            throw new UnsupportedOperationException("Not supported.");
        }

        @Override
        public List<T> subList(int fromIndex, int toIndex) {
            throw new UnsupportedOperationException("Not supported.");
        }

        /**
         * cursor is 0 before the element and 1 after it.
         */
        private class Itr implements Iterator<T> {

            int cursor = 0;

            @Override
            public boolean hasNext() {
                return cursor == 0;
            }

            @Override
            public T next() {
                if (cursor == 1) {
                    throw new NoSuchElementException();
                }
                cursor++;
                return SingletonList.this.element;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported.");
            }

            /**
             * Hands over the element only if next has not yet been called, then moves past it.
             */
            @Override
            public void forEachRemaining(Consumer<? super T> consumer) {
                Objects.requireNonNull(consumer);
                if (cursor == 1) {
                    return;
                }
                consumer.accept(SingletonList.this.element);
                cursor = 1;
            }

        }

        /**
         * Adds backwards movement to Itr: previous steps from 1 back to 0 and returns the same
         * element.
         */
        private class ListItr extends SingletonList<T>.Itr implements ListIterator<T> {

            private ListItr() {
            }

            @Override
            public boolean hasPrevious() {
                return cursor == 1;
            }

            @Override
            public T previous() {
                if (cursor == 0) {
                    throw new NoSuchElementException();
                }
                cursor--;
                return SingletonList.this.element;
            }

            /**
             * 0 before the element and 1 after it, matching the ListIterator contract for a list
             * of size 1.
             */
            @Override
            public int nextIndex() {
                return cursor;
            }

            @Override
            public int previousIndex() {
                return cursor - 1;
            }

            @Override
            public void set(T e) {
                throw new UnsupportedOperationException("Not supported.");
            }

            @Override
            public void add(T e) {
                throw new UnsupportedOperationException("Not supported.");
            }

        }
    }
}
