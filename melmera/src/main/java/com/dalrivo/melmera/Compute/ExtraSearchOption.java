/*
 * Serializable holder for one extra search condition: a field fixed at construction plus a
 * criterion and a value that are set later.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;

import java.io.Serializable;

public class ExtraSearchOption implements Serializable {
    /**
     * Checked non-null only by an assert and never reassigned afterwards.
     */
    private final DataField fieldName;

    public ExtraSearchOption(DataField fieldName) {
        assert fieldName != null;
        this.fieldName = fieldName;
    }

    public DataField getField(){
        return fieldName;
    }

    /**
     * Null until setDataComparator is called; readers must handle an unset criterion.
     */
    private SearchCriteria dataComparator = null;

    public SearchCriteria getDataComparator() {
        return dataComparator;
    }

    public void setDataComparator(SearchCriteria dataComparator) {
        this.dataComparator = dataComparator;
    }


    /**
     * Untyped; what it should hold depends on the field's value class and the chosen criterion.
     */
    private Object value = null;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
