package com.dalrivo.melmera.Compute.analyzers;

import com.dalrivo.melmera.Compute.ExtraData.DataType;

/**
 * File extra data types collection for application. Plugins should provide
 * own types
 */
public interface DataTypeProvider
    {

    /**
     * Add extra data type to application types collection to have access to access
     * extra file info data. In the list should be save only one instance
     * of extra data type, even if plugin is loaded several times.
     * @param dataType application extra data type
     * @return the instance of extra data type in application types collection
     * to save (with only one extra data type instance) to read it later
     */
    DataType registerDataType(DataType dataType);

    /**
     * Get extra data type instance from type list that has name
     * <code>typeName</code>. In the list should be save only one instance
     * of extra data type, even if plugin is loaded several times.
     * @param typeName extra data type instance name.
     * @return extra data type instance with specified name
     */
    DataType getDataType(String typeName);
    }
