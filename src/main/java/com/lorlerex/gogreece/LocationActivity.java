/*
 * Shows a location article as a cover flow of images with captions, plus a weather page on a view
 * flipper. The article JSON is requested by article id or by city id. JSONParser fills the
 * parallel lists of image ids and captions and replaces city_id, city_name and the other article
 * fields. The adapter holds the same image id list object, so whatever the parser leaves in it is
 * what the cover flow shows. Thumbnails are downloaded on a single-thread executor and written to
 * cache files, and the adapter rereads them from there. onCreate must read the extras before
 * either fetch, and applyFavorite runs again once the response has set city_id.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.City;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;
import pl.polidea.coverflow.CoverFlow;

public class LocationActivity extends CustomActivity
{
	/**
	 * Always the same length as image_captions: the parser adds one entry to each per image, and
	 * clears both together on failure. This list object is handed to the adapter, so clearing or
	 * adding here changes the cover flow directly.
	 */
	private ArrayList<Integer> image_ids = new ArrayList<Integer>();
	private ArrayList<String> image_captions = new ArrayList<String>();
	private CoverFlow coverflow = null;

	private Database db;
	private TextView text_description = null;
	private TextView text_title = null;
	private ViewFlipper flipper = null;
	private ImageIdsCoverflowAdapter adapter = null;
	/**
	 * Stays null until an article response with images arrives. It has one thread, so thumbnails
	 * download one at a time in the order they were requested.
	 */
	private ExecutorService executor;
	
	/**
	 * Bundle.getInt returns 0 for a missing extra, and 0 selects the lookup by city. The parsed
	 * response overwrites this value.
	 */
	private int article_id = 0;
	/**
	 * Starts from the extras and is replaced by the article's own city_id when the response is
	 * parsed. Favorites, weather, map and hotel lookups all read it.
	 */
	private int city_id = 0;
	private String city_name = "";
	private String from = "";
	private int article_type = 0;
	private boolean showExodus = false;
	private int last_selected = 0;
	private boolean autolocate = false;
	/**
	 * Is 1 while the cover flow page is shown and 2 after the weather page has been flipped in.
	 * onBackPressed and the weather button both read it to decide whether to flip back.
	 */
	private int active_view = 1;
	private boolean isFavorite = false;
	private Animation slide_in_bottom;
	private Animation slide_out_bottom;
	private Animation slide_out_top;
	private Animation slide_in_top;
	/**
	 * Created with the activity on the UI thread, so the delayed weather page load runs on that
	 * thread.
	 */
	private Handler webViewHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		extras = getIntent().getExtras();
		init();
		// A missing extra gives null, which is why the check against SliderMoreInfoActivity tests
		// for null first.
		from = extras.getString("com.lorlerex.gogreece.from");
		article_id = extras.getInt("com.lorlerex.gogreece.article_id");
		city_id = extras.getInt("com.lorlerex.gogreece.city_id");
		autolocate = extras.getBoolean("com.lorlerex.gogreece.autolocate");
		db = new Database(context);
		setContentView(R.layout.coverflow_location);
		slide_in_top = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		slide_out_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
		slide_in_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
		slide_out_top = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
		// The id is looked up by its resource name under the app package instead of through a
		// generated constant.
		coverflow = (CoverFlow) findViewById(getResources().getIdentifier("coverflow_location_coverflow", "id", 
				"com.lorlerex.gogreece"));
		text_description = (TextView) findViewById(R.id.coverflow_location_text_description);
		text_title = (TextView) findViewById(R.id.coverflow_location_text_title);
		flipper = (ViewFlipper) findViewById(R.id.coverflow_location_viewflipper);
		// Both fetches are asynchronous, so the lists are still empty when onResume first runs,
		// and no selection is restored at that point.
		if (article_id != 0)
		{
			fetchAndDisplayArticle();
		}
		else
		{
			fetchAndDisplayArticleByCity();
		}

		// The info button launches SliderMoreInfoActivity, so it is hidden when that activity
		// opened this one.
		if (from != null && from.equals(SliderMoreInfoActivity.class.getSimpleName()))
		{
			findViewById(R.id.coverflow_location_button_info).setVisibility(View.INVISIBLE);
		}
		setupListeners();
		// Uses the city_id from the extras. The response callback calls this again after the
		// parser has replaced city_id.
		applyFavorite();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The saved position is clamped to the list: with 5 images, a saved position of 7 becomes
		// 0.
		if (image_ids.size() != 0)
		{
			last_selected = preferences.loadInt("location_selected");
			if (last_selected >= image_ids.size()) last_selected = 0;
			coverflow.setSelection(last_selected);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The executor is null if no article response with images ever arrived.
		if (executor != null) executor.shutdown();
	}

	private void saveSelection(int position)
	{
		// Every location shares one preference key, which is why onResume clamps the loaded value.
		preferences.savePreference("location_selected", position);
	}
	
	private void applyFavorite()
	{
		if (db == null) db = new Database(context);
		// The constant 4 is also passed to deleteFavorite and to the Favorite constructor, so all
		// three must stay in step.
		isFavorite = db.isFavorite(4, city_id);
		ImageView image = (ImageView) findViewById(R.id.coverflow_location_button_favorite);
		if (isFavorite)
		{
			image.setImageResource(R.drawable.button_favorite_t);
		}
		else
		{
			image.setImageResource(R.drawable.button_favorite);
		}
	}

	@Override
	protected void setupListeners()
	{
		super.setupListeners();

		View v = findViewById(R.id.coverflow_location_button_location);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(context, PoisMapActivity3.class);
				intent.putExtra("com.lorlerex.gogreece.city_id", city_id);
				intent.putExtra("com.lorlerex.gogreece.autolocate", autolocate);
				startActivity(intent);
			}
		});

		v = findViewById(R.id.coverflow_location_button_info);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(context, SliderMoreInfoActivity.class);
				intent.putExtra("com.lorlerex.gogreece.mode", SliderMoreInfoActivity.ACTIVITY_MODE_TOP_AZ);
				// Sends the city id when it is known, and the article id otherwise.
				if (city_id != 0)
				{
					intent.putExtra("com.lorlerex.gogreece.city_id", city_id);
				}
				else
				{
					intent.putExtra("com.lorlerex.gogreece.article_id", article_id);
				}
				intent.putExtra("com.lorlerex.gogreece.from", LocationActivity.class.getSimpleName());
				startActivity(intent);
			}
		});

		v = findViewById(R.id.coverflow_image_weather);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				fetchAndDisplayWeather();
			}
		});

		v = findViewById(R.id.coverflow_image_hotels);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(context, HotelsActivity.class);
				// The hotels screen gets the city's English name from the database, looked up by
				// the current city_id.
				intent.putExtra("com.lorlerex.gogreece.cityName", db.getCity(city_id).getName_en());
				startActivity(intent);
			}
		});

		v = findViewById(R.id.coverflow_image_culture);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Opens the map for this city with a fixed filter and zoom level.
				Intent intent = new Intent(context, PoisMapActivity3.class);
				intent.putExtra("com.lorlerex.gogreece.city_id", city_id);
				intent.putExtra("com.lorlerex.gogreece.filter", 36);
				intent.putExtra("com.lorlerex.gogreece.zoom_level", 14);				
				startActivity(intent);
			}
		});
		
		v = findViewById(R.id.coverflow_location_button_favorite);
		v.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (db == null) db = new Database(context);
				// Toggles the stored state, then applyFavorite reads it back from the database, so
				// the icon and isFavorite always follow what is stored. city_name is empty until
				// an article has been parsed.
				if (isFavorite)
				{
					db.deleteFavorite(4, city_id);
					Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
				}
				else
				{
					db.saveFavorite(new Favorite(4, city_id, city_name));
					Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
				}
				applyFavorite();
			}
		});
	}

	private void fetchAndDisplayArticle()
	{
		String url = "http://deuterium.arx.gr/widgets/vgg/json.asp?action=article&id=" + article_id + "&lang=" + languageId;
		displayLoading(R.string.loading_data);
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject> ()
		{
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				// On a network error the loading dialog is closed and the activity finishes, since
				// there is nothing to show.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR)
				{
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				}
				else
				{
					if (json != null)
					{
						// Both lists are cleared before parsing so that a repeated response does
						// not append a second copy.
						image_ids.clear();
						image_captions.clear();
						try
						{
							JSONParser(json);
							// The adapter gets the very list the parser just filled, not a copy of
							// it.
							adapter = new ImageIdsCoverflowAdapter(context, image_ids);
							// the city id came with the article
							applyFavorite();
						}
						catch (Exception e)
						{
							Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
							finish(); 
						}
						executor = Executors.newFixedThreadPool(1);
						// Only the first thumbnail is queued here. The others are queued as the
						// cover flow selects them.
						if (image_ids.size() > 0)
						{
							enqueueForFetching(0, image_ids.get(0));
						}

						setupCoverFlow();

						if (image_captions.size() > 0)
						{
							text_description.setText(image_captions.get(0));
							text_description.setVisibility(View.VISIBLE);
						}

						text_title.setText(city_name);
						closeDialog();
					}
					else
					{
						Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();
						closeDialog();
						finish();
					}
				}
			}
		});
	}

	/**
	 * Unlike the lookup by article id, this path changes the flipper's pages to match the result
	 * and skips all cover flow setup when parsing fails.
	 */
	private void fetchAndDisplayArticleByCity()
	{
		String url = "http://deuterium.arx.gr/widgets/vgg/json.asp?action=article&city_id=" + city_id + "&lang=" + languageId;
		displayLoading(R.string.loading_data);
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject> ()
		{
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status)
			{
				if (status.getCode() == AjaxStatus.NETWORK_ERROR)
				{
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				}
				else
				{
					if (json != null)
					{
						image_ids.clear();
						image_captions.clear();
						try
						{
							JSONParser(json);
							// With no images, page 0 is removed and the title falls back to the
							// city's name from the database. A languageId of 1 picks getName_el;
							// any other value picks getName_en.
							if (image_ids.size() == 0)
							{
								// No article images: drop the coverflow page and show the city name only
								final City city = db.getCity(city_id);
								city_name = languageId == 1 ? city.getName_el() : city.getName_en();
								flipper.removeViewAt(0);
								findViewById(R.id.coverflow_location_button_info).setVisibility(View.INVISIBLE);
							}
							else
							{
								// With images, page 0 is kept, page 1 is removed, and the executor
								// is created before the first thumbnail is queued.
								flipper.removeViewAt(1);
								executor = Executors.newFixedThreadPool(1);
								enqueueForFetching(0, image_ids.get(0));
							}
							adapter = new ImageIdsCoverflowAdapter(context, image_ids);
							// The info button is also hidden for article type 5.
							if (article_type == 5)
								findViewById(R.id.coverflow_location_button_info).setVisibility(View.INVISIBLE);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();
							closeDialog();
							finish();
							// Returns so that the cover flow and title are not set up for a failed
							// parse.
							return;
						}

						setupCoverFlow();
						if (image_captions.size() > 0)
						{
							text_description.setText(image_captions.get(0));
							text_description.setVisibility(View.VISIBLE);
						}

						text_title.setText(city_name);

						// Looked up after the page removal, so the view may not be there. When it
						// is, its visibility follows the showexodus field of the article.
						View exodusView = findViewById(R.id.coverflow_image_goingout);
						if (exodusView != null)
						{
							if (showExodus)
								exodusView.setVisibility(View.VISIBLE);
							else
								exodusView.setVisibility(View.GONE);
						}

						closeDialog();
					}
					else
					{
						Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();
						closeDialog();
						finish();
					}
				}
			}

		});
	}

	/**
	 * Success is judged by the missing error key. getString throws when the key is absent, so the
	 * catch block is the normal path. When an error key is present the message is only logged and
	 * both lists stay empty.
	 */
	private void JSONParser(JSONObject json)
	{
		try
		{
			debug(json.toString(2));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			error("error: " + json.getString("error"));
		}
		catch (Exception e)
		{
			debug("no Error message found");
			JSONObject jo;
			try
			{
				jo = json.getJSONObject("article");
				city_id =  jo.getInt("city_id");
				city_name =  jo.getString("city_name");
				article_id =  jo.getInt("id");
				article_type =  jo.getInt("type");

				// Any nonzero value counts as true, so 2 sets showExodus as 1 does.
				int showExodusInt =  jo.getInt("showexodus");

				if(showExodusInt == 0)
				{
					showExodus = false;
				}
				else
				{
					showExodus = true;
				}

				JSONArray ja = jo.getJSONArray("images");

				for (int i = 0; i < ja.length(); i++)
				{
					jo = ja.getJSONObject(i);
					image_ids.add(jo.getInt("image_id"));
					String img_caption = jo.getString("img_caption");

					// org.json's getString turns a JSON null into the text "null", which is
					// replaced by an empty caption here.
					if (img_caption == null || img_caption.equals("null")) img_caption = ""; 
					image_captions.add(img_caption);
				}
			}
			catch (Exception e1)
			{
				// Fields assigned before the failing key keep their new values, but both lists are
				// emptied so they stay the same length.
				image_ids.clear();
				image_captions.clear();
				e1.printStackTrace();
				debug("No articles found");
			}
		}
	}


	/**
	 * Runs again whenever the weather page is flipped away. Each run reattaches the adapter and
	 * listeners and resets the selection to position 0. The negative spacing makes neighbouring
	 * images overlap.
	 */
	private void setupCoverFlow()
	{
		coverflow.setSpacing(-60);
		coverflow.setGravity(Gravity.BOTTOM);
		coverflow.setAdapter(adapter);
		coverflow.setSelection(0, true);

		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Saving the position lets onResume reselect it on return from the zoom view.
				saveSelection(position);

				ArrayList<String> image_urls = new ArrayList<String>();

				// The full-size URLs are built in the same order as the ids, so the position
				// passed along points at the tapped image.
				for (int i = 0; i < image_ids.size(); i++)
				{
					image_urls.add("http://deuterium.arx.gr/widgets/vgg/images/1000x667/image_" + image_ids.get(i) + ".jpg");
				}

				Intent intent = new Intent(context, PictureZoomActivity2.class);
				intent.putExtra("com.lorlerex.gogreece.image_ids", image_ids);
				intent.putExtra("com.lorlerex.gogreece.image_urls", image_urls);
				intent.putExtra("com.lorlerex.gogreece.type", PictureZoomActivity2.PICTURE_TYPE_IMAGE);
				intent.putExtra("com.lorlerex.gogreece.position", position);
				
				startActivity(intent);
			}
		});

		// Turns off selection callbacks while the items are flung, so only the item where the
		// fling stops gets its thumbnail queued.
		coverflow.setCallbackDuringFling(false);

		coverflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions beyond the caption list hide the text instead of showing a stale
				// caption.
				if (image_captions != null && image_captions.size() > position)
				{
					text_description.setText(image_captions.get(position));
					text_description.setVisibility(View.VISIBLE);			
				}
				else
				{
					text_description.setVisibility(View.GONE);
				}

				if (image_ids != null && image_ids.size() > position)
				{
					enqueueForFetching(position, image_ids.get(position));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});


		coverflow.setOnScrollListener(new CoverFlow.OnScrollListener()
		{
			@Override
			public void onScrollEvent(CoverFlow view)
			{
				// INVISIBLE keeps the layout space. The next selection callback makes the caption
				// visible again.
				text_description.setVisibility(View.INVISIBLE);
			}
		});
	}


	/**
	 * The cache file name is built the same way as in the adapter's createBitmap, e.g. image id 42
	 * gives image_42.jpg. Images already cached are not fetched again.
	 */
	private void enqueueForFetching(final int position, final int image_id)
	{
		final String filename = "image_" + image_id + ".jpg";
		if (DataCacher.pictureFileExists(context, filename) == false)
		{
			String url = "http://deuterium.arx.gr/widgets/vgg/images/400x300/" + filename;
			executor.execute(new BitmapFromUrl(url)
			{
				@Override
				public void callback()
				{
					try
					{
						// Order matters: the file is written first, then reloadBitmap makes the
						// adapter reread it, and only then is the view refreshed. The refresh is
						// posted with runOnUiThread. If anything fails, the exception is logged
						// and the placeholder stays.
						DataCacher.cacheBitmapToFile(context, filename, getBitmap());
						adapter.reloadBitmap(position);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								adapter.notifyDataSetChanged();
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		// While the weather page is shown, Back flips to the cover flow with the reverse
		// animations and rebuilds it instead of leaving the activity.
		if (active_view == 2)
		{
			flipper.setInAnimation(slide_in_bottom);
			flipper.setOutAnimation(slide_out_top);
			flipper.showPrevious();
			active_view = 1;
			setupCoverFlow();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Supplies one bitmap per position, read from the cached file or, until the download finishes,
	 * the loading placeholder. The initial empty list is replaced by the caller's list in the
	 * constructor.
	 */
	private class ImageIdsCoverflowAdapter extends AbstractCoverFlowImageAdapter
	{
		private ArrayList<Integer> image_ids = new ArrayList<Integer>();
		private Context context;

		public ImageIdsCoverflowAdapter(Context context, ArrayList<Integer> image_ids)
		{
			this.context = context;
			this.image_ids = image_ids;
		}

		@Override
		public int getCount()
		{
			return image_ids.size();
		}

		@Override
		protected Bitmap createBitmap(int position)
		{
			Bitmap bitmap = null;
			// A position outside the list returns null.
			if (image_ids != null && image_ids.size() > position)
			{
				String filename = "image_" + image_ids.get(position) + ".jpg";
				// If the cached file cannot be read, the code falls through to the placeholder.
				if (DataCacher.pictureFileExists(context, filename))
				{
					try
					{
						FileInputStream fis = new FileInputStream(context.getFileStreamPath(filename));
						bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
						fis.close();
						return bitmap;
					}
					catch (Exception e)
					{
						debug("error reading " + filename);
						e.printStackTrace();
					}
				}

				// Placeholder until the image has been downloaded
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_400x300);
			}
			return bitmap;
		}
	}
	
	/**
	 * The weather button works as a toggle. When the weather page is showing it flips back like
	 * Back does; otherwise it requests this city's weather, without a language parameter.
	 */
	private void fetchAndDisplayWeather()
	{
		if (active_view == 2)
		{
			flipper.setInAnimation(slide_in_bottom);
			flipper.setOutAnimation(slide_out_top);
			flipper.showPrevious();
			active_view = 1;
			setupCoverFlow();
		}
		else
		{
			if (!isOnline())
			{
				Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();	
			}
			else
			{
				if (db == null) db = new Database(context);
				String url = "http://deuterium.arx.gr/widgets/vgg/json.asp?action=weather&city_id=" + city_id;
				displayLoading(getString(R.string.loading_data));
				AQuery aq = new AQuery(this);
				AQUtility.setDebug(false);
				debug("Downloading : " + url);
				aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject> ()
				{
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status)
					{
						// The loading dialog is closed first, whatever the outcome.
						closeDialog();
						if (status.getCode() == AjaxStatus.NETWORK_ERROR)
						{
							Toast.makeText(context, R.string.network_error , Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (json != null)
							{
								try
								{
									// With null as the default, any error key at all means no
									// weather data is shown.
									String error = json.optString("error", null);
									if (error != null)
									{
										LocationActivity.this.error("error: " + json.getString("error"));
										Toast.makeText(context, getString(R.string.no_weather_data), Toast.LENGTH_SHORT).show();	
									}
									else
									{
										debug("No error from json ");
										final String weather = json.optString("weather", null);
										// When the weather field is missing, nothing is shown and
										// the cover flow page stays.
										if (weather != null)
										{
											debug("Got weather : \n" + weather);
											final View view = findViewById(R.id.location_weather_layout);
											final WebView webView = (WebView) findViewById(R.id.location_weather_webview);
											webView.clearView();
											webView.setBackgroundColor(Color.TRANSPARENT);
											// The listener is set on the shared slide-in animation
											// and cleared in onAnimationEnd, so it fires only once
											// for this flip. The layout is made visible at the end
											// of the slide, and the HTML is loaded 700 ms after
											// that.
											slide_in_top.setAnimationListener(new Animation.AnimationListener()
											{
												@Override
												public void onAnimationStart(Animation animation)
												{
													debug("Start of animation ," + System.currentTimeMillis());
												}
												@Override
												public void onAnimationRepeat(Animation animation) {}
												@Override
												public void onAnimationEnd(Animation animation)
												{
													slide_in_top.setAnimationListener(null);
													
													view.setVisibility(View.VISIBLE);
													// Load the page only after the slide-in has settled
													webViewHandler.postDelayed(new Runnable()
													{
														@Override
														public void run()
														{
															debug("loadData ," + System.currentTimeMillis());
															webView.loadData(weather, "text/html", "UTF-8");
														}
													}, 700);
													debug("End of animation ," + System.currentTimeMillis());
													
												}
												
											});
											// The animations must be set before showNext for this
											// flip to use them. Setting active_view to 2 makes the
											// next tap or Back flip back.
											flipper.setInAnimation(slide_in_top);
											flipper.setOutAnimation(slide_out_bottom);
											flipper.showNext();
											active_view = 2;
										}
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();	
								}
							}
							else
							{
								Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();	
							}
						}
					}
				});

			}
		}
	}

}
