/*
 * H2 trigger that writes the current time into column 13 of the new row on insert or update, and
 * does nothing on delete.
 */
package com.melmera.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.h2.api.Trigger;

public class TriggerUpdateEntry implements Trigger
{

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type)
    {
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow)
            throws SQLException
    {
        if (newRow == null)
            return;
        // Assigning into newRow changes the stored row only when the trigger runs before the row
        // is written. The row must have at least 14 columns.
        newRow[13] = new Timestamp(System.currentTimeMillis());//stamp the row with the current time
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
