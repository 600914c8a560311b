/*
 * Represents a file found on disk that has no database row. It belongs to no archive, is never
 * modifiable, has rating UR and a matching level of 1, returns empty collections for groups, tags,
 * relations and searches, and refuses refreshFromDB. When a database entry for the same file
 * appears, replaceBy announces it through the PROP_REPLACED property so that holders can swap it
 * in.
 */
package com.dalrivo.melmera.Compute;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class NonDatabaseEntry extends clArchiveEntry
{
  // Listen to this property to be notified
  // that this non-database entry is now
  // replaced by a database entry
  public final static String PROP_REPLACED = "replaced" ;

	/**
	 * The id is the negated file hash, e.g. a hash of 1234 gives id -1234. An SQLException while
	 * reading the file is logged, not thrown, so construction still succeeds.
	 */
	public NonDatabaseEntry(File file)
			throws IOException
	{
    // null: no archive
    // -1 * ... : not conflicting with database id numbers
    super(null, -1 * file.hashCode()) ;
		try
		{
			_setFile(file, false) ;
		}
		catch (SQLException ex)
		{
			logger.error("While reading NonDatabaseEntry file", ex) ;
		}
    
    // Both timestamps copy the refresh time that _setFile recorded, so creation and modification
    // equal the moment the file was read.
    creationTimestamp.set(fileRefreshedTimestamp.get()) ;
    modifiedTimestamp.set(fileRefreshedTimestamp.get()) ;
		
    listenToCommonPropertyChange() ;
  }


	/**
	 * Every entry built this way gets the same id -1; unlike the public constructor, it copies no
	 * timestamps and doesn't call listenToCommonPropertyChange.
	 */
	NonDatabaseEntry(DelegateFileInfo fileInfo)
			throws IOException
	{
    // null: no archive
    super(null, -1L) ;
		try
		{
			_setFile(fileInfo, false) ;
		}
		catch (SQLException ex)
		{
			logger.error("While reading NonDatabaseEntry file", ex) ;
		}
	}



  // Replaces this entry by the database entry
  public void replaceBy(clArchiveEntry entry)
    throws SQLException
  {
    assert entry != null ;

    // The shared support is notified first, with this entry as source, then this entry's own
    // listeners; the old value is null and the new value is the replacing entry.
    commonPropertyChangeSupport.firePropertyChange(this, PROP_REPLACED, null, entry) ;
    propertyChangeSupport.firePropertyChange(PROP_REPLACED, null, entry) ;
  }

  @Override
  public boolean isModfiable()
  {
    return false ;
  }

  @Override
  public List<clEntryEntry> getGroupChildren()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public List<clEntryEntry> getGroups() throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public List<clTagsSummary> getFoundWith()
  {
    return Collections.emptyList() ;
  }

  @Override
  public String getDescription()
  {
    return null ;
  }

  @Override
  public Set<clTag> getCategorysTags(Long parent)
  {
    return Collections.emptySet() ;
  }

  @Override
  public clArchive getArchive()
  {
    return null ;
  }

  @Override
  public List<clEntryEntry> getRelEntriesExpanded()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public List<clEntryEntry> getRelEntries()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public void refreshFromDB()
    throws ElementNotFoundException
  {
    // Always throws, since there is no database row to reload.
    throw new UnsupportedOperationException("Cannot refresh from db a non-database entry") ;
  }

  @Override
  public boolean isAlreadySeen()
  {
    return false ;
  }

  @Override
  public float getMatchingLevel()
  {
    return 1F ;
  }

  @Override
  public boolean isGroup()
  {
    return false ;
  }

  @Override
  public boolean isObsolete()
  {
    return false ;
  }

  @Override
  public List<clEntryTag> getTags_FeelingExpanded()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public List<clEntryTag> getTags_SourceExpanded()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public List<clEntryTag> getTags_Feeling()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public List<clEntryTag> getTags_Source()
    throws SQLException
  {
    return Collections.emptyList() ;
  }

  @Override
  public enRating getRating()
  {
    return enRating.UR ;
  }
}
