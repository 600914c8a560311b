/*
 * Abstract base for links from archive entries to a tag, always with type R. Subclasses supply the
 * insert and delete SQL through getStmtAdd and getStmtDelete, and both statements receive the
 * entry id first and the tag id second. Insert and delete do nothing in the database when the
 * tag's id is clTag.UNKNOWN_ID.
 */
package com.dalrivo.melmera.Compute;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

public abstract class clEntryTag extends Relation<clTag>
{
	private static final Logger logger = Logger.getLogger(clEntryTag.class);

	protected clEntryTag(List<clArchiveEntry> entries, clTag tag) throws SQLException
	{
		super(entries, tag, Type.R);
	}

	protected clEntryTag(clArchiveEntry entry, clTag tag) throws SQLException
	{
		super(entry, tag, Type.R);
	}

	protected clEntryTag(List<clArchiveEntry> entries, clTag tag, int level, clArchiveEntry realentry)
	{
		super(entries, tag, Type.R, level, realentry);
	}

	protected clEntryTag(clArchiveEntry entry, clTag tag, int level, clArchiveEntry realentry)
	{
		super(entry, tag, Type.R, level, realentry);
	}

	@Override protected void insertIntoDB() throws SQLException
	{
		if (entries == null || type == null || related == null)
		{
			throw new IllegalArgumentException("Incomplete relation cannot be added to the database");
		}
		if (level > 1)
		{
			throw new IllegalArgumentException("Cannot add a >1 level relation");
		}
		// The constructors always pass Type.R, so this check only fails if type was changed after
		// construction.
		if (!Type.R.equals(type))
		{
			throw new IllegalArgumentException("Cannot add a not type \"R\" relation");
		}
		// A tag without a real id is skipped silently rather than written, and no exception is
		// raised.
		if (related.getId() == clTag.UNKNOWN_ID)
			return;
		logger.trace("adding entry-tag to db (" + related.getLabel() + ")");
		PreparedStatement prep = null;

		prep = MyApp.getInstance().getArchive().getConnection().prepareCall(getStmtAdd());
		for (clArchiveEntry en : entries)
		{
			try
			{
				prep.clearParameters();
				prep.setLong(1, en.id);
				prep.setLong(2, related.id);
				prep.executeUpdate();
			}
			catch (SQLException ex)
			{
				// A duplicate row is tolerated only in a multi-entry batch. A single-entry insert,
				// or any other error, closes the statement and rethrows.
				if (ex.getErrorCode() != ErrorCode.DUPLICATE_KEY_1 || entries.size() == 1)
				{
					prep.close();
					throw ex;
				}
			}
		}
		prep.close();
		logger.trace("adding entry-tag to db -- done (" + related.getLabel() + ")");
	}

	@Override public boolean delete() throws SQLException
	{
		if (entries == null || type == null || related == null)
		{
			throw new IllegalArgumentException("Incomplete relation cannot be deleted from the database");
		}
		// Returns false for an unknown tag without preparing any statement.
		if (related.getId() == clTag.UNKNOWN_ID)
			return false;
		PreparedStatement prep = null;

		prep = MyApp.getInstance().getArchive().getConnection().prepareCall(getStmtDelete());

		boolean res = false;
		logger.trace("deleting entry-tag to db (" + related.getLabel() + ")");
		if (entries != null)
		{
			for (clArchiveEntry en : entries)
			{
				// A failure for one entry is logged and skipped so the remaining entries are still
				// processed. The result is true when any execution removed at least one row.
				try
				{
					prep.clearParameters();
					prep.setLong(1, en.id);
					prep.setLong(2, related.id);
					res |= prep.executeUpdate() >= 1;
				}
				catch (SQLException e)
				{
					logger.error("While deleting EntryTag relation bewteen entry=" + en.id + " and tag=" + related.id,
							e);
				}
			}
		}
		prep.close();
		logger.trace("deleting entry-tag to db -- done (" + related.getLabel() + ")");

		return res;
	}

	/**
	 * Must return SQL whose first parameter is the entry id and whose second is the tag id,
	 * matching the setLong order used above.
	 */
	protected abstract String getStmtDelete();

	protected abstract String getStmtAdd();

}
