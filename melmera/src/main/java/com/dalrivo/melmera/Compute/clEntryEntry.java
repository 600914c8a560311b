/*
 * Stores and removes links between archive entries in the entryentry table, modelled as a Relation
 * from a list of entries to one related entry under a type. insertIntoDB writes one row per entry,
 * with the column order chosen by type. delete removes each link in both column orders. equals
 * also counts a relation and its mirror with the opposed type as equal.
 */
package com.dalrivo.melmera.Compute;

import com.melmera.db.Constants;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.h2.api.ErrorCode;

public class clEntryEntry extends Relation<clArchiveEntry>
{
	private static final String stmtAdd = "INSERT INTO entryentry(entryid,entryid2,type) VALUES(?, ?, ?)";
	private static final String stmtDelete = "DELETE FROM entryentry WHERE (entryid=?) and (entryid2=?)";

	public static clEntryEntry create(List<clArchiveEntry> entries, clArchiveEntry related, Relation.Type type)
			throws SQLException
	{
		return new clEntryEntry(entries, related, type);
	}

	public static clEntryEntry create(clArchiveEntry entry, clArchiveEntry related, Relation.Type type)
			throws SQLException
	{
		return new clEntryEntry(entry, related, type);
	}

	protected clEntryEntry(List<clArchiveEntry> entries, clArchiveEntry related, Relation.Type type) throws SQLException
	{
		super(entries, related, type);
	}

	public clEntryEntry(clArchiveEntry entry, clArchiveEntry related, Relation.Type type) throws SQLException
	{
		super(entry, related, type);
	}

	@Override protected void insertIntoDB() throws SQLException
	{
		// Inserting needs all three parts of the relation; a missing part is rejected before any
		// database access.
		if (entries == null || type == null || related == null)
		{
			throw new IllegalArgumentException("Incomplete relation cannot be added to the database");
		}
		// Only direct relations, at level 1 or below, are written; derived higher levels are
		// refused.
		if (level > 1)
		{
			throw new IllegalArgumentException("Cannot add a >1 level relation");
		}

		PreparedStatement prep = null;

		prep = MyApp.getInstance().getArchive().getConnection().prepareCall(stmtAdd);
		for (clArchiveEntry en : entries)
		{
			try
			{
				prep.clearParameters();
				// For R, D and G the entry goes in the first column and the type is stored as
				// written. Any other type swaps the columns so the related entry comes first, and
				// the type name is stored upper-cased.
				if (Type.R.equals(type) || Type.D.equals(type) || Type.G.equals(type))
				{
					prep.setLong(1, en.id);
					prep.setLong(2, related.id);
					prep.setString(3, type.toString());
				}
				else
				{
					prep.setLong(1, related.id);
					prep.setLong(2, en.id);
					prep.setString(3, type.toString().toUpperCase());
				}
				prep.executeUpdate();
			}
			catch (SQLException ex)
			{
				// With several entries, a duplicate key or an opposite-already-exists error is
				// skipped so the remaining entries are still inserted. Any other error, or any
				// error at all when there is a single entry, closes the statement and is rethrown.
				if ((ex.getErrorCode() != ErrorCode.DUPLICATE_KEY_1 && ex.getErrorCode() != Constants.ERROR_OPPOSITE_ALREADY_EXISTS)
						|| entries.size() == 1)
				{
					prep.close();
					throw ex;
				}
			}
		}
		prep.close();
	}

	public clEntryEntry(List<clArchiveEntry> entries, clArchiveEntry entry2, Relation.Type type, int level,
			clArchiveEntry realentry)
	{
		super(entries, entry2, type, level, realentry);
	}

	public clEntryEntry(clArchiveEntry entry1, clArchiveEntry entry2, Relation.Type type, int level,
			clArchiveEntry realentry)
	{
		super(entry1, entry2, type, level, realentry);
	}

	@Override public boolean delete() throws SQLException
	{
		if (entries == null || type == null || related == null)
		{
			throw new IllegalArgumentException("Incomplete relation cannot be deleted from the database");
		}
		boolean res = false;
		if (entries != null)
			for (clArchiveEntry en : entries)
			{
				// Because of |=, the result is true if any pair lost a row; each call prepares and
				// closes its own statement.
				res |= delete(en, related);
			}
		return res;
	}

	/**
	 * Executes the delete twice with the ids swapped, so a link stored in either order is removed;
	 * for ids 5 and 9 it deletes rows (5,9) and (9,5). It returns true when the two executions
	 * together affected at least one row.
	 */
	public static boolean delete(long entryid1, long entryid2) throws SQLException
	{
		PreparedStatement prep = null;

		prep = MyApp.getInstance().getArchive().getConnection().prepareCall(stmtDelete);
		int res = 0;

		prep.clearParameters();
		prep.setLong(1, entryid1);
		prep.setLong(2, entryid2);
		res += prep.executeUpdate();

		prep.clearParameters();
		prep.setLong(1, entryid2);
		prep.setLong(2, entryid1);
		res += prep.executeUpdate();
		prep.close();

		return res > 0;
	}

	public static boolean delete(clArchiveEntry entry1, long entryid2) throws SQLException
	{
		// The assertion runs only with -ea enabled; otherwise a null entry fails with
		// NullPointerException at entry1.id.
		assert (entry1 != null);
		return delete(entry1.id, entryid2);
	}

	public static boolean delete(long entryid1, clArchiveEntry entry2) throws SQLException
	{
		assert (entry2 != null);
		return delete(entryid1, entry2.id);
	}

	public static boolean delete(clArchiveEntry entry1, clArchiveEntry entry2) throws SQLException
	{
		assert (entry1 != null);
		assert (entry2 != null);
		return delete(entry1.id, entry2.id);
	}

	@Override public boolean equals(Object obj)
	{
		if (!(obj instanceof clEntryEntry))
			return false;
		// True either when entries, related and type all match, or for the mirror case. In the
		// mirror case, this entries equals singleToArray of the other's related, singleToArray of
		// this related equals the other's entries, and the other's type is this type's opposed().
		return Objects.equals(entries, ((clEntryEntry) obj).entries)
				&& Objects.equals(related, ((clEntryEntry) obj).related)
				&& Objects.equals(type, ((clEntryEntry) obj).type)
				|| Objects.equals(entries, singleToArray(((clEntryEntry) obj).related))
						&& Objects.equals(singleToArray(related), ((clEntryEntry) obj).entries)
						&& Objects.equals(
								type != null ? type.opposed() : null, ((clEntryEntry) obj).type);
	}
}
