/*
 * H2 trigger that recomputes all tag hashes of the entry in the second column of a relation row
 * whose third column is "G", passing the groups setting read from the database.
 */
package com.melmera.db;

import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.enTagsCombinaison;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class TriggerAddRemoveFromGroup implements Trigger
{

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type)
    {
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        /*Set Hashes for sample in group with new hash */
        if ((newRow != null && !"G".equals(newRow[2])) || (oldRow != null && !"G".equals(oldRow[2]))) //only interested in group relations
            return;
        // The entry id comes from the new row, or from the old row on delete. The early return
        // fires if either present row is not "G", so an update that changes the type to or from
        // "G" refreshes nothing.
        clArchiveEntry.refreshEntryTagsHashes(conn, (newRow != null ? (Integer) newRow[1] : (Integer) oldRow[1]), enTagsCombinaison.ALL, clArchive.readDoGroups(conn));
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
