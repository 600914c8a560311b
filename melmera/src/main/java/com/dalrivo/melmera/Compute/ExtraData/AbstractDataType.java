/*
 * Holds the fixed description of one kind of extra value: its name, Java class, whether it may
 * hold several values, whether it can be edited, and an optional default. Subclasses supply only
 * the conversion between values and strings. The getters here just return the constructor
 * arguments, and both field-kind flags are always false.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import com.dalrivo.melmera.Compute.DataField;

import java.util.Optional;

public abstract class AbstractDataType<T> implements DataType<T>, DataField<T> {
	public final String name;
	public final boolean multiple;
	public final Class<T> valueClass;
	public final boolean modifiable;
	public final Optional<T> defaultValue;

	/**
	 * Creates a type with an empty default.
	 */
	public AbstractDataType(Class<T> valueClass, String name, boolean multiple, boolean modifiable) {
		this(valueClass, name, multiple, modifiable,Optional.empty());
	}

	public AbstractDataType(Class<T> valueClass, String name, boolean multiple, boolean modifiable, Optional<T> defaultValue) {
		this.name = name;
		this.multiple = multiple;
		this.valueClass = valueClass;
		this.modifiable= modifiable;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isMultiple() {
		return multiple;
	}

	@Override
	public Class<T> getValueClass() {
		return valueClass;
	}

	@Override
	public boolean isModifiable() {
		return modifiable;
	}

	@Override
	public boolean isSpecialField() {
		return false;
	}

	@Override
	public boolean isColumnField() {
		return false;
	}

	/**
	 * Returns the default given at construction, which is empty when the four-argument constructor
	 * was used.
	 */
	@Override
	public Optional<T> getDefautValue() {
		return defaultValue;
	}
}
