/*
 * Acts as a file-tree visitor that collects archive entries for every file whose name matches a
 * glob built from a name and an extension filter. visitFile does all the work: each matching file
 * is looked up in the database, and an unknown file becomes a NonDatabaseEntry. A known entry is
 * refreshed when the file is newer than its stored refresh time and is kept only when includeDB is
 * set. Visit failures are logged and the walk continues, and getEntries logs the counters and
 * returns the collected list.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class Recurse
        implements FileVisitor<Path>
{
  private List<clArchiveEntry> entries = new ArrayList<>() ;
  private final PathMatcher matcher ;
  private int countFile = 0 ;
  private int countInDB = 0 ;
  private int countInDBNeedRefresh = 0 ;
  
  /**
   * Logs under the clArchive category.
   */
  public static final Logger logger =
    Logger.getLogger(clArchive.class);

  final boolean includeDB ;
    
  /**
   * With qExt "mid;kar" the types are mid and kar. With no qExt, provider extensions are used
   * unless qName already contains a dot: qName "song*" with extensions wav and mp3 gives
   * "glob:song*.{wav,mp3}", while "a.txt" gives "glob:a.txt". With neither argument the pattern is
   * "glob:*.{...}" over the provider extensions.
   */
  public Recurse(String qName, String qExt, boolean includeDB)
  {
    this.includeDB = includeDB ;
    
    String pattern ;
    String[] types = null ;
    
    if (qExt != null)
      types = qExt.split(";") ;
    else
    {
      if ((qName == null) || (!qName.contains(".")))
        types = FileAnalyserProvider.getInstance().getExtensions() ;
    }

    if (qName != null)
    {
      if (types == null)
        pattern = "glob:" + qName ;
      else
        pattern = "glob:" + qName + ".{" +
                  Arrays.stream(types).collect(Collectors.joining(","))
                  + "}" ;
    }
    else
    {
      pattern = "glob:*.{" +
                  Arrays.stream(types).collect(Collectors.joining(","))
                  + "}" ;
    }
    matcher = FileSystems.getDefault().getPathMatcher(pattern) ;
  }
    
  public Recurse()
  {
    this(null, null, true) ;
  }
    
  void addFile(Path file)
          throws IOException
  {
    Path name ;
    clArchiveEntry entry ;

    name = file.getFileName() ;
    // Matches the last name element only, not the whole path; getFileName is null for a root path.
    if ((name != null) && matcher.matches(name))
    {
      countFile++;
      // A null result means the file has no database row.
      entry = clArchiveEntry.readFromDbLimited(file.toFile());
      if (entry == null)    
      {
        entry = new NonDatabaseEntry(file.toFile()) ;
        entries.add(entry) ;
      }
      else
      {
        countInDB++;
        // Refreshes when the stored refresh time is earlier than the file's last-modified time; a
        // failure to update is logged and the entry is still counted.
        if (entry.getFileRefreshedTimestamp().
                before(new Timestamp(file.toFile().lastModified())))
        {
          countInDBNeedRefresh++;
          
          if (entry.isModfiable())
          {
            try
            {
              entry.setFile(file.toFile());
            }
            catch (Exception ex)
            {
              logger.warn("Could not update database entry on filesystem search", ex) ;
            }
          }
        }
        // Database entries are counted and refreshed either way, but returned only when includeDB
        // is true.
        if (includeDB)
          entries.add(entry) ;
      }
    }
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir,
                                           BasicFileAttributes attrs)
          throws IOException
  {
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Path file,
                                   BasicFileAttributes attrs)
          throws IOException
  {
    addFile(file) ;
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(Path file,
                                         IOException exc)
          throws IOException
  {
    // Returning CONTINUE keeps one unreadable file from ending the whole walk.
    logger.error("eror on \"" + file.toString() + "\"", exc) ;

    // Continue recursing despite the error
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir,
                                            IOException exc)
          throws IOException
  {
    return FileVisitResult.CONTINUE;
  }
    
  /**
   * Returns the live list itself; the summary is logged on each call.
   */
  public List<clArchiveEntry> getEntries()
  {
    logger.debug(String.format("Last FileSystem search: %d files, %d already in database, %d needed a refresh from file",
                               countFile, countInDB, countInDBNeedRefresh)) ;
    return entries;
  }
}
