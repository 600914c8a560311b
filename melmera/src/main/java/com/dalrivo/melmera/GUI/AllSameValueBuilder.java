/*
 * Yields a data field's value set only when every sample holds the same values, and null
 * otherwise.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class AllSameValueBuilder<T> extends AbstractValueBuilder<T> {

    protected static Logger logger = Logger.getLogger(ValueBuilder.class);

    @Override
    public Collection<T> buildValue(DataField<T> dataField, List<clArchiveEntry> samples) {
        // No samples also gives null.
        if (samples == null || samples.isEmpty()) return null;
        
        // The first sample's values are the reference and are returned when no sample differs.
        Collection<T> check = null;
        for (clArchiveEntry sample : samples) {
            Collection<T> value = getSampleValues(sample, dataField);
            if (check == null)
                check = value;
            else if(value != null && (!containsAllDeep(check, value) || check.size()!=value.size())) {
                return null; // not the same value in all samples
            }
        }
        
         return check;
    }

    /** True if each value has an equal one in check, arrays compared by their content */
    private static boolean containsAllDeep(Collection<?> check, Collection<?> values) {
        return values.stream().allMatch(v -> check.stream().anyMatch(c -> Objects.deepEquals(c, v)));
    }
}
