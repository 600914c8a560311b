package com.dalrivo.melmera.Compute.ExtraData;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.dalrivo.melmera.Compute.MyApp;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A DataSet is a flat array of single-key objects; repeated keys collect into one Data. Reading is
 * lenient: bad entries are logged and dropped rather than failing the set.
 */
public class DataSetSerializer implements JsonSerializer<DataSet>, JsonDeserializer<DataSet> {
	protected static Logger logger = Logger.getLogger(DataSetSerializer.class);
	public DataSetSerializer() {
	}

    @Override
    public DataSet deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        // Anything but an array is rejected outright.
        if(!json.isJsonArray()){
            throw new JsonSyntaxException("Expected array of data");
        }

        final JsonArray arr = json.getAsJsonArray();
        // Keyed by type name so every entry of one type ends up in a single Data.
        Map<String, Data> datas = new HashMap<>(5);
        for(JsonElement jel : arr){
            final JsonObject obj = jel.getAsJsonObject();
            // Only the first key of each object counts.
            final Map.Entry<String, JsonElement> entry = obj.entrySet().iterator().next();

            if(entry == null) { //this shouldn't happen
                continue;
            }

            Data data = datas.get(entry.getKey());

            DataType dataType = data != null ? data.getDataType() : MyApp.getInstance().mode.getDataTypeProvider().getDataType(entry.getKey());

            // Unknown type names and unparseable values each drop just that entry, so a partly
            // unreadable set still loads.
            if(dataType == null){
                logger.warn( "unknown extra data type \"" + entry.getKey() + "\"");
                continue;
            }

            String valueString = entry.getValue().getAsString();
            Object value;
            try {
                value = dataType.parseValue(valueString);
            } catch (ParseException e) {
                logger.warn("cannot read extra data value \"" + valueString + "\"" + "type \"" + entry.getKey() + "\"");
                continue;
            }

            if(data == null){
                data = new Data(dataType, value);
                datas.put(entry.getKey() ,  data);
            }else{
                data.add(value);
            }
        }
        // Data order in the result follows the HashMap, not the input array.
        return new DataSet(datas.values());
    }

	@Override
	public JsonElement serialize(DataSet dataSet, Type type, JsonSerializationContext jsc) {
		 // Sorting by type name then value keeps the output identical for equal sets; a null set
		 // writes [].
		 List<DataKV> sortedList = DataHelper.toKeyValues(dataSet);
		JsonArray arr = new JsonArray();
		for(DataKV data: sortedList) {
			JsonObject obj = new JsonObject();
			obj.addProperty(data.typename, data.valuestring);
			arr.add(obj);
		}
		return arr;
	}    
}
