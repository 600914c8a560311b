package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

/**
 * Interface implemented to perform the upgrade of MelmeRa archive.<br>
 * <p>
 * It requires a {@link clArchive} to be worked upon and the versions of correct source archive and resulting archive.
 * </p>
 * <p>
 * The idea is that the upgrade applied to an archive whose version is {@code getFromVersion()} shall result in an
 * archive whose version is {@code getToVersion()} after {@code apply()} is invoked.
 * </p>
 * <p>
 * Some utility implementations for this {@link ArchiveUpdater} interface are provided.<br>
 * {@link StepUpdater} allows to combine a sequence of updaters changes into a single one.
 * </p>
 *
 */
public interface ArchiveUpdater {

  /**
   * Get the clArchive on which this updater works
   *
   * @return the {@link clArchive}
   */
  clArchive getArchive();

  /**
   * Get the version of the started (old version) archive to which this updater works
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
   * Check if the given archive is usable by this updater.
   *
   * @throws DBException if a check fails
   */
  void check() throws DBException;

  /**
   * Perform the change on the archive
   *
   * @return true if an changed was performed
   */
  boolean apply() throws DBException;

  /**
   * Indicate if the apply of a change require an archive's refresh<br>
   * This must be implemented according to the implemented {@link #apply()} method
   *
   * @return true if an archive refresh is required
   */
  boolean isRefreshNeeded();
}
