/*
 * String kind of extra value whose text form is the value itself, so formatting and parsing return
 * their argument unchanged.
 */
package com.dalrivo.melmera.Compute.ExtraData;

public class StringDataType extends AbstractDataType<String> {
	public StringDataType(String name, boolean multiple, boolean modifiable) {
		super(String.class,  name, multiple, modifiable);
	}
	@Override
	public String formatValue(String data) {
		return data;
	}
	@Override
	public String parseValue(String valueString) {
		return valueString;
	}
	
}
