package com.melmera.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.AggregateFunction;

/**
 * This class represents a user-defined aggregate function returning the first non-null value.<br/>
 *
 * This class must be public<br/>
 * It must have a public no-arg constructor.<br/>
 *
 */
public class AggregateFirst implements AggregateFunction
{
    /**
     * Holds the first non-null value added. Later values are ignored.
     */
    Object firstvalue=null;
    @Override
    public void add(Object object) throws SQLException 
    {
        // Null inputs are skipped because firstvalue stays null until a non-null value arrives.
        if (firstvalue==null) firstvalue=object;
    }
    @Override	
    public Object getResult() throws SQLException 
    {
        return firstvalue;
    }
    
    @Override
    public int getType(int[] integers) throws SQLException 
    {
        return 1;
    }

    @Override
    public void init(Connection connection) throws SQLException 
    {
    }
}
