/*
 * Converts a DataSet to and from JSON through Gson instances with custom adapters, and flattens a
 * DataSet into a sorted list of name/value string pairs.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataHelper {
	 /**
	  * Handles DataSet through DataSetSerializer in both directions.
	  */
	 private static final Gson gsonToObject = new GsonBuilder().registerTypeAdapter(DataSet.class, new DataSetSerializer()).create();
	 private static final Gson gsonToKV = new GsonBuilder().registerTypeAdapter(DataKV.class, new DataKVDeserializer()).create();

	 public static final String toString(DataSet dataSet){
		 return gsonToObject.toJson(dataSet);
	 }

	 public static final DataSet toDataSet(String json){
		 return gsonToObject.fromJson(json, DataSet.class);
	}
	 
	 /**
	  * Expects a JSON array of single-entry objects, each turned into one DataKV.
	  */
	 public static final DataKV[] toKeyValues(String json){
		 return gsonToKV.fromJson(json, DataKV[].class);
	 }
	
	 private static final Comparator<DataKV> jsonPreSorter = new KVJsonSorter();
	 /**
	  * Emits one pair per non-null value, so a Data holding three values yields three pairs
	  * sharing its type name; a null set gives an immutable empty list.
	  */
	 public static final List<DataKV> toKeyValues(DataSet dataSet){
		 if(dataSet != null) {
			 List<DataKV> sortedList = new ArrayList<>();
			 for(Data data: dataSet.values()){
				 for(Object value: data){//values may be null, skip them
					 if(value == null){
						 continue;
					 }

					 DataKV kv = new DataKV(data.getDataType().getName(),data.getDataType().formatValue(value));
					 sortedList.add(kv);
				 }
			 }
			 //sorted so the json output stays consistent
			 sortedList.sort(jsonPreSorter);
			 return sortedList;
		 }else {
			 return Collections.emptyList();
		 }
	}
}
