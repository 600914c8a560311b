/*
 * H2 trigger for a table whose first two columns hold entry ids. On insert, update or delete it
 * stamps every entry named in either row with one UPDATE.
 */
package com.melmera.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
 * Updates the MODIFIED timestamp of every entry referenced by the old or the new row.
 */
public class TriggerUpdateRelEntries extends AbstractTrigger
{
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        // On an update both rows are read, so entries a relation is moved away from are stamped as
        // well as the ones it now links.
        Integer id1 = null, id2 = null, id3 = null, id4 = null;
        if (newRow != null)
        {
            id1 = (Integer) newRow[0];
            id2 = (Integer) newRow[1];
        }
        if (oldRow != null)
        {
            id3 = (Integer) oldRow[0];
            id4 = (Integer) oldRow[1];
        }

        try
        {
            PreparedStatement prep = conn.prepareStatement("UPDATE entry SET MODIFIED=sysdate WHERE (id in (?,?,?,?))");
            // A missing id is bound as -1 so all four placeholders are set. Ids repeated in the IN
            // list still update each matching row once.
            prep.setInt(1, id1 != null ? id1 : -1);
            prep.setInt(2, id2 != null ? id2 : -1);
            prep.setInt(3, id3 != null ? id3 : -1);
            prep.setInt(4, id4 != null ? id4 : -1);

            int nb = prep.executeUpdate();
            // Only the number of updated rows is logged. Errors below are logged and swallowed, so
            // the firing statement is not failed.
            logException("trace", String.format("%d objets mis à jour\n", nb), null);

            prep.close();
        }
        catch (Exception ex)
        {
            logException("error", "While updating timestamp of entry after modifying related elements", ex);
        }
    }
}
