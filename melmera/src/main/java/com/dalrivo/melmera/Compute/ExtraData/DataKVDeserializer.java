/*
 * Turns one JSON object into a DataKV made from its key and its value as text.
 */
package com.dalrivo.melmera.Compute.ExtraData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class DataKVDeserializer implements JsonDeserializer<DataKV> {
	 public DataKVDeserializer() {}

	 @Override
	 public DataKV deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) throws JsonParseException{
		 final JsonObject obj = json.getAsJsonObject();
		 // Only the first entry is read and any further entries are ignored; an empty object makes
		 // next() throw NoSuchElementException.
		 final Map.Entry<String, JsonElement> entry = obj.entrySet().iterator().next();
		 
		 if(entry == null) { //this shouldn't happen
			 return null;
		 }
		 // The value must be a JSON primitive; a number such as 5 becomes "5".
		 String value = entry.getValue().getAsString();
		 return new DataKV(entry.getKey(), value);
	}
}
