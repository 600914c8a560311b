/*
 * Base class for a link between one or more archive entries and a related object of type T, with a
 * direction type and a depth level. The level-1 constructors that throw SQLException persist the
 * link at once through the subclass's insertIntoDB, while the level-aware constructors don't touch
 * the database and, above level 1, wrap the entries in a grouping clEntryEntry stored as
 * realentry. setType rewrites the stored link as a delete followed by an insert inside a manual
 * transaction on the current archive's connection.
 */
package com.dalrivo.melmera.Compute;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class Relation <T> implements Serializable
{
 private final static Logger logger =
          Logger.getLogger(Relation.class) ;
  protected List<clArchiveEntry> entries ;
  protected T related ;
  protected int level ;
  
  // for levels > 1 relations we need an actual
  // relation entry to reference
  protected clEntryEntry realentry ;
  
  protected Type type ;

  public enum Type implements Serializable
  { 
    R,      // relation
    G,      // grouping
    D,      // Digging
    g,      // grouping
    d ;     // Digging

    // Returns the type of the same relation seen from the other side
    public Type opposed()
    {
      if (equals(G))
        return g ;
      if (equals(g))
        return G ;
      if (equals(D))
        return d ;
      if (equals(d))
        return D ;
      return R ;
    }
  } ;
  
  
  /**
   * insertIntoDB runs inside this constructor, before any subclass constructor body, so the
   * subclass implementation can rely only on fields set here.
   */
  protected Relation(List<clArchiveEntry> entries,
      T related, Type type)
    throws SQLException
  {
    assert related != null ;
    assert entries != null ;
    assert type != null ;
    
    this.type = type ;
    this.entries = entries ;
    this.related = related ;
    this.realentry = null ;
    this.level = 1 ;
    
    insertIntoDB() ;
  }
  
  public Type getType()
  {
    return type ;
  }
  
  protected Relation(clArchiveEntry entry,
      T related, Type type)
    throws SQLException
  {
    this (singleToArray(entry), related, type) ;
  }
  
  /**
   * Returns a new mutable list holding just this entry, which may be null.
   */
  public static final List<clArchiveEntry> singleToArray(clArchiveEntry entry)
  {
    List<clArchiveEntry> entries = 
      new ArrayList<>(1) ;
    entries.add(entry) ;
    return entries ;
  }
  
  /**
   * Level 1 requires no realentry and a higher level requires one. Above level 1, the entries and
   * realentry are wrapped in a new level-1 clEntryEntry of type g, which is what the field keeps.
   */
  protected Relation(List<clArchiveEntry> entries,
      T related,
      Type type, int level, clArchiveEntry realentry)
  {
    assert (level >= 1) ;
    assert ((level == 1) && (realentry == null)) 
      || ((level > 1) && (realentry != null)) ;
 
    this.type = type ;
    this.entries = entries ;
    this.related = related ;
    this.level = level ;
    if (level > 1)
      this.realentry = 
        new clEntryEntry(entries, realentry, Type.g, 1, null) ;
  }
  
  protected Relation(clArchiveEntry entry,
      T related, Type type, int level, clArchiveEntry realentry)
  {
    // A null entry gives a null entry list rather than a list holding null.
    this ((entry != null) ? singleToArray(entry) : null, 
      related, type, level, realentry) ;
  }
  
  protected abstract void insertIntoDB() throws SQLException ; 
  
  public void setEntries(List<clArchiveEntry> entries)
  {
    this.entries = entries ;
  }

  public List<clArchiveEntry> getEntries()
  {
    return entries ;
  }

  public T getRelated()
  {
    return related ;
  }
  
  public int getLevel()
  {
    return level ;
  }

  public void setRelated(T related)
  {
    this.related = related ;
  }

  public clEntryEntry getRealentry()
  {
    return realentry ;
  }
 
  public abstract boolean delete() throws SQLException ;
  
  public void setType(Type type)
    throws SQLException, IllegalArgumentException
  {
    if(level > 1)
      throw new IllegalArgumentException("Cannot set the type of >1 level relation") ;
    
    // With no entries, no related object or a null type, only the field changes and nothing is
    // written to the database.
    if ((entries == null) || (type == null) || (related == null))
    {
      this.type = type ;
      return ;
    }
    
    // Needs an open archive; the transaction is driven by SQL text sent through this statement
    // rather than by Connection methods.
    Statement stat = MyApp.getInstance().getArchive().getConnection().createStatement();
    stat.executeUpdate("Set autocommit false");

    Exception exx = null ;
    Type oldtype = this.type ;
    try
    {
      delete();
      this.type = type ;
      insertIntoDB();
    }
    catch (SQLException ex)
    {
      exx = ex ;
    }
    catch (RuntimeException ex)
    {
      exx = ex ;
    }
    finally
    {
      // On failure the old type is restored and the work rolled back; autocommit is switched back
      // and the statement closed before the original exception is rethrown with its own type.
      if (exx != null)
      {
        // restore old type value 
        this.type = oldtype ;
        stat.executeUpdate("Rollback");
      }
      else
      {
        stat.executeUpdate("Commit");
      }
      stat.executeUpdate("Set autocommit true");
      stat.close();
      if (exx != null)
      {
        if (exx instanceof SQLException)
          throw (SQLException) exx ;
        else
          throw (RuntimeException) exx ;
      }
    }
  } ;

  @Override
  public String toString()
  {
    // Entries A and B related to X give "A|B||X"; null entries are skipped, no entries give just
    // "X", and a null related object prints "--".
    StringBuilder sb = new StringBuilder() ;

    if (entries != null)
    {
      for (clArchiveEntry e : entries)
      {
        if (e != null)
        {
          if (sb.length() > 0)
            sb.append("|") ;
          sb.append(e) ;
        }
      }
    }

    if (sb.length() != 0)
      sb.append("||") ;

    sb.append((related != null) ? related.toString() : "--") ;

    return sb.toString() ;
  }
}
