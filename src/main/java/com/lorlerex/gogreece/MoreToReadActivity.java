/*
 * Shows a three-level reading browser in one activity, where the level extra picks the layout.
 * Level 1 offers fixed category buttons, level 2 loads a category's subcategories, main text and
 * article list into a swipeable ViewFlipper, and level 3 loads a single article. Levels 2 and 3
 * fetch JSON asynchronously through fetchData, whose callback runs JSONParser to fill the shared
 * fields, then setupViews to fill or remove pages, which finally calls setupListeners. Navigation
 * starts a new instance of this activity with the next level and an id in the extras. Favorites
 * for levels 2 and 3 are read and toggled through Database, and applyFavorite keeps the star icon
 * in line with the stored state.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.Article;
import com.lorlerex.gogreece.classes.Category;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreToReadActivity extends CustomActivity {
	
	/**
	 * Selects which request URL fetchData builds and which branch JSONParser and setupViews take;
	 * level 2 uses the category type, level 3 the article type.
	 */
	private static final int DATA_TYPE_CATEGORY = 1;
	private static final int DATA_TYPE_ARTICLE = 2;
	
	/**
	 * Depth of this screen, read from the intent extras; it picks the layout, which listeners are
	 * attached and which favorite type is stored.
	 */
	private int category_level = 1;
	private Category category;
	/**
	 * Stays null until a reply holds a parsable main or article object; setupViews and the
	 * favorite handler check for null before using it.
	 */
	private Article main_article = null;
	private ArrayList<Category> subcategories = new ArrayList<Category>();
	private ArrayList<Article> articles = new ArrayList<Article>();
	private ViewFlipper view_flipper;
	private Database db;
		
	private boolean isFavorite = false;
	private ImageView dot_container;
	/**
	 * One entry per flipper page (0 subcategory list, 1 main text, 2 article list): views marks
	 * pages that were filled, removed marks pages taken out of the flipper, so after setupViews
	 * exactly one of the two is set for each page.
	 */
	private boolean[] views = new boolean[3];
	private boolean[] removed = new boolean[3];
	/**
	 * Number of pages left in the flipper, from 0 to 3; it goes into the dot image name and is the
	 * wrap limit for active_view.
	 */
	private int total_views = 0;
	/**
	 * One-based position of the shown flipper page, starting at the first page that was kept;
	 * onFling wraps it between 1 and total_views.
	 */
	private int active_view = 1;
	/**
	 * Level-3 article id from the extras; applyFavorite uses it because main_article is not loaded
	 * yet when onCreate checks the favorite state.
	 */
	private int article_id;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Assigned first so that everything after, including the click listeners and the fetch
		// callback, can use context and extras.
		context = getApplicationContext();
		extras = getIntent().getExtras();
		
		init();
		
		category_level = extras.getInt("com.lorlerex.gogreece.category_level", 1);
		
		// Level 1 has no data to wait for, so its listeners are attached at once; levels 2 and 3
		// attach them from setupViews after the reply, because they depend on which pages survived
		// and on the loaded data.
		switch(category_level) {
		case 1:
			setContentView(R.layout.more_to_read);
			setupListeners();
			break;
		case 2:
			setContentView(R.layout.more_to_read2);
			view_flipper = (ViewFlipper) findViewById(R.id.moretoread2_viewflipper);
			dot_container = (ImageView) findViewById(R.id.moretoread2_image_flipper);
			// Only the id is known here; the name is filled in from the reply's current object by
			// JSONParser.
			category = new Category();
			category.setID(extras.getInt("com.lorlerex.gogreece.category_id"));
			fetchData(DATA_TYPE_CATEGORY, category.getID());
			break;
		case 3:
			setContentView(R.layout.more_to_read3);
			article_id = extras.getInt("com.lorlerex.gogreece.article_id");
			fetchData(DATA_TYPE_ARTICLE, article_id);
			break;
		}
		
		// Runs before any reply arrives and works from the category id or article_id alone, so the
		// star is correct even while loading.
		applyFavorite();
	}
	
	
	@Override
	protected void setupListeners() {
		
		super.setupListeners();
		View v;
		
		// Called once per screen: from onCreate for level 1, otherwise from setupViews after the
		// reply was processed.
		switch(category_level) {
		case 1:
			// Each button opens a new level-2 screen for a fixed category id.
			v = findViewById(R.id.moretoread_button_greece);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MoreToReadActivity.class);
					intent.putExtra("com.lorlerex.gogreece.category_level", 2);
					intent.putExtra("com.lorlerex.gogreece.category_id", 9);
					startActivity(intent);
				}
			});
			
			v = findViewById(R.id.moretoread_button_highlights);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MoreToReadActivity.class);
					intent.putExtra("com.lorlerex.gogreece.category_level", 2);
					intent.putExtra("com.lorlerex.gogreece.category_id", 149);
					startActivity(intent);
				}
			});
			
			v = findViewById(R.id.moretoread_button_enjoy);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MoreToReadActivity.class);
					intent.putExtra("com.lorlerex.gogreece.category_level", 2);
					intent.putExtra("com.lorlerex.gogreece.category_id", 71);
					startActivity(intent);
				}
			});
			
			v = findViewById(R.id.moretoread_button_explore);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MoreToReadActivity.class);
					intent.putExtra("com.lorlerex.gogreece.category_level", 2);
					intent.putExtra("com.lorlerex.gogreece.category_id", 16);
					startActivity(intent);
				}
			});
			break;
		case 2:
			// One detector serves all pages, so a horizontal fling on either list or on the text
			// scroller flips the ViewFlipper through MyGestureListener.
			final GestureDetector gesture_detector = new GestureDetector(new MyGestureListener());
			View.OnTouchListener gesture_listener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gesture_detector.onTouchEvent(event);
				}
			};
			
			// Pages removed in setupViews are no longer in the view tree, so findViewById would
			// find nothing for them; the removed flags skip those pages.
			if(!removed[0]) findViewById(R.id.moretoread2_viewflipper_list1).setOnTouchListener(gesture_listener);
			if(!removed[1]) findViewById(R.id.moretoread2_viewflipper_textview_scroller).setOnTouchListener(gesture_listener);
			if(!removed[2]) findViewById(R.id.moretoread2_viewflipper_list2).setOnTouchListener(gesture_listener);
			break;
		}
		
		
		
		// The favorite star exists only on levels 2 and 3; type 2 marks a category favorite and
		// type 3 an article favorite, the same types applyFavorite queries.
		if(category_level != 1) {
			v = findViewById(R.id.moretoread_image_favorite);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int type = 0;
					String name = "";
					int id = 0;
					switch(category_level) {
					case 2:
						type = 2;
						name = category.getName();
						id = category.getID();
						break;
					case 3:
						// no article came with the reply
						if (main_article == null) return;
						type = 3;
						name = main_article.getTitle();
						id = main_article.getId();
						break;
					}
					// Toggles the stored state, then applyFavorite reads it back from the database
					// to update isFavorite and the icon instead of flipping the flag locally.
					if(isFavorite) {
						db.deleteFavorite(type, id);
						Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
					} else {
						db.saveFavorite(new Favorite(type, id, name));
						Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
					}
					applyFavorite();
				}
			});
		}
	}
	
	
	/**
	 * onCreate calls this before any favorite handler is attached, so db is already created when a
	 * tap reaches deleteFavorite or saveFavorite.
	 */
	private void applyFavorite() {
		if(category_level != 1) {
			if(db == null) db = new Database(context);
			switch(category_level) {
			case 2:
				isFavorite = db.isFavorite(2, category.getID());
				break;
			case 3:
				isFavorite = db.isFavorite(3, article_id);
				break;
			}
			ImageView image = (ImageView) findViewById(R.id.moretoread_image_favorite);
			// The filled star is shown for a stored favorite, the _t drawable otherwise.
			if(isFavorite) image.setImageResource(R.drawable.pois_popup_favorites);
			else image.setImageResource(R.drawable.pois_popup_favorites_t);
		}
	}
	
	
	/**
	 * Builds the request URL from the data type, the languageId field and the id; for example an
	 * article request for id 42 ends in action=article, the language and id=42.
	 */
	private void fetchData(int data_type, int id) {
		String url = "";
		
		switch(data_type) {
		case DATA_TYPE_CATEGORY:
			url = "http://content.example/widgets/vgg/json.asp?action=category&lang=" + languageId + "&id=" + id;
			break;
		case DATA_TYPE_ARTICLE:
			url = "http://content.example/widgets/vgg/json.asp?action=article&lang=" + languageId + "&id=" + id;
			break;
		}
		
		// The loading dialog stays up until one of the callback's branches closes it.
		displayLoading(getString(R.string.loading_data));
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		
		debug("Fetch url : "+url);
		
		// The callback runs when the reply arrives; a network error or a null JSON result closes
		// the dialog, shows a toast and finishes the activity, and only a JSON reply goes on to
		// fill fields and build views.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				if(status.getCode() == AjaxStatus.NETWORK_ERROR) {
					closeDialog();
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				if(json != null){
					// Parsing must finish before setupViews, which reads subcategories,
					// main_article and articles.
					JSONParser(data_type, json);
					setupViews(data_type);
			        closeDialog();
				} else {
					closeDialog();
					Toast.makeText(aq.getContext(), "Error:" + status.getMessage(), Toast.LENGTH_LONG).show();
					error("Error:" + status.getCode());
					finish();
				}
			}
		});
	}
	
	
	private void setupViews(int data_type) {
		
		switch(data_type) {
		case DATA_TYPE_CATEGORY:
			
			// Pages are handled in flipper order 0, 1, 2, and each missing page is removed at
			// once, so a later page's index is its original index minus the number of pages
			// already removed.
			if(!subcategories.isEmpty()) {
				createSubcategoriesList();
				views[0] = true;
				total_views++;
				debug("subcat-list added");
			} else {
				removed[0] = true;
				view_flipper.removeViewAt(0);
			}
			
			debug("done with subcategories");
			
			if(main_article != null) {
				createMainArticleView();
				views[1] = true;
				total_views++;
				debug("main-webview added");
			} else {
				removed[1] = true;
				// If the subcategory page is already gone, the main page has shifted to index 0;
				// otherwise it is still at 1.
				if(removed[0]) view_flipper.removeViewAt(0);
				else view_flipper.removeViewAt(1);
			}
			
			debug("done with main");
			
			if(!articles.isEmpty()) {
				createArticlesList();
				views[2] = true;
				total_views++;
				debug("article-list added");
			} else {
				removed[2] = true;
				// The article page's index is the count of earlier pages still present: with no
				// subcategories but a main text it sits at 1, with neither at 0, with both at 2.
				if(removed[0]) {
					if(removed[1]) view_flipper.removeViewAt(0);
					else view_flipper.removeViewAt(1);
				}
				else if(removed[1]) view_flipper.removeViewAt(1);
				else view_flipper.removeViewAt(2);
			}
			
			debug("done with article list");
			
			// With two or more pages the dot image for page 1 is shown, for example flipper_3_1
			// for three pages; with one page or none the layout's own image stays.
			if(total_views > 1) {
				int image_id = getResources().getIdentifier("flipper_" + total_views + "_1", "drawable", "com.lorlerex.gogreece");
				dot_container.setImageDrawable(getResources().getDrawable(image_id));
			}
			
			TextView txt_category = (TextView) findViewById(R.id.moretoread2_text_category_name);
			txt_category.setText(category.getName());
			break;
			
		case DATA_TYPE_ARTICLE:
			
			if(main_article != null) {
				// The body is prefixed with a charset meta tag and turned into styled text with
				// Html.fromHtml, as createMainArticleView does for level 2.
				String meta = "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">";
				TextView tv = (TextView) findViewById(R.id.moretoread3_text_body);
				tv.setText(Html.fromHtml(meta + main_article.getBody()));
				TextView tv1 = (TextView) findViewById(R.id.moretoread3_text_title);
				tv1.setText(main_article.getTitle());
			}
			break;			
		}
		
		// Listeners are attached only now, after the removed flags are final.
		setupListeners();
	}
	
	
	/**
	 * Fills the shared fields from the reply; each section sits in its own try, so a missing or
	 * malformed section empties only that part.
	 */
	private void JSONParser(int data_type, JSONObject json) {
		
		switch(data_type) {
		case DATA_TYPE_CATEGORY:
			
			try {
				debug(json.toString(2));
			} catch(Exception e) { e.printStackTrace(); }
			
			// An error key in a category reply is logged and the whole reply is skipped, because
			// the sections are parsed only inside the catch that runs when error is absent.
			try {
				String error = json.getString("error");
				error(error);
			}
			catch(Exception e) {
				
				debug("No Error message found");
				
				try {
					JSONObject jo = json.getJSONObject("current");
					category.setName(jo.getString("name"));
				} catch(Exception e1) { debug("No current category data found"); }
				
				try {
					JSONObject jo = json.getJSONObject("main");
					// The category's main article gets only an id and a body; its title stays
					// unset.
					main_article = new Article();
					main_article.setId(jo.getInt("id"));
					main_article.setBody(jo.getString("body"));
				} catch(Exception e1) { main_article = null; debug("No main article data found"); }
				
				try {
					// If any item fails, the list is cleared rather than kept partly filled, so
					// setupViews removes the whole page.
					JSONArray ja = json.getJSONArray("subcategories");
					for(int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						Category category = new Category();
						category.setID(jo.getInt("id"));
						category.setName(jo.getString("name"));
						subcategories.add(category);
					}
				} catch(Exception e1) { subcategories.clear(); debug("No subcategories found"); }
				
				try {
					// Same rule as for subcategories: one bad item, such as one without a body,
					// empties the whole article list.
					JSONArray ja = json.getJSONArray("articles");
					for(int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						Article article = new Article();
						article.setId(jo.getInt("id"));
						article.setTitle(jo.getString("title"));
						article.setBody(jo.getString("body"));
						articles.add(article);
					}
				} catch(Exception e1) { articles.clear(); debug("No articles found"); }
			}
			break;
			
		case DATA_TYPE_ARTICLE:
			
			try {
				debug(json.toString(2));
			} catch(Exception e) { e.printStackTrace(); }
			
			// Unlike the category case, an error key here is only logged and the article object is
			// still parsed.
			try {
				String error = json.getString("error");
				error(error);
			}
			catch(Exception e) { debug("No Error message found"); }		
			
			// On any missing field main_article is reset to null, so setupViews shows nothing
			// instead of a half-filled article and the favorite handler ignores taps.
			try {
				JSONObject jo = json.getJSONObject("article");
				main_article = new Article();
				main_article.setId(jo.getInt("id"));
				main_article.setTitle(jo.getString("title"));
				main_article.setBody(jo.getString("body"));
				
				debug("main article parsed successfully");
				
			} catch(Exception e) {
				main_article = null;
				e.printStackTrace();
				debug("No article data found");
			}
			break;
		}
	}
	
	
	/**
	 * Called only when main_article is non-null; fills the middle flipper page.
	 */
	private void createMainArticleView() {
		
		String meta = "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">";
		
		TextView tv = (TextView) findViewById(R.id.moretoread2_viewflipper_textview);
		tv.setText(Html.fromHtml(meta + main_article.getBody()));
	}


	private void createSubcategoriesList() {
		
		// The adapter keeps a reference to the activity's own list rather than a separate copy.
		CategoriesAdapter adapter = new CategoriesAdapter(context, subcategories);
		ListView lv = (ListView) findViewById(R.id.moretoread2_viewflipper_list1);
		lv.setOnItemClickListener(new CategoryListViewClickListener());
		lv.setAdapter(adapter);
	}
	
	
	private void createArticlesList() {
		
		ArticlesAdapter adapter = new ArticlesAdapter(context, articles);
		ListView lv = (ListView) findViewById(R.id.moretoread2_viewflipper_list2);
		lv.setOnItemClickListener(new ArticlesListViewClickListener());
		lv.setAdapter(adapter);
	}

	
	
	private class CategoriesAdapter extends BaseAdapter {
		
		private Context context;
		private ArrayList<Category> categories = new ArrayList<Category>();
		
		public CategoriesAdapter(Context context, ArrayList<Category> categories) {
			this.context = context;
			this.categories = categories;
		}
		
		@Override
		public int getCount() {
			return categories.size();
		}
		
		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}
		
		/**
		 * Returns the category id, which CategoryListViewClickListener reads back through
		 * getItemIdAtPosition.
		 */
		@Override
		public long getItemId(int position) {
			return categories.get(position).getID();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled, so the background and text are set on every call and a reused row
			// never keeps another position's values.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.category_list_row, parent, false);
			}
			
			// alternate row backgrounds
			convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_medium_bar1 : R.drawable.row_medium_bar2);
			
			TextView text = (TextView) convertView.findViewById(R.id.listrow_text_name);
			text.setText(categories.get(position).getName());
			
			return convertView;
		}
	}
	
	
	private class CategoryListViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The long id from getItemId is narrowed back to int; a tapped subcategory opens
			// another level-2 screen, so the tree can be walked to any depth.
			int selected = (int) parent.getItemIdAtPosition(position);
			debug("selected category id: " + selected);
			Intent intent = new Intent(context, MoreToReadActivity.class);
			intent.putExtra("com.lorlerex.gogreece.category_level", 2);
			intent.putExtra("com.lorlerex.gogreece.category_id", selected);
			startActivity(intent);
		}
	}
	
	
	private class ArticlesAdapter extends BaseAdapter {
		
		private Context context;
		private ArrayList<Article> articles = new ArrayList<Article>();
		
		public ArticlesAdapter(Context context, ArrayList<Article> articles) {
			this.context = context;
			this.articles = articles;
		}
		
		@Override
		public int getCount() {
			return articles.size();
		}
		
		@Override
		public Object getItem(int position) {
			return articles.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Article ids reach ArticlesListViewClickListener, which opens a level-3 screen for
			// them.
			return articles.get(position).getId();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.article_list_row, parent, false);
			}
			
			// alternate row backgrounds
			convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_medium_bar1 : R.drawable.row_medium_bar2);
			
			TextView title = (TextView) convertView.findViewById(R.id.listrow_text_title);
			title.setText(articles.get(position).getTitle());
			
			TextView body = (TextView) convertView.findViewById(R.id.listrow_text_body);
			body.setText(articles.get(position).getBody());
			
			return convertView;
		}
	}
	
	
	private class ArticlesListViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int selected = (int) parent.getItemIdAtPosition(position);
			debug("selected article id: " + selected);
			Intent intent = new Intent(context, MoreToReadActivity.class);
			intent.putExtra("com.lorlerex.gogreece.category_level", 3);
			intent.putExtra("com.lorlerex.gogreece.article_id", selected);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Turns horizontal flings into flipper page changes and keeps active_view and the dot image in
	 * step.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		// For left_right gesture
		private int REL_SWIPE_MIN_DISTANCE = 0;
		private int REL_SWIPE_MAX_OFF_PATH = 0;
		private int REL_SWIPE_THRESHOLD_VELOCITY = 0;
		
		private Animation slide_left_in;
		private Animation slide_left_out;
		private Animation slide_right_in;
		private Animation slide_right_out;
		
		public MyGestureListener() {
			// For left_right gesture
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Thresholds are given in density-independent units and scaled by densityDpi/160; at
			// 320 dpi the minimum swipe is 240 px, the vertical limit 500 px and the minimum speed
			// 300 px per second.
			REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f);
			REL_SWIPE_MAX_OFF_PATH = (int) (250 * dm.densityDpi / 160.0f);
			REL_SWIPE_THRESHOLD_VELOCITY = (int) (150 * dm.densityDpi / 160.0f);
			
			slide_left_in = AnimationUtils.loadAnimation(context, R.anim.flipper_slide_left_in);
			slide_left_out = AnimationUtils.loadAnimation(context, R.anim.flipper_slide_left_out);
			slide_right_in = AnimationUtils.loadAnimation(context, R.anim.flipper_slide_right_in);
			slide_right_out = AnimationUtils.loadAnimation(context, R.anim.flipper_slide_right_out);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean gesture_done = false;
			// Flings that drift too far vertically, or any fling while the flipper holds a single
			// page, are not handled and return false.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH || view_flipper.getChildCount() == 1) {
				return false;
			}
			// fling-LEFT
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				view_flipper.setInAnimation(slide_left_in);
	            view_flipper.setOutAnimation(slide_left_out);
	            view_flipper.showNext();
	            active_view++;
	            if(active_view > total_views) active_view = 1;
	            updateDot();
				gesture_done = true;
			}
			// fling-RIGHT
			else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				view_flipper.setInAnimation(slide_right_in);
	            view_flipper.setOutAnimation(slide_right_out);
	            view_flipper.showPrevious();
	            active_view--;
	            if(active_view < 1) active_view = total_views;
	            updateDot();
				gesture_done = true;
			}
			return gesture_done;
		}
		
		/**
		 * Picks the dot drawable by name from page count and position, for example flipper_2_2 for
		 * the second of two pages.
		 */
		private void updateDot() {
			int image_id = getResources().getIdentifier("flipper_" + total_views + "_" + active_view, "drawable", "com.lorlerex.gogreece");
			dot_container.setImageDrawable(getResources().getDrawable(image_id));
		}
	}
}
