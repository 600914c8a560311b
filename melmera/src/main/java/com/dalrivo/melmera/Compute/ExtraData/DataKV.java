/*
 * Immutable pair of a type name and one value in string form.
 */
package com.dalrivo.melmera.Compute.ExtraData;

public class DataKV{
	public final String typename;
	public final String valuestring;

	public DataKV(String typename, String valuestring) {
		this.typename = typename;
		this.valuestring = valuestring;
	}

	@Override	
	public String toString() {
		// Renders as {name=value}, for example {rating=4}.
		return "{" + typename + "=" + valuestring + "}";
	}
}
