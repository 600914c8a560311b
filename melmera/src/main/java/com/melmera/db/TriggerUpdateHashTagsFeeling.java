/*
 * H2 trigger that recomputes the feeling-tag hashes of the entry whose id is in the first column
 * of the changed row. It passes the groups setting read from the database.
 */
package com.melmera.db;

import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.enTagsCombinaison;

import java.sql.Connection;
import java.sql.SQLException;

public class TriggerUpdateHashTagsFeeling extends AbstractTrigger
{
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        logException("debug",">>>In Trigger Add/Remove/Update feeling tag",null);
        Integer id = null;
        if (newRow != null)
            id = (Integer) newRow[0];
        // The old row is used when there is no new row or its id is null. With no id at all
        // nothing is refreshed.
        if (id == null && oldRow != null)
            id = (Integer) oldRow[0];

        if (id == null) return;

        try
        {
            clArchiveEntry.refreshEntryTagsHashes(conn, id, enTagsCombinaison.FEELING, clArchive.readDoGroups(conn));
            logException("debug","Hashes for feeling tags updated\n",null);
        }
        catch(Exception ex)
        {
            logException("error","Trigger Add/Remove/Update feeling tag",ex);
        }
    }
    @Override
    public void close()
    {
    }

    @Override
    public void remove()
    {
    }
}
