package com.melmera.db;

import com.dalrivo.melmera.Compute.Relation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row columns: [0] ENTRYID, [1] ENTRYID2, [2] relation type.
 */
public class TriggerAddEntryEntry extends AbstractTrigger
{
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        // A deleted row needs no check.
        if (newRow == null)
            return;
        // The pair is checked only on insert or when either id changes.
        if (oldRow == null || (!oldRow[0].equals(newRow[0]) || !oldRow[1].equals(newRow[1])))
        {
            //Disallow reverse relations.......
            if (newRow[0].equals(newRow[1]))
                throw new SQLException("Cannot link a sample to itsself", "sqlState???", Constants.ERROR_INVALID_COMBINATION);

            // The exception is built inside the try block and thrown after it, because the catch
            // below would swallow it. A failing query is only logged and lets the row through.
            SQLException sqlex = null;
            try
            {
                // The parameters are swapped on purpose: (a, b) is refused when (b, a) already
                // exists.
                PreparedStatement prep = conn.prepareStatement("SELECT * from ENTRYENTRY where ENTRYID=? and ENTRYID2=?");
                prep.clearParameters();
                prep.setInt(1, (Integer) newRow[1]);
                prep.setInt(2, (Integer) newRow[0]);
                ResultSet res = prep.executeQuery();
                if (res.next())
                    sqlex = new SQLException("Opposite key already exists", "sqlState???", Constants.ERROR_OPPOSITE_ALREADY_EXISTS);
                prep.close();
            }
            catch (Exception ex)
            {
                logException("error", "Trigger Insert/Update EntryEntry: while validating existence of opposite combinaison", ex);
            }

            if (sqlex != null)
                throw sqlex;
        }

        // Group rules are checked only on insert or when the type changes.
        if (oldRow == null || (!oldRow[2].equals(newRow[2])))
        {
            //If the type is group, the first entry must be a group and the second entry shall not be a group
            boolean isGroupChild = false;
            boolean isGroupParent = false;
            try
            {
                // An entry without a url counts as a group.
                PreparedStatement prep = conn.prepareStatement("select casewhen(url is null,1,0) from entry where (id=?);");
                prep.setInt(1, (Integer) newRow[1]);
                ResultSet res = prep.executeQuery();
                if (!res.isLast())
                {
                    res.next();
                    isGroupChild = res.getInt(1) == 1;
                }
                // The same statement is reused for the row's first entry.
                prep.setInt(1, (Integer) newRow[0]);
                res = prep.executeQuery();
                if (!res.isLast())
                {
                    res.next();
                    isGroupParent = res.getInt(1) == 1;
                }
                prep.close();
            }
            catch (Exception ex)
            {
                logException("error", "Trigger Insert/Update EntryEntry: while validating type against group status", ex);
            }

            // Type G needs the first entry to be a group and the second not to be one. If both
            // lookups failed, both flags stay false and the row is refused.
            if (Relation.Type.G.toString().equals((String) newRow[2]) //Type G
                    && (isGroupChild //source is group
                    || !isGroupParent))//target not group
                throw new SQLException("Invalid type combinaison", "State2", Constants.ERROR_TYPE_COMBINATION);
        }
    }
}
