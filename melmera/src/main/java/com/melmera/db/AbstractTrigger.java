package com.melmera.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.Trigger;

/**
 * Base for the H2 triggers: subclasses implement only fire, while init, close and remove do
 * nothing.
 */
public abstract class AbstractTrigger implements Trigger
{
    public abstract void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException;

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type)
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void remove()
    {
    }

    /**
     * Trace an exception.
     *
     * @param level the level do be logged
     * @param message the message to be logged
     * @param t the exception thrown
     */
    protected final void logException(String level, String message, Throwable t)
    {
        //log4j is reached through reflection, falling back to System.err
        try
        {
            // log4j is looked up by reflection, so it is not needed at compile time. A missing
            // class or an unknown level name lands in the System.err fallback.
            Class c = Class.forName("org.apache.log4j.Logger");
            Method m = c.getMethod("getLogger", String.class);
            Object logger = m.invoke(null, "com.melmera.db");

            if (t != null)
            {
                // level must name a Logger method such as "debug", "error" or "trace".
                m = c.getMethod(level, Object.class, Throwable.class);
                m.invoke(logger, message, t);
            }
            else
            {
                m = c.getMethod(level, Object.class);
                m.invoke(logger, message);
            }
        }
        catch (Exception exlogger)
        {
            System.err.println(message);
            if (t != null)
                t.printStackTrace(System.err);
        }
    }
}
