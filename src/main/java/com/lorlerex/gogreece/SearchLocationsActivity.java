/*
 * Shows a searchable list of cities and opens LocationActivity for a chosen city, either one
 * tapped in the list or the one nearest the device's position. onCreate runs init before the
 * layout and views are set up, then loads cities into the shared cities list through
 * DataDownloader. The success callback fills the ListView from that list, and the text watcher
 * filters from the same list, so both searching and locating work on whatever has been loaded. The
 * locate button asks MyLocation for a fix, scans every city for the smallest distance and starts
 * LocationActivity with that city's id.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lorlerex.gogreece.classes.City;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.MyLocation;
import com.lorlerex.gogreece.classes.Utils;
import com.lorlerex.gogreece.widgets.CitiesAdapter;
import com.lorlerex.gogreece.widgets.LocationSearchTextWatcher;

import java.util.ArrayList;

public class SearchLocationsActivity extends CustomActivity
{
    // ### Variables ###
    private ArrayList<City> cities = new ArrayList<City>();

    // ### Views ###
    private EditText search_text = null;

    // ### Misc ###
    private Database db = null;
    /**
     * Created on the first locate tap and reused on later taps.
     */
    private MyLocation myLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // call base method
        super.onCreate(savedInstanceState);

        // create context
        context = getApplicationContext();

        // get bundle extras
        extras = getIntent().getExtras();

        // initialize data, preferences, etc
        init();

        // activate layout
        setContentView(R.layout.locations);

        // initialize views
        search_text = (EditText) findViewById(R.id.locations_text_search);

        // hide keyboard
        hideKeyboard(search_text);

        // handle data loading
        fetchAndDisplayCities();

        // setup listeners
        setupListeners();
    }

    @Override
    public boolean onSearchRequested()
    {
        // focus the search field and show the keyboard
        // instead of starting the default search

        search_text.requestFocus();
        showKeyboard();

        // Returning false tells the framework that no search was started; focusing the field and
        // showing the keyboard takes the place of the default search UI.
        return false;
    }

    @Override
    protected void setupListeners()
    {
        // call base method
        super.setupListeners();

        // locations listener
        search_text.addTextChangedListener(getLocationTextWatcher());

        // "locate me" button
        final View view = findViewById(R.id.header_image_locateme);
        // Each tap shows a loading dialog before requesting a location; the dialog is closed
        // either in gotLocation or in the catch block if getLocation throws.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // check if mylocation is valid
                if (myLocation == null)
                {
                    // initialize myLocation class
                    myLocation = new MyLocation();
                }

                // display loading
                displayLoading(getString(R.string.locating), true);

                // setup try/catch check if location provider failed
                try
                {
                    myLocation.getLocation(context, new MyLocation.LocationResult()
                    {
                        @Override
                        public void gotLocation(Location location)
                        {
                            // close loading
                            closeDialog();

                            // find the nearest city
                            double min = Double.MAX_VALUE;
                            // id and nearest_idx keep these starting values when location is null
                            // or cities is empty, so LocationActivity is then started with city id
                            // 0.
                            int id = 0;
                            int nearest_idx = -1;

                            // check if mylocation ran ok
                            if (location != null)
                            {
                                double ix = location.getLongitude();
                                double iy = location.getLatitude();

                                // Linear scan with a strict less-than, so on a tie the earlier
                                // city wins: for distances 5, 3, 3 the loop keeps index 1 with min
                                // 3.
                                for (int i = 0; i < cities.size(); i++)
                                {
                                    City cur = cities.get(i);

                                    double jx = cur.getLongitude();
                                    double jy = cur.getLatitude();
                                    // The arguments go longitude, longitude, latitude, latitude,
                                    // in the ix, jx, iy, jy order.
                                    final double distance = Utils.calculateDistance(ix, jx, iy, jy);

                                    if (distance < min)
                                    {
                                        min = distance;
                                        debug("min: " + min);
                                        id = cur.getID();
                                        nearest_idx = i;
                                    }
                                }

                                debug("selected: " + id);
                                // nearest_idx stays -1 when no city was compared, and this guard
                                // keeps the log from reading index -1.
                                if (nearest_idx >= 0)
                                    debug("city: " + cities.get(nearest_idx).getName_el());
                                debug("distance: " + min);
                            }

                            // Reached in every case, including a null location; the extras tell
                            // LocationActivity which screen called it and that the city was found
                            // by location.
                            Intent intent = new Intent(context, LocationActivity.class);
                            intent.putExtra("com.lorlerex.gogreece.city_id", id);
                            intent.putExtra("com.lorlerex.gogreece.from", SearchLocationsActivity.class.getSimpleName());
                            intent.putExtra("com.lorlerex.gogreece.autolocate", true);
                            startActivity(intent);
                        }
                    });
                }
                catch (Exception e)
                {
                    closeDialog();
                    Toast.makeText(context, R.string.gps_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ### LISTENER METHODS ###

    private TextWatcher getLocationTextWatcher()
    {
        // The watcher receives languageId and the cities list; only onPopulateList is acted on,
        // and it redraws the ListView with the list the watcher passes.
        return new LocationSearchTextWatcher(languageId, cities,
                new LocationSearchTextWatcher.Callback()
                {
                    @Override
                    public void onEmpty()
                    {
                        // not implemented
                    }

                    @Override
                    public void onText()
                    {
                        // not implemented
                    }

                    @Override
                    public void onPopulateList(ArrayList<City> array)
                    {
                        populateList(array);
                    }
                });
    }

    /**
     * Fetch cities and display them in the list
     */
    private void fetchAndDisplayCities()
    {
        // db is kept in a field because successRunnable reads it when DataDownloader runs it
        // later.
        db = new Database(context);

        final Runnable successRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // languageId 1 selects the name_el column; any other value, including 0, selects
                // name_en.
                String nameColumn = "";

                // check user language and choose city title accordingly
                if (languageId == 1)
                    nameColumn = "name_el";
                else
                    nameColumn = "name_en";

                // get cities from database
                cities.addAll(db.getCities(nameColumn));

                // Shows the whole list that addAll just appended to; cities is also the list the
                // text watcher and the nearest-city loop read.
                populateList(cities);
            }
        };

        // On a load failure the activity shows a message, closes any loading dialog and finishes
        // itself, returning the user to the previous screen.
        final Runnable errorRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, R.string.error_loading_cities, Toast.LENGTH_SHORT).show();
                closeDialog();
                finish();
            }
        };

        DataDownloader.fetchCities(db, preferences, this, successRunnable, errorRunnable);
    }

    private void populateList(ArrayList<City> array)
    {
        // Each call builds a new adapter and reattaches the empty view and item listener, so the
        // same method serves the first load and every filtered result.
        final CitiesAdapter adapter = new CitiesAdapter(context, array, languageId, false, null);
        final ListView lv = (ListView) findViewById(R.id.locations_listview);
        lv.setEmptyView(findViewById(R.id.empty_list));
        lv.setOnItemClickListener(new ListViewClickListener());
        lv.setAdapter(adapter);
    }

    // ### LISTENERS ###

    public class ListViewClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The item comes from the adapter, so the position maps into whichever list was last
            // passed to populateList, not necessarily cities.
            final City selected = (City) parent.getItemAtPosition(position);
            final Intent locationActivity = new Intent(context, LocationActivity.class);
            debug("selected: " + selected.getID());
            // Only the city id is passed here, unlike the locate path, which also sets from and
            // autolocate.
            locationActivity.putExtra("com.lorlerex.gogreece.city_id", selected.getID());
            startActivity(locationActivity);
        }
    }
}
