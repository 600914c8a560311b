/*
 * Builds the 320-to-321 upgrade step that ArchiveUpdaterProvider chains when an archive is at
 * version 320.
 */
package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

public class Update321 implements ArchiveUpdaterBuilder {

  final int from = 320;
  final int to = 321;

  @Override
  public int getFromVersion() {
    return this.from;
  }

  @Override
  public int getToVersion() {
    return this.to;
  }

  @Override
  public ArchiveUpdater createFor(clArchive archive) throws DBException {
    // The constructor extracts scripts/321.sql from resources when missing on disk, throwing
    // DBException if it still cannot be found.
    return new ScriptUpdater(archive, this.from, this.to) {
      @Override
      public boolean apply() throws DBException {
        return super.apply();
      }

      @Override
      public boolean isRefreshNeeded() {
         return false;
      }
    };
  }
}
