package com.melmera.db;

/**
 * This class regroups the constants definition usable by SQL scripts of the database and java code
 */
public class Constants
{

    /** cannot enter both directions of the relation */
    public static final int ERROR_OPPOSITE_ALREADY_EXISTS = 100000;
    /** an element cannot be linked to itself */
    public static final int ERROR_INVALID_COMBINATION = 100001;
    /** the relation type does not fit the linked entries */
    public static final int ERROR_TYPE_COMBINATION = 100002;

    /**
     * Holds constants only. SQL scripts share these codes, so keep the values matching.
     */
    private Constants()
    {
    }

}
