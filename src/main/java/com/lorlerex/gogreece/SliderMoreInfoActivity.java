/*
 * Shows one Top A-Z, history or taste article with a thumbnail gallery and a favorite toggle.
 * onCreate reads the mode and ids from the intent extras and maps the mode to an article type for
 * fetchAndDisplayArticle, which requests the JSON asynchronously. The response callback runs
 * JSONParser, which fills the shared fields (article_id, city_name, city_id, body, title,
 * image_ids), and then builds the gallery, text and favorite icon. The single-thread executor is
 * created in that callback just before the adapter is attached, so the adapter's thumbnail
 * downloads always find it. applyFavorite runs again after parsing because article_id may only
 * become known from the response.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;
import com.lorlerex.gogreece.widgets.PatchedTextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ACTIVITY_MODE values arrive in the "mode" extra, while the ARTICLE_TYPE values are sent as
 * the request's type; onCreate maps between them, so for example HISTORY mode 2 requests type 4.
 */
public class SliderMoreInfoActivity extends CustomActivity {
	public static final int ACTIVITY_MODE_TOP_AZ = 1;
	public static final int ACTIVITY_MODE_HISTORY = 2;
	public static final int ACTIVITY_MODE_TASTE = 3;
	
	private static final int ARTICLE_TYPE_TOP_AZ = 2;
	private static final int ARTICLE_TYPE_TASTE = 3;
	private static final int ARTICLE_TYPE_HISTORY = 4;
	
	private TextView text_title = null;
	private PatchedTextView text_info = null;
	private Gallery gallery = null;
	/**
	 * JSONParser fills this list, the adapter receives the same instance and the gallery click
	 * listener reads it, so all three see the same order.
	 */
	private ArrayList<Integer> image_ids = new ArrayList<Integer>();
	private ImageIdsGalleryAdapter adapter = null;
	/**
	 * Created once per successful response and shut down in onDestroy; it stays null until a
	 * response arrives.
	 */
	private ExecutorService executor;
	/**
	 * Holds the caller's simple class name, or null when the extra is absent; a value naming
	 * LocationActivity hides the location button.
	 */
	private String from = "";
	private int mode = 0;
	private int article_id = 0;
	private int city_id = 0;
	private String city_name = "";
	private String article_body = "";
	private String article_title = "";
	/**
	 * Cached by applyFavorite; the favorite button reads it to choose between delete and save.
	 */
	private boolean isFavorite = false;
	private Database db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		extras = getIntent().getExtras();
		
		from = extras.getString("com.lorlerex.gogreece.from");
		mode = extras.getInt("com.lorlerex.gogreece.mode");
		article_id = extras.getInt("com.lorlerex.gogreece.article_id");
		city_id = extras.getInt("com.lorlerex.gogreece.city_id");
		
		init();
		setContentView(R.layout.slider_more_info);
		
		TextView activity_title = (TextView) findViewById(R.id.header_text_activity_title);
		text_title = (TextView) findViewById(R.id.slider_more_info_title);
		text_info = (PatchedTextView) findViewById(R.id.slider_more_info_text);
		gallery = (Gallery) findViewById(R.id.gallery);
		
		// A missing "mode" extra reads as 0, which matches no case, so no fetch is started and the
		// layout's own title text stays.
		switch(mode) {
			case ACTIVITY_MODE_TOP_AZ :
				activity_title.setText(getString(R.string.top_az));
				fetchAndDisplayArticle(ARTICLE_TYPE_TOP_AZ);
				break;
			case ACTIVITY_MODE_HISTORY : 
				activity_title.setText(getString(R.string.history));
				fetchAndDisplayArticle(ARTICLE_TYPE_HISTORY);
				break;
			case ACTIVITY_MODE_TASTE :
				activity_title.setText(getString(R.string.taste));
				// Taste articles never show the location button.
				View v = findViewById(R.id.slider_more_info_button_location);
				v.setVisibility(View.GONE);
				fetchAndDisplayArticle(ARTICLE_TYPE_TASTE);
				break;
		}
		
		if (from != null) {
			if (from.equals(LocationActivity.class.getSimpleName())) {
				View v = findViewById(R.id.slider_more_info_button_location);
				v.setVisibility(View.GONE);
			}
		}
		
		setupListeners();
		// At this point article_id is the intent's value, which is 0 when only a city_id was
		// passed, so the icon is checked again after parsing.
		applyFavorite();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown lets a running thumbnail download finish but accepts no new tasks; the null
		// check covers leaving before any response arrived.
		if (executor != null) executor.shutdown();
	}
	
	/**
	 * Method: fetchAndDisplayArticle
	 * 1. Show progress dialog
	 * 2.   Get the JSON file
	 * 3.   Parse the article and its image ids
	 * 4.   Display the results
	 * 5. Hide progress dialog
	 */
	private void fetchAndDisplayArticle(int type) {
		String url = "";
		
		// A known article is requested by id and type; otherwise the article is looked up by
		// city_id and no type is sent.
		if (article_id != 0) {
			url = "http://content-server.example/widgets/vgg/json.asp?action=article&id=" + article_id + "&lang=" + languageId + "&body=1&type=" + type;
		} else {
			url = "http://content-server.example/widgets/vgg/json.asp?action=article&city_id=" + city_id + "&body=1&lang=" + languageId;
		}
		
		debug("URL : " + url);
		
		displayLoading(getString(R.string.loading_data));
		
		AQuery aq = new AQuery(this);
		
		// Disable AQuery debug logging
		AQUtility.setDebug(false);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
				// A network failure closes the dialog and ends the activity without touching the
				// views.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
		    		Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
		    		
		    		closeDialog();
		    		
		    		finish();
		    	}
		        else if (json != null){
		        	image_ids.clear();
		        	
		        	try {
		        		JSONParser(json);
		        		
		        		// The adapter wraps the same image_ids list that JSONParser just filled.
		        		adapter = new ImageIdsGalleryAdapter(context, image_ids);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		Toast.makeText(context, R.string.error_loading_articles, Toast.LENGTH_SHORT).show();
		        		
		        		closeDialog();
		        		
		        		finish();
		        	}
		        	
		        	executor = Executors.newFixedThreadPool(1);
		        	
		        	gallery.setAdapter(adapter);
		        	// With one image the gallery starts at index 0; with three images it starts at
		        	// index 1, so the centred item has a neighbour on each side.
		        	gallery.setSelection((image_ids.size() == 1) ? 0 : 1); // Start on the second image when there is more than one
		        	
		        	// Taste mode has no case here; its title is set a few lines below.
		        	switch(mode) {
		        		case ACTIVITY_MODE_TOP_AZ :
		        			text_title.setText(city_name);
		        			break;
		        		case ACTIVITY_MODE_HISTORY:
		        			text_title.setText(article_title);
		        			findViewById(R.id.slider_more_info_button_location).setVisibility(View.INVISIBLE);
		        			break;
		        	}

		        	// The body is HTML whose backslashes JSONParser has already removed;
		        	// LinkMovementMethod makes its links tappable.
		        	Spanned spanned = Html.fromHtml(article_body);
		        	text_info.setText(spanned);
		        	text_info.setMovementMethod(LinkMovementMethod.getInstance());
		        	text_info.setLinkTextColor(Color.YELLOW);
		        	
		        	// Matches 3–5 digits, an optional space or dash, then 5–7 digits, so "210
		        	// 1234567" and "2101234567" both match; Linkify builds each link by putting
		        	// phone_link in front of the matched text.
		        	Pattern phone_numbers = Pattern.compile("[0-9]{3,5}[\\s\\-]?[0-9]{5,7}");
		        	String phone_link = "tel:+30";
		        	
		        	Linkify.addLinks(text_info, phone_numbers, phone_link);
		        	
		        	// Top A-Z keeps the city name set above
		        	if (mode != ACTIVITY_MODE_TOP_AZ) text_title.setText(article_title);
		        	// the article id is known now, also when only the city was given
		        	applyFavorite();
		        	
		        	closeDialog();
		        } else {
		        	Toast.makeText(context, R.string.error_loading_articles, Toast.LENGTH_SHORT).show();
		        	
		        	closeDialog();
		        	
		        	finish();
		        }
		    }
		});
	}
	
	/**
	 * When the response has an "error" key, its message goes to error() and nothing is parsed, so
	 * the fields keep their old values. Otherwise the article fields are read, and a missing field
	 * clears image_ids and rethrows as a RuntimeException for the callback's catch.
	 */
	protected void JSONParser(JSONObject json) {
		try {
		    // toString(2) pretty-prints with an indent of two and can throw, so it has its own try
		    // and logging can never stop the parse.
		    debug(json.toString(2));
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		try {
			// getString throws when the key is absent, so the catch branch below is the normal
			// path.
			String error = json.getString("error");
			error(error);
		} catch (Exception e) {
			debug("No Error message found");
			
			try {
				image_ids.clear();
				
				JSONObject jo = json.getJSONObject("article");
				
				debug("id added: " + jo.getInt("id"));
				
				article_id = jo.getInt("id");
				city_name = jo.getString("city_name");
				city_id = jo.getInt("city_id");
				// The regex matches one literal backslash, so every backslash is removed; for
				// example a\"b becomes a"b.
				article_body = jo.getString("body").replaceAll("\\\\", "");
				article_title = jo.getString("title");
				
				JSONArray ja = jo.getJSONArray("images");
				
				// Each image entry must hold an integer "image_id", and the array order becomes
				// the gallery order.
				for (int j = 0; j < ja.length(); j++) {
					JSONObject jo1 = ja.getJSONObject(j);
					
					image_ids.add(jo1.getInt("image_id")); 
				}
				
				debug("total images: " + image_ids.size());
			} catch (Exception e1) {
				image_ids.clear();
				
				e1.printStackTrace();
				
				debug("No entries found");
				// the caller shows the error
				throw new RuntimeException(e1);
			}
		}
	}
	
	@Override
	protected void setupListeners() {
		super.setupListeners();
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The full-size URLs are built in image_ids order, so the clicked position indexes
				// both lists passed to the zoom screen.
				ArrayList<String> image_urls = new ArrayList<String>();
				
				for (int i = 0; i < image_ids.size(); i++) {
					image_urls.add("http://content-server.example/widgets/vgg/images/1000x667/image_" + image_ids.get(i) + ".jpg");
				}
				
				Intent intent = new Intent(context, PictureZoomActivity2.class);
				intent.putExtra("com.lorlerex.gogreece.image_urls", image_urls);
				intent.putExtra("com.lorlerex.gogreece.image_ids", image_ids);
				intent.putExtra("com.lorlerex.gogreece.prefix", 0);
				intent.putExtra("com.lorlerex.gogreece.position", position);
				startActivity(intent);
			}
		});
		
		View v = findViewById(R.id.slider_more_info_button_location);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the city's location screen with autolocate false and this class's simple
				// name as "from".
				Intent intent = new Intent(context, LocationActivity.class);
				intent.putExtra("com.lorlerex.gogreece.city_id", city_id);
				intent.putExtra("com.lorlerex.gogreece.from", SliderMoreInfoActivity.class.getSimpleName());
				intent.putExtra("com.lorlerex.gogreece.autolocate", false);
				
				startActivity(intent);
			}
		});
		
		v = findViewById(R.id.slider_more_info_button_favorite);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These type codes must match the ones in applyFavorite, or a saved favorite is
				// not found again; Top A-Z saves the city name as its description, and the other
				// modes save the title.
				int articleType = 0;
				String itemDescription = null;
				
				switch(mode) {
    				case ACTIVITY_MODE_TOP_AZ :
    					articleType = 8;
    					itemDescription = city_name;
    					break;
    				case ACTIVITY_MODE_HISTORY:
    					articleType = 7;
    					itemDescription = article_title;
    					break;
    				case ACTIVITY_MODE_TASTE:
    					articleType = 9;
    					itemDescription = article_title;
    					break;
    			}
				
				if (db == null) {
					db = new Database(context);
				}
				
				// Toggles from the cached isFavorite; the applyFavorite call afterwards reads the
				// database again and swaps the icon.
				if (isFavorite) {
					db.deleteFavorite(articleType, article_id);
					
					Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
				} else {
					db.saveFavorite(new Favorite(articleType, article_id, itemDescription));
					
					Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
				}
				
				// Re-apply favorite
				applyFavorite();
			}
		});
	}
	
	/**
	 * Maps the mode to the same favorite type codes as the favorite button, asks the database
	 * about (type, article_id) and shows the matching icon; an unknown mode queries type 0.
	 */
	private void applyFavorite() {
		if (db == null) {
			db = new Database(context);
		}
		
		int articleType = 0;
		
		switch(mode) {
			case ACTIVITY_MODE_TOP_AZ :
				articleType = 8;
				break;
			case ACTIVITY_MODE_HISTORY:
				articleType = 7;
				break;
			case ACTIVITY_MODE_TASTE:
				articleType = 9;
				break;
		}
		
		isFavorite = db.isFavorite(articleType, article_id);
		
		ImageView image = (ImageView) findViewById(R.id.slider_more_info_button_favorite);
		
		if (isFavorite) {
			image.setImageResource(R.drawable.button_favorite_t);
		} else {
			image.setImageResource(R.drawable.button_favorite);
		}
	}
	
	/**
	 * Supplies one gallery item per image id, with the position as the item id; thumbnails come
	 * from the app's private files or are downloaded first.
	 */
	private class ImageIdsGalleryAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Integer> image_ids = new ArrayList<Integer>();
		private SparseArray<ImageView> imageviews = new SparseArray<ImageView>();
		
		public ImageIdsGalleryAdapter(Context context, ArrayList<Integer> image_ids) {
			this.context = context;
			this.image_ids = image_ids;
		}
		
		@Override
		public int getCount() {
			return image_ids.size();
		}

		@Override
		public Object getItem(int position) {
			return image_ids.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.slidermoreinfo_gallery_image, null);
			
			final ImageView fiv = (ImageView) convertView.findViewById(R.id.image_content);
			// Remote and local names differ; image id 17 downloads image_17.jpg from the
			// small-size folder and is stored as image_17_small.jpg.
			String filename = "image_" + image_ids.get(position) + ".jpg";
			final String local_filename = "image_" + image_ids.get(position) + "_small.jpg";
			
			// A cached thumbnail is decoded on the UI thread straight from its file descriptor; a
			// read failure is only logged, and the view is left as it was.
			if (DataCacher.pictureFileExists(context, local_filename)) {			
				try {
					FileInputStream fis = new FileInputStream(context.getFileStreamPath(local_filename));
					fiv.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
					fis.close();
				} catch (Exception e) {
					error("error loading picture");
				}
			} else {
				String url = "http://content-server.example/widgets/vgg/images/130x98/" + filename;
				// Downloads run one at a time on the single worker thread. The callback moves to
				// the UI thread, writes the bitmap to the cache file and then shows the copy
				// decoded from that file. Any exception is swallowed, so the view keeps its
				// previous image.
				executor.execute(new BitmapFromUrl(url) {
					@Override
					public void callback() {
						runOnUiThread(new Runnable(){
							public void run() {
								// Save the bitmap into a file
								try {
									DataCacher.cacheBitmapToFile(ImageIdsGalleryAdapter.this.context, local_filename, getBitmap());
									
									FileInputStream fis = new FileInputStream(ImageIdsGalleryAdapter.this.context.getFileStreamPath(local_filename));
									fiv.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
									
									fis.close();
								} catch (Exception e) {
								}
							}
						});
					}
				});
			}
			
			imageviews.append(position, fiv);
			
			return convertView;
		}
	}
}
