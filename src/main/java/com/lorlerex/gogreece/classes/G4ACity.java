/*
 * Holds a city with its id, name and category list, all parsed from a JSON object. Each element of
 * the categories array becomes a G4ACategory, built by that class's own parseJson.
 */
package com.lorlerex.gogreece.classes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class G4ACity implements Serializable {

	private static final long serialVersionUID = 2932727802294495008L;

	private String id;
	private String name;
	private ArrayList<G4ACategory> categories;

	public G4ACity(String name) {
		this.name = name;
	}

	public G4ACity(JsonObject jo) {
		parseJson(jo);
	}

	public void parseJson(JsonObject jo) {
		id = JsonHelper.getPrimitiveJsonStringValue(jo, "id");
		name = JsonHelper.getPrimitiveJsonStringValue(jo, "name");

		JsonArray categoriesJsonArray = JsonHelper.getJsonArray(jo, "categories");
		// A missing or empty categories array leaves the list null rather than empty, so callers
		// of getCategories must check for null.
		if (categoriesJsonArray == null || categoriesJsonArray.size() <= 0) {
			return;
		}

		categories = new ArrayList<G4ACategory>(categoriesJsonArray.size());
		for (JsonElement je : categoriesJsonArray) {
			G4ACategory category = new G4ACategory(je.getAsJsonObject());
			// Categories whose name comes back null are dropped, so the list may be shorter than
			// the JSON array.
			if (category.getName() != null) {
				categories.add(category);
			}
		}
	}

	public boolean isValid() {
		return (name != null);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<G4ACategory> getCategories() {
		return categories;
	}

	@Override
	public String toString() {
		return name;
	}
}
