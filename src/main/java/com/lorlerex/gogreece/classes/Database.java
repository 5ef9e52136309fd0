/*
 * Wraps the app's SQLite database, which holds cities, IMSI codes, favorites and coupons, behind
 * per-table query methods. Each public data method calls open() itself, works through the shared
 * db field, and calls close() before returning, so callers never manage the connection. open()
 * builds a new DBHelper every time, and that helper creates the tables when the database is first
 * made. Most errors are logged and swallowed, so the result falls back to an empty list, null,
 * false or -1. saveCities instead rolls back and rethrows a RuntimeException, and saveFavorite
 * lets its exceptions reach the caller.
 */
package com.lorlerex.gogreece.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

public class Database {

	protected Context context;
	private DBHelper dbHelper;
	/**
	 * Set by open(); if getWritableDatabase throws, db keeps its earlier value, which is null
	 * before the first successful open.
	 */
	protected SQLiteDatabase db;

	private static final String DB_NAME = "gogreece";
	private static final int DB_VERSION = 1;

	/**
	 * Always false, so debug() writes nothing; only error, info and warn reach the log.
	 */
	private boolean debug = false;

	public Database(Context c) {
		context = c;
	}

	/**
	 * The exception is logged, not rethrown, so the method that called open() carries on with
	 * whatever db holds.
	 */
	public void open() {
		try {
			dbHelper = new DBHelper(context);
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			error(e.toString());
			e.printStackTrace();
		}
	}

	public void close() {
		db.close();
	}

	/***********************************************************************
	 * Cities
	 ***********************************************************************/

	public ArrayList<City> getCities(String order_by) {
		open();

		ArrayList<City> ret_cities = new ArrayList<City>();
		// order_by is pasted into the SQL unquoted, so it must be a plain column name of cities,
		// for example "name_en".
		String query = "select * from cities order by " + order_by + " asc";
		try {
			debug("fetching cities");
			Cursor cursor = db.rawQuery(query, null);

			while (cursor.moveToNext()) {
				// Column indexes follow the create order (_id, name_el, name_en, longitude,
				// latitude), so the City constructor receives longitude before latitude.
				ret_cities.add(new City(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getDouble(3), cursor
								.getDouble(4)));
			}

			cursor.close();

		} catch (Exception e) {
			error("Error fetching cities");
			e.printStackTrace();
		}

		close();
		return ret_cities;
	}

	public City getCity(int city_id) {
		open();

		City city = null;
		String query = "select * from cities where _id = " + city_id;
		try {
			debug("fetching city");
			Cursor cursor = db.rawQuery(query, null);

			// With no matching row, moveToNext returns false and getInt throws; the catch logs it
			// and the method returns null.
			cursor.moveToNext();
			city = new City(cursor.getInt(0), cursor.getString(1),
					cursor.getString(2), cursor.getDouble(3),
					cursor.getDouble(4));

			cursor.close();

		} catch (Exception e) {
			error("Error fetching city");
			e.printStackTrace();
		}

		close();
		return city;
	}

	public void saveCities(ArrayList<City> cities) {
		open();

		// The delete and every insert run in one transaction, so the table is replaced as a whole
		// or, after a rollback, left as it was.
		db.execSQL("begin");

		String query = "delete from cities";

		try {
			// A failed delete is only logged, and the inserts still run inside the same
			// transaction.
			db.execSQL(query);
		} catch (Exception e) {
			error("Error deleting cities");
			e.printStackTrace();
		}

		SQLiteStatement stmt;

		debug("saving cities");

		query = "insert into cities (_id, name_el, name_en, longitude, latitude) values (?, ?, ?, ?, ?)";

		try {
			for (int i = 0; i < cities.size(); i++) {

				// Progress percentage uses integer division, e.g. i = 1 of 4 cities gives "25 %".
				debug(String.valueOf(i * 100 / cities.size()) + " %");

				City current = cities.get(i);
				stmt = db.compileStatement(query);
				// A duplicate _id in the list violates the primary key and throws
				// SQLiteConstraintException, a RuntimeException, which leads to the rollback
				// below.
				stmt.bindDouble(1, current.getID());
				stmt.bindString(2, current.getName_el());
				stmt.bindString(3, current.getName_en());
				stmt.bindDouble(4, current.getLongitude());
				stmt.bindDouble(5, current.getLatitude());
				stmt.execute();
				stmt.close();
			}
		} catch (RuntimeException e) {
			// the saved cities stay as they were
			db.execSQL("rollback");
			close();
			throw e;
		}

		db.execSQL("end");

		debug("done saving cities");
		close();
	}

	public void deleteCities() {
		open();

		debug("deleting cities");
		String query = "delete from cities";
		try {
			db.execSQL(query);
		} catch (Exception e) {
			error("Error deleting cities");
			e.printStackTrace();
		}

		close();
	}

	/***********************************************************************
	 * Favorites
	 ***********************************************************************/

	public ArrayList<Favorite> getFavorites() {
		open();

		ArrayList<Favorite> ret_favs = new ArrayList<Favorite>();
		try {
			String query = "select * from favorites";

			debug("fetching favorites");
			Cursor cursor = db.rawQuery(query, null);

			while (cursor.moveToNext()) {
				Favorite fav = new Favorite();
				fav.setID(cursor.getInt(0));
				fav.setType(cursor.getInt(1));
				fav.setItemID(cursor.getInt(2));
				fav.setName(cursor.getString(3));
				ret_favs.add(fav);

			}

			cursor.close();

		} catch (Exception e) {
			error("Error fetching favorites");
			e.printStackTrace();
		}

		close();
		return ret_favs;
	}

	public void saveFavorite(Favorite fav) {
		open();

		debug("saving favorite: " + fav.getType() + ", " + fav.getItemID()
				+ ", " + fav.getName());

		SQLiteStatement stmt;

		String query = "insert into favorites "
				+ "(type, item_id, name) "
				+ "values "
				+ "(?, ?, ?)";

		// _id is left out, so SQLite assigns it; no unique rule covers type and item_id, so saving
		// the same item twice adds two rows.
		stmt = db.compileStatement(query);
		stmt.bindLong(1, fav.getType());
		stmt.bindLong(2, fav.getItemID());
		stmt.bindString(3, fav.getName());

		stmt.execute();
		stmt.close();
		close();
	}

	public void deleteFavorite(int type, int item_id) {
		open();

		debug("deleting favorite");
		// Removes every row with this type and item_id, including duplicates left by saveFavorite.
		String query = "delete from favorites "
				+ "where type = " + type
				+ " and item_id = " + item_id;
		try {
			db.execSQL(query);
		} catch (Exception e) {
			error("Error deleting favorite");
			e.printStackTrace();
		}

		close();
	}

	public boolean isFavorite(int type, int item_id) {
		open();

		boolean is_fav = false;

		debug("checking if it is favorite");
		String query = "select count(*) from favorites "
				+ "where type = " + type
				+ " and item_id = " + item_id;
		try {
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToNext();
			int entries = cursor.getInt(0);

			// count(*) is 0 or more, so any nonzero count means at least one favorite row exists.
			if (entries != 0) {
				is_fav = true;
			} else {
				is_fav = false;
			}
			cursor.close();

		} catch (Exception e) {
			error("Error retrieving favorite");
			e.printStackTrace();
		}

		close();

		debug("is favorite: " + is_fav);
		return is_fav;
	}

	/**
	 * Returns the number of saved favorites, or -1 on error.
	 */
	public int getTotalFavorites() {
		open();

		String query = "select count(*) from favorites";
		// -1 is kept when the query fails, which tells an error apart from an empty table (0).
		int count = -1;
		try {
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToNext();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			error("error getting favorites count");
			e.printStackTrace();
		}

		close();
		return count;
	}

	/***********************************************************************
	 * IMSIs
	 ***********************************************************************/

	public void fillIMSIs() {
		open();
		// The seed rows are written only when imsis is empty, so repeated calls never add
		// duplicates.
		db.execSQL("begin");
		try {

			String query = "select count(*) from imsis";
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToNext();
			int entries = cursor.getInt(0);

			if (entries == 0) {

				// Keys are the numeric codes; SparseArray keeps them sorted, so keyAt(i) walks
				// them in ascending order, and a repeated key would replace the earlier country.
				SparseArray<String> imsis = new SparseArray<String>();
				imsis.put(27602, "Albania");
				imsis.put(50503, "Australia");
				imsis.put(23003, "Czech Republic");
				imsis.put(60202, "Egypt");
				imsis.put(26202, "Germany");
				imsis.put(62002, "Ghana");
				imsis.put(20205, "Greece");
				imsis.put(21670, "Hungary");
				imsis.put(40446, "India");
				imsis.put(40427, "India");
				imsis.put(40443, "India");
				imsis.put(40411, "India");
				imsis.put(40420, "India");
				imsis.put(40430, "India");
				imsis.put(40405, "India");
				imsis.put(27201, "Iranland");
				imsis.put(22210, "Italy");
				imsis.put(27801, "Italy");
				imsis.put(90128, "Malta");
				imsis.put(20404, "Netherlands");
				imsis.put(53001, "New Zealand");
				imsis.put(26801, "Portugal");
				imsis.put(42702, "Qatar");
				imsis.put(22601, "Romania");
				imsis.put(65501, "South Africa");
				imsis.put(21401, "Spain");
				imsis.put(28602, "Turkey");
				imsis.put(23415, "UK");

				SQLiteStatement stmt;
				debug("saving imsis");

				query = "insert into imsis (code, country) values (?, ?)";
				int key;

				for (int i = 0; i < imsis.size(); i++) {
					debug(String.valueOf(i * 100 / imsis.size()) + " %");
					stmt = db.compileStatement(query);
					key = imsis.keyAt(i);
					// Codes are stored as text, which matches isValidIMSI binding its argument as
					// a string.
					stmt.bindString(1, String.valueOf(key));
					stmt.bindString(2, imsis.get(key));
					stmt.execute();
					stmt.close();
				}
			}
			cursor.close();
		} catch (Exception e) {
			error("error filling IMSIs");
			e.printStackTrace();
		}

		// end also runs after the catch, so rows inserted before a failure are committed.
		db.execSQL("end");

		close();
	}

	public boolean isValidIMSI(String imsi) {
		open();
		boolean valid = false;
		// SQLite table names ignore case, so IMSIs refers to the imsis table.
		String query = "select count(*) from IMSIs where code = ?";
		try {

			// imsi is declared String, so String.valueOf picks the Object overload and a null
			// argument is looked up as the text "null".
			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(imsi) });

			cursor.moveToNext();
			int entries = cursor.getInt(0);
			if (entries != 0) {
				valid = true;
			} else {
				valid = false;
			}
			cursor.close();
		} catch (Exception e) {
			error("error checking IMSI validity");
			e.printStackTrace();
		}
		close();
		return valid;
	}

	/**
	 * Opening through the helper creates or upgrades the database if needed; nothing else is done.
	 */
	public void dumpDB(String old_name) {
		open();
		close();
	}

	protected void debug(String message) {

		if (debug) {
			// substring(6) strips the "class " prefix of Class.toString(), so "class
			// com.lorlerex.gogreece.classes.Database" becomes the full class name.
			Log.d(this.getClass().toString().substring(6), message);
		}

	}

	protected void error(String message) {
		Log.e(this.getClass().toString().substring(6), message);
	}

	protected void info(String message) {
		Log.i(this.getClass().toString().substring(6), message);
	}

	protected void warn(String message) {
		Log.w(this.getClass().toString().substring(6), message);
	}

	/**
	 * SQLiteOpenHelper calls onCreate when the database file does not exist yet and onUpgrade when
	 * DB_VERSION is higher than the stored version.
	 */
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			debug("creating database");
			String table1 = "" + "create table cities(" + "  _id integer primary key,"
					+ "  name_el text," + "  name_en text,"
					+ "  longitude double," + "  latitude double" + ")";

			String table2 = "create table imsis (code text, country text)";

			String table3 = "create table favorites "
					+ "( _id integer primary key, "
					+ "type integer, "
					+ "item_id integer,"
					+ " name text)";
			
			String table4 = "create table coupons (deal_id integer, deal_name text, code text, description text, valid_until text)";
			
			// All four statements share one try, so a failure skips the remaining creates and is
			// only printed.
			try {
				db.execSQL(table1);
				db.execSQL(table2);
				db.execSQL(table3);
				db.execSQL(table4);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			warn("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Only cities, nodes and favorites are dropped before onCreate runs again; imsis and
			// coupons are not dropped here.
			db.execSQL("drop table if exists cities");
			db.execSQL("drop table if exists nodes");
			db.execSQL("drop table if exists favorites");

			onCreate(db);
		}
	}

}
