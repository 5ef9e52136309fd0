/*
 * Reads typed values from a Gson JsonObject without throwing on absent keys. A missing, JSON-null
 * or wrongly shaped member yields 0, false or null instead. The typed getters all go through
 * getPrimitiveJsonValue, which filters out anything that is not a primitive.
 */
package com.melrotia.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonHelper {
	
	
	/**
	 * JSON null is a JsonNull and not a primitive, so it is also returned as null; jsonObject
	 * itself must not be null.
	 */
	public static JsonElement getPrimitiveJsonValue(JsonObject jsonObject, String name) 
	{
			JsonElement tempJsonElement = jsonObject.get(name);
			if (tempJsonElement == null || (! tempJsonElement.isJsonPrimitive())) {
				tempJsonElement = null; 
			}
			return tempJsonElement;
	}
	
	/**
	 * A primitive that cannot be read as an int, such as the string "abc", still makes getAsInt
	 * throw NumberFormatException.
	 */
	public static int getPrimitiveJsonIntValue(JsonObject jsonObject, String name) 
	{
			int retInt = 0;
			JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, name);
			if (tempJsonElement != null) {
				retInt = tempJsonElement.getAsInt();
			}
			return retInt;
	}
	
	public static long getPrimitiveJsonLongValue(JsonObject jsonObject, String name) 
	{
			long retLong = 0;
			JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, name);
			if (tempJsonElement != null) {
				retLong = tempJsonElement.getAsLong();
			}
			return retLong;	}
	
	public static float getPrimitiveJsonFloatValue(JsonObject jsonObject, String name) 
	{
			float retFloat = 0;
			JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, name);
			if (tempJsonElement != null) {
				retFloat = tempJsonElement.getAsFloat();
			}
			return retFloat;
	}
	
	/**
	 * An empty string becomes null, so callers treat empty and absent values alike; numbers and
	 * booleans come back as their text.
	 */
	public static String getPrimitiveJsonStringValue(JsonObject jsonObject, String name) 
	{
			String retString = null;
			JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, name);
			if (tempJsonElement != null) {
				retString = tempJsonElement.getAsString();
				if (retString.length() ==0) retString = null;
			}
			return retString;
	}
	
	/**
	 * Gson reads a string primitive with Boolean.parseBoolean, so "TRUE" gives true but a number
	 * such as 1 gives false.
	 */
	public static boolean getPrimitiveJsonBooleanValue(JsonObject jsonObject, String name) 
	{
		boolean returnBoolean = false;
		JsonElement tempJsonElement = getPrimitiveJsonValue(jsonObject, name);
		if (tempJsonElement != null) {
			returnBoolean = tempJsonElement.getAsBoolean(); 
		}
		return returnBoolean;
	}
	
	/**
	 * An empty array yields a zero-length array rather than null; an element that is an object or
	 * array makes getAsInt throw.
	 */
	public static int[] getPrimitiveIntArray(JsonObject jsonObject, String name)
	{
		JsonElement tempJsonElement = jsonObject.get(name);
		if (tempJsonElement != null && tempJsonElement.isJsonArray()) {
			JsonArray jsonArray = (JsonArray) tempJsonElement;
			int jsonValues[] = new int[jsonArray.size()];
			for (int i = 0; i < jsonArray.size(); i++) {
				jsonValues[i] = jsonArray.get(i).getAsInt();
			}
			return jsonValues;
		}
		return null;
	}
	
	/**
	 * The returned object is the member itself, so changes to it show in jsonObject.
	 */
	public static JsonObject getJsonObject(JsonObject jsonObject, String name)
	{
		JsonObject returnJsonObject = null;
		JsonElement tempJsonElement = jsonObject.get(name);
		if (tempJsonElement != null && tempJsonElement.isJsonObject()) {
			returnJsonObject = (JsonObject) tempJsonElement;
		}
		return returnJsonObject;
	}
	
	public static JsonArray getJsonArray(JsonObject jsonObject, String name)
	{
		JsonArray returnJsonArray = null;
		JsonElement tempJsonElement = jsonObject.get(name);
		if (tempJsonElement != null && tempJsonElement.isJsonArray()) {
			returnJsonArray = (JsonArray) tempJsonElement;
		}
		return returnJsonArray;
	}


}
