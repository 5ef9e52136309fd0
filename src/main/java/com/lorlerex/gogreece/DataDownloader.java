/*
 * Fetches the app's data from one JSON content API. fetchCities runs CityFetcher inside a
 * CustomAsyncTask and stores the cities in the database, with a timestamp in the preferences so
 * that later calls go straight to ok. The Greece4all methods call download, which turns every
 * failure into a NetworkException, and they fill lists given by the caller or held by
 * GoGreeceSingleton. greece4AllCities must run before the poi calls, because they send the
 * language it records as loaded.
 */
package com.lorlerex.gogreece;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.G4ACategory;
import com.lorlerex.gogreece.classes.G4ACity;
import com.lorlerex.gogreece.classes.G4ALanguage;
import com.lorlerex.gogreece.classes.G4APoi;
import com.lorlerex.gogreece.classes.G4APoiDetails;
import com.lorlerex.gogreece.classes.MyPreferences;
import com.lorlerex.gogreece.threads.CityFetcher;
import com.melrotia.common.JsonHelper;
import com.melrotia.common.android.CustomAsyncTask;
import com.melrotia.common.net.HttpNetworkException;
import com.melrotia.common.net.NetworkAction;
import com.melrotia.common.net.NetworkException;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads of the content API: the cities into the database, and the Greece4all data, whose
 * methods block and so run off the UI thread.
 */
public class DataDownloader {

	/**
	 * Each action, with its query, is appended to this base.
	 */
	private static final String G4A_URL = "http://content.example/widgets/vgg/json.asp?action=";

	/**
	 * Downloads the cities into the database once ("cities_cache" holds when), then runs ok on the
	 * UI thread; err runs there instead when the download fails. Either may be null.
	 */
	public static void fetchCities(final Database db, final MyPreferences preferences,
			final FragmentActivity activity, Runnable ok, Runnable err) {
		// Any stored time other than 0 means the cities were saved, and in that case this method
		// never downloads again.
		if (preferences.loadLong("cities_cache") != 0) {
			if (ok != null) {
				ok.run();
			}
			return;
		}
		NetworkAction action = new NetworkAction() {
			@Override
			public void run() throws NetworkException {
				// CityFetcher.run() returns once its download has ended, with the result in its
				// static fields.
				new CityFetcher(activity) {
					@Override
					public void callback() {
					}
				}.run();
				// An empty list also counts as a failure, so cities_cache is set only when at
				// least one city came back.
				if (CityFetcher.error || CityFetcher.cities.isEmpty()) {
					throw new NetworkException("No cities");
				}
				db.saveCities(CityFetcher.cities);
				// The timestamp is written only after saveCities returns, so if the save throws,
				// the cache stays unset and the next call retries.
				preferences.savePreference("cities_cache", System.currentTimeMillis());
			}
		};
		new CustomAsyncTask(action, null, ok, err).execute();
	}

	public static void greece4AllLanguages(ArrayList<G4ALanguage> languages) throws NetworkException {
		JsonArray ja = JsonHelper.getJsonArray(download("g4a_languages"), "languages");
		// The list is cleared only after download returns, so a failed download leaves the
		// caller's list untouched.
		languages.clear();
		if (ja != null) {
			for (JsonElement je : ja) {
				languages.add(new G4ALanguage(je.getAsJsonObject()));
			}
		}
	}

	/**
	 * Refills the singleton's cities in the Greece4all language of the app language languageId
	 * (the languages must be loaded), and records that language as loaded.
	 */
	public static void greece4AllCities(GoGreeceSingleton singleton, int languageId) throws NetworkException {
		G4ALanguage language = singleton.findLanguageFromCode(languageId);
		if (language == null) {
			throw new NetworkException("No Greece4all language for " + languageId);
		}
		// The lang value is the Greece4all language's own id, not the app's languageId.
		JsonArray ja = JsonHelper.getJsonArray(download("g4a_cities&lang=" + language.getId()), "cities");
		ArrayList<G4ACity> cities = new ArrayList<G4ACity>();
		if (ja != null) {
			for (JsonElement je : ja) {
				G4ACity city = new G4ACity(je.getAsJsonObject());
				// Cities that report themselves invalid are dropped here.
				if (city.isValid()) {
					cities.add(city);
				}
			}
		}
		// The singleton's list is replaced only once the whole reply has been parsed, so a failed
		// download keeps the old cities.
		singleton.getG4aCities().clear();
		singleton.getG4aCities().addAll(cities);
		singleton.setLoadedG4ALanguage(languageId);
	}

	/**
	 * Fills pois with the points of interest of the category, in the language the cities were
	 * loaded in. The category alone names them: no city is given.
	 */
	public static void greece4AllPois(G4ACategory category, ArrayList<G4APoi> pois) throws NetworkException {
		JsonArray ja = JsonHelper.getJsonArray(download("g4a_pois&category_id=" + category.getId() + "&lang="
				+ GoGreeceSingleton.getInstance().getLoadedG4ALanguage()), "pois");
		// The list is cleared only after a successful download, as in greece4AllLanguages.
		pois.clear();
		if (ja != null) {
			for (JsonElement je : ja) {
				pois.add(new G4APoi(je.getAsJsonObject()));
			}
		}
	}

	/**
	 * Returns the details of the point of interest, or null when the reply holds none.
	 */
	public static G4APoiDetails greece4AllPoiDetails(G4APoi poi) throws NetworkException {
		JsonObject jo = JsonHelper.getJsonObject(download("g4a_poi&id=" + poi.getId() + "&lang="
				+ GoGreeceSingleton.getInstance().getLoadedG4ALanguage()), "poi");
		// A reply without a poi object gives null, not an exception.
		return jo == null ? null : new G4APoiDetails(jo);
	}

	/**
	 * The JSON reply of the Greece4all action; a reply with an "error" text is a failure.
	 */
	private static JsonObject download(String action) throws NetworkException {
		try {
			// Each call opens its own connection, and the finally block disconnects it whatever
			// the outcome.
			HttpURLConnection connection = (HttpURLConnection) new URL(G4A_URL + action).openConnection();
			try {
				int code = connection.getResponseCode();
				// Any status other than 200, including a redirect, fails with that code.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new HttpNetworkException(code);
				}
				JsonObject jo = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))
						.getAsJsonObject();
				// A reply with status 200 may still carry an error text, and that text becomes the
				// exception's message.
				String error = JsonHelper.getPrimitiveJsonStringValue(jo, "error");
				if (error != null) {
					throw new NetworkException(error);
				}
				return jo;
			} finally {
				connection.disconnect();
			}
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
			throw new NetworkException(String.valueOf(e));
		}
	}
}
