/*
 * Boolean kind of extra value, written as the words true or false.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import java.util.Optional;

public class BooleanDataType extends AbstractDataType<Boolean> {

	public BooleanDataType(String name, boolean multiple, boolean modifiable) {
		super(Boolean.class, name, multiple, modifiable,Optional.empty());
	}

	public BooleanDataType(String name, boolean multiple, boolean modifiable,boolean defaultValue ) {
		super(Boolean.class,  name, multiple, modifiable,Optional.of(defaultValue));
	}

	@Override
	public String formatValue(Boolean data) {
		return data ? "true" : "false";
	}

	@Override
	public Boolean parseValue(String valueString) {
		// Case is ignored, so "TRUE" gives true; any other text, including an empty string or
		// null, gives false.
		return "true".equalsIgnoreCase(valueString);
	}

}
