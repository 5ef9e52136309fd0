/*
 * Lists the user's saved favorites from the local database and opens the matching screen when one
 * is tapped. onCreate reads the favorites, shows a message and closes the screen when there are
 * none, and builds the list. onResume reads them again and rebuilds the list, so the rows follow
 * the database each time the screen returns. FavsAdapter draws one row per favorite with an icon
 * chosen by its type number. FavsListViewClickListener turns the same type number into an Intent
 * for the target activity, with the favorite's item id as an extra.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;

import java.util.ArrayList;

public class FavoritesActivity extends CustomActivity {

    /**
     * Opened in onCreate and reused by onResume, which relies on onCreate having run first.
     */
    private Database db;
    /**
     * Favorites currently shown. Each database read replaces the whole list, and each list is
     * handed to a new adapter.
     */
    protected ArrayList<Favorite> favs = new ArrayList<Favorite>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full-screen with no title bar. requestWindowFeature has to come before setContentView
        // below, or Android throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this.getApplicationContext();
        extras = getIntent().getExtras();
        init();

        this.setContentView(R.layout.reusable_listview);

        // Get favorites from db in any case.
        db = new Database(context);
        favs = db.getFavorites();

        // finish() only asks for the activity to close, so the empty list is still built and the
        // listeners are still set before it goes away.
        if (favs.size() == 0) {
            Toast.makeText(context, R.string.no_favorites_found, Toast.LENGTH_LONG).show();
            finish();
        }
        createFavoritesList();

        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs straight after onCreate, so on first start the list is built twice.
        // Later calls pick up favorites added or removed while the screen was hidden.
        favs = db.getFavorites();
        createFavoritesList();
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
    }

    /**
     * Builds a new adapter over the current favs on every call rather than updating the old one,
     * and sets the click listener again.
     */
    private void createFavoritesList() {
        ListView lv = (ListView) findViewById(R.id.listview);
        lv.setOnItemClickListener(new FavsListViewClickListener());
        FavsAdapter adapter = new FavsAdapter(context, favs);
        lv.setAdapter(adapter);
    }

    /**
     * Keeps the list reference it is given rather than a copy. A later reassignment of the
     * activity's favs needs a new adapter, which createFavoritesList supplies.
     */
    private class FavsAdapter extends BaseAdapter {

        private ArrayList<Favorite> favs = new ArrayList<Favorite>();
        private Context context;

        public FavsAdapter(Context context, ArrayList<Favorite> favs) {
            this.context = context;
            this.favs = favs;
        }

        @Override
        public int getCount() {
            return favs.size();
        }

        @Override
        public Object getItem(int position) {
            return favs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the favorite's database id, not its position. onItemClick receives it
            // as id but looks up the Favorite by position instead.
            return favs.get(position).getID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the ListView supplies one, so each field below must be
            // set on every call or values from an earlier row would remain.
            if (convertView == null) {
                // Create new layout
                convertView = (RelativeLayout) LayoutInflater.from(context)
                        .inflate(R.layout.favorite_list_row, parent, false);
            }
            // Set background resource
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_medium_bar1
                    : R.drawable.row_medium_bar2);
            // Set icon by favorite type
            ImageView image = (ImageView) convertView.findViewById(R.id.listrow_image);
            // Types 1 to 3, and any number not listed below, keep this more-to-read icon. The
            // striping above uses position parity, so row 0 gets bar1 and row 3 gets bar2.
            int res_id = R.drawable.favorites_more2read;

            switch (favs.get(position).getType()) {
                case 1:
                case 2:
                case 3:
                    res_id = R.drawable.favorites_more2read;
                    break;
                case 4:
                    res_id = R.drawable.favorites_location;
                    break;
                case 5:
                    res_id = R.drawable.favorites_poi;
                    break;
                case 6:
                    res_id = R.drawable.favorites_event;
                    break;
                case 7:
                    res_id = R.drawable.favorites_history;
                    break;
                case 8:
                    res_id = R.drawable.favorites_top_az;
                    break;
                case 9:
                    res_id = R.drawable.favorites_greektaste;
                    break;
                case 10:
                    res_id = R.drawable.favorites_hotel;
                    break;
            }

            image.setImageResource(res_id);

            // Set name
            TextView text = (TextView) convertView.findViewById(R.id.listrow_text_name);
            text.setText(favs.get(position).getName());

            return convertView;
        }

    } // FavsAdapter


    /**
     * Maps a tapped favorite's type to the activity that shows it. The type numbers are the same
     * ones FavsAdapter.getView uses to pick icons.
     */
    private class FavsListViewClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // getItemAtPosition goes through the adapter, so this is the Favorite at that position
            // in favs.
            Favorite selected = (Favorite) parent.getItemAtPosition(position);
            Intent intent = null;

            switch (selected.getType()) {

                // more to read: category level, category, article
                case 1:
                case 2:
                case 3:
                    intent = new Intent(context, MoreToReadActivity.class);
                    // The type itself is passed as the category level: 1 opens the top level with
                    // no id, 2 adds the category id and 3 adds the article id.
                    intent.putExtra("com.lorlerex.gogreece.category_level", selected.getType());
                    if (selected.getType() == 2) {
                        intent.putExtra("com.lorlerex.gogreece.category_id", selected.getItemID());
                    } else if (selected.getType() == 3) {
                        intent.putExtra("com.lorlerex.gogreece.article_id", selected.getItemID());
                    }
                    break;

                // poi
                case 5:
                    debug("poi id: " + selected.getItemID());
                    intent = new Intent(context, PoisMapActivity3.class);
                    intent.putExtra("com.lorlerex.gogreece.poi_id", selected.getItemID());
                    break;

                // location
                case 4:
                    intent = new Intent(context, LocationActivity.class);
                    intent.putExtra("com.lorlerex.gogreece.city_id", selected.getItemID());
                    break;

                // history
                case 7:
                    intent = new Intent(context, SliderMoreInfoActivity.class);
                    // Types 7, 8 and 9 all open SliderMoreInfoActivity and differ only in the mode
                    // constant. Each passes this class's simple name as the caller and the item id
                    // as the article id.
                    intent.putExtra("com.lorlerex.gogreece.mode", SliderMoreInfoActivity.ACTIVITY_MODE_HISTORY);
                    intent.putExtra("com.lorlerex.gogreece.from", FavoritesActivity.class.getSimpleName());
                    intent.putExtra("com.lorlerex.gogreece.article_id", selected.getItemID());
                    break;

                // top A-Z
                case 8:
                    intent = new Intent(context, SliderMoreInfoActivity.class);
                    intent.putExtra("com.lorlerex.gogreece.mode", SliderMoreInfoActivity.ACTIVITY_MODE_TOP_AZ);
                    intent.putExtra("com.lorlerex.gogreece.from", FavoritesActivity.class.getSimpleName());
                    intent.putExtra("com.lorlerex.gogreece.article_id", selected.getItemID());
                    break;

                // greek taste
                case 9:
                    intent = new Intent(context, SliderMoreInfoActivity.class);
                    intent.putExtra("com.lorlerex.gogreece.mode", SliderMoreInfoActivity.ACTIVITY_MODE_TASTE);
                    intent.putExtra("com.lorlerex.gogreece.from", FavoritesActivity.class.getSimpleName());
                    intent.putExtra("com.lorlerex.gogreece.article_id", selected.getItemID());
                    break;

                // hotel
                case 10:
                    intent = new Intent(context, HotelInfoActivity.class);
                    intent.putExtra("com.lorlerex.gogreece.hotel_id", selected.getItemID());
                    break;
            }

            // A type with no case above, such as 6, which does have an event icon, leaves intent
            // null, so the tap does nothing.
            if (intent != null) {
                startActivity(intent);
            }
        }

    }

}
