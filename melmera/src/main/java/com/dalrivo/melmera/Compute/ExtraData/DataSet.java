/*
 * Map from each data type to the Data holding its values.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import java.util.Collection;
import java.util.HashMap;

public class DataSet extends HashMap<DataType, Data> implements Cloneable {
	public DataSet(){
		super();
	}
	
	public DataSet(Collection<? extends Data> data){
		// Keys each Data by its type; if two share a type, the later replaces the earlier.
		super(data.stream().collect(HashMap::new, (m, d) -> m.put(d.getDataType(), d), (m, u) -> {return;}));
	}	
}
