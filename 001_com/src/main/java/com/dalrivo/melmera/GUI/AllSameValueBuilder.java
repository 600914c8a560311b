package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class AllSameValueBuilder<T> extends AbstractValueBuilder<T> {

    protected static Logger logger = Logger.getLogger(ValueBuilder.class);

    @Override
    public Collection<T> buildValue(DataField<T> dataField, List<clArchiveEntry> samples) {
        if (samples == null || samples.isEmpty()) return null;
        
        Collection<T> check = null;
        for (clArchiveEntry sample : samples) {
            Collection<T> value = getSampleValues(sample, dataField);
            if (check == null)
                check = value;
            else if(value != null && (!check.containsAll(value) || check.size()!=value.size())) {
                return null; // not the same value in all samples
            }
        }
        
         return check;
    }
}
