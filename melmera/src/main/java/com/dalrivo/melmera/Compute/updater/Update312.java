/*
 * Builds the 311-to-312 upgrade step that ArchiveUpdaterProvider chains when an archive is at
 * version 311.
 */
package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

public class Update312 implements ArchiveUpdaterBuilder {

  final int from = 311;
  final int to = 312;
  
  @Override
  public int getFromVersion() {
    return this.from; //311
  }

  @Override
  public int getToVersion() {
    return this.to;
  }

  @Override
  public ArchiveUpdater createFor(clArchive archive) throws DBException {
    return new ScriptUpdater(archive, this.from, this.to) {
      @Override
      public boolean apply() throws DBException {
        // Adds nothing to ScriptUpdater.apply, which runs scripts/312.sql and returns true.
        return super.apply();
      }

      @Override
      public boolean isRefreshNeeded() {
        // No archive refresh is requested after this step.
        return false;
      }
    };
  }
}
