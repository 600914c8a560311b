package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility class to provide updaters to perform an archive upgrade<br>
 * Singleton pattern is used so please use {@link #getInstance()} to get the instance.
 */
public class ArchiveUpdaterProvider {

  private Set<ArchiveUpdaterBuilder> builders = null;

  private ArchiveUpdaterProvider() {
    init();
  }

  private static ArchiveUpdaterProvider instance = null;

  /**
   * Return instance of {@link ArchiveUpdaterProvider}
   *
   * @return the instance
   */
  public static synchronized ArchiveUpdaterProvider getInstance() {
    // The instance is created lazily on first call; the method is synchronized so only one
    // instance is ever built.
    if (instance == null) {
      instance = new ArchiveUpdaterProvider();
    }
    return instance;
  }

  /**
   * Init the built-in builders
   */
  private void init() {
    // Builders are ordered by from-version, then to-version. Two builders with the same pair
    // compare equal, so the set keeps only the first one added.
    builders = new TreeSet<>(new Comparator<ArchiveUpdaterBuilder>() {
      @Override
      public int compare(ArchiveUpdaterBuilder o1, ArchiveUpdaterBuilder o2) {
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

    // Add built-in builders
    builders.add(new Update307());
    builders.add(new Update308());
    builders.add(new Update309());
    builders.add(new Update310());
    builders.add(new Update311());
    builders.add(new Update312());
    builders.add(new Update320());
    builders.add(new Update321());
  }

  /**
   * Checks if all "steps" updaters are available for requested archive.<br>
   * If this is the case then a {@link StepUpdater} is return.
   *
   * @param archive the starting archive at some version that we would like to update
   * @param to      the final version we would like to reach
   * @return an {@link ArchiveUpdater}, without steps if the archive version is already equal or ahead of {@code to}
   * @throws DBException if the version upgrade is not available
   */
  public ArchiveUpdater getUpdater(clArchive archive, int to) throws DBException {
    if (archive == null) {
      throw new NullPointerException("Archive cannot ne null");
    }
    StepUpdater updater = new StepUpdater(archive);

    final int from = archive.getVersion();

    // Archive version is already equal or ahead of requested version
    if (from >= to) {
      // The returned StepUpdater has no steps, so its versions read -999 and apply returns false.
      return updater;
    }

    // Version loop to add necessary steps to updater; next step starts where the found one ends
    int v;
    // Each found step ends at v, and the next search starts there. Example: from 306 to 309 chains
    // 306→307, 307→308, 308→309.
    for (int version = from; version < to; version = v) {
      boolean found = false;
      // Targets are tried as version+1, version+2 and so on up to to, so the shortest available
      // step from version is chosen.
      for (v = version; v < to && !found; ) {
        v++; // Select next stop step
        // Check if an updater corresponding to the that step is available
        for (ArchiveUpdaterBuilder builder : builders) {
          if (builder.getFromVersion() == version && builder.getToVersion() == v) {
            updater.addStep(builder.createFor(archive));
            found = true;
            break;
          }
        }
      }
      // No step updater found and no intermediate step is going to be possible to complete the update
      if (!found) {
        // Thrown when no builder starts at version with any target up to to; steps already added
        // are discarded with the updater.
        throw new DBException("Missing updater for version " + version);
      }
    }
    return updater;
  }

}
