/*
 * Builds the 306-to-307 upgrade step that ArchiveUpdaterProvider chains when an archive is at
 * version 306.
 */
package com.dalrivo.melmera.Compute.updater;

import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.clArchive;

public class Update307 implements ArchiveUpdaterBuilder {

  final int from = 306;
  final int to = 307;

  @Override
  public int getFromVersion() {
    return from;
  }

  @Override
  public int getToVersion() {
    return to;
  }

  @Override
  public ArchiveUpdater createFor(clArchive archive) throws DBException {
    // The ScriptUpdater constructor locates scripts/307.sql, failing with DBException if absent;
    // no refresh follows.
    return new ScriptUpdater(archive, this.from, this.to) {
      @Override
      public boolean isRefreshNeeded() {
        return false;
      }
    };
  }
}
