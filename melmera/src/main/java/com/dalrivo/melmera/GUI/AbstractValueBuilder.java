/*
 * Shared helper for value builders that reads one sample's values for a data field into a fresh
 * HashSet.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class AbstractValueBuilder<T> implements ValueBuilder<T> {

    protected static Logger logger = Logger.getLogger(ValueBuilder.class);

    /**
     * Never returns null: a null value or a logged SQLException gives an empty set. Elements are
     * cast to T unchecked, and equal elements collapse into one.
     */
    protected Collection<T> getSampleValues(clArchiveEntry sample, DataField<T> dataField) {
        Collection<T> value = new HashSet<>();
        try {
            Collection sampleValues = sample.getValue(dataField);
            if (sampleValues != null) {
                for (Object v : sampleValues)
                    value.add((T) v);
            }
        } catch (SQLException ex) {
            logger.error("While retrieving data \"" + dataField.getName() + "\" from sample", ex);
        }
        return value;
    }
}
