/*
 * Main menu screen. When a language is set and the device is online, it shows a three-page
 * swipeable background with a position dot, a sliding drawer holding the menu grid, and a city
 * search box whose list fills in once cities are fetched. The shown page is kept 1-based in
 * active_view and saved to preferences after each pager update, so the next launch reopens on it.
 * Opening the drawer hides the page chrome, rotates the handle and switches the pages to blurred
 * backgrounds, and closing it reverses this. On resume, a custom-url extra on the launching intent
 * is routed once to a matching screen.
 */
package com.lorlerex.gogreece;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorlerex.gogreece.classes.City;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.widgets.CitiesAdapter;
import com.lorlerex.gogreece.widgets.LocationSearchTextWatcher;
import com.lorlerex.push.PushPlatform;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.android.widget.MySlidingDrawer;

import java.util.ArrayList;

public class MainActivity2 extends CustomActivity implements View.OnClickListener,
		MySlidingDrawer.OnDrawerCloseListener, MySlidingDrawer.OnDrawerOpenListener {
	private ViewPager viewPager = null;

	/**
	 * Created only in onCreate's online branch, where the drawer listeners are also set, and used
	 * by drawerChanges through blurPages.
	 */
	private MainScreenPagesAdapter mainScreenPagesAdapter = null;
	/**
	 * Shows the dot image for the current page, looked up by the name flipper_3_ followed by
	 * active_view.
	 */
	private ImageView dot_container = null;
	private ImageView sliderHandleImageView;
	private View sliderWrapper;
	private View sliderHandle;
	private View menuGrid;
	private View drag2Start;
	private View poweredBy;
	private MySlidingDrawer slidingDrawer;
	private View searchWrapper;

	/**
	 * 1-based index of the shown background page, from 1 to 3. The pager counts from 0, so pager
	 * item 1 is active_view 2.
	 */
	private int active_view = 1;

	/**
	 * Starts empty and is replaced, not filled, when the fetch succeeds. The text watcher first
	 * receives this empty list and gets the new one through setCities.
	 */
	private ArrayList<City> cities = new ArrayList<City>();

	/**
	 * Opened only when a language is set. The fetch success callback reads the cities from it.
	 */
	private Database db;

	/** The push platform's application of this app, and the GCM sender it registers with. */
	private static final String PUSH_APP_ID = "gogreece";
	private static final String PUSH_APP_SECRET = "7c79be8ff731488a53f86bc109afb7b5";
	private static final String GCM_SENDER_ID = "584302917365";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugHelper.setTag("gogreece");
		DebugHelper.setDebug(false);
		getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// context and extras are kept in fields because the delayed runnables and click handlers
		// use them later.
		context = getApplicationContext();
		extras = getIntent().getExtras();

		init();

		// get saved lang
		if (languageId != 0) {
			// Runs only with a nonzero languageId. Otherwise onCreate sets up no layout, search,
			// pager or push.
			db = new Database(context);
			if (!isOnline()) {
				// When offline, only the dialog is shown, and the layout and every view field stay
				// unset.
				displayDialog(R.string.network_required);
			} else {
				setContentView(R.layout.explore3_grid);
				debug("cities_cache: " + preferences.loadLong("cities_cache"));
				dot_container = (ImageView) findViewById(R.id.explore_image_flipper_position);
				viewPager = (ViewPager) findViewById(R.id.explore_viewPager);
				searchWrapper = findViewById(R.id.main_search_wrapper);
				sliderWrapper = findViewById(R.id.slider_wrapper);
				sliderHandleImageView = (ImageView) findViewById(R.id.slider_handle_image);
				sliderHandle = findViewById(R.id.slider_handle);
				poweredBy = findViewById(R.id.powered_by);
				menuGrid = findViewById(R.id.slider_content);
				slidingDrawer = (MySlidingDrawer) findViewById(R.id.sliding_drawer);
				drag2Start = sliderWrapper.findViewById(R.id.main_drag2start);
				// setupListeners needs menuGrid, slidingDrawer and drag2Start, so it must come
				// after the lookups above.
				setupListeners();

				// restore the last shown background page
				active_view = preferences.loadInt("mainmenu_active_view", 1);

				debug("previous_active_view: " + active_view);

				mainScreenPagesAdapter = new MainScreenPagesAdapter();
				viewPager.setAdapter(mainScreenPagesAdapter);
				// Converts the 1-based saved page to the pager's 0-based index: a saved 3 opens
				// item 2.
				viewPager.setCurrentItem(active_view - 1);

				// Sets the dot directly for the restored page, so active_view 2 loads the drawable
				// flipper_3_2.
				int image_id = getResources().getIdentifier("flipper_3_" + (active_view), "drawable",
						"com.lorlerex.gogreece");
				dot_container.setImageDrawable(getResources().getDrawable(image_id));
				// initSearchViews must run before initFetchCities, because the fetch success
				// callback calls setCities on the watcher created here.
				initSearchViews();
				initFetchCities();
				// The handler must exist for the delayed push configuration below and for the
				// later drawer animations.
				initHandlerIfNeeded();
				// Starts the push platform with this app's identifiers, then applies its
				// configuration 500 ms later on the handler.
				PushPlatform.getInstance().start(this, PUSH_APP_ID, PUSH_APP_SECRET, GCM_SENDER_ID, null);
				handler.postDelayed(new Runnable() {
					public void run() {
						PushPlatform.getInstance().configuration(context, null, null);
					}
				}, 500);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs 200 ms after each resume. The extra is removed once handled, so a url acts only
		// once per intent.
		handler.postDelayed(new Runnable() {
			public void run() {
				handleCustomUrl();
			}
		}, 200);
	}

	private void handleCustomUrl() {
		extras = getIntent().getExtras();
		if (extras != null) {
			String url = extras.getString("com.lorlerex.gogreece.custom-url");
			if (url != null && url.length() != 0) {
				// Removing the extra first keeps later resumes from reopening the same screen.
				getIntent().removeExtra("com.lorlerex.gogreece.custom-url");
				if (url.startsWith("deals://")) {
					Intent intent = new Intent(context, DealsActivity.class);
					intent.putExtra("com.lorlerex.gogreece.mode", DealsActivity.ACTIVITY_MODE_DEALS);
					startActivity(intent);
				} else if (url.startsWith("deal://")) {
					String idString = url.substring("deal://".length(), url.length());
					debug("Got deal id = " + idString);
					int dealId = -1;
					try {
						dealId = Integer.parseInt(idString);
					} catch (NumberFormatException e) {
                        DebugHelper.e(e);
					}
					if (dealId != -1) {
						Intent intent = new Intent(context, DealsActivity.class);
						intent.putExtra("com.lorlerex.gogreece.mode", DealsActivity.ACTIVITY_MODE_DEAL_INFO);
						intent.putExtra("com.lorlerex.gogreece.deal_id", dealId);
						startActivity(intent);
					}
				} else if (url.startsWith("events://")) {
					startActivity(new Intent(context, EventsActivity2.class));
				} else if (url.startsWith("topaz://")) {
					startActivity(new Intent(context, TopAZIntermediateActivity.class));
				}
			}
		}
	}

	@Override
	protected void setupListeners() {
		findViewById(R.id.settings_button).setOnClickListener(this);
		findViewById(R.id.inbox_button).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_main_menu_top_az).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_history).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_beaches).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_locations).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_deals).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_greektaste).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_favorites).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_events).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_mygreece).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_more2read).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_hotels).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_infopoint).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_videos).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_postcards).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_speakgreek).setOnClickListener(this);
		menuGrid.findViewById(R.id.grid_menu_g4a).setOnClickListener(this);
		slidingDrawer.setOnDrawerOpenListener(this);
		slidingDrawer.setOnDrawerCloseListener(this);
		Animation leftRight = AnimationUtils.loadAnimation(this, R.anim.left_right);
		drag2Start.startAnimation(leftRight);
	}

	/**
	 * Redraws the dot for active_view. With update true it also stores active_view so onCreate can
	 * restore the page, and finishUpdate passes true on every pager update.
	 */
	private void updateDot(boolean update) {
		if (update) {
			preferences.savePreference("mainmenu_active_view", active_view);
		}
		int image_id = getResources().getIdentifier("flipper_3_" + active_view, "drawable", "com.lorlerex.gogreece");
		dot_container.setImageDrawable(getResources().getDrawable(image_id));
	}

	/**
	 * Passes DataDownloader a success callback that reloads all cities from the database in the
	 * display language and hands them to the search watcher. languageId 1 reads name_el, and any
	 * other value reads name_en.
	 */
	private void initFetchCities() {
		Runnable successRunnable = new Runnable() {
			public void run() {
				String nameColumn = languageId == 1 ? "name_el" : "name_en";
				cities = db.getCities(nameColumn);
				locationSearchTextWatcher.setCities(cities);
			}
		};
		DataDownloader.fetchCities(db, preferences, this, successRunnable, null);
	}

	private EditText searchCityEditText;
	private View closeSearchButton;
	private CitiesAdapter citiesAdapter;
	private LocationSearchTextWatcher locationSearchTextWatcher;

	/**
	 * The adapter starts with no cities, and the text watcher pushes filtered lists into it
	 * through populateCitiesList.
	 */
	private void initSearchViews() {
		searchCityEditText = (EditText) findViewById(R.id.main_locations_text_search);
		searchCityEditText.addTextChangedListener(initLocationTextWatcher());
		hideKeyboard(searchCityEditText);
		citiesAdapter = new CitiesAdapter(context, null, languageId, true, getResources());

		ListView lv = (ListView) findViewById(R.id.main_locations_listview);
		findViewById(R.id.empty_list).setVisibility(View.GONE);
		lv.setOnItemClickListener(new SearchListViewClickListener());
		lv.setAdapter(citiesAdapter);
		closeSearchButton = findViewById(R.id.main_locations_close_search);
		// The close button is also handled by onClick, which clears the search text.
		closeSearchButton.setOnClickListener(this);
	}

	private void populateCitiesList(ArrayList<City> cities) {
		citiesAdapter.updateCities(cities);
	}

	private LocationSearchTextWatcher initLocationTextWatcher() {
		// cities may still be empty here. The fetch callback supplies them later through setCities.
		locationSearchTextWatcher = new LocationSearchTextWatcher(languageId, cities,
				new LocationSearchTextWatcher.Callback() {

					@Override
					public void onPopulateList(ArrayList<City> cities) {
						populateCitiesList(cities);
					}

					// These two callbacks toggle the close button, hiding it while the field is
					// empty and showing it once text appears.
					@Override
					public void onEmpty() {
						closeSearchButton.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onText() {
						closeSearchButton.setVisibility(View.VISIBLE);
					}
				}, true);
		return locationSearchTextWatcher;
	}

	/**
	 * Opens the location screen for the tapped city and passes only its id. Each item is cast to
	 * City, so the adapter must hold City objects.
	 */
	public class SearchListViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			City selected = (City) parent.getItemAtPosition(position);
			Intent locationActivity = new Intent(context, LocationActivity.class);
			debug("selected: " + selected.getID() + "  name  : " + selected.getName_el());
			locationActivity.putExtra("com.lorlerex.gogreece.city_id", selected.getID());
			startActivity(locationActivity);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.settings_button:
			Intent settings_act = new Intent(context, SettingsActivity.class);
			startActivity(settings_act);
			break;
		case R.id.inbox_button:
			Intent push_act = new Intent(context, PushInboxActivity.class);
			startActivity(push_act);
			break;
		case R.id.grid_main_menu_top_az:
			startActivity(new Intent(context, TopAZIntermediateActivity.class));
			break;
		case R.id.grid_menu_locations:
			Intent search_locations_act = new Intent(context, SearchLocationsActivity.class);
			startActivity(search_locations_act);
			break;
		case R.id.grid_menu_events:
			Intent events_act = new Intent(context, EventsActivity2.class);
			startActivity(events_act);
			break;
		case R.id.grid_menu_deals:
			Intent deals_act = new Intent(context, DealsActivity.class);
			deals_act.putExtra("com.lorlerex.gogreece.mode", DealsActivity.ACTIVITY_MODE_DEALS);
			startActivity(deals_act);
			break;
		case R.id.grid_menu_history:
			Intent intent = new Intent(context, CoverflowSliderActivity.class);
			intent.putExtra("com.lorlerex.gogreece.mode", CoverflowSliderActivity.ACTIVITY_MODE_HISTORY);
			startActivity(intent);
			break;
		case R.id.grid_menu_hotels:
			startActivity(new Intent(context, HotelsActivity.class));
			break;
		case R.id.grid_menu_beaches:
			Intent beaches_act = new Intent(context, BeachesActivity2.class);
			startActivity(beaches_act);
			break;
		case R.id.grid_menu_g4a:
			startActivity(new Intent(context, Greece4allActivity.class));
			break;
		case R.id.grid_menu_greektaste:
			Intent greektaste_act = new Intent(context, CoverflowSliderActivity.class);
			greektaste_act.putExtra("com.lorlerex.gogreece.mode", CoverflowSliderActivity.ACTIVITY_MODE_TASTE);
			startActivity(greektaste_act);
			break;
		case R.id.grid_menu_mygreece:
			Intent my_greece_act = new Intent(context, MyGreeceActivity2.class);
			startActivity(my_greece_act);
			break;
		case R.id.grid_menu_postcards:
			Intent my_postcard_act = new Intent(context, PostcardActivity.class);
			startActivity(my_postcard_act);
			break;
		case R.id.grid_menu_infopoint:
			Intent my_info_act = new Intent(context, InfoPointActivity.class);
			startActivity(my_info_act);
			break;
		case R.id.grid_menu_speakgreek:
			Intent my_speakgreek_act = new Intent(context, SpeakGreekActivity.class);
			startActivity(my_speakgreek_act);
			break;
		case R.id.grid_menu_more2read:
			Intent my_more2read_act = new Intent(context, MoreToReadActivity.class);
			my_more2read_act.putExtra("com.lorlerex.gogreece.category_level", 1);
			startActivity(my_more2read_act);
			break;
		case R.id.grid_menu_videos:
			Intent my_videos_act = new Intent(context, VideosActivity.class);
			startActivity(my_videos_act);
			break;
		case R.id.grid_menu_favorites:
			Intent favorites_act = new Intent(context, FavoritesActivity.class);
			startActivity(favorites_act);
			break;
		case R.id.main_locations_close_search:
			// Setting the text notifies the search watcher added in initSearchViews, which handles
			// the now-empty field.
			searchCityEditText.setText("");
			break;
		}

	}

	@Override
	public void onDrawerOpened() {
		DebugHelper.d("onDrawerOpened");
		drawerChanges(true);
	}

	@Override
	public void onDrawerClosed() {
		DebugHelper.d("onDrawerClosed");
		drawerChanges(false);
	}

	@SuppressLint("NewApi")
	private void drawerChanges(final boolean open) {
		initHandlerIfNeeded();
		if (open) {
			sliderWrapper.setBackgroundColor(getResources().getColor(R.color.main_grid_slider_content_bg));
			menuGrid.setBackgroundColor(Color.TRANSPARENT);
			poweredBy.setVisibility(View.INVISIBLE);
			dot_container.setVisibility(View.INVISIBLE);
			// Clearing the animation stops the hint. Closing the drawer later only makes the view
			// visible again and does not restart the animation.
			drag2Start.clearAnimation();
			drag2Start.setVisibility(View.INVISIBLE);
			sliderHandle.setBackgroundDrawable(null);
		} else {
			sliderWrapper.setBackgroundColor(Color.TRANSPARENT);
			menuGrid.setBackgroundColor(getResources().getColor(R.color.main_grid_slider_content_bg));
			poweredBy.setVisibility(View.VISIBLE);
			dot_container.setVisibility(View.VISIBLE);
			drag2Start.setVisibility(View.VISIBLE);
			sliderHandle.setBackgroundResource(R.drawable.slider_handle_bg);
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// The handle rotates by 180 degrees on every call rather than to a fixed
					// angle. Its direction is right only while open and close events alternate.
					// withLayer exists from API level 16 on
					ViewPropertyAnimator rotation = sliderHandleImageView.animate().rotationBy(180);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						rotation.withLayer();
					}
					rotation.start();
					// The search box fades out while the drawer is open and back in when it
					// closes. Below HONEYCOMB_MR1, neither this fade nor the rotation happens.
					searchWrapper.animate().alpha(open ? 0 : 1).start();
				}
				// Runs on every API level and switches the pages to blurred backgrounds while the
				// drawer is open.
				mainScreenPagesAdapter.blurPages(open);
			}
		}, 20);
	}

	/**
	 * Supplies three plain views whose backgrounds are taken by position from BG_RESOURCES or
	 * BG_RESOURCES_BLUR, and reports page changes back to the activity.
	 */
	private class MainScreenPagesAdapter extends PagerAdapter {
		private final static int ITEMS_SIZE = 3;
		/**
		 * Selects which background set new pages get. It changes only through blurPages.
		 */
		private boolean blur = false;
		
		@Override
		public int getCount() {
			return ITEMS_SIZE;
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = new View(container.getContext());
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// position indexes the arrays directly, so both must hold ITEMS_SIZE entries. Position
			// 0 gets explore_bg_1 or explore_bg_1_blur.
			v.setBackgroundResource((blur ? BG_RESOURCES_BLUR : BG_RESOURCES)[position]);
			((ViewPager) container).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Runs after each pager update, so active_view follows the shown page: item 0 becomes
			// 1.
			active_view = viewPager.getCurrentItem() + 1;
			updateDot(true);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		public void blurPages(boolean blur) {
			// Rebuilds only on an actual change, so repeated open or close events do not recreate
			// the pages.
			if(this.blur != blur) {
				this.blur = blur;
				notifyDataSetChanged();
			}
		}
		
		// forces all pages to be recreated so the blur switch takes effect
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * The order matches pager positions 0 to 2, and both arrays need exactly ITEMS_SIZE entries.
	 */
	private static final int[] BG_RESOURCES = { R.drawable.explore_bg_1, R.drawable.explore_bg_2, R.drawable.explore_bg_3 };
	private static final int[] BG_RESOURCES_BLUR = { R.drawable.explore_bg_1_blur, R.drawable.explore_bg_2_blur,
		R.drawable.explore_bg_3_blur };

}
