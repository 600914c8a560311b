/*
 * int[] kind of extra value, written as its numbers joined by underscores.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class IntArrayDataType extends AbstractDataType<int[]> {
	protected static Logger logger = Logger.getLogger(IntArrayDataType.class);

	public IntArrayDataType(String name, boolean multiple, boolean modifiable) {
		super(int[].class, name, multiple, modifiable);
	}

	@Override
	public String formatValue(int[] data) {
		// For example {3, -1, 12} becomes "3_-1_12", and an empty array becomes an empty string.
		return Arrays.stream(data)
				.mapToObj(d -> Integer.toString(d))
				.collect(Collectors.joining("_"));
	}

	@Override
	public int[] parseValue(String valueString) {
		// An empty string gives an empty array, matching formatValue.
		String []parts = valueString.isEmpty() ? new String[0] : valueString.split("_");
		int [] values= new int[parts.length];
		for(int i=0;i<values.length;i++){
			// A part that is not a number is logged and stored as 0, so "4_x_7" parses to {4, 0,
			// 7}.
			try{
				values[i] = Integer.parseInt(parts[i]);
			}catch(NumberFormatException ex){
				logger.warn("Invalid int[] representation \"" + valueString + "\"", ex);
				values[i] = 0;
			}
		}
		return values;   
	}
}
