/*
 * Points entry-tag links at the entrytagfeeling table and calls feelingTagsChanged on each listed
 * entry after an insert, or after a delete that removed at least one row.
 */
package com.dalrivo.melmera.Compute;

import java.sql.SQLException;
import java.util.List;

public class clEntryTagFeeling extends clEntryTag {
  private static final String stmtAdd = "INSERT INTO entrytagfeeling(entryid,tagid) VALUES(?, ?)";
  private static final String stmtDelete =
    "DELETE FROM entrytagfeeling WHERE (entryid=?) and (tagid=?)";

  public static clEntryTagFeeling create(List<clArchiveEntry> entries, clTag tag)
    throws SQLException {
    return new clEntryTagFeeling(entries, tag);
  }

  public static clEntryTagFeeling create(clArchiveEntry entry, clTag tag)
    throws SQLException {
    return new clEntryTagFeeling(entry, tag);
  }

  protected clEntryTagFeeling(List<clArchiveEntry> entries, clTag tag)
    throws SQLException {
    super(entries, tag);
  }

  protected clEntryTagFeeling(clArchiveEntry entry, clTag tag) throws SQLException {
    super(entry, tag);
  }

  /**
   * Unlike the protected constructors, the constructors that take a level and a real entry declare
   * no SQLException.
   */
  public clEntryTagFeeling(List<clArchiveEntry> entries, clTag related, int level,
    clArchiveEntry realentry) {
    super(entries, related, level, realentry);
  }

  public clEntryTagFeeling(clArchiveEntry entry, clTag related, int level, clArchiveEntry realentry) {
    super(entry, related, level, realentry);
  }

  @Override
  public boolean delete() throws SQLException {
    // Entries are notified only if the database actually lost a row; an unknown tag or a no-op
    // delete leaves them untouched.
    final boolean done = super.delete();
    if (done) {
      for (final clArchiveEntry entry : this.entries) {
        entry.feelingTagsChanged();
      }
    }
    return done;
  }

  @Override
  protected void insertIntoDB() throws SQLException {
    // Notification follows the insert, so an exception thrown there means no entry is notified. An
    // unknown-id tag returns early from the insert yet still triggers notification.
    super.insertIntoDB();
    for (final clArchiveEntry entry : this.entries) {
      entry.feelingTagsChanged();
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
