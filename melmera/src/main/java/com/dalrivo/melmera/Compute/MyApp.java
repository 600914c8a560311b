/*
 * Holds the single application object that prepares the runtime and owns the one open archive.
 * init runs first: it checks that the Windows look-and-feel class is present, loads the labels
 * bundle, picks the application mode and reads the required repository version. setArchive then
 * closes the previous archive, swaps in the new one, compares its version with the required one
 * and fires an "archive" property change. The default archive path is kept in the "last.archive"
 * preference, and recent folders are kept as a most-recent-first list stored as numbered
 * preferences on exit.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.utils.ZApplHelper;
import com.dalrivo.utils.logger.ZLevel;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class MyApp extends ZApplHelper
{
  /**
   * Built eagerly when the class loads; the constructor is private, so every caller shares this
   * object through getInstance.
   */
  private static final MyApp instance = new MyApp() ;
  /**
   * Static but assigned in the constructor, and it uses the ZApplHelper logger category rather
   * than MyApp's.
   */
  private static Logger logger ;

  /**
   * Thrown by loadDefaultArchive only when the archive path came from configuration and that file
   * is missing.
   */
  public static class NoDefaultDatabase extends Exception {}

  //
  // common structures
  //

  private static final int MAXKNOWNFILES = 20 ;
  
	protected clArchive archive = null ;
	/**
	 * Null until getKnownFolders loads it; newest folder first, capped at MAXKNOWNFILES entries.
	 */
	protected ArrayList<File> knownfiles = null ;
  /**
   * Read in init from "db.version", defaulting to 999999999, so every archive counts as obsolete
   * when the key is absent.
   */
  private int requiredVersion ;
  public ApplicationMode mode = null ;

	private MyApp()
	{
    super(MyApp.class) ;
		logger = Logger.getLogger(ZApplHelper.class) ;
	}

	public static MyApp getInstance()
	{
		return instance ;
	}
  
  @Override
	public void init(boolean create) throws Exception
	{
    // A null mode makes the other overload take the mode from configuration.
    init(create, null) ;
  }
 
	public void init(boolean create, ApplicationMode mode) throws Exception
	{
    // The base initialisation runs first because the config, locale and preference lookups below
    // depend on it.
    super.init(create) ;
    try 
    {
      // Only probes that the class can be loaded; if it can't, init stops with an
      // IllegalStateException carrying a localized message.
      Class.forName("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");  
    } 
    catch (ClassNotFoundException ex) 
    {
      String msg = MyApp.getInstance().getFormattedLabelAlt(
        "errInvalidJavaVersion", 
        "Unsupported Java version.\nNo support found for "
        + "WindowsLookAndFeel.", 
        new Object [] {"WindowsLookAndFeel"}) ;
      throw new IllegalStateException(msg, ex) ;
    }
    
    Locale loc = getLocale() ;
    // If no labels bundle exists for the current locale, the locale is switched to English and
    // loading is retried; a missing English bundle then propagates.
    try
    {
      setRessourceBundle("labels", loc) ;
    }
    catch (MissingResourceException ex)
    {
      logger.info("Setting ressoucre bundle: " + ex.toString()) ;
      logger.debug("Going for English") ;
      loc = Locale.ENGLISH ;
      setLocale(loc) ;
      setRessourceBundle("labels", loc) ;
    }
    
    if (mode != null)
      this.mode = mode ;
    else
    {
      // An explicit mode argument wins; otherwise "application.mode" is read, and "audio" or any
      // unknown value falls through to the audio mode, e.g. "guitartabs" gives ModeGuitarTabs.
      String modeFromConfig = MyApp.getInstance().getConfig("application.mode", "audio") ;
      switch (modeFromConfig)
      {
        case "texts"      : this.mode = ModeText.build() ;
          break ;
        case "guitartabs" : this.mode = ModeGuitarTabs.build() ;
          break ;
        case "audio"      :  
        default           : this.mode = ModeAudio.build() ;
      }
    }
    
    // init file analyzers / register extensions
    FileAnalyserProvider.getInstance().getExtensions() ;
    
    // A non-numeric "db.version" makes parseInt throw and aborts init.
    requiredVersion = Integer.parseInt(getConfig("db.version", "999999999")) ;
    
    logger.log(ZLevel.MESSAGE,
      "Melmera Version: " + MyApp.getInstance().getConfig("application.version", "?"));
    logger.log(ZLevel.MESSAGE,
      "Melmera Mode: " + MyApp.getInstance().getConfig("application.mode", "?"));
    logger.log(ZLevel.MESSAGE,
      "Requested Repository version: " + MyApp.getInstance().getConfig("db.version", "?"));

		// Closes any archive held from an earlier init and fires a change to null, so init always
		// ends with no archive open.
		setArchive(null) ;
  }

  public boolean setArchive(clArchive newarchive)
  {
    return setArchive(newarchive, false) ;
  }

  /**
   * Returns whether the new archive's version matches the required one; a null archive gives
   * false.
   */
  public boolean setArchive(clArchive newarchive, boolean asDefault)
  {
    boolean archiveValidity ;

    clArchive oldarchive = archive ;
    
    if (oldarchive != null)
    {
      try
      {
        // A failure closing the old archive is only logged, so the swap still goes ahead.
        oldarchive.close() ;
      }
      catch (SQLException ex)
      {
        logger.info("closing previous archive: " + ex.toString()) ;
      }
    }
    
    archive = newarchive ;
    
    if (archive != null)
      archiveValidity = isArchiveValid() ;
    else
      archiveValidity = false ;
    
    // Fired after the field is updated, so listeners that call getArchive already see the new
    // archive.
    propertyChangeSupport.firePropertyChange(
      "archive", oldarchive, newarchive) ;
    
    if (asDefault)
      makeDefaultArchive() ;

    return archiveValidity ;
  }

  public boolean createArchive(File file) throws IOException, SQLException
  {
    assert file != null ;
    // A newly created archive is immediately remembered as the default.
    return setArchive(clArchive.create(file), true);
  }

  /**
   * Looks for the path in the "last.archive" preference, then in the "application.defaultarchive"
   * config. A missing file from the config path becomes NoDefaultDatabase, while one from the
   * preference is rethrown; makeDefaultArchive runs only after a successful load.
   */
  public boolean loadDefaultArchive()
    throws MyApp.NoDefaultDatabase, FileNotFoundException, 
      IOException, SQLException
  {
    boolean isvalid, fromconfig ;
    fromconfig = false ;

    String path = getDefaultArchivePath() ;

    if ((path == null) || ("".equals(path)))
    {
      path = getConfig("application.defaultarchive", null) ;
      fromconfig = true ;
    }

    File file = 
      MyApp.getInstance().getApplicationFile(new String[]{path});
    try
    {
      isvalid = loadArchive(file) ;
      makeDefaultArchive() ;
    }
    catch (FileNotFoundException ex)
    {
      if (fromconfig)
        throw new MyApp.NoDefaultDatabase() ;
     throw ex ;
    }
    return isvalid ;
  }

  public void makeDefaultArchive()
  {
    // Stores the archive's toString as its path, or null when no archive is open.
    setPreference("last.archive",
      (archive != null) ? archive.toString() : null) ;
  }


  public String getDefaultArchivePath()
  {
    return getPreference("last.archive", null) ;
  }


	public boolean loadArchive(File file)
			throws FileNotFoundException, IOException, SQLException
	{
    return loadArchive(file, false) ;
	}

	public boolean loadArchive(File file, boolean asDefault)
			throws FileNotFoundException, IOException, SQLException
	{
		return setArchive(clArchive.load(file), asDefault) ;
	}

  public boolean updateArchive()
    throws DBException
	{
    if (archive == null)
      throw new NullPointerException("Cannot update null archive") ;

    // Migrates the open archive to the version read in init.
    return archive.updateToVersion(requiredVersion) ;
  }

	public clArchive getArchive()
	{
		return archive ;
	}

  public enum ArchiveValidity { VALID, APP_OBSOLETE, 
    ARCHIVE_OBSOLETE, NO_ARCHIVE} ;

  public boolean isArchiveValid()
  {
    return ArchiveValidity.VALID.equals(getArchiveValidity()) ;
  }

  /**
   * Archive newer than the app gives APP_OBSOLETE, older gives ARCHIVE_OBSOLETE: with required 5,
   * archive version 6 is APP_OBSOLETE and 4 is ARCHIVE_OBSOLETE.
   */
  public ArchiveValidity getArchiveValidity()
  {
    if (archive == null)
      return ArchiveValidity.NO_ARCHIVE ;

    if (requiredVersion < archive.getVersion())
      return ArchiveValidity.APP_OBSOLETE ; 

    if (requiredVersion > archive.getVersion())
      return ArchiveValidity.ARCHIVE_OBSOLETE ; 
    return ArchiveValidity.VALID ;
  }

  public int getRequiredVersion()
  {
    return requiredVersion ;
  }

  public boolean doGroups()
  {
    if (archive != null)
      return archive.doGroups() ;
    return false ;
  }

  /**
   * Does nothing without an archive; an interruption is shown as a warning dialog and not
   * rethrown.
   */
  public void setDoGroups(boolean doGroups)
    throws SQLException
  {
    if (archive != null)
      try
      {
        archive.setDoGroups(doGroups) ;
      }
      catch (InterruptedException ex)
      {
        JOptionPane.showMessageDialog(
          null,
          ex.getMessage(),
          getInstance().getLabel("title"),
          JOptionPane.WARNING_MESSAGE);
      }
  }

  @Override
  public void exit()
  {
    // Any close failure is logged so that the known folders are still stored and the base exit
    // still runs.
    if (archive != null)
    {
      try
      {
        archive.close() ;
      }
      catch (SQLException ex)
      {
        logger.info("closing previous archive: " + ex.toString()) ;
      }
    }

    storeKnownFolders() ;
    super.exit() ;
  }

	/**
	 * Expects knownfiles to have been loaded through getKnownFolders; it is not created here.
	 * Non-directories and null are ignored.
	 */
	public void addFolderAsKnownFolder(File folder)
	{
		if (folder == null)
			return ;
		if (!folder.isDirectory())
			return ;

		// A folder already listed moves to the front; with 20 entries, adding a new one makes 21
		// and the entry at index 20, the oldest, is dropped.
		int idx = knownfiles.indexOf(folder) ;
		if (idx > -1)
			knownfiles.remove(idx) ;
		knownfiles.add(0, folder) ;
		if (knownfiles.size() > MAXKNOWNFILES)
			knownfiles.remove(MAXKNOWNFILES) ;

		// The first folder added while "samples.dir" is empty also becomes that preference.
		if ("".equals(super.getPreference("samples.dir", "")))
		{
			setPreference("samples.dir", folder.getPath()) ;
		}
	}

	public ArrayList<File> getKnownFolders()
	{
		if (knownfiles == null)
			loadKnownFolders() ;
		return knownfiles ;
	}

	private void loadKnownFolders() throws IllegalArgumentException
	{
		String f ;
		knownfiles = new ArrayList<File>() ;
		// Reads folder0.dir, folder1.dir and so on, stopping at the first missing key; if none
		// exist, "samples.dir" alone seeds the list.
		for(int i=0 ; i<MAXKNOWNFILES ; i++)
		{
			f = getInstance().getPreference("folder" + i + ".dir", null) ;
			if (f == null)
				break ;
			knownfiles.add(getInstance().getApplicationFile(new String[] {f})) ;
		}
		if (knownfiles.isEmpty()) 
		{
			f = getInstance().getPreference("samples.dir", null) ;
			if (f != null)
			{
				knownfiles.add(getInstance().getApplicationFile(new String[] {f})) ;
			}
		}
	}

	private void storeKnownFolders()
	{
		if (knownfiles != null)
		{
			// Writes indices 0 to size-1 only; higher numbered keys keep whatever was stored
			// before.
			for(int i=0 ; i<knownfiles.size() ; i++)
			{
				setPreference("folder" + i + ".dir", knownfiles.get(i).toString()) ;
			}
		}
	}
}
