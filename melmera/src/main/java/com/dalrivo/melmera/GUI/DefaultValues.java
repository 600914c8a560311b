/*
 * Holds default values to apply to files, together with options for scanning them, and can be
 * serialized. The setters for the collections and the description store null for empty input, so
 * those getters return either null or non-empty content. The other setters store their argument as
 * given.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.clEntryTag;
import com.dalrivo.melmera.Compute.enRating;

import java.io.Serializable;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Class for default values and file parsing options.
 */
public class DefaultValues implements Serializable {

    /**
     * Null when unset or when set to an empty collection.
     */
    private Collection<clEntryTag> tagssource = null;
    private String description = null;
    private Collection<clEntryEntry> relEntries = null;
    private boolean skipOngoingFiles = false;
    /**
     * Null means no type was given.
     */
    private Integer type = null;
    private boolean parseSubDir = false;
    private enRating Rating = null;
    private Collection<clEntryTag> tagsfeeling = null;
    /**
     * Transient, so it is not serialized and is null after deserialization.
     */
    transient Pattern ongoingPattern = null;
    /**
     * Defaults to true, while the other flags default to false.
     */
    private boolean limitToUnknowFiles = true;
    private String fileFilter = null;
    private boolean rebuildable = false;


    public void setTagsSource( Collection<clEntryTag> tags ) {
        // The collection is stored by reference, so later changes made by the caller show through
        // getTagsSource.
        if ( tags != null && tags.size() > 0 ) this.tagssource = tags;
        else tagssource = null;
    }


    public void setDescription( String description ) {
        // An empty string is stored as null.
        if ( description != null && description.length() > 0 ) this.description = description;
        else this.description = null;
    }


    public void setRelEntries( Collection<clEntryEntry> entries ) {
        // The same empty-to-null rule as the tag setters.
        if ( entries != null && entries.size() > 0 ) this.relEntries = entries;
        else relEntries = null;
    }


    public void setOptionSkipOngoingFiles( boolean skip ) {
        this.skipOngoingFiles = skip;
    }


    public void setType( Integer type ) {
        this.type = type;
    }


    public void setRebuildable( boolean rebuildable ) {
        this.rebuildable = rebuildable;
    }


    /**
     * Stored as given. Unlike the description, an empty string is not turned into null.
     */
    public void setOptionFileFilter( String fileFilter ) {
        this.fileFilter = fileFilter;
    }


    public void setOptionLimitToUnknowFiles( boolean limitToUnknowFiles ) {
        this.limitToUnknowFiles = limitToUnknowFiles;
    }


    public void setTagsFeeling( Collection<clEntryTag> tags ) {
        // An empty or null collection is stored as null.
        if ( tags != null && tags.size() > 0 ) this.tagsfeeling = tags;
        else tagsfeeling = null;
    }


    public void setOptionParseSubDir( boolean parseSubDir ) {
        this.parseSubDir = parseSubDir;
    }


    public void setRating( enRating Rating ) {
        this.Rating = Rating;
    }


    public Collection<clEntryTag> getTagsSource() {
        return this.tagssource;
    }


    public String getDescription() {
        return this.description;
    }


    public Collection<clEntryEntry> getRelEntries() {
        return this.relEntries;
    }


    public boolean isOptionSkipOngoingFiles() {
        return this.skipOngoingFiles;
    }


    public Integer getType() {
        return this.type;
    }


    public boolean isRebuildable() {
        return this.rebuildable;
    }


    public boolean isOptionParseSubDir() {
        return this.parseSubDir;
    }


    public String getOptionFileFilter() {
        return this.fileFilter;
    }


    public boolean isOptionLimitToUnknowFiles() {
        return this.limitToUnknowFiles;
    }


    public Collection<clEntryTag> getTagsFeeling() {
        return this.tagsfeeling;
    }


    public enRating getRating() {
        return this.Rating;
    }

}
