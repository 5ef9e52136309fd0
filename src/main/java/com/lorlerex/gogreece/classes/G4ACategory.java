/*
 * Holds one category's id and display name. It is built either from a name alone or from a JSON
 * object through parseJson, and toString yields the name.
 */
package com.lorlerex.gogreece.classes;

import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;

public class G4ACategory implements Serializable {

	private static final long serialVersionUID = 1097647297815808913L;

	private String id;
	private String name;

	/**
	 * Leaves id null; only the name is set.
	 */
	public G4ACategory(String name) {
		this.name = name;
	}

	public G4ACategory(JsonObject jo) {
		parseJson(jo);
	}

	public void parseJson(JsonObject jo) {
		id = JsonHelper.getPrimitiveJsonStringValue(jo, "id");
		name = JsonHelper.getPrimitiveJsonStringValue(jo, "name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
