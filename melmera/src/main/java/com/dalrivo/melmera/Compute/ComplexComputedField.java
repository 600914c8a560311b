/*
 * A field that is not a column and never special; its value is produced by applying a function to
 * an archive entry, and grouping is optional.
 */
package com.dalrivo.melmera.Compute;

import java.util.function.Function;

public class ComplexComputedField<T> implements DataField<T>  {
    private final Function<clArchiveEntry, T> function;
    private final String name;
    public final Class<T> valueClass;
    private final boolean canGroup;
    public ComplexComputedField(Class<T> valueClass, String name, Function<clArchiveEntry, T> function) {
        // Leaves grouping off by default.
        this(valueClass, name, function, false);
    }
    public ComplexComputedField(Class<T> valueClass, String name, Function<clArchiveEntry, T> function, boolean canGroup) {
        // These asserts run only with assertions enabled; otherwise null arguments are stored as
        // given.
        assert name != null;
        assert valueClass != null;
        assert function != null;
        this.name = name;
        this.valueClass = valueClass;
        this.function = function;
        this.canGroup = canGroup;
    }

    @Override
    public String getName() {
        return name;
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
    public Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public boolean canGroup() {
        return canGroup;
    }
    
    public T compute(clArchiveEntry data) {
        // Applies the function on every call, so nothing is cached between calls.
        return function.apply(data);
    }
    
}
