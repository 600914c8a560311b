/*
 * H2 trigger on TAGTAG that rejects a tag linked to itself, and rejects a link when the reverse
 * pair is already stored.
 */
package com.melmera.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TriggerAddTagTag extends AbstractTrigger
{

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        // Deletes pass unchecked, and an update that keeps both tag ids is accepted without a
        // lookup.
        if (newRow == null)
            return;
        if (oldRow != null && (oldRow[0].equals(newRow[0]) && oldRow[1].equals(newRow[1])))
            return;
        //Disallow reverse relations.......
        if (newRow[0].equals(newRow[1]))
            throw new SQLException("Cannot link a tag to itsself", "sqlState???", Constants.ERROR_INVALID_COMBINATION);
        SQLException sqlex = null;
        // The reverse pair is found by swapping the ids: inserting (3, 7) fails with
        // ERROR_OPPOSITE_ALREADY_EXISTS when (7, 3) exists.
        try
        {
            PreparedStatement prep = conn.prepareStatement("SELECT * from TAGTAG where TAGID=? and TAGID2=?");
            prep.clearParameters();
            prep.setInt(1, (Integer) newRow[1]);
            prep.setInt(2, (Integer) newRow[0]);
            ResultSet res = prep.executeQuery();
            // The exception is only recorded here and thrown after the try block, because the
            // catch below takes every Exception and would log and drop it.
            if (res.next())
                sqlex = new SQLException("Opposite key already exists", "sqlState???", Constants.ERROR_OPPOSITE_ALREADY_EXISTS);
            prep.close();
        }
        catch (Exception ex)
        {
            // A failure of the lookup itself is only logged, so the row is then accepted.
            logException("error", "Trigger Insert/Update TagTag: while validating existence of opposite combinaison", ex);
        }
        if (sqlex != null)
            throw sqlex;
    }
}
