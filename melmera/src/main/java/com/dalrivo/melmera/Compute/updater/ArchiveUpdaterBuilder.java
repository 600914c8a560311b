package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

/**
 * Builder interface for building {@link ArchiveUpdater} over a given {@link clArchive}
 *
 */
public interface ArchiveUpdaterBuilder {

  /**
   * Get the version of the started (old version) archive to which the built updater works
   *
   * @return the old version
   */
  int getFromVersion();

  /**
   * Get the version of the new upgraded archive.
   *
   * @return the new version
   */
  int getToVersion();

  /**
   * Build a {@link ArchiveUpdater} target at the given {@link clArchive}
   *
   * @param archive {@link clArchive} to upgrade
   * @return an {@link ArchiveUpdater} to upgrade the archive
   * @throws DBException if an error occurs during the building
   */
  ArchiveUpdater createFor(clArchive archive) throws DBException;
}
