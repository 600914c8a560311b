/*
 * Opens an H2 archive file and answers searches over its entries. `load` and `create` build the
 * object and `connect0` opens the JDBC connection, which then serves every other method. On
 * connect, the group and highlight flags are read from the `parameters` table. `find` turns a
 * `SearchOptions` into one or two SQL queries over `entry` and helper tables. The helper tables
 * are `searchhash`, `searchfile` and `SEARCHCHORDBS`, and they are refilled just before each query
 * runs. Results are then filtered in memory and may be extended by a walk of the file system.
 * Changing either flag writes it back to `parameters` and notifies registered
 * `PropertyChangeListener`s.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.DataHelper;
import com.dalrivo.melmera.Compute.ExtraData.DataKV;
import com.dalrivo.melmera.Compute.ExtraData.DataType;
import com.dalrivo.melmera.Compute.Guitar.Chord;
import com.dalrivo.melmera.Compute.Guitar.ChordBitSetSearchEntry;
import com.dalrivo.melmera.Compute.Guitar.ChordEntry;
import com.dalrivo.melmera.Compute.dataComparator.ChordCriteria;
import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;
import com.dalrivo.melmera.Compute.dataComparator.DataCriteria;
import com.dalrivo.melmera.Compute.updater.ArchiveUpdater;
import com.dalrivo.melmera.Compute.updater.ArchiveUpdaterProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

/**
 * Wraps one archive file and its single JDBC connection; instances come from `load` or `create`,
 * never from outside the package hierarchy, because the constructor does not connect.
 */
public class clArchive
{
	public final static Logger	logger					= Logger.getLogger(clArchive.class);
	
	/**
	 * Property names passed to `firePropertyChange`; listeners registered under these names hear
	 * about `setDoGroups` and `setHighlightSearch`.
	 */
	public final static String	PROP_DOGROUPS			= "dogroups";
	public final static String	PROP_HIGHLIGHTSEARCH	= "highlightSearch";
	
	/**
	 * Keys of rows in the `parameters` table that hold the two boolean settings as the text "true"
	 * or "false".
	 */
	protected final static String	DB_PARAM_DOGROUPS		= "Group";
	protected final static String	DB_PARAM_HIGHLIGHTSEARCH= "Highlight";
	
	private final File dbFile;
	/**
	 * Archive path with its last six characters removed; `connect0` appends it to "jdbc:h2:" to
	 * form the connection URL.
	 */
	private final String urlToTmpFile;
	/**
	 * Set to true only by `indicateHasChanged`; nothing in this class resets it to false.
	 */
	private boolean	modified		= false;
	/**
	 * Cached copy of the `Group` parameter, loaded in `connect0` and updated by `setDoGroups`. It
	 * decides whether group rows (url null) take part in searches and hash refreshes.
	 */
	private boolean doGroups = false;
	private boolean highlightSearch = false;
	
	/**
	 * Null until `connect0` runs; `close` closes it, and the object is not reconnected afterwards.
	 */
	private Connection		connection		= null;


	protected clArchive(final File dbFile)
	{
		logger.info("Loading archive  \"" +dbFile +"\"");
		// The listener support must exist before any setter can fire an event, so it is created
		// first.
		propertyChangeSupport = new PropertyChangeSupport(this);
		this.dbFile = dbFile;
		String path = dbFile.getPath();
		// Drops the six-character suffix, e.g. "/a/songs.h2.db" becomes "/a/songs". A path shorter
		// than six characters makes `substring` throw `StringIndexOutOfBoundsException`.
		path = path.substring(0, path.length() -6);
		urlToTmpFile = path;
	}
	
/**
 * Fails fast with `FileNotFoundException` when the file is absent. Otherwise it connects with
 * `asNew` false, so the URL carries `IFEXISTS=TRUE` and H2 will not make a new empty database.
 */
public static clArchive load(File dbFile) throws FileNotFoundException, SQLException
{	
		if (!dbFile.exists()) throw new FileNotFoundException("No such file");
		
		clArchive arc =  new clArchive(dbFile);
		
		arc.connect0(false);
		return arc;
}
	
	
	/**
	 * Normalises the target name so it ends in ".h2.db", copies a bundled empty database there,
	 * and opens it through `load`.
	 */
	public static clArchive create(File dest) throws IOException, SQLException
	{
		String fn = dest.getName();
		File correctedPath = dest;
		if (!fn.endsWith(".h2.db")) {
			// The greedy pattern replaces everything from the first dot through a final ".db" with
			// ".h2.db". For example, "songs.old.db" becomes "songs.h2.db", and "a.b.c.db" becomes
			// "a.h2.db". A name with only one dot, such as "songs.db", needs two dots to match, so
			// it is left unchanged here.
			fn = fn.replaceFirst("\\..*\\.db$", ".h2.db");
			if (fn.endsWith(".h2.db")) {
				// already carries the expected extension
			}
			else if (fn.endsWith(".db")) {
				// Single-dot case: "songs.db" becomes "songs.h2.db".
				fn = fn.replaceFirst("\\.db$", ".h2.db");
			}
			else {
				// No ".db" ending at all: "songs" becomes "songs.h2.db" and "songs.txt" becomes
				// "songs.txt.h2.db".
				fn +=".h2.db";
			}
			
			correctedPath = new File(dest.getParentFile(), fn);
		}
		
		logger.debug("About to create :" +correctedPath);
		
		try {
			// Any failure while copying the resource, whatever its type, is rethrown as
			// `IOException` naming the target path.
			MyApp.getInstance().extractFromRessourceToFile("Clean/Default.h2.db",correctedPath);
		}
		catch (Exception ex) {
			throw new IOException("Copying clean db to \"" +correctedPath.toString() +"\"", ex);
		}
		
		return clArchive.load(correctedPath);
	}
	
	
	/**
	 * `asNew` only controls whether `IFEXISTS=TRUE` is added to the URL. The rest of the method
	 * loads the two cached flags, so it must run before `find` or the setters are used.
	 */
	private void connect0(boolean asNew) throws SQLException
	{
		logger.debug("Connecting to db file");
		
		logger.debug("Loading h2 driver");
		try {
			// A missing driver is only logged here; the following `getConnection` then throws
			// `SQLException`, which reaches the caller.
			Class.forName("org.h2.Driver");
		}
		catch (ClassNotFoundException ex) {
			logger.fatal("Retrieving h2 driver", ex);
		}
		
		StringBuilder connString = new StringBuilder("jdbc:h2:");
		connString.append(urlToTmpFile);
		logger.debug("Connecting to " +urlToTmpFile);
		if (asNew) logger.debug("Creation requested if archive doesn't exist");
		if (!asNew) connString.append(";IFEXISTS=TRUE");
		
		connection = DriverManager.getConnection(connString.toString(),"sa","");
		logger.debug("Connected");
		
		// `getVersion` already needs the `connection` field, which is why this log comes after the
		// assignment.
		logger.info("Database version = " +getVersion());
		
		doGroups = readDoGroups(connection);
		logger.debug("Database's group mode = " +(doGroups?"Groups":"no Groups"));
		
		// A null default lets the code tell a missing row from a stored "false"; only the first
		// case is treated as "not configured".
		Boolean tmpDoHighLight = readBooleanParameter(connection,DB_PARAM_HIGHLIGHTSEARCH,null);
		highlightSearch = (tmpDoHighLight!=null)?tmpDoHighLight:false;
		logger.debug("Database's highlight search mode = " +(highlightSearch?"Hightlight":"don't hightlight"));
		
		// The `viewed` table is cleared at load only when the parameter is stored explicitly as
		// false; a missing row leaves it intact. A failure here is logged and loading continues.
		if (Boolean.FALSE.equals(tmpDoHighLight)) {
			try {
				clearSearchHighlight();
			}
			catch (SQLException ex) {
				logger.error("while cleaning viewed elements, at archive load", ex);
			}
		}
		
	}
	
	/**
	 * A missing row or a read error yields false, so archives without a `Group` row behave as "no
	 * groups".
	 */
	public static boolean readDoGroups(Connection connection)
	{
		return readBooleanParameter(connection, DB_PARAM_DOGROUPS, false);
	}
	
	
	/**
	 * Returns the stored text parsed by `Boolean.parseBoolean`, so any value other than "true" in
	 * any letter case reads as false. Any exception, including a missing table, is logged and the
	 * given default is returned instead.
	 */
	protected static Boolean readBooleanParameter(Connection connection, String name, Boolean defautValue)
	{
		Boolean value = defautValue;
		try {
			String sql = "Select value from parameters where key='" +name +"'";
			logger.debug(sql);
			
			try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(sql)) {
				if (res!= null && res.next()) {
					value = Boolean.parseBoolean(res.getString(1));
				}
			}
		}
		catch (Exception ex) {
			logger.error("Reading \"" +name +"\" parameter from database",ex);
		}
		
		return value;
	}
	
	
	public Connection getConnection()
	{
		// The assertion only fires when assertions are enabled with -ea; otherwise a null
		// connection is returned as is.
		assert connection != null;
		return connection;
	}
	
	public void close() throws SQLException
	{
		connection.close();
		logger.info("DB is closed");
	}
	
	public boolean isModified()
	{
		return  modified;
	}
	
	public boolean doGroups()
	{
		return doGroups;
	}
	
	public void indicateHasChanged()
	{
		modified = true;
	}

	
	@Override
	public String toString()
	{
		return dbFile.getAbsolutePath();
	}
	
	public File getFile()
	{		
		return dbFile;
	}
	
	
	/**
	 * Returns the highest applied script number in `dbversion`. It returns -999 when the query
	 * fails. When the table is empty, `max` yields SQL NULL and `getInt` turns it into 0.
	 */
	public int getVersion()
	{	
		int version = -999;
		
		try (PreparedStatement prep = connection.prepareStatement("SELECT max(scriptnr) from dbversion")) {
				
			final ResultSet res = prep.executeQuery();
			
			if (res.next()) version = res.getInt(1);

		}
		catch (Exception ex) {
			logger.error("Retrieving database version",ex);
		}
		return version;
	}

	/**
	 * Uses the archive's current group flag; the static overload lets `refreshAllSamples` pass the
	 * flag explicitly.
	 */
	public List<clArchiveEntry> find(SearchOptions query) throws SQLException, InvalidQueryException, InterruptedException
	{
		return find(this, doGroups, query);
	}
	
	/**
	 * Runs in up to two phases that append to one result list. The SQL phase is skipped only when
	 * the file criterion is filesystem-only. The file-system walk runs whenever a file criterion
	 * exists and is not archive-only. Interruption is checked at several points and reported as
	 * `InterruptedException`.
	 */
	public static List<clArchiveEntry> find(clArchive archive, boolean doGroups, SearchOptions query) throws SQLException, InvalidQueryException, InterruptedException
	{
		assert archive != null;
		
		Instant begin = Instant.now();
		
		final Connection connection = archive.getConnection();
		if (logger.isDebugEnabled()) {
			logger.debug("Search in archive. Will " +(doGroups?"":"not ") +"consider Groups");
			logger.debug( (query!=null)?query.toShortDebugString():"! EMPTY QUERY");
		}
		
		// `from`, `where` and `having` describe the main query. `from2` and `where2` stay null
		// unless a "misplaced files" query is needed as well.
		StringBuilder from = null;
		WhereBuilder where = new WhereBuilder();
		WhereBuilder having = new WhereBuilder();
		
		StringBuilder from2 = null;
		WhereBuilder where2 = null;
		List<clArchiveEntry> result = new ArrayList<>();
		
		// A null query returns an immutable empty list, so callers must not add to it.
		if (query == null) return Collections.emptyList();
		
		// The all-data shortcut skips every criterion and the in-memory filters. Without groups,
		// it keeps only rows with a non-null url, which are the non-group entries.
		if (query.isAllData()) {					
			ArchiveQueryBuilder builder = new ArchiveQueryBuilder().setIncludeFrom(false);
			if (!doGroups) {
				where.append("url is not null");
			}
			executeQuery (archive, result, builder.buildSelect(), builder.buildFrom(), where, null, null);
		}
		else {
			// `findAny` picks one option when several target the same field; the others for that
			// field are ignored here.
			final ExtraSearchOption freeTextCriteria = query.getExtraSearchOptions().stream()
					.filter(so -> ColumnField.DESCRIPTION.equals(so.getField()))
					.findAny().orElse(null);

			final ExtraSearchOption fileCriteria = query.getExtraSearchOptions().stream()
					.filter(so -> ColumnField.FILE.equals(so.getField()))
					.findAny().orElse(null);

			ArchiveQueryBuilder builder = new ArchiveQueryBuilder().setIncludeFrom(false);
			ArchiveQueryBuilder builder2 = null;
			
			// With debug logging on, match explanations are always requested, which changes the
			// SQL built below.
			if (logger.isDebugEnabled()) query.setExplainMatch(true);
			
			if ( fileCriteria == null || !FileCriteria.FILESYSTEM_ONLY_CRITERIA.equals(fileCriteria.getDataComparator()) ) 
			{
				// general search based on hash function
				
				if ((query.getTags() != null && query.getTags()[0] != null) || query.getExtendedSearchTags() != null) {
					// Extended similar tags whose factor is below this minimum are dropped, and
					// combinations whose averaged weight falls below it are not hashed; the
					// default 0 keeps everything.
					final float minweight = (query.getMinimumAllowedMatchingPercentage() != null)?query.getMinimumAllowedMatchingPercentage().floatValue():0.0f;
					if (query.isExplainMatch()) {
						query.setExplainQuery(new clQueryExplain());
					}

					final clTag[] basetags = query.getTags();
					final clTag[] exttags = query.getExtendedSearchTags();

					// Fast path for AND without extended tags: all base tags are hashed together
					// into one value and matched exactly against `entrytaghash`, so no
					// `searchhash` rows are needed.
					if (exttags == null && query.isCombineTagsWithAndClause()) {

						final long hash = clHash.buildSingleHash(basetags);
						StringBuilder explain;
						if (query.isExplainMatch()) {
							explain = new StringBuilder();
							for (clTag t : basetags) {
								if (explain.length() > 0) {
									explain.append(",");
								}
								// Labels are quote-escaped before being wrapped in quotes at the
								// end, so the explanation becomes a SQL string literal in the
								// select list.
								explain.append(WhereBuilder.escapeQuotes(t.getLabel()));
							}

							final List<clTagsSummary> combinaisons = new ArrayList<clTagsSummary>(1);
							combinaisons.add(new clTagsSummary(1, explain.toString()));
							query.getExplainQuery().setSearchCombinaisons(combinaisons);

							final Map<clTag, List<clTagsSummary>> summary = new HashMap<clTag, List<clTagsSummary>>(basetags.length);
							query.getExplainQuery().setExpandedtags(summary);

							for (int i = 0, l = basetags.length; i < l; i++) {
								final List<clTagsSummary> sum = new ArrayList<clTagsSummary>(1);
								summary.put(basetags[i], sum);
								sum.add(new clTagsSummary(1, basetags[i].toString()));
							}

							explain.insert(0, "'");
							explain.append("'");
						}
						else {
							explain = new StringBuilder("null");
						}

						final enTagsCombinaison combinaison = query.getTagsCombinaison();

						builder.addExplain(explain.toString());
						from = new StringBuilder("entrytaghash join entry e on (e.id=entrytaghash.entryid)");
						where = new WhereBuilder()
								.append("entrytaghash.hash","=",hash);

						// `ALL` matches hashes of every combination kind; any other kind restricts
						// rows by their `combinaison` column.
						if (!enTagsCombinaison.ALL.equals(combinaison)) {
							where.append("combinaison","=",combinaison.getValueForDB());
						}
					}
					else { // other combinaisons use the weighted search algorithm
						final float parentWeight = Float.valueOf(MyApp.getInstance().getPreference("tags.parentweight", "0.9f"));

						int basetags_length = (basetags != null)?basetags.length:0;
						int exttags_length = (exttags != null)?exttags.length:0;

						// In AND mode there is one weight map per tag, base tags first and then
						// extended ones; in OR mode a single shared map holds every tag. For
						// example, 2 base and 1 extended tag with AND give 3 maps, and with OR
						// they give 1.
						final WeightedTagMap[] parent_children_similars =  new WeightedTagMap[(query.isCombineTagsWithAndClause())?basetags_length+exttags_length:1]; // will be used in case the combinaison is AND
						final clTag[][] finaltags =  new clTag[(query.isCombineTagsWithAndClause())?basetags_length+exttags_length:1][];
						if (!query.isCombineTagsWithAndClause()) parent_children_similars[0] = new WeightedTagMap();

						for (int i=0;i<basetags_length;i++)
						{
							final clTag tag = basetags[i];
							WeightedTagMap p_c_s;
							if (query.isCombineTagsWithAndClause()) {
								p_c_s = new WeightedTagMap();
								parent_children_similars[i] = p_c_s;
							}
							else {
								p_c_s = parent_children_similars[0];
							}

							// Base tags are taken as is with weight 1 and get no parent, child or
							// similar expansion.
							p_c_s.put(tag, 1.0f);
						}

						for (int i=0;i<exttags_length;i++)
						{
							final clTag tag = exttags[i];
							WeightedTagMap p_c_s;
							if (query.isCombineTagsWithAndClause()) {
								p_c_s = new WeightedTagMap();
								parent_children_similars[basetags_length +i] = p_c_s;
							}
							else {
								p_c_s = parent_children_similars[0];
							}
							final WeightedTagMap _p_c = new WeightedTagMap();

							_p_c.put(tag, 1f);

							// An extended tag pulls in its parents and children at full weight.
							// Each of these then adds its similar tags at p × factor, e.g. a
							// similar tag with factor 0.8 gets 0.8, while a factor of 0.4 is
							// skipped when minweight is 0.5.
							_p_c.addAllParents(tag, 1f);
							_p_c.addAllChildren(tag, 1f);
							for (clTag t : _p_c) {
								final float p = _p_c.get(t);
								p_c_s.put(t, p);
								final Collection<clTag.Similar> similars = t.getSimilarTagsExpanded();
								for (clTag.Similar sim : similars) {
									if (sim.getFactor() < minweight) continue;
									p_c_s.put(sim.getTag(), p * sim.getFactor());
								}
							}
							if (query.isCombineTagsWithAndClause()) {
								// A null key with weight 0 adds an "empty" choice at this
								// position, so the combinations enumerated later may leave this
								// extended tag out, at the cost of weight.
								p_c_s.put(null, 0.0f);
							}
						}

						for (int i = 0, l = parent_children_similars.length; i < l; i++) {
							// Freezes each map's keys into an array; `_createSearchHashes2` walks
							// these arrays in order and looks weights up in the matching map.
							finaltags[i] = parent_children_similars[i].toArray(new clTag[0]);
						}

						List<clTagsSummary> explaincombinaisons = null;
						if (query.isExplainMatch()) {
							// The summary is keyed by the original tag of each slot. In OR mode
							// there is one slot, keyed by the first base tag, or by the first
							// extended tag when there are no base tags.
							final Map<clTag, List<clTagsSummary>> summary = new HashMap<clTag, List<clTagsSummary>>(basetags_length+exttags_length);
							for (int i = 0, l = parent_children_similars.length; i < l; i++) {
								final WeightedTagMap p_c_s = parent_children_similars[i];
								final List<clTagsSummary> sum = new ArrayList<>(p_c_s.size());
								final clTag tag = (i<basetags_length)? basetags[i]:exttags[i-basetags_length];
								summary.put(tag, sum);
								for (clTag t : p_c_s) {
									sum.add( new clTagsSummary(p_c_s.get(t), (t!=null)?t.toString():"null"));
								}
								query.getExplainQuery().setExpandedtags(summary);
							}
							explaincombinaisons = new ArrayList<>();
							query.getExplainQuery().setSearchCombinaisons(explaincombinaisons);
						}


						if (logger.isTraceEnabled()) {
							logger.trace("Tags combinaisons that will hashed");
							for (WeightedTagMap p_c_s : parent_children_similars) logger.trace(p_c_s);
						}

						if (logger.isTraceEnabled()) {
							logger.trace("Tags combinaisons that will hashed");
							for (WeightedTagMap p_c_s : parent_children_similars) logger.trace(p_c_s);
						}
						// Refills `searchhash` with one row per accepted tag combination (hash,
						// percentage, label); the SQL below joins it to `entrytaghash` by hash.
						createSearchHashes2(connection, finaltags, parent_children_similars, minweight, explaincombinaisons);

						final enTagsCombinaison combinaison = query.getTagsCombinaison();

						if (query.isExplainMatch()) {


							// In explain mode the inner select lists each entry's matching hashes
							// ordered by entry and then descending percentage. The outer select
							// reads percentage and tags through `first(...)` within the `group by
							// e.id` that `executeQuery` adds.
							builder.addMatchingPercentage("first(st.percentage)").addExplain("first(st.tags)");

							from = new StringBuilder("entry e join ( select entryid, sh.percentage, sh.tags from searchhash sh join entrytaghash eth on (eth.hash=sh.hash) ");
							if (!enTagsCombinaison.ALL.equals(combinaison)) {
								from.append(" where (combinaison=").append(combinaison.getValueForDB()).append(")");
							}
							from.append("order by entryid asc, percentage desc) st on e.id=st.entryid");
						}
						else {
							// Without explanations the matching percentage is the best
							// `searchhash` percentage among the entry's hashes.
							builder.addMatchingPercentage("max(percentage)");

							from = new StringBuilder("searchhash join entrytaghash on (entrytaghash.hash=searchhash.hash) join entry e on (e.id=entrytaghash.entryid)");
							
							if (!enTagsCombinaison.ALL.equals(combinaison)) {
								where.append("combinaison","=",combinaison.getValueForDB());
							}
						}
					}
				}
				else if (query.getTags() != null && query.getTags()[0]==null) {

					final enTagsCombinaison combinaison = query.getTagsCombinaison();

					if (enTagsCombinaison.ALL.equals(combinaison)) {
						if (doGroups) {
							// With groups, an untagged entry is still excluded when it belongs to
							// a tagged group. Membership is an `entryentry` row of type 'G' whose
							// `entryid` is the group and `entryid2` the member.
							from = new StringBuilder("entry e");
							where.append("e.id in (" +
									"(select e.id from entry e where (e.alltags='')) minus " +
									"(select ee.entryid2 from entryentry ee join entry e2 on (ee.entryid=e2.id) where (ee.type ='G') and (e2.alltags<>''))) ");
						}
						else {
							// Without groups, an empty `alltags` string alone means "no tags".
							from = new StringBuilder("entry e");
							where.append("alltags", "=", "");
						}
					}
					else if (enTagsCombinaison.FEELING.equals(combinaison)) {
						if (doGroups) {
							from = new StringBuilder("entry e");
							where.append("e.id in (" +
									"(select e.id from entry e left join entrytagfeeling t on (e.id=t.entryid) group by e.id having (count( t.tagid )=0)) minus " +
									"(select ee.entryid2 from entryentry ee join entrytagfeeling t on (ee.entryid=t.entryid) where ee.type ='G' group by ee.entryid2))");
						}
						else {
							// Without groups, the left join plus `having count(tag.tagid)=0` keeps
							// entries with no feeling tag rows.
							from = new StringBuilder("entry e left join entrytagfeeling tag on (e.id=tag.entryid)");
							having.append("count(tag.tagid)", "=", 0);
						}
					}
					else if (enTagsCombinaison.SOURCE.equals(combinaison)) {
						if (doGroups) {
							from = new StringBuilder("entry e");
							where.append("e.id in (" +
									"(select e.id from entry e left join entrytagsource t on (e.id=t.entryid) group by e.id having (count( t.tagid )=0)) minus " +
									"(select ee.entryid2 from entryentry ee join entrytagsource t on (ee.entryid=t.entryid) where ee.type ='G' group by ee.entryid2))");
						}
						else {
							from = new StringBuilder("entry e left join entrytagsource tag on (e.id=tag.entryid)");
							having.append("count(tag.tagid)", "=", 0);
						}
					}
				}
				else {// no tags => no jointure
					if (freeTextCriteria != null) {
						// Free text is only used when no tags are given. H2's `FT_SEARCH_DATA` is
						// called with limit and offset 0, and the first key of each hit is joined
						// to `entry.id`.
						from = new StringBuilder("FT_SEARCH_DATA('").append(WhereBuilder.escapeQuotes((String)freeTextCriteria.getValue())).append("', 0, 0) f join entry e on f.keys[0]=e.id");
					}
					else {
						from = new StringBuilder("entry e");
					}
				}

				for (ExtraSearchOption extra: query.getExtraSearchOptions()) {
					if (	extra.getField() instanceof ColumnField &&
							!((ColumnField)extra.getField()).isSpecialField() &&
							extra.getDataComparator() != null && 
							extra.getValue() != null) {

						// Each plain column criterion becomes a `where` clause built by its
						// `ColumnCriteria`, using the field name without its first three
						// characters as the column.
						String name = extra.getField().getName().substring(3);

						where.append(((ColumnCriteria)extra.getDataComparator()).formatQueryClause(name, extra.getValue()));
					}
				}	

				// Three states: null adds no filter, true keeps only group rows (url null) and
				// false keeps only non-group rows.
				if (query.getUseGroups() != null) {
					if (query.getUseGroups()) where.append("url is null");
					else where.append("url is not null");
				}

				final ExtraSearchOption relEntriesCriteria = query.getExtraSearchOptions().stream()
						.filter(so -> ColumnField.RELENTRIES.equals(so.getField()))
						.findAny().orElse(null);

				final clEntryEntry relentry = (relEntriesCriteria != null)?(clEntryEntry)relEntriesCriteria.getValue():null;

				if (relentry != null) {

					logger.debug("Looking for related entries. First entry is:");
					logger.debug(relentry.getRelated());
					// A null relation type becomes "%", which every type matches in the `LIKE`
					// tests of the relation fragments.
					final String reltype = relentry.getType()!= null?relentry.getType().toString():"%";

					if (relentry.getRelated() == null) {
						logger.debug("=> linked to none, with type = " +reltype);

						// Only the first fragment has the placeholder; it assigns `@type` through
						// `set()`, and the later fragments read `@type`, so this order of appends
						// must be kept.
						if (doGroups) {
							where.append(quyLinkedToNone1Groups.replaceAll("REPLACESOUGHTTYPE", reltype));
							where.append(quyLinkedToNone2Groups);
							where.append(quyLinkedToNone3Groups);
							where.append(quyLinkedToNone4Groups);
						}
						else {
							where.append(quyLinkedToNone1NoGroups.replaceAll("REPLACESOUGHTTYPE", reltype));
							where.append(quyLinkedToNone2NoGroups);
						}
					}
					else if (clArchiveEntry.DUMMY_ENTRY.equals(relentry.getRelated())) {
						logger.debug("=> linked to any, with type = " +reltype);
						logger.info("Search on *any* related files is not implemented yet");

						
						// "Linked to any" uses the `Any` fragments, which test `<>0` in place of a
						// given entry id. The group fragments 3 and 4 are added only in group
						// mode, and the trailing ")" closes the opening "e.id in(".
						StringBuilder clause = new StringBuilder(1950);
							
						clause.append(quyLinkedToOne1Any.replaceAll("REPLACESOUGHTTYPE", reltype));
							
							clause.append(quyLinkedToOne2Any);
							if (doGroups) {

								clause.append(quyLinkedToOne3Any);
								clause.append(quyLinkedToOne4Any);
							}

							clause.append(quyLinkedToOne_end);
							
							where.append(clause.toString());
					}
					else if (Relation.Type.G.equals(relentry.type)) {
						final String id = Long.toString(relentry.getRelated().getId());
						logger.debug("=> linked to \"" +relentry.getRelated().getFilename() +"\" (" +id +"), with type = " +relentry.type.toString());


						final StringBuilder clause = new StringBuilder(1950);
						
						// For a group relation the result is the group's members, the `entryid2`
						// values of 'G' rows whose `entryid` is the chosen entry.
						clause.append(quyLinkedToGroup.replaceAll("REPLACESOUGHTENTRY", id));
						where.append(clause.toString());
					}
					else {
						final String id = Long.toString(relentry.getRelated().getId());
						logger.debug("=> linked to \"" +relentry.getRelated().getFilename() +"\" (" +id +"), with type = " +reltype);

						StringBuilder clause = new StringBuilder(1950);
						// Both placeholders go in the first fragment, which also stores the entry
						// id in `@id` for the fragments after it. The fragments cover direct links
						// in both directions and links reached through group membership.
						clause.append(quyLinkedToOne1.replaceAll("REPLACESOUGHTTYPE", reltype).replaceAll("REPLACESOUGHTENTRY", id));
						clause.append(quyLinkedToOne2);
						if (doGroups) {
							clause.append(quyLinkedToOne3);
							clause.append(quyLinkedToOne4);
						}
						
						clause.append(quyLinkedToOne_end);

						where.append(clause.toString());
					}
				}


				final ExtraSearchOption chordCriteria = query.getExtraSearchOptions().stream()
						.filter(so -> ColumnField.CHORDS.equals(so.getField()))
						.findAny().orElse(null);

				if (chordCriteria != null && chordCriteria.getValue()!=null) {
					if (!ChordCriteria.CHORD_LIKE_CRITERIA.equals(chordCriteria.getDataComparator())) { // We want the chords EXACTLY like the ones defined
						// An exact chord search compares the stored `positions` text with the
						// sought chord converted by `ChordEntry.toDBPositionsString`.
						StringBuilder sb = new StringBuilder("e.id in (select entryid from chord where positions = ");
						sb.append(ChordEntry.toDBPositionsString(((Chord)chordCriteria.getValue()).positions));
						sb.append(")");
						where.append(sb.toString());
					}
					else { // We want chords for similar chords
						// `SEARCHCHORDBS` is prepared by these static calls before the join reads
						// it. Only a non-empty `create` result adds the join, which keeps entries
						// whose best `matchChords` score exceeds 0.75 and uses that score as the
						// matching percentage.
						ChordBitSetSearchEntry.delete();
						if (!ChordBitSetSearchEntry.create((Chord)chordCriteria.getValue()).isEmpty()){
							builder.addMatchingPercentage("mc.percentage");
							from.append(" join  (").append("\nSELECT c.entryid, max(matchChords(c.root,c.chord,sc.root,sc.chord,c.original,sc.original)) as percentage FROM CHORDBS c ,SEARCHCHORDBS sc \ngroup by entryid\nhaving max(matchChords(c.root,c.chord,sc.root,sc.chord,c.original,sc.original)) > 0.75\n").append(") mc on e.id = mc.entryid");
						}
					}
				}


				if (fileCriteria != null) {
					String folder = null;
					String filename = null;

					final FileQuery fileQuery = (FileQuery)fileCriteria.getValue();
					logger.debug("Requested path is \"" +fileQuery.toString() +"\"");

					folder = (fileQuery.path != null)?fileQuery.path.toString():null;
					// Wildcards become SQL `LIKE` wildcards, e.g. "*.mp3" becomes "%.mp3"; no
					// other character is translated.
					filename = (fileQuery.query != null)?fileQuery.query.replaceAll("[*]","%"):null;

					logger.debug("Going to search files within folder \"" +folder +"\"");
					logger.debug("Going to search files with name \"" +filename+"\"");

					if (filename != null) {
						where.append("e.filename", "like", filename);
					}
					if (folder != null) {
						// The folder test compares the first `l` characters of the stored path,
						// e.g. folder "/music" (l = 6) also matches "/music/rock".
						final int l = folder.length();
						if (fileQuery.misplaced) {
							// The misplaced query is cloned from the main one here, before the
							// folder clause and the `viewed` join are added to the main query, so
							// neither of those carries over.
							builder2 = builder.clone();
							builder2.setFileStatus(clArchiveEntry.enFileStatus.MISPLACED);
							builder2.setRealPath("searchfile.path");
							from2 = new StringBuilder(from).append(" join searchfile on (e.filename=searchfile.filename)");
							from2.append(" left outer join viewed v on (e.id=v.entryid)");
							where2 = new WhereBuilder(where);
							// The second query keeps entries whose file name appears in the folder
							// listing while their stored path lies outside the folder. It is
							// therefore disjoint from the main query, which requires the folder
							// prefix.
							where2.append("left(e.path," +l +")","!=", folder);

							if (Thread.interrupted()) throw new InterruptedException("Interrupted in executeQuery");

							// `searchfile` must be filled before `executeQuery` runs the second
							// query, because that query joins it by file name.
							makeTempFilesList(connection, new File(folder), query);
						}
						if (fileQuery.parseSubDir) {
							where.append("left(e.path," +l+")","=", folder);
						}
						else {
							where.append("e.path", "=", folder);
						}
					}
				}

				// Appended last so the `viewed` join follows any chord join added above.
				from.append(" left outer join viewed v on (e.id=v.entryid)");
				
				executeQuery(archive, result, builder.buildSelect(), from, where, having, null);
				
				// Both queries append to the same list; the misplaced rows carry the `MISPLACED`
				// status and the real path from `searchfile`.
				if (builder2 != null) {
					executeQuery(archive, result, builder2.buildSelect(), from2, where2, null, null);
				}

				// Column criteria were already applied in SQL, so only the data and computed
				// criteria are checked in memory here.
				filterResult(query, result, false);
			}
			
			// The walk also runs when the comparator is neither archive-only nor filesystem-only,
			// so archive and disk results are then combined.
			if (fileCriteria != null && !FileCriteria.ARCHIVE_ONLY_CRITERIA.equals(fileCriteria.getDataComparator())) { // Parsing the file system is required

				final FileQuery fileQuery = (FileQuery)fileCriteria.getValue();
				
				// parsing file system
				String extQuery = query.getExtraSearchOption(ColumnField.FILETYPE).stream()
						.map(so -> so.getValue())
						.filter(Objects::nonNull)
						.map(v -> v.toString())
						.collect(Collectors.joining(";"));
				
				if (extQuery.isEmpty()) extQuery = null;
												
				final Path start = fileQuery.path;
				if (start != null && Files.isDirectory(start)) {
					// A depth of 1 visits only the direct children of the start folder, while
					// `Integer.MAX_VALUE` walks the whole tree.
					final int maxlevels = (fileQuery.parseSubDir)?Integer.MAX_VALUE:1;
					final Recurse recurse = new Recurse(fileQuery.query, extQuery, FileCriteria.FILESYSTEM_ONLY_CRITERIA.equals(fileCriteria.getDataComparator()));
					try {
						// An I/O error during the walk is logged, and the entries collected up to
						// that point are still used.
						Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class), maxlevels, recurse);
					}
					catch (IOException ex) {
						logger.error("While parsing filesystem files", ex);
					}

					final List<? extends clArchiveEntry> resultFS = recurse.getEntries();
					if (resultFS != null) {
						// Entries found on disk passed through no SQL, so column criteria are
						// checked here too.
						filterResult(query, resultFS, true);
						result.addAll(resultFS);
					}
				}
				else {
					// A null path or a path that is not a directory leaves the disk phase without
					// results.
					logger.warn("Unused criteria : \"" +fileQuery.toString() +"\"");
				}
			}
		}
	
		final Instant end = Instant.now();
		logger.debug("find took " +Duration.between(begin, end));
		
		return result;
	}
	
	public List<clArchiveEntry> findInFolder(File folder) throws SQLException, InterruptedException
	{
		return findInFolder(folder, false);
	}
	
	/**
	 * Matches the stored path exactly, so entries in subfolders are not returned;
	 * `withViewedStatus` is passed to the query builder.
	 */
	public List<clArchiveEntry> findInFolder(File folder, boolean withViewedStatus) throws SQLException, InterruptedException
	{
		Instant begin = Instant.now();
		
		StringBuilder select = null;
		StringBuilder from = null;
		WhereBuilder where = new WhereBuilder();
		WhereBuilder having = new WhereBuilder();
		List<clArchiveEntry> result = new ArrayList<>();
				
		ArchiveQueryBuilder builder = new ArchiveQueryBuilder().setWithViewedStatus(withViewedStatus).setIncludeFrom(false);
		
		select = builder.buildSelect();
		from = builder.buildFrom();
				
		where.append("path","=",folder.getPath());
		

		executeQuery (this, result, select, from, where, having, null);
		
		final Instant end = Instant.now();
		logger.debug("findInFolder took " +Duration.between(begin, end));
		
		return result;
	}
	
	
	/**
	 * Groups the applicable criteria by field. An entry is kept only if, for every field, at least
	 * one of its values satisfies all criteria on that field. For example, values [3, 7] with
	 * criteria ">5" and "<10" pass through 7. An entry with no value for a field is removed. The
	 * list is changed in place through its iterator.
	 */
	private static void filterResult(SearchOptions query, List<? extends clArchiveEntry> result, boolean includeColumnsFilters) throws SQLException, InterruptedException {
		Map<DataField, List<ExtraSearchOption>> computed;
		if (!includeColumnsFilters) computed = query.getExtraSearchOptions().stream()
				.filter(extra -> 
				(extra.getField() instanceof DataType || extra.getField() instanceof ComputedField) && 
					extra.getDataComparator() != null && 
					extra.getValue() != null
				).filter(extra -> extra.getDataComparator() instanceof DataCriteria
				).collect(Collectors.<ExtraSearchOption,DataField>groupingBy(s -> s.getField()));
		else computed = query.getExtraSearchOptions().stream()
				.filter(extra -> 
				(extra.getField() instanceof DataType || extra.getField() instanceof ComputedField || extra.getField() instanceof ColumnField) && 
					extra.getDataComparator() != null && 
					extra.getValue() != null
				).filter(extra -> extra.getDataComparator() instanceof DataCriteria
				).collect(Collectors.<ExtraSearchOption,DataField>groupingBy(s -> s.getField()));

		if (!result.isEmpty() && !computed.isEmpty()) {
			for (Iterator<? extends clArchiveEntry> itEntry = result.iterator(); itEntry.hasNext();) {
				if (Thread.interrupted()) throw new InterruptedException("Interrupted in executeQuery");
				final clArchiveEntry entry = itEntry.next();

				boolean missed = false;
				for (DataField dataField : computed.keySet()) {
					boolean found = entry.getValue(dataField).stream().anyMatch(value -> computed.get(dataField).stream().allMatch(criteria -> ((DataCriteria)criteria.getDataComparator()).compareData(value,criteria.getValue())));

					if (!found) {
						missed = true;
						break;
					}
				}
				if (missed) itEntry.remove();
			}
		}
	}


	/**
	 * Empties `searchhash` first; if that fails, the method logs and returns without inserting
	 * anything. `forHash` holds one slot per position and is shared by the whole recursion.
	 */
	private static void createSearchHashes2 (Connection connection, clTag[][] tags, WeightedTagMap[] weights,
			final float minweight, List<clTagsSummary> summary)
	{	
		try (PreparedStatement prep = connection.prepareCall(stmtClearSearchTags)) {
			prep.executeUpdate();
		}
		catch (SQLException ex) {
			logger.error("While clearing SEARCHHASH table before new search",ex);
			return;
		}

		try (
				PreparedStatement prepInsert = connection.prepareCall(stmtAddSearchTags);
				PreparedStatement prepCheck = connection.prepareCall(stmtCheckSearchTags)
				) {
			clTag[] forHash = new clTag[tags.length];
			_createSearchHashes2(prepInsert, prepCheck, tags, weights, 0.0f, 0, forHash, null, minweight, summary);
		}
		catch (SQLException ex) {
			logger.error("While preparing statements for searchHash search",ex);
		}
	}
		
		/**
		 * Enumerates the Cartesian product of the position arrays, picking one tag per level and
		 * summing its weight. At the last level the sum is divided by the number of positions. For
		 * example, picks of 1.0 and 0.8 give 0.9, which is skipped when minweight is 0.95. In OR
		 * mode there is a single position, so each tag is hashed alone with its own weight.
		 */
		private static void _createSearchHashes2 (PreparedStatement prepInsert, PreparedStatement prepCheck,
				clTag[][] tags, WeightedTagMap[] weights,
				float currentweight, int currentlevel, clTag[] forHash, String hashlabel,
				final float minweight, List<clTagsSummary> summary)
		{
			clHash.loggerHash.trace("_createSearchHashes2: level: " +currentlevel +" (" +tags[currentlevel][0]+")");
			clTag[] currenttags = tags[currentlevel];
			WeightedTagMap currentweigths = weights[currentlevel];
			
			int max = currenttags.length;
			for (int i = 0;i<max;i++) {
				final clTag t = currenttags[i];
				// t can be null
				forHash[currentlevel] = t;
				// A null pick adds its stored weight, which is 0 for the null key placed in AND
				// mode.
				final float wi = currentweight + currentweigths.get(t);

				final String label;
				if (summary != null) {
					// The label joins the picked labels with commas and skips null picks, e.g.
					// "rock" followed by null stays "rock".
					if (t == null) label = hashlabel;
					else if (hashlabel == null) label = t.getLabel();
					else label = hashlabel +"," +t.getLabel();
				}
				else {
					label = null;
				}

				if (currentlevel +1 < tags.length) {
					if (clHash.loggerHash.isTraceEnabled()) clHash.loggerHash.trace("  forHash: " +Arrays.toString(forHash) +" (" +wi+")");

					_createSearchHashes2(prepInsert, prepCheck, tags, weights, wi, currentlevel +1, forHash, label, minweight, summary);

					// Clears the deeper slot once its subtree is done, so no stale tag from the
					// previous branch stays in `forHash` after this level moves on.
					forHash[currentlevel +1] = null;
				}
				else {
					final float w = wi/tags.length;
					if (w < minweight) {
						if (clHash.loggerHash.isTraceEnabled()) clHash.loggerHash.trace("  forHash: " +Arrays.toString(forHash) +" (" +wi+") [not ok]");
					}
					else {				
						final long h = clHash.buildSingleHash(forHash);

						if (clHash.loggerHash.isTraceEnabled()) clHash.loggerHash.trace("  forHash: " +Arrays.toString(forHash) +" (" +wi+") [ok] hash:" +h +", label:"+((label!=null)?label:"NULL"));

						if (summary != null) summary.add(new clTagsSummary(w, (label!=null)?label:"", h));
						logger.debug("Checking search hash=" +h +", wieght=" +w +" label=" +((label!=null)?label:"null"));
						
						try {
							prepCheck.setLong(1, h);
							final ResultSet res = prepCheck.executeQuery();
							if (res != null && res.next()) {
								final float dw = res.getFloat(1);	
								// When several combinations hash to the same value, the highest
								// percentage wins; equal or lower new values are skipped.
								if (dw >= w) {
									logger.debug("=> Hash found with " +dw +" >= new value " +w +" => stop");
									// no need to update, present is the same or better
									continue;
								}
								logger.debug("=> Hash found with " +dw +" < new value " +w +" => about to insert");
								
							}
							else {
								logger.debug("=> Hash not found => about to insert");
							}
						}
						catch (SQLException ex) {
							logger.error("While checking for duplicated key",ex);
						}
						

						logger.debug("Inserting search hash=" +h +", wieght=" +w +" label=" +((label!=null)?label:"null"));
						try {
							// `MERGE` keyed on the hash replaces a lower stored percentage in
							// place of failing on the existing row.
							prepInsert.setLong(1, h);
							prepInsert.setFloat(2, w);
							prepInsert.setString(3, (label!=null)?label:"");		
							prepInsert.executeUpdate();	
						}
						catch (SQLException ex) {
							logger.error("While inserting search hash=" +h +", wieght=" +w +" label=" +((label!=null)?label:"null"), ex);
							// Only with debug logging on, a duplicate-key failure also logs every
							// stored row for that hash.
							if (logger.isDebugEnabled() && ex.getErrorCode() == ErrorCode.DUPLICATE_KEY_1) { // duplicate key
								
								try (PreparedStatement prep2 = prepInsert.getConnection().prepareCall("SELECT hash,percentage,tags FROM searchhash WHERE hash=?")) {
									prep2.setLong(1, h);
									final ResultSet res = prep2.executeQuery();
									if (res != null) {										
										logger.debug("Duplicated key error for hash=" +h +", conflicting hashes are");
										while (res.next()) {
											logger.debug("\thash=" +res.getLong(1) +", weight=" +res.getFloat(2) +", label=" +res.getString(3));
										}
									}
								}
								catch (SQLException ex2) {
									logger.debug("While clearing retrieving duplicated keys",ex2);
								}
							}
						}
						
					
					}
	
				}
			}
			
		}

	
	/**
	 * Appends `from`, `where`, `group by e.id` and `having` to `select` itself, so each call needs
	 * a freshly built select. The `extraquery` filter reads the `extra` column; every caller in
	 * this class passes null.
	 */
	private static void executeQuery(clArchive archive, List<clArchiveEntry> result, StringBuilder select, StringBuilder from, WhereBuilder where, WhereBuilder having, DataKV[] extraquery) throws SQLException, InterruptedException
	{
		ResultSet res = null;
		assert select != null;
		assert from != null;
		
		select.append(" from ").append(from);
		
		if (where != null && !where.toString().isEmpty()) select.append(" where ").append(where);

		select.append(" group by e.id");

		if (having != null && !having.toString().isEmpty()) select.append(" having ").append(having);
	
		// Checked before the query runs and again for each row, so a long scan stops soon after an
		// interrupt.
		if (Thread.interrupted()) throw new InterruptedException("Interrupted in executeQuery");

		logger.debug("Find select = " +select);
		try (Statement st = archive.getConnection().createStatement()) {
			res = st.executeQuery(select.toString());
			if (res == null) return ;

			while (res.next()) {
				if (Thread.interrupted()) throw new InterruptedException("Interrupted in executeQuery");

				if (extraquery != null && extraquery.length > 0) {
					final DataKV[] extradata = DataHelper.toKeyValues(res.getString("extra"));
					if (!matchKV(extradata, extraquery)) continue;
				}
				result.add(new clArchiveEntry(archive,res));
			}
		}
	}
	
	/**
	 * Each query pair must find a data pair with the same type name and a value equal ignoring
	 * case. The scan stops early once a data type name sorts after the query's, so `data` must be
	 * sorted by type name. For example, data [(a, x), (c, y)] and query (b, z) return false at c.
	 * An empty query returns true; empty data with a non-empty query returns false.
	 */
	public static boolean matchKV(final DataKV[] data, final DataKV[] query)
	{
		if (query.length == 0) return true;
		if (data.length == 0) return false;

		finddefs:
			for (DataKV qry : query) {
				for (DataKV dta : data) {
					if (dta.typename.equals(qry.typename) && dta.valuestring.equalsIgnoreCase(qry.valuestring)) continue finddefs;
					else if (dta.typename.compareTo(qry.typename) > 0) return false;
				}
				return false;
			}

		return true;
	}


	/*
	Careful ! Currently, if called, always delete current content of searchfile table => wrong if called for a folder and its subdirectories at the same time 
	 */

	private static void makeTempFilesList (Connection conn, File folder, SearchOptions query) throws SQLException
	{
		assert conn != null;
		assert folder != null;
		assert query != null;

		try (PreparedStatement prepTempFilesList = conn.prepareCall(	stmtClearSearchFiles)) {
			prepTempFilesList.clearParameters();
			prepTempFilesList.executeUpdate();
		}

		try (PreparedStatement prepTempFilesList = conn.prepareCall(stmtAddSearchFiles)) {
			makeTempFilesList_(prepTempFilesList, folder, query);
		}
	}

	/**
	 * Adds one row per plain file, with its name and parent directory path. A null listing, for a
	 * non-directory or an I/O failure, adds nothing. Duplicate-key errors are ignored and any
	 * other SQL error is rethrown.
	 */
	private static void makeTempFilesList_ (PreparedStatement prepTempFilesList, File folder, SearchOptions query) throws SQLException
	{
		final String[] list = folder.list();
		if (list == null) return;
		for (String name:list) {
			final File subf = new File(folder, name);
			if (!subf.isDirectory()) {
				prepTempFilesList.clearParameters();
				prepTempFilesList.setString(1, name);
				prepTempFilesList.setString(2, subf.getParent());
				try {
					prepTempFilesList.executeUpdate();	
				}
				catch (SQLException ex) {
					if (ex.getErrorCode() != ErrorCode.DUPLICATE_KEY_1) throw ex; // duplicate key
				}
			}
			else if (query.isParseSubDir()) {
				// Subdirectories are followed only when the query asks for sub-folder parsing.
				makeTempFilesList_(prepTempFilesList, subf, query);
			}
		}
	}
	
	
	// *************** manage list of types
	private final static String		stmtListTypes = "Select id, label from " +"entrytype" +" order by label";
	/**
	 * Lazy cache of type ids to labels, kept in label order by the `LinkedHashMap`. It is filled
	 * once, and after an SQL error the partly filled map stays cached and is never reloaded.
	 */
	private Map types = null;
	public Map<Integer, String> getTypesList()
	{
		if (types == null) {
			types = new LinkedHashMap<Integer, String>(5);
			Connection conn = this.getConnection();
			PreparedStatement prep = null;
			try {
				prep = conn.prepareCall(stmtListTypes);

				final ResultSet res = prep.executeQuery();
				if (res != null) {
					while (res.next()) {

						this.types.put(res.getInt(1),res.getString(2));
					}
				}

			}
			catch (SQLException ex) {
				logger.error("Retrieving the list of types",ex);
			}
		}

		return types;
	}
	
	
	/**
	 * Returns group rows (url null) sorted by file name; an SQL error is logged and whatever was
	 * read so far is returned.
	 */
	public List<clArchiveEntry> getAllGroups()
	{
		List<clArchiveEntry> groups = new ArrayList<>();
		Connection conn = this.getConnection();
		PreparedStatement prep = null;
		try {

			String statement = new ArchiveQueryBuilder().setMinimum(true).buildSelect().append("  WHERE e.url is null order by filename asc").toString();
			
			prep = conn.prepareCall(statement);

			final ResultSet res = prep.executeQuery();
			if (res != null) {
				while (res.next()) {
					groups.add(new clArchiveEntry(this, res));
				}
			}

		}
		catch (SQLException ex) {
			logger.error("Retrieving all database groups",ex);
		}
		
		return groups;
	}
	
	
	/**
	 * Rebuilds the tag hashes of every entry under the current group flag, then resets each tag's
	 * sort label.
	 */
	public void refreshAllSamples() throws SQLException, InterruptedException
	{
		clArchive.refreshAllSamples(this, doGroups);
		
		List<clTag> tags = clTag.listAll(this);
		for (clTag tag:tags) {
			tag.resetSortLabel();
		}
	}


	/**
	 * Returns false when the versions match and throws when the archive is newer. Otherwise it
	 * runs the updater's `check`, takes an H2 `BACKUP TO` zip named after the archive path plus
	 * the current milliseconds, and only then calls `apply`. A backup failure stops the upgrade
	 * before anything is applied.
	 */
	public boolean updateToVersion(final int toVersion) throws DBException
	{
		int fromVersion = getVersion();
		
		if (fromVersion == toVersion) {
			logger.debug("archive is up-to-date (archive : " +fromVersion +", required :" +toVersion);
			return false;
		}
		else if (fromVersion > toVersion) {
			logger.debug("cannot downgrade archive (archive : " +fromVersion +", required :" +toVersion);
			throw new DBException("Cannot downgrade the archive");
		}

		logger.info("upgrading archive from " +fromVersion +" to " +toVersion);

		
		final ArchiveUpdater updater = ArchiveUpdaterProvider.getInstance().getUpdater(this, toVersion);
		
		updater.check();
		
		Path bckPath = null;
		try (final Statement st = connection.createStatement()) {
			
			final String bak = toString() +"." +Long.toString(System.currentTimeMillis()) +".zip"; 
			bckPath = MyApp.getInstance().getApplicationPath(bak);
			logger.debug("backup archive to " +bckPath);
			st.execute("BACKUP TO '" + bckPath +"'");
			logger.info("Backup taken to " +bckPath);
		}
		catch (SQLException ex) {
			throw new DBException("Failed to update the archive", ex);
		}
		
		updater.apply();
		
		logger.info("Archive succesfully uptaed to version " + toVersion);
		
		return true;
	}


	/**
	 * Refreshes each entry found by a search-all query. An invalid query only logs a warning.
	 * Per-entry SQL errors do not stop the loop: the first is logged with its stack trace and
	 * later ones by message only.
	 */
	private static void refreshAllSamples(clArchive archive, boolean doGroups) throws SQLException, InterruptedException
	{
		Connection connection = archive.getConnection();
		
		List<clArchiveEntry> samples = Collections.emptyList();
		try {
			samples = find(archive, doGroups, SearchOptions.createSearchAllQuery());
		}
		catch (InvalidQueryException ex) {
			logger.warn("InvalidQuery whene refreshing all the data",ex);
			return;
		}

		Exception prevExc = null;
		for (clArchiveEntry sample : samples) {
			logger.debug(String.format("Refreshing sample [%2$d] %1$s%n", sample.getFilename(), sample.getId()));

			try {
				EntryTagHashSupport.getInstance().refresh(connection, sample.id, enTagsCombinaison.ALL, TriggerStrategy.IMMEDIATE, doGroups);
			}
			catch (SQLException ex) {
				if (prevExc == null) {
					prevExc = ex;
					logger.error("Refreshing entry's tags",ex);
				}
				else {
					logger.error("Refreshing entry's tags : " +ex.toString());
				}
			}
		}
	}
	
	
	/**
	 * The value is stored first, then all hashes are rebuilt, because `refreshAllSamples` reads
	 * the new `doGroups`. Only then are listeners told. `PropertyChangeSupport` fires nothing when
	 * the old and new values are equal.
	 */
	public void setDoGroups(boolean doGroups) throws SQLException, InterruptedException
	{
		boolean oldDoGroups = this.doGroups;
		this.doGroups = setBooleanParameter(DB_PARAM_DOGROUPS, doGroups);
		refreshAllSamples();
		
	    propertyChangeSupport.firePropertyChange(PROP_DOGROUPS, oldDoGroups, doGroups);
	}
	
	public boolean isHighlightSearch() {
		return highlightSearch;
	}
	
	/**
	 * Unlike the group flag, changing highlighting only stores the value and notifies; no data is
	 * rebuilt.
	 */
	public void setHighlightSearch(boolean highlightSearch) throws SQLException
	{
		boolean oldHighlightSearch = this.highlightSearch;
		this.highlightSearch = setBooleanParameter(DB_PARAM_HIGHLIGHTSEARCH, highlightSearch);
		
	    propertyChangeSupport.firePropertyChange(PROP_HIGHLIGHTSEARCH, oldHighlightSearch, highlightSearch);
	}
	
	
	/**
	 * `MERGE` keyed on `key` inserts or replaces the row. An update count other than 1 raises
	 * `RuntimeException`. The value is returned so callers can assign it in one step.
	 */
	protected boolean setBooleanParameter(String param, boolean value) throws SQLException
	{
		int res = connection.createStatement().executeUpdate("Merge into parameters key(key) values ('" +param +"','" +Boolean.toString(value) +"')");
		if (res!=1) throw new RuntimeException("Could not update '" +param +"' parameter, but no SQL exception ????");
		return  value;
	}
	
	/**
	 * Empties the `viewed` table; errors are logged and then rethrown to the caller.
	 */
	public void clearSearchHighlight() throws SQLException
	{
		try (PreparedStatement prep = connection.prepareCall(stmtClearSearchHighlight)) {
			prep.executeUpdate();
		}
		catch (SQLException ex) {
			logger.error("While clearing VIEWED table",ex);
			throw ex;
		}
		
	}
	
	private static final String stmtClearSearchTags		= "DELETE FROM searchhash";
	/**
	 * Used by `_createSearchHashes2`; `MERGE` keyed on hash lets a better percentage overwrite an
	 * existing row.
	 */
	private static final String stmtAddSearchTags		= "MERGE INTO searchhash(hash,percentage,tags) VALUES (?,?,?)";
	private static final String stmtCheckSearchTags		= "SELECT percentage FROM searchhash WHERE hash=?";

	/**
	 * Cleared by `makeTempFilesList` before each folder listing is inserted.
	 */
	private static final String stmtClearSearchFiles		= "DELETE FROM searchfile";
	private static final String stmtAddSearchFiles		= "INSERT INTO searchfile(filename, path) VALUES (?,?)";	
 	
	private final static String	quyLinkedToNone1NoGroups		= "e.id not in (select ee.entryid from entryentry ee join entry e2 on ee.entryid2=e2.id where (type!='G') and (type like (case set(@type,'REPLACESOUGHTTYPE') when 'd' then null else @type end)) and e2.url is not null)";
	private final static String	quyLinkedToNone2NoGroups		= "e.id not in (select ee.entryid2 from entryentry ee join entry e1 on ee.entryid=e1.id where (type!='G') and (type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and e1.url is not null)";
	private final static String	quyLinkedToNone1Groups			= "e.id not in (select ee.entryid from entryentry ee where (type!='G') and (type like (case set(@type,'REPLACESOUGHTTYPE') when 'd' then null else @type end)))";
	private final static String	quyLinkedToNone2Groups			= "e.id not in (select ee.entryid2 from entryentry ee where (type!='G') and (type like (case @type when 'd' then 'D' when 'D' then null else @type end)))";
	/**
	 * Group-mode fragments 3 and 4 also exclude members of groups that have a link of the sought
	 * type.
	 */
	private final static String	quyLinkedToNone3Groups			= "e.id not in (select ee.entryid2 from entryentry ee join (select entryid, entryid2, type from entryentry where (type!='G') and (type like (case @type when 'd' then null else @type end))) ees on (ee.entryid=ees.entryid) where (ee.type='G') )";
	private final static String	quyLinkedToNone4Groups			= "e.id not in (select ee.entryid2 from entryentry ee join (select entryid, entryid2, type from entryentry where (type!='G') and (type like (case @type when 'd' then 'D' when 'D' then null else @type end))) ees on (ee.entryid=ees.entryid2) where (ee.type='G') )";

	private final static String	quyLinkedToGroup				= "e.id in(select ee.entryid2 id from entryentry ee where (type='G') and (ee.entryid=REPLACESOUGHTENTRY))";
	/**
	 * Opens "e.id in(" and leaves it open for `quyLinkedToOne2` to `quyLinkedToOne4` to add
	 * unions; `quyLinkedToOne_end` closes it.
	 */
	private final static String	quyLinkedToOne1					= "e.id in((select ee.entryid id from entryentry ee where (type!='G') and (type like (case set(@type,'REPLACESOUGHTTYPE') when 'd' then null else @type end)) and (ee.entryid2=set(@id,REPLACESOUGHTENTRY)) union select ee.entryid2  id from entryentry ee where (type!='G') and (type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee.entryid=@id))";
	/**
	 * Covers links to the sought entry from an entry in the same group as it, or through the group
	 * that holds it.
	 */
	private final static String	quyLinkedToOne2					= " union (select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid where (ee1.type!='G') and (ee1.type like (case @type when 'd' then null else @type end)) and (ee2.type='G') and (ee2.entryid2=@id) union select ee1.entryid  id from entryentry ee1 join entryentry ee2 on ee1.entryid2=ee2.entryid where (ee1.type!='G') and (ee1.type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee2.type='G') and (ee2.entryid2=@id))";
	private final static String	quyLinkedToOne3					= " union (select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then null else @type end)) and (ee2.entryid2=@id) union select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid2 where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee2.entryid=@id))";
	private final static String	quyLinkedToOne4					= " union (select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid join entryentry ee3 on ee2.entryid2=ee3.entryid where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee3.type='G') and (ee3.entryid2=@id) union select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid2 join entryentry ee3 on ee2.entryid=ee3.entryid where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then null else @type end)) and (ee3.type='G') and (ee3.entryid2=@id))";

	/**
	 * Same shapes as the `quyLinkedToOne` fragments, but `<>0` on the linked id stands in for a
	 * specific entry, so any linked entry qualifies.
	 */
	private final static String	quyLinkedToOne1Any				= "e.id in((select ee.entryid id from entryentry ee where (type!='G') and (type like (case set(@type,'REPLACESOUGHTTYPE') when 'd' then null else @type end)) and (ee.entryid2<>0) union select ee.entryid2  id from entryentry ee where (type!='G') and (type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee.entryid<>0))";
	private final static String	quyLinkedToOne2Any				= " union (select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid where (ee1.type!='G') and (ee1.type like (case @type when 'd' then null else @type end)) and (ee2.type='G') and (ee2.entryid2<>0) union select ee1.entryid  id from entryentry ee1 join entryentry ee2 on ee1.entryid2=ee2.entryid where (ee1.type!='G') and (ee1.type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee2.type='G') and (ee2.entryid2<>0))";
	private final static String	quyLinkedToOne3Any				= " union (select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then null else @type end)) and (ee2.entryid2<>0) union select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid2 where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee2.entryid<>0))";
	private final static String	quyLinkedToOne4Any				= " union (select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid join entryentry ee3 on ee2.entryid2=ee3.entryid where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then 'D' when 'D' then null else @type end)) and (ee3.type='G') and (ee3.entryid2<>0) union select ee1.entryid2  id from entryentry ee1 join entryentry ee2 on ee1.entryid=ee2.entryid2 join entryentry ee3 on ee2.entryid=ee3.entryid where (ee1.type='G') and (ee2.type!='G') and (ee2.type like (case @type when 'd' then null else @type end)) and (ee3.type='G') and (ee3.entryid2<>0))";
	/**
	 * Closes the "e.id in(" opened by `quyLinkedToOne1` or `quyLinkedToOne1Any`.
	 */
	private final static String	quyLinkedToOne_end				= ")";

	
	private final static String	stmtClearSearchHighlight		= "DELETE FROM viewed";
	
	
	/**
	 * Created in the constructor; `setDoGroups` and `setHighlightSearch` fire events through it.
	 */
	protected PropertyChangeSupport propertyChangeSupport;
	  
	/**
	 * Listeners subscribe per property name; `PROP_DOGROUPS` and `PROP_HIGHLIGHTSEARCH` are the
	 * names fired by this class.
	 */
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	  }

	  public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	  }

}
