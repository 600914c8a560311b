package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Utility abstract class that implement a {@link ArchiveUpdater} using H2 RUNSCRIPT statement.<br>
 * Scripts are looked up under {@code scripts/} in the application path and extracted from the resources if missing.
 */
public abstract class ScriptUpdater implements ArchiveUpdater {
  public static final Logger logger = Logger.getLogger(ScriptUpdater.class);

  /**
   * {@link clArchive} to which update is working on
   */
  private final clArchive archive;
  /**
   * Scripts to execute to perform an update
   */
  private final Path[] scripts;

  /**
   * Source version of the update
   */
  private final int from;

  /**
   * Target version of the upgraded archive
   */
  private final int to;

  /**
   * Update constructor, locates the script of each target version.
   *
   * @param archive  the {@link clArchive} to update
   * @param versions the list of {@code version} values, in strict ascending order :
   *                 <ul>
   *                 <li>First argument will be the initial updater source,</li>
   *                 <li>Last argument will be the updater target,</li>
   *                 <li>Intermediate arguments will be steps of updater, if any</li>
   *                 </ul>
   * @throws NullPointerException     if archive or versions is null
   * @throws IllegalArgumentException if less than 2 versions are provided or they are not in strict ascending order
   * @throws DBException              if a version script is not found
   */
  public ScriptUpdater(clArchive archive, int... versions) throws DBException {
    if (archive == null) {
      throw new NullPointerException("Archive must be provided");
    }
    if (versions == null) {
      throw new NullPointerException("Versions must be provided");
    }
    if (versions.length < 2) {
      throw new IllegalArgumentException("At least 2 versions must be provided");
    }
    // Strict ordering also rejects duplicates, so each later version names exactly one distinct
    // script.
    for (int i = 1; i < versions.length; i++) {
      if (versions[i - 1] >= versions[i]) {
        throw new IllegalArgumentException("Versions must be ordered in strict ascending order");
      }
    }
    this.archive = archive;

    this.from = versions[0];
    this.to = versions[versions.length - 1];
    // Each version after the first needs one script; the first version is only the starting point.
    // For example, versions 311, 312, 320 give scripts/312.sql then scripts/320.sql.
    scripts = new Path[versions.length - 1];
    int i = 0;
    for (int v = 1; v < versions.length; v++) {
      String s = "scripts/" + Integer.toString(versions[v]) + ".sql"; //$NON-NLS-1$
      Path path = MyApp.getInstance().getApplicationPath(s);
      // An extraction failure is only logged here. The existence check below turns it into a
      // DBException.
      if (Files.notExists(path)) {
        try {
          MyApp.getInstance().extractFromRessourceToFile(s, path.toFile());
        } catch (IOException ex) {
          logger.error("making local copy of sql script file \"" + s + "\"", ex);
        }
      }
      // The file is checked again so that both a missing resource and a failed copy end in the
      // same exception.
      if (!Files.exists(path)) {
        throw new DBException("Cannot find required upgrade script " + path);
      }
      logger.debug("found upgrade script " + path);
      scripts[i++] = path;
    }
  }

  /* (non-Javadoc)
	 * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#getFromVersion()
	 */
  @Override
  public int getFromVersion() {
    return from;
  }

  /* (non-Javadoc)
	 * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#getToVersion()
	 */
  @Override
  public int getToVersion() {
    return to;
  }

  /**
   * There is nothing left to check: the constructor already threw if any script was missing.
   */
  @Override
  public void check() throws DBException {
    //Checks are done in constructor
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#apply()
   */
  @Override
  public boolean apply() throws DBException {
    // Scripts run in ascending version order, one statement each. The first SQLException stops the
    // run and is wrapped, and scripts already executed are not undone here.
    for (Path scriptPath : scripts) {
      try (Statement st = archive.getConnection().createStatement()) {
        logger.info("Executing update script " + scriptPath);
        st.execute("RUNSCRIPT FROM '" + scriptPath + "'");
        logger.debug("Script " + scriptPath + " executed");
      } catch (SQLException ex) {
        throw new DBException("Execution of script " + scriptPath + " failed", ex);
      }
    }
    // This always returns true when it returns at all; failures arrive as DBException.
    return true;
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#getArchive()
   */
  @Override
  public clArchive getArchive() {
    return archive;
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#isRefreshNeeded()
   */
  @Override
  abstract public boolean isRefreshNeeded();

}
