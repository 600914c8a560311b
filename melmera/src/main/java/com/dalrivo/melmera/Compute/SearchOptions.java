package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.utils.SearchOptionsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Named, saveable search criteria. Tags, extended tags and free text exclude one another, and the
 * setters enforce this. The modified and allData fields are transient, so they are not part of the
 * serialized form.
 */
public class SearchOptions implements Serializable,Cloneable {
	/**
	 * Name of the search options
	 * This is the file name when options are saved.
	 */
	private String name = null;
	/**
	 * Flag that indicate weither the search options where modified from its reference
	 * i.e. the saved version.
	 */
	private transient boolean modified = false;
	/**
	 * Selected combinaison of tags
	 */
	private enTagsCombinaison tagsCombinaison = enTagsCombinaison.ALL;
	/**
	 * In tag based queries, AND combinaison will include only files that
	 * describe their groups of tags. On the other hand, the OR combinaison
	 * will return any files that describe one of the tags of the group.
	 */
	private boolean combineTagsWithAndClause = true;
	/**
	 * Tags of the query
	 */
	private clTag[] tags = null;
	/**
	 * Extended Tags of the query. Contrary to normal tags, able repeated tags.
	 * The number of appearance of the tag indicates its weight in the search
	 * (i.e. no weight declartion is allowed).
	 * This search requires the file's author to be one of the tag's author
	 */
	private clTag[] exttags = null;
	/**
	 * Exact match or regular expression.
	 * If exact match is true and exttags is defined, then an exception is thrown
	 */
	private boolean exactMatch = false;
	/**
	 * FreeText to lookup
	 * Tags and freetext are mutually exclusive
	 * Deprecated. If tags == null && exttags == null then free text research
	 * is made in the meta.description and meta.contains field
	 * @deprecated
	 */
	@Deprecated
	private String freeText = null;
	/**
	 * Folder where to lookup files if any
	 * @deprecated
	 */
	@Deprecated
	private File Folder = null;
	/**
	 * In free text research, not be searched in misplaced registries
	 * Not pertinent for tag research
	 * @deprecated
	 */
	@Deprecated
	private boolean parseSubDir = false;
	/**
	 * In free text research, not be searched in misplaced registries
	 * Not pertinent for tag research
	 * @deprecated
	 */
	@Deprecated
	private boolean misplaced = false;
	/**
	 * List of entries for which a relationship is required
	 * @deprecated
	 */
	@Deprecated
	private Collection<clEntryEntry> relEntries = null;
	/**
	 * Flag indicating whether match explication for tags should be returned
	 */
	private boolean explainMatch = Boolean.parseBoolean(MyApp.getInstance().getPreference("tags.explain","false"));
	/**
	 * Whether to work with groups of files or file themselves
	 * If true, a list of groups is return
	 * If false, a list of file is returned
	 * If null, both are returned
	 * Not relevant for tag queries
	 */
	private Boolean UseGroups = null; 
	/**
	 * A count starting with 1 (100%) which indicates the minimum number of
	 * tags that must match between two tags for a similarity to be computed.
	 * If < 1, a minimum of max(1,round(number of tags*count)) must match for
	 * each tag to be computed.
	 * If =or> 1, a minimum of count must match for each tag to be computed.
	 * If null is veluated from db-preference. 
	 */
	private Float minimumAllowedMatchingPercentage = 0.5f;
	/**
	 * Object holding explain of the query
	 * Non Persistant element
	 */
	private clQueryExplain explainQuery = null;
	/**Trasnsient because only used in memory and not persisted to disk
	 */
	private transient boolean allData = false;
	/**
	 * Final and insertion-ordered. clone fills the new instance's own set rather than sharing this
	 * one.
	 */
	private final ExtraSearchOptions extraSearchOptions = new ExtraSearchOptions();

	protected static Logger logger = Logger.getLogger(SearchOptions.class);
	
	public static SearchOptions loadQuery(String name) throws ElementNotFoundException, FileNotFoundException, IOException {
		return SearchOptionsHelper.readCriteria(name);
	}
	
	/**
	 * Reads the criteria saved as "last". On these three failures it logs and falls back to
	 * createDefaultQuery, so callers never see these checked exceptions.
	 */
	public static SearchOptions loadDefaultQuery() {
		try {
			return SearchOptionsHelper.readCriteria("last");
		} catch (ElementNotFoundException ex) {
			logger.warn("Some criteria does not match current archive "+ex.toString());
		} catch (FileNotFoundException ex) {
			logger.warn("Could not find last search description's file");
		} catch (IOException ex) {
			logger.error("While reading last search description's file", ex);
		}
		return createDefaultQuery();
	}
	
	public static SearchOptions createEmptyQuery() {
		return new SearchOptions();
	}

	/**
	 * The default query holds one extra option on the OBSOLETE field, set to FALSE with the first
	 * comparator of that field's format. The format must therefore expose at least one comparator.
	 */
	public static SearchOptions createDefaultQuery() {
		SearchOptions options = new SearchOptions();
		ExtraSearchOption option = new ExtraSearchOption(ColumnField.OBSOLETE);
		DataFieldFormat format = MyApp.getInstance().mode.getFieldFormat(ColumnField.OBSOLETE);
		
		option.setDataComparator(format.getComparators()[0]);
		option.setValue(Boolean.FALSE);
		options.addSearchOption(option);
		return options;
	}

	/**
	 * Generate a query that returns all entries of db
	 * @return options that matches with any entry
	 */
	public final static SearchOptions createSearchAllQuery() {
		// allData is transient, so this flag does not survive serialization.
		SearchOptions options = new SearchOptions();
		options.setAllData(true);
		return options;
	}
	
	public static Set<SearchOptions> getAvailableQueries() {
		return SearchOptionsHelper.listAvailableOptions();
	}
	
	public void save() throws IOException {
		logger.debug("SearchOptions : saving to disk");
		// save and remove need a name. saveAs takes a name from its argument instead.
		if (name == null) {
			throw new IllegalStateException("Unknown critera name");
		}
		SearchOptionsHelper.writeCriteria(this);		
	}
	
	public void saveAs(String newName) throws IOException {
		logger.debug("SearchOptions : saving to disk as \""+newName+"\"");
		SearchOptionsHelper.writeCriteria(this, newName);		
	}
	
	public void remove() throws FileNotFoundException, IOException {
		logger.debug("SearchOptions : removing from disk");
		if (name == null) {
			throw new IllegalStateException("Unknown critera name");
		}
		Path p = SearchOptionsHelper.getOptionsPath (this.name);
		// Throws if the criteria file is already gone, rather than returning quietly.
		if (!Files.exists(p)) {
			throw new FileNotFoundException ("Criteria does not exist");
		}
		Files.delete(p);
	}

	public void reload() throws FileNotFoundException, IOException {
		logger.debug("SearchOptions : reloading to disk");
		if (name == null) {
			throw new IllegalStateException("Unknown critera name");
		}
		// Fills this instance in place from the stored file, rather than returning a new one.
		SearchOptionsHelper.readCriteria(this);		
	}
	
	public String getName() {
		return name;
	}
	public void setName(String pName) {
		name = pName;
	}
	public boolean isModified() {
		return modified;
	}
	
	public void setModified(boolean b) {
		modified = b;
	}

	/**
	 * Default constructor
	 */
	private SearchOptions() {
	}
	/**
	 * Set tag combinaison
	 * @param pTagsCombinaison
	 */
	public void setTagsCombinaison(enTagsCombinaison pTagsCombinaison) {
		if (pTagsCombinaison == null) throw new NullPointerException ("Combinaison cannot be null");			
		tagsCombinaison = pTagsCombinaison;
	}
	/**
	 * @param combineTagsWithAndClause the combineTagsWithAndClause to set
	 */
	public void setCombineTagsWithAndClause(boolean combineTagsWithAndClause) {
		this.combineTagsWithAndClause = combineTagsWithAndClause;
	}
	/**
	 * Set tag groups
	 * @param pTags
	 */
	public void setTags(clTag[] pTags) {
		// A null or empty array clears the tags and skips the free-text check. Only a non-empty
		// array conflicts with free text.
		if ((pTags == null) || (pTags.length == 0)) {
			tags = null;
		} else {
			if (freeText != null) throw new IllegalArgumentException ("Cannot look for both text and tags");			
			tags = pTags;
		}
	}
	/**
	 * Set extended groups
	 * From this set, similar tags must also belong to same similarity group
	 * of tagsCombinaison.
	 * @param pTags
	 */
	public void setExtendedSearchTags(clTag[] pTags) {
		// Also refused while exactMatch is on. Clear or set extended tags before turning exact
		// match on.
		if ((pTags == null) || (pTags.length == 0)) {
			exttags = null;
		} else {
			if (freeText != null) throw new IllegalArgumentException ("Cannot look for both text and tags");			
			if (exactMatch) throw new IllegalArgumentException ("Cannot search for extended tags in non extended search");			
			exttags = pTags;
		}
	}
	/**
	 * Set Free text search
	 * @param pFreeText
	 * @deprecated
	 */
	@Deprecated
	public void setFreeText(String pFreeText) {
		// Refused whenever either tag array is set, even when clearing with null. Clear both tag
		// arrays first.
		if ((tags == null) && (exttags == null)) {
			freeText = pFreeText;
		} else {
			throw new IllegalArgumentException ("Cannot look for both text and tags");			
		}
	}
	/**
	 * Sub dir should be parsed
	 * @param bool
	 */
	public void setParseSubDir(boolean bool) {
		parseSubDir = bool;		
	}
	/**
	 * Should result file be related to another entry
	 * @param entries
	 * @deprecated
	 */
	@Deprecated
	public void setRelEntries(Collection<clEntryEntry> entries) {
		// An empty collection is stored as null. Otherwise the given collection itself is kept.
		if ((entries == null) || (entries.size() <= 0)) {
			relEntries = null;
		} else {
			relEntries = entries;
		}
	}
	/**
	 * A count starting with 1 (100%) which indicates the minimum number of
	 * tags that must match between two tags for a simlarity to be computed.
	 * If < 1, a minimum of max(1,round(number of tags*count)) must match for
	 * each tag to be computed.
	 * If =or> 1, a minimum of count must match for each tag to be computed.
	 * If null is veluated from db-preference. 
	 * 
	 * @param minimumAllowedMatchingPercentage criteria used to compute extended 
	 * 			compatibility between tags, and thus files 
	 */
	public void setMinimumAllowedMatchingPercentage(Float minimumAllowedMatchingPercentage) {
		// Only null or a value from 0 to 1 inclusive is accepted. A count above 1 is refused here.
		if ((minimumAllowedMatchingPercentage != null) && ((minimumAllowedMatchingPercentage < 0) || (minimumAllowedMatchingPercentage > 1))) throw new IllegalArgumentException ("Extended search limit must be comprised between 0 and 1");			
		this.minimumAllowedMatchingPercentage = minimumAllowedMatchingPercentage;
	}
	/**
	 * Show explanation of match of tags that are found to be similar
	 * @param explainMatch
	 */
	public void setExplainMatch(boolean explainMatch) {
		this.explainMatch = explainMatch;
	}
	/**
	 * Set Explain Query Object
	 * @param explainQuery
	 */
	public void setExplainQuery(clQueryExplain explainQuery) {
		this.explainQuery = explainQuery;
	}
	/*
	 * Avoid taking other criteria into account and search for all data
	 * @param allData
	 */
	public void setAllData(boolean allData) {
		this.allData = allData;
	}
	/*
	 * Only match exactly the tags are list (no parents, no childs, no similars
	 * @param exactMatch
	 */
	public void setExactMatch(boolean exactMatch) {
		// Mirror of the check in setExtendedSearchTags. Together they keep exactMatch and exttags
		// from both being set.
		if (exactMatch && (exttags != null)) throw new IllegalArgumentException ("Cannot search for extended tags in non extended search");			
		this.exactMatch = exactMatch;
	}
	/**
	 * Specify whetver you want to retrieve files or groups of files.
	 * Not relevant for tag queries
	 * @param UseGroups true means search is performed on groups. False means search is performed on files. Null means both.
	 */
	public void setUseGroups(Boolean UseGroups) {
		this.UseGroups = UseGroups;
	}
	/**
	 * Files that have been relocated out of their directory to another 
	 * place (for example to find duplicates) must be searched too
	 * Not relevant for tag queries
	 * @param misplaced
	 */
	public void setIncludeMisplaced(boolean misplaced) {
		this.misplaced = misplaced;
	}
	/**
	 * @param Folder the Folder to set
	 */
	public void setFolder (File Folder) {
		this.Folder = Folder;
	}
	/**
	 * Get tag combinaison
	 * @return
	 */
	public enTagsCombinaison getTagsCombinaison() {
		return tagsCombinaison;
	}

	/**
	 * @return the combineTagsWithAndClause
	 */
	public boolean isCombineTagsWithAndClause() {
		return combineTagsWithAndClause;
	}
	/**
	 * Get tag groups
	 * @return
	 */
	public clTag[] getTags() {
		return tags;
	}
	/**
	 * Get extended groups
	 * @return
	 */
	public clTag[] getExtendedSearchTags() {
		return exttags;
	}
	/**
	 * Get Free text search
	 * @return
	 * @deprecated
	 */
	@Deprecated
	public String getFreeText() {
		return freeText;
	}
	/**
	 * Should be subdir be parsed
	 * @return
	 * @deprecated
	 */
	@Deprecated
	public boolean isParseSubDir() {
		return parseSubDir;		
	}
	/**
	 * Should result file be related to another entry
	 * @return 
	 * @deprecated
	 */
	@Deprecated
	public Collection<clEntryEntry> getRelEntries() {
		return relEntries;
	}
	/**
	 * A count starting with 1 (100%) which indicates the minimum number of
	 * tags that must match between two tags for a similarity to be computed.
	 * If < 1, a minimum of max(1,round(number of tags*count)) must match for
	 * each tag to be computed.
	 * If =or> 1, a minimum of count must match for each tag to be computed.
	 * If null is veluated from db-preference. 
	 *
	 * @return minimumAllowedMatchingPercentage citeria used to comupte extended compatibilitu 
	 * 			beetween tags, and thus files 
	 */
	public Float getMinimumAllowedMatchingPercentage() {
		return minimumAllowedMatchingPercentage;
	}
	/**
	 * Indicate whether match explication for tags should be returned
	 * @return
	 */
	public boolean isExplainMatch() {
		return explainMatch;
	}
	/**
	 * Indicate Explain Query Objects if any
	 * @return
	 */
	public clQueryExplain getExplainQuery() {
		return explainQuery;
	}
	/**
	 * Whether all data should be lookep up for
	 * @return
	 */
	public boolean isAllData() {
		return allData;
	}
	public boolean isExactMatch() {
		return exactMatch;
	}
	/**
	 * Specify whetver you want to retrieve files or groups of files.
	 * Not relevant for tag queries
	 * @return UseGroups true means search is performed on groups. False means search is performed on files. Null means both.
	 */
	public Boolean getUseGroups() {
		return UseGroups;
	}
	/**
	 * Files that have been relocated out of their directory to another 
	 * place (for example to find duplicates) must be searched too
	 * Not relevant for tag queries
	 * @return the misplaced flag
	 * @deprecated
	 */
	@Deprecated
	public boolean isIncludeMisplaced() {
		return misplaced;
	}

	/**
	 * Folder where to lookup files if any
	 * @return the Folder
	 * @deprecated
	 */
	@Deprecated
	public File getFolder() {
		return Folder;
	}

	/**
	 * Obtain the extra search options
	 * @return
	 */
	public Set<ExtraSearchOption> getExtraSearchOptions() {
		return extraSearchOptions;
	}
	
	/**
	 * Get options corresponding to the search Option Paramater
	 * @param dataField field of relsult for which choice is made
	 * @return SearchOption
	 */
	public List<ExtraSearchOption> getExtraSearchOption(DataField dataField) {
		// The assert only runs with assertions enabled. The result may be empty, or hold several
		// options for the same field.
		assert dataField != null;
		
		return extraSearchOptions.stream()
				.filter((ExtraSearchOption so) -> dataField.equals(so.getField()))
				.collect(Collectors.toList());
	}


	/**
	 * Add a choice (aka view) to the search Options
	 * @param choice the choice to add
	 * @return true if it could be added, false otherwise (it was already there)
	 */
	public boolean addSearchOption(ExtraSearchOption choice) {
		// Duplicates are detected by ExtraSearchOption equality, and the first one inserted is
		// kept.
		return extraSearchOptions.add(choice);
	}
	
	/**
	 * Display Content used to recall this search
	 * @return 
	 */
	@Override
	public String toString() {
		// For example, name "holidays" with modified set shows "holidays*". The name "last", in
		// any case, shows as "defaut", and no name shows an empty label.
		String label;
		if (name == null)
			label = "";
		else if (name.equalsIgnoreCase("last"))
			label = "defaut";
		else label = name;
		if (modified)
			label += '*';
		return label;
	}
	
	/**
	 * Display all attributes of this search Option for debugging purpose
	 * @return 
	 */
	public String toLongDebugString() {
		StringBuilder sb = new StringBuilder(this.getClass().getName());
		sb.append("[");
		
		sb.append("\"").append(name).append("\"");
		if (modified) sb.append("(*)");
		sb.append("|allData=").append(this.allData);
		sb.append("|no extention tags:").append(Arrays.toString(tags));
		sb.append("|extended search tags:").append(Arrays.toString(exttags));
		sb.append("; combine with:").append (combineTagsWithAndClause?"and":"or");
		sb.append("; look into:");
		if (enTagsCombinaison.ALL.equals(tagsCombinaison)) {
			sb.append("all tags");
		} else  if (enTagsCombinaison.FEELING.equals(tagsCombinaison)) {
			sb.append("feeling tags");
		} else {
			sb.append("source tags");
		}
		sb.append("; minimum matching niveau:").append(minimumAllowedMatchingPercentage==null? "none" : minimumAllowedMatchingPercentage);
		sb.append("| Folder:").append(Folder);
		sb.append("; include misplaced:").append (misplaced?"true":"false");
		sb.append("; include subfolders:").append (parseSubDir?"true":"false");
		sb.append("| Free text:").append(freeText);
		for (ExtraSearchOption extra : getExtraSearchOptions()) {
			sb.append("| ").append(extra.getField().getName()).append(":");
			sb.append(extra.getDataComparator() != null ? extra.getDataComparator().toString() : "?");
			sb.append(extra.getValue() != null ? extra.getValue() : "--");
		}
		sb.append("| Related Entries:").append(relEntries);
		sb.append("| explainMatch:").append(explainMatch?"true":"false");
		sb.append("| Retrieve:");
		if (UseGroups == null) {
			sb.append("Files and groups");
		} else if (Boolean.TRUE.equals(UseGroups)) {
			sb.append("Groups only");
		} else {
			sb.append("Files only");
		}
		
		sb.append( "]");
		return sb.toString();
	}

	/**
	 * Display only attributes of this search Option that are set and will be
	 * taken into account during search. Attribute set to defaut are not displayed.
	 * @return 
	 */
	public String toShortDebugString() {
		StringBuilder sb = new StringBuilder(this.getClass().getName());
		sb.append("[");
		
		sb.append("\"").append(name).append("\"");
		if (modified) sb.append("(*)");
		sb.append("|allData=").append(this.allData);

		if ((tags != null) && (tags.length > 0)) {
			 sb.append("| no extension tags:").append(Arrays.toString(tags));
		}
		
		if ((exttags != null) && (exttags.length > 0)) {
			 sb.append("| extended search tags:").append(Arrays.toString(exttags));
			 if (minimumAllowedMatchingPercentage != null) {
				 sb.append("; minimum matching niveau:").append(minimumAllowedMatchingPercentage);
			 }
		}
		
		// The combination and tag scope are printed only when both plain and extended tags are
		// non-empty.
		if ((tags != null) && (tags.length > 0) && (exttags != null) && (exttags.length > 0)) { 
			sb.append("; combine with:").append (combineTagsWithAndClause?"and":"or");
			sb.append("; look into:");
			if (enTagsCombinaison.ALL.equals(tagsCombinaison)) {
				sb.append("all tags");
			} else  if (enTagsCombinaison.FEELING.equals(tagsCombinaison)) {
				sb.append("feeling tags");
			} else {
				sb.append("source tags");
			}
		}
		
		if (Folder != null) {
			 sb.append("| Folder:").append(Folder);
			 sb.append("; include misplaced:").append (misplaced?"true":"false");
			 sb.append("; parse subDir:").append (parseSubDir?"true":"false");
		}
		
		if (freeText != null) {
			 sb.append("| Free text:").append(freeText);
		}
		
		for (ExtraSearchOption extra : getExtraSearchOptions()) {
			sb.append("| ").append(extra.getField().getName()).append(":");
			sb.append(extra.getDataComparator() != null ? extra.getDataComparator().toString() : "?");
			sb.append(extra.getValue() != null ? extra.getValue() : "--");
		}

		if ((relEntries != null) && (relEntries.size() >0)) {
			sb.append("| Related Entries:").append(relEntries);
		}

		sb.append("| explainMatch:").append(explainMatch?"true":"false");
		sb.append("| Retrieve:");
		if (UseGroups == null) {
			sb.append("Files and groups");
		} else if (Boolean.TRUE.equals(UseGroups)) {
			sb.append("Groups only");
		} else {
			sb.append("Files only");
		}
		
		sb.append( "]");
		return sb.toString();
	}
	
	/**
	 * Clone implementation.
	 * Specific Collections are, in the end, only made of immutable objects,
	 * so a shallow clone only is performed.
	 * @return
	 */
	@Override
	public SearchOptions clone() {
		// Built through the private constructor rather than super.clone. The explainMatch
		// preference read there is then overwritten.
		SearchOptions options = new SearchOptions();
		options.name = name;
		options.modified = modified;
		options.tagsCombinaison = this.tagsCombinaison;
		options.combineTagsWithAndClause = combineTagsWithAndClause;
		if (this.tags !=null) {
			// The arrays are copied, but the clTag elements are shared with the original.
			options.tags = Arrays.copyOf(this.tags, this.tags.length);
		} else {
			options.tags = null;
		}
		if (this.exttags !=null) {
			options.exttags = Arrays.copyOf(this.exttags, this.exttags.length);
		} else {
			options.exttags = null;
		}
		// No need to clone immutable
		options.freeText= this.freeText;  
		options.Folder = this.Folder;
		options.parseSubDir = this.parseSubDir;
		options.misplaced = this.misplaced;
		if (this.relEntries != null) {
			// The copy is always a HashSet, whatever collection type was stored.
			options.relEntries = new HashSet<clEntryEntry>(relEntries); 
		} else {
			options.relEntries = null;
		}
		options.explainMatch = this.explainMatch;
		// No need to clone immutable
		options.UseGroups = this.UseGroups; 
		options.minimumAllowedMatchingPercentage = this.minimumAllowedMatchingPercentage;
		// explainQuery is shared between the two instances, not copied.
		options.explainQuery = this.explainQuery;
		options.allData = this.allData;
		options.exactMatch = this.exactMatch;
		
		for (ExtraSearchOption source : extraSearchOptions) {
			DataField dataField = source.getField();
			// Each extra option is rebuilt, so editing one in the clone leaves the original
			// unchanged. The comparator and value objects are shared.
			ExtraSearchOption cloned = new ExtraSearchOption(dataField);
			cloned.setDataComparator(source.getDataComparator());
			cloned.setValue(source.getValue());
			options.extraSearchOptions.add(cloned);
		}
		
		return options;
	}

	public static class ExtraSearchOptions extends LinkedHashSet<ExtraSearchOption> {
		public ExtraSearchOptions() {
			// Initial capacity of 8. The set still grows beyond that as needed.
			super(8);
		}	
	}
}
