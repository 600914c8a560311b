/*
 * Merges a data field's values across all given samples into one set, dropping duplicates.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class AddAllValueBuilder<T>  extends AbstractValueBuilder<T> {

    protected static Logger logger = Logger.getLogger(ValueBuilder.class);

    @Override
    public Collection<T> buildValue(DataField<T> dataField, List<clArchiveEntry> samples) {
        // No samples gives null, not an empty set.
        if (samples == null || samples.isEmpty()) return null;

        Set<T> all = new HashSet<>();
        // HashSet compares arrays by identity, so array-valued fields are deduplicated by a linear
        // scan with Arrays.equals. For example, two samples each holding int[]{1,2} yield a single
        // array. Each new value is compared against every kept one.
        if(dataField.getValueClass().isArray()) {
            // arrays are compared by content, not by identity
            if(Object.class.isAssignableFrom(dataField.getValueClass().getComponentType())) {
                for (clArchiveEntry sample : samples) {
                    Collection<T> values = getSampleValues(sample, dataField);
                    for(T value : values) {
                        if(!all.stream().anyMatch(t -> Arrays.equals((Object[])t, (Object[])value)))
                            all.add(value);
                    }
                }
            } else if (dataField.getValueClass().getComponentType().equals(int.class)) {
                for (clArchiveEntry sample : samples) {
                    Collection<T> values = getSampleValues(sample, dataField);
                    for(T value : values) {
                        if(!all.stream().anyMatch(t -> Arrays.equals((int[])t, (int[])value)))
                            all.add(value);
                    }
                }
            } else if (dataField.getValueClass().getComponentType().equals(float.class)) {
                for (clArchiveEntry sample : samples) {
                    Collection<T> values = getSampleValues(sample, dataField);
                    for(T value : values) {
                        if(!all.stream().anyMatch(t -> Arrays.equals((float[])t, (float[])value)))
                            all.add(value);
                    }
                }
            } else if (dataField.getValueClass().getComponentType().equals(double.class)) {
                // Arrays of other primitive component types, such as long[] or byte[], match no
                // branch and leave the set empty.
                for (clArchiveEntry sample : samples) {
                    Collection<T> values = getSampleValues(sample, dataField);
                    for(T value : values) {
                        if(!all.stream().anyMatch(t -> Arrays.equals((double[])t, (double[])value)))
                            all.add(value);
                    }
                }
            }

        } else {
            // Non-array values are deduplicated by their own equals and hashCode.
            for (clArchiveEntry sample : samples) {
                all.addAll(getSampleValues(sample, dataField));
            }
        }
        return all;
    }
}
