/*
 * Lets a type fill its own fields from a Gson JsonObject.
 */
package com.melrotia.common;

import com.google.gson.JsonObject;

public interface JsonParsable {
	void parseJson(JsonObject rootJsonObject);
}
