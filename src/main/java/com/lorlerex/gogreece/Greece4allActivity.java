/*
 * Lets the user pick a city and a category from data downloaded for the current language, then
 * opens the matching category list; a second button opens the website. onCreate fills both
 * spinners with one hint entry each, wires the listeners, then loads languages and cities. They
 * come from the shared GoGreeceSingleton when already cached for languageId, otherwise from an
 * AsyncTask shown behind a loading dialog. Once cities exist, updateCitySpinner replaces the hint
 * and shows the first city's categories, and picking a city refills the categories. Spinner
 * positions serve as indexes into the singleton's city list and the chosen city's category list,
 * which the adapters mirror in the same order.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.gogreece.classes.G4ACategory;
import com.lorlerex.gogreece.classes.G4ACity;
import com.lorlerex.gogreece.classes.G4ALanguage;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.net.NetworkException;

import java.util.ArrayList;

public class Greece4allActivity extends CustomActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private Spinner citySpinner;
    private Spinner categorySpinner;

    private ArrayAdapter<G4ACity> citiesSpinnerAdapter;
    private ArrayAdapter<G4ACategory> categorySpinnerAdapter;

    private TextView searchTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.greece4all);

        ((TextView) findViewById(R.id.header_text_activity_title)).setText(R.string.g4a_title);

        searchTextView = (TextView) findViewById(R.id.g4a_search);
        // The selected state works as a disabled flag: onClick ignores the search view while it is
        // selected, and updateCitySpinner clears the flag once cities are shown.
        searchTextView.setSelected(true);
        searchTextView.setClickable(false);

        citySpinner = (Spinner) findViewById(R.id.g4a_city_spinner);
        categorySpinner = (Spinner) findViewById(R.id.g4a_category_spinner);

        initSpinners();
        setupListeners();
        init();
        loadLanguagesAndCities();
    }

    private void initSpinners() {
        citiesSpinnerAdapter = new ArrayAdapter<G4ACity>(context, android.R.layout.simple_spinner_item);
        citiesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(citiesSpinnerAdapter);

        categorySpinnerAdapter = new ArrayAdapter<G4ACategory>(context, android.R.layout.simple_spinner_item);
        categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categorySpinnerAdapter);


        // Each spinner shows a hint item until real data arrives. The hints are not added to the
        // singleton lists, which stay empty until loading ends.
        G4ACity hintCity = new G4ACity(getString(R.string.g4a_spinner_city));
        G4ACategory hintCategory = new G4ACategory(getString(R.string.g4a_spinner_category));

        citiesSpinnerAdapter.add(hintCity);
        categorySpinnerAdapter.add(hintCategory);

    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        searchTextView.setOnClickListener(this);
        findViewById(R.id.g4a_visit).setOnClickListener(this);
        citySpinner.setOnItemSelectedListener(this);
    }

    private void loadLanguagesAndCities() {

        final GoGreeceSingleton greeceSingleton = GoGreeceSingleton.getInstance();
        final ArrayList<G4ACity> g4aCities = greeceSingleton.getG4aCities();
        final ArrayList<G4ALanguage> g4aLanguages = greeceSingleton.getG4aLanguages();


        // do we need to reload cities ???
        if (greeceSingleton.getLoadedG4ALanguage() == languageId && g4aCities.size() > 0) {
            updateCitySpinner();
        } else {
            // loadLanguages and cities
            displayLoading(getString(R.string.loading_data));

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Languages are downloaded only while the shared list is empty, and they go
                    // into that list in place. Cities reload when the language differs or none are
                    // held. A NetworkException is only logged, so success is judged afterwards by
                    // whether any cities exist.
                    try {
                        // languages
                        if (g4aLanguages.size() == 0)
                            DataDownloader.greece4AllLanguages(g4aLanguages);

                        if (greeceSingleton.getLoadedG4ALanguage() != languageId || g4aCities.size() == 0) {
                            DataDownloader.greece4AllCities(greeceSingleton, languageId);
                        }

                    } catch (NetworkException e) {
                        DebugHelper.e(e);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    closeDialog();

                    // An empty city list after loading is treated as a network failure, and the
                    // screen closes.
                    if (g4aCities.size() == 0) {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        updateCitySpinner();
                    }
                }
            }.execute();

        }
    }

    private void updateCitySpinner() {
        searchTextView.setSelected(false);
        searchTextView.setClickable(true);

        GoGreeceSingleton greeceSingleton = GoGreeceSingleton.getInstance();
        ArrayList<G4ACity> g4aCities = greeceSingleton.getG4aCities();

        if (g4aCities.size() > 0) {
            // clear() also removes the hint entry, so the adapter holds exactly the singleton's
            // cities in the same order. That is what lets spinner positions index g4aCities.
            citiesSpinnerAdapter.clear();
            for (G4ACity c : g4aCities)
                citiesSpinnerAdapter.add(c);

            // Shows the first city's categories to match the spinner's first entry.
            updateCategorySpinner(g4aCities.get(0));
        }
    }

    private void updateCategorySpinner(G4ACity city) {
        ArrayList<G4ACategory> categories = city.getCategories();
        // Because the adapter is cleared first, a city with null categories leaves the category
        // spinner empty, with no hint either.
        categorySpinnerAdapter.clear();
        if (categories == null)
            return;
        for (G4ACategory c : categories)
            categorySpinnerAdapter.add(c);
    }

    private void searchCategory(G4ACategory category, G4ACity city) {
        DebugHelper.d("Search category ::: " + category.getName());
        if (category != null) {
            // Hands the category object and only the city's name to the list screen.
            Intent intent = new Intent(context, Greece4allListActivity.class);
            intent.putExtra("com.lorlerex.gogreece.g4aCategory", category);
            intent.putExtra("com.lorlerex.gogreece.g4aCityName", city.getName());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.g4a_search:
                // A selected view means the cities have not loaded yet, so the tap is ignored.
                if (!v.isSelected()) {
                    ArrayList<G4ACity> g4aCities = GoGreeceSingleton.getInstance().getG4aCities();
                    int cityPosition = citySpinner.getSelectedItemPosition();
                    int categoryPosition = categorySpinner.getSelectedItemPosition();


                    // The bounds checks skip positions missing from the lists. For example, with a
                    // city that has two categories and the category spinner at position 2, nothing
                    // starts; null categories also start nothing.
                    if (g4aCities.size() > cityPosition) {
                        G4ACity g4aCity = g4aCities.get(cityPosition);
                        ArrayList<G4ACategory> categories = g4aCity.getCategories();

                        if (categories != null && categories.size() > categoryPosition) {
                            G4ACategory g4aCategory = categories.get(categoryPosition);
                            searchCategory(g4aCategory, g4aCity);
                        }

                    }
                }
                break;


            case R.id.g4a_visit:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.greece4all.eu/"));
                startActivity(browserIntent);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        ArrayList<G4ACity> g4aCities = GoGreeceSingleton.getInstance().getG4aCities();

        // The spinner can report a selection while only the hint is shown. In that case no cities
        // are loaded and the call is skipped; otherwise the position indexes g4aCities because the
        // adapter mirrors it.
        if (g4aCities.size() > 0) {
            G4ACity city = g4aCities.get(position);
            DebugHelper.d("onItemSelected : " + position + "  -- " + city.getName());
            updateCategorySpinner(city);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        DebugHelper.d("onNothingSelected");
    }
}
