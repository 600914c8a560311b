/*
 * Points entry-tag links at the entrytagsource table and calls sourceTagsChanged on each listed
 * entry after an insert, or after a delete that removed at least one row.
 */
package com.dalrivo.melmera.Compute;

import java.sql.SQLException;
import java.util.List;

public class clEntryTagSource extends clEntryTag {
  private static final String stmtAdd = "INSERT INTO entrytagsource(entryid,tagid) VALUES(?, ?)";
  private static final String stmtDelete =
    "DELETE FROM entrytagsource WHERE (entryid=?) and (tagid=?)";

  public static clEntryTagSource create(List<clArchiveEntry> entries, clTag tag)
    throws SQLException {
    return new clEntryTagSource(entries, tag);
  }

  public static clEntryTagSource create(clArchiveEntry entry, clTag tag) throws SQLException {
    return new clEntryTagSource(entry, tag);
  }

  protected clEntryTagSource(List<clArchiveEntry> entries, clTag tag) throws SQLException {
    super(entries, tag);
  }

  protected clEntryTagSource(clArchiveEntry entry, clTag tag) throws SQLException {
    super(entry, tag);
  }

  /**
   * These constructors, which carry a level and a real entry, declare no SQLException, unlike the
   * protected ones.
   */
  public clEntryTagSource(List<clArchiveEntry> entries, clTag tag, int level,
    clArchiveEntry realentry) {
    super(entries, tag, level, realentry);
  }

  public clEntryTagSource(clArchiveEntry entry, clTag tag, int level, clArchiveEntry realentry) {
    super(entry, tag, level, realentry);
  }

  @Override
  public boolean delete() throws SQLException {
    // Entries are notified only when at least one row was actually removed.
    final boolean done = super.delete();
    if (done) {
      for (final clArchiveEntry entry : this.entries) {
        entry.sourceTagsChanged();
      }
    }
    return done;
  }

  @Override
  protected void insertIntoDB() throws SQLException {
    // Notification happens after a successful insert, including the early return for an unknown-id
    // tag. An exception in the insert skips notification.
    super.insertIntoDB();
    for (final clArchiveEntry entry : this.entries) {
      entry.sourceTagsChanged();
    }
  }

  @Override
  protected String getStmtAdd() {
    return stmtAdd;
  }

  @Override
  protected String getStmtDelete() {
    return stmtDelete;
  }
}
