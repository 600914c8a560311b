/*
 * Represents one row of the tag table: a label, an optional parent that puts tags in a tree,
 * selectable and autoselect flags, a description and a stored sort key. Static factories and
 * readers get the connection from the MyApp archive and build objects through populateFromSearch.
 * The setters write the column first and then the field. Label, parent and selectable changes call
 * resetSortLabel, which rebuilds the key through buildSortLabel and walks down into the children.
 * Similarity links live in the tagtag table as one row per pair, in either column order; Similar
 * wraps one link, and getSimilarTagsExpanded follows the links transitively. Many writes also
 * stamp a static modification time.
 */
package com.dalrivo.melmera.Compute;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class clTag implements Comparable<clTag>, Serializable {

    /**
     * Marks a tag that has no database row; equals and hashCode compare such tags by label instead
     * of id.
     */
    public static final long UNKNOWN_ID = -1;
    protected long id = UNKNOWN_ID;
    protected String label = null;
    private Long parentid = null;
    private boolean selectable = false;
    private boolean autoselect = false;
    /**
     * Path-like key in which a child's key begins with its parent's key, so ordering by it
     * (stmtListTags) places each child after its parent, e.g. root "Music" with children gives
     * "\music\" and its child "Jazz" gives "\music\jazz\".
     */
    private String sortLabel = null;
    private String description = null;
    /**
     * Stays at Long.MIN_VALUE until the first write through this class stamps it, so any later
     * stamp compares greater than a value read before.
     */
    private static long lastModificationTimestamp = Long.MIN_VALUE;
    /**
     * stmtCheckUsed yields a row when either entry link table references the tag; stmtReadSimilars
     * checks both column orders because a pair is stored only once, in either order.
     */
    private static final String stmtInsertTag = "INSERT INTO tag(label,sortlabel,selectable, description) VALUES(?,?,?,?);",
            stmtDeleteTag = "DELETE tag WHERE id=?",
            stmtListTags = "SELECT id, label, parentid, selectable, autoselect, sortlabel, description" + " FROM tag ORDER BY sortlabel ",
            stmtListOnlyParents = "select id, label, parentid, selectable, autoselect, sortlabel, description from tag where id in (select distinct parentid from tag where parentid not is null) order by upper(label)",
            stmtListNoParent = "select id, label, parentid, selectable, autoselect, sortlabel, description from tag where id not in (select distinct parentid from tag where parentid not is null) order by upper(label)",
            stmtReadOneTag = "SELECT id, label, parentid, selectable, autoselect, sortlabel, description FROM tag WHERE id=?",
            stmtReadOneTagFromLabel = "SELECT id, label, parentid, selectable, autoselect, sortlabel, description FROM tag WHERE label=?",
            stmtUpdateParent = "UPDATE tag SET parentid=? WHERE (id=?)",
            stmtUpdateSelectable = "UPDATE tag SET selectable=? WHERE (id=?)",
            stmtUpdateAutoSelect = "UPDATE tag SET autoselect=? WHERE (id=?)",
            stmtUpdateLabel = "UPDATE tag SET label=? WHERE (id=?)",
            stmtUpdateDescription = "UPDATE tag SET description=? WHERE (id=?)",
            stmtUpdateSortlabel = "UPDATE tag SET sortlabel=? WHERE (id=?)",
            stmtCheckUsed = "(SELECT tagid FROM entrytagsource WHERE tagid=?) UNION (SELECT tagid FROM entrytagfeeling WHERE tagid=?)",
            stmtReadSimilars = "(SELECT t.id, t.label, tt.similarity from tagtag as tt join tag as t on tt.tagid=t.id where tt.tagid2=set(@id,?)) UNION (SELECT t.id, t.label, tt.similarity from tagtag as tt join tag as t on tt.tagid2=t.id where tt.tagid=@id) ",
            stmtAddSimilarTag = "INSERT INTO tagtag(tagid,tagid2, similarity) VALUES(?,?,?);",
            stmtRemoveSimilarTag = "DELETE tagtag WHERE (tagid=?) AND (tagid2=?);",
            stmtUpdateSimilarTag = "UPDATE tagtag SET tagid2=? WHERE (tagid=?)  AND (tagid2=?);",
            stmtUpdateSimilarTagReversed = "UPDATE tagtag SET tagid=? WHERE (tagid=?)  AND (tagid2=?);",
            stmtUpdateSimilarTagFactor = "UPDATE tagtag SET similarity=? WHERE (tagid=?)  AND (tagid2=?);";

    protected static Logger logger = Logger.getLogger(clTag.class);

    /**
     * Defaults to a selectable tag with no description.
     */
    public static clTag create(String label) throws SQLException {
        return create(label, null);
    }

    public static clTag create(String label, String description) throws SQLException {
        return create(label, true, description);
    }

    public static clTag create(String label, boolean selectable) throws SQLException {
        return create(label, selectable, null);
    }

    /**
     * Inserts the row, reads the generated id, then re-reads the row so the returned object
     * carries every stored column. The sort key is built as for a root with no children, so a
     * non-selectable "Été" gets "\ete\" while a selectable one gets "ete\". Returns null if the
     * re-read finds no row. A null label is rejected before any database access.
     */
    public static clTag create(String label, boolean selectable, String description) throws SQLException {
        if (label == null) {
            throw new NullPointerException("Label cannot be null");
        }

        Connection conn = MyApp.getInstance().getArchive().getConnection();
        PreparedStatement prep = conn.prepareCall(stmtInsertTag);
        prep.clearParameters();
        prep.setString(1, label);
        prep.setString(2, buildSortLabel(label, null, selectable, 0));
        prep.setBoolean(3, selectable);
        prep.setString(4, description);
        prep.executeUpdate();
        // Only the first generated key column is read, and it is taken as the new tag id.
        ResultSet res = prep.getGeneratedKeys();
        res.next();
        long id = res.getLong(1);
        logger.debug("Tag created with id = " + id);
        prep.close();

        clTag tag = null;
        tag = readFromDb(id);
        if (tag == null) {
            logger.error("Re-reading entry after creation");
        } else {
            logger.debug("Tag re-read after creation with id = " + tag.id);
        }
        updateModificationTimestamp();
        return tag;
    }

    /**
     * Full-row constructor used by populateFromSearch; the column values are taken as read.
     */
    protected clTag(long id, String label, Long parentid, boolean selectable, boolean autoselect, String sortlabel, String description) {
        this.id = id;
        this.label = label;
        this.parentid = parentid;
        this.selectable = selectable;
        this.autoselect = autoselect;
        this.sortLabel = sortlabel;
        this.description = description;
    }

    /**
     * Lightweight constructor: parentid and sortLabel stay null and both flags false. It is used
     * where only the id and label are known, such as similar-tag rows.
     */
    public clTag(long id, String label, String description) {
        this.label = label;
        this.id = id;
        this.description = description;
    }

    /**
     * Fetches a tag from the database.
     * @param id
     * @return The fetched tag.
     */
    public static clTag readFromDb(long id) {
        // Without an archive, a placeholder holding only the id is returned instead of querying.
        clArchive archive = MyApp.getInstance().getArchive();
        if (archive == null) // no archive available
        {
            return new clTag(id, null, null);
        }

        Connection conn = archive.getConnection();
        try {
            PreparedStatement prep = conn.prepareCall(stmtReadOneTag);
            prep.clearParameters();

            prep.setLong(1, id);
            ResultSet res = prep.executeQuery();

            // An absent row gives null, while an SQL error is rethrown as
            // ElementNotFoundException, so callers must handle both.
            if (!res.next()) {
                logger.warn("No tag found for id " + id);
                return null;
            }

            return populateFromSearch(res);
        } catch (SQLException ex) {
            throw new ElementNotFoundException("Error while looking for a tag with tagid=" + id, ex);
        }

    }

    /**
     * Fetches a tag from the database.
     * @param label
     * @return The fetched tag.
     */
    public static clTag readFromDb(String label) {
        // Exact label match; if several rows match, the first one returned by the query is used.
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        try {
            PreparedStatement prep = conn.prepareCall(stmtReadOneTagFromLabel);
            prep.clearParameters();

            prep.setString(1, label);
            ResultSet res = prep.executeQuery();

            if (!res.next()) {
                logger.warn("No tag found for label " + label);
                return null;
            }

            return populateFromSearch(res);
        } catch (SQLException ex) {
            throw new ElementNotFoundException("Error while looking for a tag with label=" + label, ex);
        }
    }

    /**
     * Leaves every field at its default, with id equal to UNKNOWN_ID.
     */
    private clTag() {
    }

    /**
     * Deletes the tag from the database.
     * @return true if the tag has been deleted, false if the tag didn't exist
     * (and nothing has been deleted).
     * @throws SQLException 
     */
    public boolean delete() throws SQLException {
        // Deletes by id alone; the modification time is stamped even when no row matched and false
        // is returned.
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        PreparedStatement prep = conn.prepareCall(stmtDeleteTag);
        prep.clearParameters();

        prep.setLong(1, id);
        int res = prep.executeUpdate();
        updateModificationTimestamp();

        return res > 0;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Long getParentid() {
        return parentid;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isAutoselect() {
        return autoselect;
    }

    public String getSortLabel() {
        return sortLabel;
    }

    public static long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Uses wall-clock milliseconds, so the value is only as ordered as the system clock.
     */
    private static void updateModificationTimestamp() {
        lastModificationTimestamp = System.currentTimeMillis();
    }

    public static List<clTag> listAll() throws SQLException {
        return listAll(MyApp.getInstance().getArchive());
    }

    public static List<clTag> listAll(clArchive archive) throws SQLException {
        return _listAll(archive, stmtListTags);
    }

    /**
     * Tags that are the parent of at least one other tag, ordered by upper-cased label.
     */
    public static List<clTag> listOnlyParents() throws SQLException {
        return _listAll(MyApp.getInstance().getArchive(), stmtListOnlyParents);
    }

    /**
     * The complement of listOnlyParents: tags that no other tag names as parent, in the same
     * order.
     */
    public static List<clTag> listNoParent() throws SQLException {
        return _listAll(MyApp.getInstance().getArchive(), stmtListNoParent);
    }

    /**
     * Runs a query without parameters whose first seven columns match the order populateFromSearch
     * reads. The row order comes from the query.
     */
    private static ArrayList _listAll(clArchive archive, String query) throws SQLException {
        Connection conn = archive.getConnection();
        PreparedStatement prep = conn.prepareCall(query);
        prep.clearParameters();

        ResultSet res = prep.executeQuery();
        ArrayList<clTag> tags = new ArrayList<clTag>();
        while (res.next()) {
            tags.add(populateFromSearch(res));
        }

        return tags;
    }

    private static clTag populateFromSearch(ResultSet res) throws SQLException {
        // Columns are read by position, so every SELECT feeding this method must list id, label,
        // parentid, selectable, autoselect, sortlabel, description in that order.
        Long parentid = res.getLong(3);
        // A missing or zero parent id means the tag has no parent
        if (res.wasNull() || parentid == 0) {
            parentid = null;
        }

        String description = res.getString(7);
        // A blank description such as "  " comes back as null, the same as SQL NULL.
        if (res.wasNull() || description.trim().length() == 0) {
            description = null;
        }

        // The id is read with getInt and widened to long.
        return new clTag(res.getInt(1), res.getString(2), parentid, res.getBoolean(4), res.getBoolean(5), res.getString(6), description);
        
    }

    @Override
    public int hashCode() {
        // Mirrors equals: unsaved tags hash by label, saved tags by their id truncated to int.
        if (id == UNKNOWN_ID) {
            return label.hashCode();
        }
        return (int) id;
    }

    /**
     * Modifies the tag label in the database.
     * @param label
     * @throws SQLException 
     */
    public void setLabel(String label) throws SQLException {
        // The assertion runs only with assertions enabled. After the label is written,
        // resetSortLabel rebuilds this tag's key and those of its descendants.
        assert label != null;
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        PreparedStatement prep = conn.prepareCall(stmtUpdateLabel);
        prep.clearParameters();
        prep.setString(1, label);
        prep.setLong(2, this.id);
        prep.executeUpdate();

        this.label = label;
        resetSortLabel();
    }

    public void setParent(clTag parent) throws SQLException, IllegalArgumentException {
        // A null parent detaches the tag and makes it a root.
        setParentid(parent != null ? parent.id : null);
    }

    /**
     * Modifies the tag parent in the database.
     * @param parentid
     * @throws SQLException 
     */
    public void setParentid(Long parentid) throws SQLException, IllegalArgumentException {
        //Nothing to do if the parent is unchanged
        if (((this.parentid != null) && this.parentid.equals(parentid)) || ((this.parentid == null) && (parentid == null))) {
            return;
        }

        Connection conn = MyApp.getInstance().getArchive().getConnection();

        //Check that this tag is not an ancestor of the new parent,
        // by walking up the chain of parents of the new parent.
        if (parentid != null) {
            // Direct self-parenting is caught before the ancestor walk.
            if (this.id == parentid) {
                throw new IllegalArgumentException(MyApp.getInstance().getLabel("errTagCannotBeOwnParent"));
            }
            // Starting from the new parent, each step reads the parent of the current id. The walk
            // stops at a missing row or a NULL parent and throws on reaching this tag. For
            // example, with this tag 5 and new parent 8, where 8's parent is 3 and 3's parent is
            // 5, it throws.
            PreparedStatement prep = conn.prepareCall("select parentid from tag where id=?");
            Long p = new Long(parentid);
            do {
                prep.clearParameters();
                prep.setLong(1, p);
                ResultSet res = prep.executeQuery();
                if (!res.next()) {
                    break;
                }
                p = res.getLong(1);
                if (res.wasNull()) {
                    break;
                }
                //Found this tag among the ancestors of the new parent
                if (p.equals(this.id)) {
                    throw new IllegalArgumentException(MyApp.getInstance().getLabel("errTagCannotBeOwnParent"));
                }
            } while (p != null);
            //This tag is not an ancestor of the new parent
            // ==> parent is OK

        }



        // Both parents are read before the update so their keys can be refreshed afterwards. A
        // root's key depends on whether it has children, so losing or gaining a child can change
        // it.
        clTag oldparent = null;
        if (this.parentid != null) {
            oldparent = readFromDb(this.parentid);
        }
        clTag newparent = null;
        if (parentid != null) {
            newparent = readFromDb(parentid);
        }


        PreparedStatement prep = conn.prepareCall(stmtUpdateParent);
        prep.clearParameters();


        // A null parent is written as SQL NULL; populateFromSearch also reads a stored 0 back as
        // no parent.
        if (parentid == null) {
            prep.setNull(1, Types.INTEGER);
        } else {
            prep.setLong(1, parentid);
        }
        prep.setLong(2, this.id);
        prep.executeUpdate();

        this.parentid = parentid;

        //Now, the sort label must be corrected for :
        // - the old parent tag if it existed
        // - the new parent tag if it exists
        // - the tag itself
        if (oldparent != null) {
            oldparent.resetSortLabel();
        }
        if (newparent != null) {
            newparent.resetSortLabel();
        }
        resetSortLabel();
        // Stamped even when no sort key changed.
        updateModificationTimestamp();
    }

    /**
     * Changes the selectable state of the tag.
     * @param selectable true if the tag should be selectable.
     * @throws SQLException 
     */
    public void setSelectable(boolean selectable) throws SQLException, IllegalArgumentException {
        // Clearing the flag is refused while any entry uses the tag; setting it is never refused.
        // The key is rebuilt afterwards because a non-selectable root gets the leading backslash.
        if (this.selectable && !selectable && this.isUsed()) {
            throw new IllegalArgumentException(MyApp.getInstance().getLabel("errCannotMakeTagUnselectable"));
        }

        Connection conn = MyApp.getInstance().getArchive().getConnection();

        PreparedStatement prep = conn.prepareCall(stmtUpdateSelectable);
        prep.clearParameters();
        prep.setBoolean(1, selectable);
        prep.setLong(2, this.id);
        prep.executeUpdate();

        this.selectable = selectable;
        updateModificationTimestamp();
        this.resetSortLabel();
    }

    /*
     * Check wether a tag is used (link with an entry exists).
     */
    public boolean isUsed() throws SQLException {
        // True when at least one row in either link table references this tag; a tag with no links
        // gives false.
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        PreparedStatement prep = conn.prepareCall(stmtCheckUsed);
        prep.clearParameters();
        prep.setLong(1, this.id);
        prep.setLong(2, this.id);
        ResultSet res = prep.executeQuery();
        boolean used = res.next();
        prep.close();
        return used;
    }

    /**
     * Changes the autoselect state of the tag.
     * @param autoselect true if the tag should autoselect.
     * @throws SQLException 
     */
    public void setAutoselect(boolean autoselect) throws SQLException {
        // Does not touch the sort key, since buildSortLabel ignores autoselect.
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        PreparedStatement prep = conn.prepareCall(stmtUpdateAutoSelect);
        prep.clearParameters();
        prep.setBoolean(1, autoselect);
        prep.setLong(2, this.id);
        prep.executeUpdate();

        this.autoselect = autoselect;
        updateModificationTimestamp();
    }

    public void setDescription(String description) throws SQLException {
        // The assertion runs only with assertions enabled. No modification time is stamped, and a
        // blank value is stored as given but reads back as null through populateFromSearch.
        assert description != null;
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        PreparedStatement prep = conn.prepareCall(stmtUpdateDescription);
        prep.clearParameters();
        prep.setString(1, description);
        prep.setLong(2, this.id);
        prep.executeUpdate();

        this.description = description;
    }

    /**
     * Rebuilds this tag's key and writes it only if it differs, ignoring case. An unchanged key
     * ends the walk, because the descendants already use it as their prefix. The recursion goes as
     * deep as the tree; setParentid keeps parent links from forming a cycle.
     */
    void resetSortLabel() throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();
        //The number of children is needed to build the sort label:
        // root tags that have children or are not selectable get
        // a leading backslash so they are sorted apart
        Statement stat = conn.createStatement();
        // The id is a long, so the query text holds only digits.
        ResultSet res = stat.executeQuery("select count(id) from tag where parentid=" + this.id);
        int nbchildren = 0;
        if (res.next()) {
            nbchildren = res.getInt(1);
        }
        String sl = buildSortLabel(label, parentid, selectable, nbchildren);


        //It is useless to update the tag if it is already sorted in a correct way
        if ((sortLabel != null) && sortLabel.equalsIgnoreCase(sl)) {
            return;
        }

        PreparedStatement prep = conn.prepareCall(stmtUpdateSortlabel);
        prep.clearParameters();
        prep.setString(1, sl);
        prep.setLong(2, this.id);
        prep.executeUpdate();

        sortLabel = sl;

        if (nbchildren > 0) {
            //We must recursively change the sortlabel of the children.
            Set<clTag> children = getChildrenTags();
            for (clTag tag : children) {
                tag.resetSortLabel();
            }
        }
        // Reached only when the key changed, so an unchanged key leaves the time alone.
        updateModificationTimestamp();
    }

    /**
     * Direct children only, as full rows, in an unordered set.
     */
    public Set<clTag> getChildrenTags() throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        Set<clTag> children = new HashSet<clTag>();
        PreparedStatement prep = conn.prepareCall("SELECT id, label, parentid, selectable, autoselect, sortlabel, description FROM tag WHERE parentid=?");
        prep.clearParameters();
        prep.setLong(1, this.id);
        ResultSet res = prep.executeQuery();
        while (res.next()) {
            children.add(populateFromSearch(res));
        }
        return children;
    }

    /**
     * Re-reads the parent on each call, so it reflects the database rather than a cached object.
     */
    public clTag getParentTag() throws SQLException {
        if (this.parentid == null) {
            return null;
        }
        return readFromDb(parentid);
    }

    /*
     * Returns a list of "similar tags" (a "similar tag" is another tag that can replace
     * this tag in some circumstances). The returned list is sorted in alphabetical order.
     */
    public List<clTag.Similar> getSimilarTags() throws SQLException {
        // Each link becomes a level-1 Similar whose tag has only its id and label filled in. All
        // entries share level 1, so the sort orders them by label alone.
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        List<clTag.Similar> children = new ArrayList<clTag.Similar>();
        PreparedStatement prep = conn.prepareCall(stmtReadSimilars);
        prep.clearParameters();
        prep.setLong(1, this.id);
        ResultSet res = prep.executeQuery();
        while (res.next()) {
            children.add(new clTag.Similar(new clTag(res.getInt(1), res.getString(2), null), res.getFloat(3)));
        }
        Collections.sort(children);
        return children;
    }

    public List<clTag.Similar> getSimilarTagsExpanded() throws SQLException, InterruptedException {
        // Seeds the walk with this tag at factor 1 and level 0, so direct links keep their stored
        // factor at level 1. The map holds one entry per reachable tag, and the returned list has
        // no set order.
        Map<clTag, Similar> children = new HashMap<clTag, Similar>();
        _addSimilars(children, new clTag.Similar(this, 1f, 0));

        return new ArrayList<clTag.Similar>(children.values());
    }

    private void _addSimilars(Map<clTag, Similar> children, Similar similar) throws SQLException, InterruptedException {
        // The interrupt check follows each query, so a long walk over a large link graph can be
        // cancelled between queries.
        Collection<clTag.Similar> similars = similar.getTag().getSimilarTags();

        if (Thread.interrupted()) {
            throw new InterruptedException("Thread interrupted in addSimilars");
        }

        for (clTag.Similar s : similars) {
            //Do not put the tag in its own set if we have a kind of 2-levels cycle
            if (s.tag.equals(this)) {
                continue;
            }

            // Factors multiply along the path, e.g. A to B at 0.9 and B to C at 0.8 give C 0.72 at
            // level 2. Each s is created fresh by getSimilarTags, so changing it affects no other
            // entry.
            s.factor *= similar.getFactor();	//Use the level-adapted factor			
            s.level = similar.getLevel() + 1;	//Use the level-adapted level
            Similar orig = children.get(s.tag);
            // A level-1 entry is never replaced by a deeper one. Entries of the same kind are
            // replaced only by a strictly higher factor, and a deeper entry always yields to a
            // level-1 one. Because factors never exceed 1, going round a cycle cannot raise a
            // factor, so the recursion ends.
            if ((orig != null)
                    && (((orig.level == 1) && (s.level > 1)) //Keep a level-1 similarity even if it has a lower factor than a level-N similarity
                    || (((orig.level == 1) && (s.level == 1)) || ((orig.level > 1) && (s.level > 1))) && (orig.factor >= s.factor))) {
                continue; //Already checked a similarity of a sub-tag with a higher factor
            }
            // Only entries that were just stored or improved are expanded further.
            children.put(s.tag, s);
            //Plain recursion: results are recomputed for every path
            _addSimilars(children, s);
        }

    }

    /*
     * Adds the passed tag to this tag's similars.
     */
    public clTag.Similar addSimilar(clTag tag, float factor) throws SQLException {
        // Stores the pair as (this, tag) without looking for the reversed pair. The returned link
        // is a level-1 Similar owned by this tag, and its constructor assertion expects a factor
        // in (0, 1].
        clTag.Similar sim = new clTag.Similar(tag, factor);
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        PreparedStatement prep = conn.prepareCall(stmtAddSimilarTag);
        prep.clearParameters();
        prep.setLong(1, this.id);
        prep.setLong(2, tag.id);
        prep.setFloat(3, factor);

        prep.executeUpdate();
        return sim;
    }

    public clTag.Similar addSimilar(clTag tag) throws SQLException {
        // The default weight comes from the preference "tags.similaritydefaultweight".
        // Float.valueOf accepts the trailing "f" in "0.9f", while a value it cannot parse throws
        // NumberFormatException.
        return addSimilar(tag, Float.valueOf(MyApp.getInstance().getPreference("tags.similaritydefaultweight", "0.9f")));
    }

    /*
     * Removes the passed tag from this tag's similars.
     */
    public void removeSimilar(clTag tag) throws SQLException {
        Connection conn = MyApp.getInstance().getArchive().getConnection();

        // Tries (this, tag) first and then the reversed order; if neither row exists, nothing
        // changes and no error is raised.
        PreparedStatement prep = conn.prepareCall(stmtRemoveSimilarTag);
        prep.clearParameters();
        prep.setLong(1, this.id);
        prep.setLong(2, tag.id);

        int nb = prep.executeUpdate();
        if (nb == 0) {
            //The similarity tag was saved in the reverse order
            prep.clearParameters();
            prep.setLong(1, tag.id);
            prep.setLong(2, this.id);

            nb = prep.executeUpdate();
        }
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        // Two unsaved tags compare by label; otherwise by id, so an unsaved tag never equals a
        // saved one, even with the same label.
        if (!(obj instanceof clTag)) {
            return false;
        }
        if ((((clTag) obj).id == UNKNOWN_ID) && (id == UNKNOWN_ID)) {
            return label.equals(((clTag) obj).label);
        } else {
            return (((clTag) obj).id == id);
        }
    }

    /**
     * The vowel patterns fold lower-case accented vowels to plain letters; pat matches slashes and
     * hyphens, which buildSortLabel then removes.
     */
    static final Pattern patE = Pattern.compile("[éèêë]"),
            patA = Pattern.compile("[áàâä]"),
            patI = Pattern.compile("[íìîï]"),
            patO = Pattern.compile("[óòôö]"),
            patU = Pattern.compile("[úùûü]"),
            patY = Pattern.compile("[ýÿ]"),
            pat = Pattern.compile("[\\/-]");

    /**
     * Builds a key from the folded label plus a trailing backslash, prefixed by the parent's
     * stored key. A root that has children or is not selectable also gets a leading backslash,
     * e.g. root "Café-Bar" with children gives "\cafebar\".
     */
    protected static String buildSortLabel(String label, Long parentid,
            boolean selectable, int nbchildren) throws SQLException {
        // Lower-casing uses the default locale.
        String cleanedlabel = label.toLowerCase();
        cleanedlabel = patA.matcher(cleanedlabel).replaceAll("a");
        cleanedlabel = patE.matcher(cleanedlabel).replaceAll("e");
        cleanedlabel = patI.matcher(cleanedlabel).replaceAll("i");
        cleanedlabel = patO.matcher(cleanedlabel).replaceAll("o");
        cleanedlabel = patU.matcher(cleanedlabel).replaceAll("u");
        cleanedlabel = patY.matcher(cleanedlabel).replaceAll("y");

        cleanedlabel = pat.matcher(cleanedlabel).replaceAll("");
        if ((parentid == null) && ((nbchildren > 0) || !selectable)) { //Prefix a backslash so these root tags are sorted apart
            cleanedlabel = "\\" + cleanedlabel;
        }
        // The terminator keeps a level's own children together: in plain character order "jazz\"
        // and its descendants sort before "jazzrock\".
        cleanedlabel = cleanedlabel + "\\";
        // The parent's key is read from the database, not recomputed, so the parent's key must be
        // written first. A missing parent row leaves the key unprefixed.
        if (parentid != null) {
            clArchive archive = MyApp.getInstance().getArchive();
            Connection conn = archive.getConnection();
            PreparedStatement prep = null;
            try {
                prep = conn.prepareCall("SELECT sortlabel FROM tag WHERE id=?");
                prep.clearParameters();
                prep.setLong(1, parentid);
                ResultSet res = prep.executeQuery();
                if (res.next()) {
                    cleanedlabel = res.getString(1) + cleanedlabel;
                }
            } finally {
                if (prep != null) {
                    prep.close();
                }
            }

        }

        return cleanedlabel;
    }

    @Override
    public int compareTo(clTag tag) {
        // Case-sensitive label order, with ties broken by id.
        int c = this.label.compareTo(tag.label);
        if (c != 0) {
            return c;
        }
        return id < tag.id ? -1 : (id == tag.id ? 0 : 1);

    }

    /**
     * Class used to encapsulate similarity relationships between 2 tags
     */
    public class Similar implements Comparable {

        private clTag tag;
        private float factor;
        private int level;

        protected Similar(clTag tag, float factor, int level) {
            assert tag != null;
            // The assertions run only with assertions enabled.
            assert ((factor > 0f) && (factor <= 1f));
            this.tag = tag;
            this.factor = factor;
            this.level = level;
        }

        public Similar(clTag tag, float factor) {
            this(tag, factor, 1);
        }

        public clTag getTag() {
            return tag;
        }

        public float getFactor() {
            return factor;
        }

        public int getLevel() {
            return level;
        }

        public void setTag(clTag t) throws SQLException {
            // Only a direct link matches a stored row, so derived links are refused.
            if (level != 1) {
                throw new IllegalArgumentException("Cannot set the tag of a level>1 similarity");
            }
            Connection conn = MyApp.getInstance().getArchive().getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateSimilarTag);
            prep.clearParameters();

            //First try the pair as (this tag, similar tag)
            prep.setLong(1, t.id);
            prep.setLong(2, clTag.this.id);
            prep.setLong(3, this.tag.id);
            int res = prep.executeUpdate();

            //If nothing matched, the pair was stored in reverse order
            if (res == 0) {
                // The reversed case changes the other column, so it needs a different statement.
                prep.close();
                prep = conn.prepareCall(stmtUpdateSimilarTagReversed);
                prep.setLong(1, t.id);
                prep.setLong(2, this.tag.id);
                prep.setLong(3, clTag.this.id);
                res = prep.executeUpdate();
            }

            prep.close();
            // The field changes only when a row was updated; if no row matched, the object is left
            // unchanged.
            if (res != 0) {
                this.tag = t;
            }
        }

        public void setFactor(float f) throws SQLException {
            // Only direct links have a stored factor.
            if (level != 1) {
                throw new IllegalArgumentException("Cannot set the factor of a level>1 similarity");
            }
            Connection conn = MyApp.getInstance().getArchive().getConnection();
            PreparedStatement prep = conn.prepareCall(stmtUpdateSimilarTagFactor);
            prep.clearParameters();

            //First try the pair as (this tag, similar tag)
            prep.setFloat(1, f);
            prep.setLong(2, clTag.this.id);
            prep.setLong(3, this.tag.id);
            int res = prep.executeUpdate();

            //If nothing matched, the pair was stored in reverse order
            if (res == 0) {
                // Same statement, parameters swapped for a pair stored as (other, owner).
                prep.setLong(2, this.tag.id);
                prep.setLong(3, clTag.this.id);
                res = prep.executeUpdate();
            }
            prep.close();
            if (res != 0) {
                this.factor = f;
            }
        }

        @Override
        public int compareTo(Object o2) {
            // Orders by level first, then by label, so direct links come before derived ones. A
            // non-Similar argument throws ClassCastException.
            if (this.level < ((clTag.Similar) o2).getLevel()) {
                return -1;
            }
            if (this.level > ((clTag.Similar) o2).getLevel()) {
                return 1;
            }
            return this.tag.getLabel().compareTo(((clTag.Similar) o2).getTag().getLabel());
        }

        @Override
        public boolean equals(Object o2) {
            // Links compare by their tag only; factor and level are ignored.
            return this.tag.equals(((clTag.Similar) o2).getTag());
        }
    }
}
