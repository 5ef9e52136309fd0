/*
 * Exercises the app's local Database directly: cities are saved and read back sorted by a chosen
 * column, favourites are added, found, counted and deleted by type and item id, and the IMSI list
 * is filled and looked up. Saving cities twice and filling IMSIs twice check that repeating these
 * calls leaves the same data.
 */
package com.lorlerex.gogreece.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * JUnit builds a new test instance for each method, so each test gets its own Database object
	 * over the application.
	 */
	private final Database db = new Database(RuntimeEnvironment.getApplication());

	@Test
	public void citiesAreReadBackInNameOrder() {
		ArrayList<City> cities = new ArrayList<City>();
		cities.add(new City(3, "Πάτρα", "Patra", 21.73, 38.24));
		cities.add(new City(1, "Αθήνα", "Athens", 23.72, 37.98));
		cities.add(new City(2, "Κέρκυρα", "Corfu", 19.92, 39.62));
		db.saveCities(cities);
		// Saving the same three cities twice must still read back three, so a repeated save
		// replaces rows instead of adding them.
		db.saveCities(cities);

		// The cities were saved in the order 3, 1, 2, and sorting by name_en returns Athens,
		// Corfu, Patra.
		ArrayList<City> read = db.getCities("name_en");
		assertEquals(3, read.size());
		assertEquals("Athens", read.get(0).getName_en());
		assertEquals("Corfu", read.get(1).getName_en());
		assertEquals("Patra", read.get(2).getName_en());
		City athens = db.getCity(1);
		assertEquals("Αθήνα", athens.getName_el());
		assertEquals(37.98, athens.getLatitude(), 1e-9);
		assertEquals(23.72, athens.getLongitude(), 1e-9);
	}

	@Test
	public void favoritesAreSavedFoundAndDeleted() {
		db.saveFavorite(new Favorite(4, 7, "Athens"));
		db.saveFavorite(new Favorite(10, 7, "Hotel"));

		assertTrue(db.isFavorite(4, 7));
		assertFalse(db.isFavorite(5, 7));
		assertEquals(2, db.getTotalFavorites());
		// get(0) is the favourite saved first, with type 4 and item 7.
		Favorite first = db.getFavorites().get(0);
		assertEquals(4, first.getType());
		assertEquals(7, first.getItemID());
		assertEquals("Athens", first.getName());

		// Deleting by type and item removes only that pair; the favourite with item 7 and type 10
		// stays.
		db.deleteFavorite(4, 7);
		assertFalse(db.isFavorite(4, 7));
		assertTrue(db.isFavorite(10, 7));
	}

	@Test
	public void imsiListIsFilledOnce() {
		assertFalse(db.isValidIMSI("20205"));
		db.fillIMSIs();
		// A second fill must not fail; lookups give true for listed codes, false for others, and
		// false for null.
		db.fillIMSIs();

		assertTrue(db.isValidIMSI("20205"));
		assertTrue(db.isValidIMSI("23415"));
		assertFalse(db.isValidIMSI("20201"));
		assertFalse(db.isValidIMSI(null));
	}
}
