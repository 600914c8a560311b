/*
 * H2 trigger that deletes from HASH each row whose HASH value equals the first column of the old
 * row.
 */
package com.melmera.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TriggerRemoveHashTag extends AbstractTrigger
{
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        try
        {
            PreparedStatement prep = conn.prepareStatement("DELETE from HASH where HASH=?");
            prep.clearParameters();
            // Only the old row is read, so the trigger relies on oldRow being present, as on
            // delete or update.
            prep.setInt(1, (Integer) oldRow[0]);
            prep.executeUpdate();
            prep.close();
        }
        catch (SQLException ex)
        {
            logException("error", "Trigger Reomove HashTag", ex);
            // The error is logged and then rethrown, so the statement that fired the trigger fails
            // as well.
            throw ex;
        }
    }
}
