package com.dalrivo.melmera.Compute.ExtraData;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dalrivo.melmera.Compute.MyApp;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Data is written as an array of single-key objects, one per value, each mapping the type name
 * to the formatted value.
 */
public class DataSerializer implements JsonSerializer<Data>, JsonDeserializer<Data> {

	/**
	 * we offer a small cache of the previously read values.
	 */
	private final ThreadLocal<Map<String, Data>> cache =
			new ThreadLocal<Map<String, Data>>() {
		// the contract is that the initialValue() method will be invoked whenever
		// a value is retrieved from the ThreadLocal instance for a thread that
		// has not previously set a value for this ThreadLocal.

		@Override
		protected Map<String, Data> initialValue() {
			return new HashMap<>() ;
		}
	};


	@Override
	public Data deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		if(json.isJsonArray()) { //one object a value, read into one data
			// The per-thread cache is emptied at the start of each array, so elements with the
			// same key merge into the Data made for that key's first element. Only the Data of the
			// last element is returned; an empty array returns null.
			cache.get().clear();
			Data data = null;
			for(JsonElement element : json.getAsJsonArray()) {
				data = deserialize(element, type, jdc);
			}
			return data;
		}
		final JsonObject obj = json.getAsJsonObject();
		// Only the first key of each object is read; any further keys are ignored.
		final Map.Entry<String, JsonElement> entry = obj.entrySet().iterator().next();

		if(entry == null) { //this shouldn't happen
			return null;
		}

		// A cached Data supplies the type and receives the value, so repeated keys do not go back
		// to the type provider.
		Data data = cache.get().get(entry.getKey());
		DataType dataType = data != null ? data.getDataType() : MyApp.getInstance().mode.getDataTypeProvider().getDataType(entry.getKey());

		// An unknown type fails the whole parse, whereas DataSetSerializer logs and skips it.
		if(dataType == null){
			throw new JsonParseException("unknown extra data type \"" + entry.getKey() + "\"");
		}

		String valueString = entry.getValue().getAsString();
		Object value;
		try {
			value = dataType.parseValue(valueString);
		} catch (ParseException e) {
			// A value the type cannot parse also fails the whole parse, with the parse error as
			// cause.
			throw new JsonParseException("cannot parse extra data value \"" + valueString + "\"" + "type \"" + entry.getKey() + "\"", e);
		}

		if(data == null){
			data = new Data(dataType, value);
			cache.get().put(entry.getKey() ,  data);
			return data;
		}else{
			data.add(value);
			return data;
		}
	}

	@Override
	public JsonElement serialize(Data data, Type type, JsonSerializationContext jsc) {
		JsonArray arr = new JsonArray();
		// Values are written in the Data's own iteration order, unsorted.
		for(Object value: data){
			JsonObject obj = new JsonObject();
			obj.add(data.getDataType().getName(),  new JsonPrimitive(data.getDataType().formatValue(value)));
			arr.add(obj);
		}

		return arr;
	}    
}
