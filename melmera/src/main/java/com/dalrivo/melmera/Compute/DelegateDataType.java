/*
 * Adapts a DataType so that it can also be passed where a DataField is expected. Naming, value
 * class, formatting, parsing, modifiability and multiplicity are all forwarded to the wrapped
 * instance. The field-kind checks and canGroup always answer false. DataField is implemented as a
 * raw type.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.DataType;

import java.text.ParseException;

public class DelegateDataType<T> implements DataType<T>,DataField {

    private final DataType<T> delegate;

    /**
     * The wrapped type is not null-checked, so a null here makes every forwarded call throw
     * NullPointerException.
     */
    public DelegateDataType(DataType<T> dataType) {
        delegate = dataType;
    }


    @Override
    public String formatValue(T data) {
        return delegate.formatValue(data);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public Class<T> getValueClass() {
        return delegate.getValueClass();
    }

    @Override
    public boolean isModifiable() {
        return delegate.isModifiable();
    }

    @Override
    public boolean isMultiple() {
        return delegate.isMultiple();
    }

    @Override
    public T parseValue(String valueString) throws ParseException {
            return delegate.parseValue(valueString);
    }

    @Override
    public boolean isColumnField() {
        return false;
    }

    @Override
    public boolean isSpecialField() {
        return false;
    }

    @Override
    public boolean canGroup() {
        return false;
    }
}
