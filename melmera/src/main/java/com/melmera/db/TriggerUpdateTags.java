/*
 * H2 trigger that sets MODIFIED to the current time on the entry whose id is in the first column
 * of the new row, or of the old row when there is none.
 */
package com.melmera.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TriggerUpdateTags extends AbstractTrigger
{
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) 
            throws SQLException
    {
        Integer id=null;
        if (newRow!=null) id = (Integer)newRow[0];
        // On an update only the new row's entry is stamped when its id is set. A null id in both
        // rows skips the update.
        if (id==null && oldRow!=null) id = (Integer)oldRow[0];

        if (id==null) return;

        try
        { 

            PreparedStatement prep = conn.prepareStatement("UPDATE entry SET MODIFIED=sysdate WHERE (id=?)") ;
            prep.setInt(1, id);

            prep.executeUpdate();

            prep.close();
        }
        catch(Exception ex)
        {
            logException("error","While updating timestamp of entry after modifying entry's tags",ex);
        }
        
    }
}
