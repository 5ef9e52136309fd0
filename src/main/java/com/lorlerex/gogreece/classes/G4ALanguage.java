/*
 * Holds a language record's id and its language code. parseJson, called from the constructor,
 * fills them, and the code is read from the JSON key language rather than from a key named after
 * the field.
 */
package com.lorlerex.gogreece.classes;

import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;

public class G4ALanguage implements Serializable {

	private static final long serialVersionUID = 2932727802294495008L;

	private String id;
	private String languageCode;

	public G4ALanguage(JsonObject jo) {
		parseJson(jo);
	}

	public void parseJson(JsonObject jo) {
		id = JsonHelper.getPrimitiveJsonStringValue(jo, "id");
		languageCode = JsonHelper.getPrimitiveJsonStringValue(jo, "language");
	}

	public String getId() {
		return id;
	}

	public String getLanguageCode() {
		return languageCode;
	}
}
