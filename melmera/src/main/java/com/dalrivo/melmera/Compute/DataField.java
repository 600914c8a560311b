/*
 * Contract for a named field with a typed value, telling what kind of field it is; grouping is off
 * unless overridden.
 */
package com.dalrivo.melmera.Compute;

public interface DataField<T> {
    String getName();

    boolean isColumnField();

    boolean isSpecialField();

    Class<T> getValueClass();

    default boolean canGroup() {
        return false;
    }
}
