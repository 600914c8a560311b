package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * {@link ArchiveUpdater} used holds multiple {@link ArchiveUpdater} that should be performed to reach the final version
 * <p>
 * Apply will be performed with the internal steps. If one of them failed no more step will be executed.
 * </p>
 */
public class StepUpdater implements ArchiveUpdater {

  /**
   * Sorted steps of the final updater.
   */
  final TreeSet<ArchiveUpdater> steps;

  final clArchive archive;

  /**
   * Constructor of a step updater.
   * <p>
   * It will not check the archive's version against the steps "from / to" consistency.
   * </p>
   *
   * @param archive the {@link clArchive} to update using this updater
   */
  public StepUpdater(clArchive archive) {
    if (archive == null) {
      throw new NullPointerException("Archive cannot be null");
    }

    this.archive = archive;
    // Steps run in ascending from/to order, not insertion order. A step whose from/to pair equals
    // an existing one's is not added, and no error is raised.
    this.steps = new TreeSet<>(new Comparator<ArchiveUpdater>() {
      @Override
      public int compare(ArchiveUpdater o1, ArchiveUpdater o2) {
        if (o1.getFromVersion() < o2.getFromVersion()) {
          return -1;
        } else if (o1.getFromVersion() > o2.getFromVersion()) {
          return 1;
        }

        if (o1.getToVersion() < o2.getToVersion()) {
          return -1;
        } else if (o1.getToVersion() > o2.getToVersion()) {
          return 1;
        }
        return 0;
      }
    });
  }

  /**
   * add a step to this updater
   *
   * @param updater the {@link ArchiveUpdater} to add as a step
   * @throws NullPointerException     if step is null
   * @throws IllegalArgumentException if step is not associated to the same {@link clArchive} as this {@link #getArchive()}
   */
  public void addStep(ArchiveUpdater updater) {
    if (updater == null) {
      throw new NullPointerException("Updater cannot be null");
    }
    final clArchive updaterArchive = updater.getArchive();
    // The archive is compared with equals, so a step built for an equal but distinct archive is
    // accepted.
    if (!this.archive.equals(updaterArchive)) { // Check that the new step argchive is the one this updater work on
      throw new IllegalArgumentException("Updaters' archive cannot be mixed");
    }

    steps.add(updater);
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#getFromVersion()
   */
  @Override
  public int getFromVersion() {
    if (this.steps.isEmpty()) {
      // -999 is returned while no step has been added.
      return -999;
    }
    return this.steps.first().getFromVersion();
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#getToversion()
   */
  @Override
  public int getToVersion() {
    if (this.steps.isEmpty()) {
      return -999;
    }
    return this.steps.last().getToVersion();
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#check()
   */
  @Override
  public void check() throws DBException {
    // Checking stops at the first step that throws, so later steps go unchecked.
    for (ArchiveUpdater step : this.steps) {
      step.check();
    }
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#apply()
   */
  @Override
  public boolean apply() throws DBException {
    boolean applied = false;
    for (ArchiveUpdater step : this.steps) {
      // The |= operator runs every step even after one reports a change. A DBException from a step
      // stops the loop, and later steps are not applied.
      applied |= step.apply();
    }
    return applied;
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#getArchive()
   */
  @Override
  public clArchive getArchive() {
    return this.archive;
  }

  /* (non-Javadoc)
   * @see com.dalrivo.melmera.Compute.updater.ArchiveUpdater#isRefreshNeeded()
   */
  @Override
  public boolean isRefreshNeeded() {
    // A refresh is needed if any single step needs one.
    for (ArchiveUpdater step : this.steps) {
      if (step.isRefreshNeeded()) {
        return true;
      }
    }
    return false;
  }

}
