/*
 * Shows a swipeable cover-flow of articles of one kind (top A–Z places, history dates or taste
 * entries), chosen by the mode extra in the launching intent. onCreate wires the views and starts
 * an asynchronous JSON fetch. Its callback parses the articles into the shared entries list,
 * builds the adapter and cover-flow, and restores the last saved index for the mode. The seekbar
 * and the cover-flow drive each other's position, and each selection is saved to preferences.
 * Cover images are downloaded on a two-thread executor and cached to files that the adapter then
 * decodes.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.CoverflowEntry;
import com.lorlerex.gogreece.classes.DataCacher;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.polidea.coverflow.AbstractCoverFlowImageAdapter;
import pl.polidea.coverflow.CoverFlow;

public class CoverflowSliderActivity extends CustomActivity {
	/**
	 * Article type values sent to the server as the type query parameter; they are numbered apart
	 * from the activity modes below, and the switch in onCreate maps each mode to its type.
	 */
	private static final int	ARTICLE_TYPE_TOP_AZ	= 2;
	private static final int	ARTICLE_TYPE_TASTE	= 3;
	private static final int	ARTICLE_TYPE_HISTORY	= 4;
	public static final String	EXTRA_TOP_AZ_SUBTYPE	= "top-az-subtype";
	/**
	 * Values read from the "com.lorlerex.gogreece.mode" extra; with any other value, including 0
	 * when the extra is missing, no case in onCreate runs and nothing is fetched.
	 */
	public static final int		ACTIVITY_MODE_TOP_AZ	= 1;
	public static final int		ACTIVITY_MODE_HISTORY	= 2;
	public static final int		ACTIVITY_MODE_TASTE	= 3;

	/**
	 * Subtype values callers pass for top A–Z mode; they are forwarded unchanged as the subtype
	 * query parameter.
	 */
	public static final int		ARTICLE_TYPE_TOP_AZ_SUMMER	= 1;
	public static final int		ARTICLE_TYPE_TOP_AZ_WINTER	= 2;
	public static final int		ARTICLE_TYPE_TOP_AZ_ALL	= 9;
	
	/**
	 * Filled only by JSONParser; the adapter holds this same list object, so clearing or adding
	 * here changes what the cover-flow shows.
	 */
	private ArrayList<CoverflowEntry> entries	= new ArrayList<CoverflowEntry>();
	private TextView				textTitle		= null;
	private TextView				textDescription			= null;
	private TextView				textPicDescription			= null;
	private TextView				textFrom			= null;
	private TextView				textTo			= null;
	private SeekBar				seekbar		= null;
	private CoverFlow				coverflow		= null;
	private CoverFlowEntryAdapter	adapter		= null;
	private TextView balloonText = null;
	private ExecutorService		executor;
	private int mode = 0;
	/**
	 * Index restored from preferences; it is reset to 0 on each restore before being read.
	 */
	private int lastSelected = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();

		init();

		setContentView(R.layout.coverflow_slider);
		// The cover-flow view is looked up by resource name at run time, not through a generated
		// id.
		coverflow = (CoverFlow) findViewById(this.getResources().getIdentifier("coverflow_slider_coverflow", "id", "com.lorlerex.gogreece"));

		TextView activityTitle = (TextView) findViewById(R.id.header_text_activity_title);
		textTitle = (TextView) findViewById(R.id.coverflow_slider_text_title);
		textDescription = (TextView) findViewById(R.id.coverflow_slider_text_description);
		textPicDescription = (TextView) findViewById(R.id.coverflow_slider_text_pic_description);
		seekbar = (SeekBar) findViewById(R.id.coverflow_slider_seekbar);
		textFrom = (TextView) findViewById(R.id.coverflow_slider_text_from);
		textTo = (TextView) findViewById(R.id.coverflow_slider_text_to);
		balloonText = (TextView) findViewById(R.id.coverflow_slider_text_current);
		mode = extras.getInt("com.lorlerex.gogreece.mode");
		
		switch(mode){
			case ACTIVITY_MODE_HISTORY:
				activityTitle.setText(getString(R.string.history));
				
				
				findViewById(R.id.coverflow_slider_button_location).setVisibility(View.GONE);
				
				fetchAndDisplayArticles(ARTICLE_TYPE_HISTORY,0);
				break;
			case ACTIVITY_MODE_TOP_AZ:
				activityTitle.setText(getString(R.string.top_az));
				
				balloonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

				// In top A–Z mode this header image is replaced, and setupListeners makes a click
				// on it close the activity.
				ImageView iv = (ImageView)findViewById(R.id.vodafone_logo);
				iv.setImageResource(R.drawable.winter_summer_back);
				
				// The key is the package name and the subtype name joined with no separator,
				// "com.lorlerex.gogreecetop-az-subtype". Callers must put it under exactly that key.
				int subType = extras.getInt("com.lorlerex.gogreece" + EXTRA_TOP_AZ_SUBTYPE);
				
				fetchAndDisplayArticles(ARTICLE_TYPE_TOP_AZ,subType);
				break;
			case ACTIVITY_MODE_TASTE:
				activityTitle.setText(getString(R.string.taste));
				balloonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				findViewById(R.id.coverflow_slider_button_location).setVisibility(View.GONE);
				
				fetchAndDisplayArticles(ARTICLE_TYPE_TASTE,0);
				break;
		}
		final RelativeLayout balloonContainer = (RelativeLayout) findViewById(R.id.coverflow_slider_balloon_container);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Moves the cover-flow to the dragged index, which in turn fires
					// onItemSelected for the chosen cover.
					coverflow.setSelection(progress, true);
					int minLeft = seekbar.getLeft()+seekbar.getPaddingLeft();
					int maxLeft = seekbar.getRight()-seekbar.getPaddingRight();
					int distance = maxLeft - minLeft;
					int max = seekbar.getMax();
					double p = progress;
					// Places the balloon over the thumb, e.g. a track from 30 to 310 px (distance
					// 280) with max 9 and progress 3 gives 0.333 and a left padding of 93+2 = 95.
					// With a single entry max is 0, so 0.0/0 is NaN and the cast yields padding 2.
					double percentage = p/max;
					
					debug("%: "+percentage+" padding: "+(distance*percentage));
					balloonContainer.setPadding((int)(distance*percentage)+2, 0, 0, 0);
			}
		});
		seekbar.setProgress(0);

		// Runs after the views are found, as every listener it sets needs them.
		setupListeners();
	}



	private void fetchAndDisplayArticles(final int type, int subType) {
		String url = "http://media.example/widgets/vgg/json.asp?action=articles&type=" + type + "&lang=" + languageId;
		// Only top A–Z requests carry the subtype.
		if (type == ARTICLE_TYPE_TOP_AZ) url += "&subtype="+subType;
		displayLoading(R.string.loading_data);

		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		debug("fetching URL :" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					//no network connection
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				} else if (json != null) {
					// Cleared before parsing so an error reply leaves the list empty and reaches
					// the no-entries branch below.
					entries.clear();
					try {
						JSONParser(json, type);
						adapter = new CoverFlowEntryAdapter(context, entries);
					} catch (Exception e) {
						e.printStackTrace();
						closeDialog();
						runOnUiToast(R.string.error_loading_articles, Toast.LENGTH_LONG);
						finish();
						return;
					}
					if (entries.size() == 0) {
						error("No article entries ");
						closeDialog();
						runOnUiToast(R.string.error_loading_articles, Toast.LENGTH_LONG);
						finish();
					} else {
						// The executor must exist before setupCoverFlow and enqueueForFetching,
						// since both can queue image downloads.
						executor = Executors.newFixedThreadPool(2);
						setupCoverFlow();
						enqueueForFetching(0,entries.get(0).getImageId());
						//set seekbar info
						seekbar.setMax(entries.size()-1);
						textDescription.setText(entries.get(0).getSubTitle());
						textDescription.setVisibility(View.VISIBLE);
						textTitle.setText(entries.get(0).getMainTitle());
						textTitle.setVisibility(View.VISIBLE);
						textPicDescription.setText(entries.get(0).getImageCaption());
						textPicDescription.setVisibility(View.VISIBLE);
						// The first entry's location button is hidden when it has no city; later
						// selections set it in onItemSelected.
						if (entries.get(0).getCityId() == 0) findViewById(R.id.coverflow_slider_button_location).setVisibility(View.GONE);
						String from = "",to = "";
						if (entries != null && entries.size() > 0) {
							switch (type) {
								// Range labels use first letters, e.g. titles from "Athens" to
								// "Zakynthos" give "A" and "Z"; history uses the first and last
								// subtitles, which hold the history date.
								case ARTICLE_TYPE_TOP_AZ:case ARTICLE_TYPE_TASTE:
									String str = entries.get(0).getMainTitle();
									if (str != null && str.length() > 0) from = str.substring(0, 1);
									str = entries.get(entries.size() - 1).getMainTitle();
									if (str != null && str.length() > 0) to = str.substring(0, 1);
									break;
								case ARTICLE_TYPE_HISTORY:
									from = entries.get(0).getSubTitle();
									to = entries.get(entries.size() - 1).getSubTitle();
									if (from == null) from = "";
									if (to == null) to = "";
									break;
							}

						}

						balloonText.setText(from);
						textFrom.setText(from);
						textTo.setText(to);
						closeDialog();
						// Called here because the fetch finishes after onResume, whose own call
						// returned early on an empty list.
						restoreSelection();
					}

				} else {
					Toast.makeText(context, R.string.error_loading_articles, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				}

			}

		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		restoreSelection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops taking new downloads when the screen closes; the executor is null if no fetch
		// succeeded.
		if (executor != null) executor.shutdown();
	}

	/** Selects the cover saved for this mode; the fetch callback calls it too, as it ends after onResume. */
	private void restoreSelection() {
		// Entries are empty until the fetch callback fills them.
		if (entries.size() == 0) return;
		lastSelected = 0;
		
		
		switch (mode){	
		
			
			case ACTIVITY_MODE_TOP_AZ:
				lastSelected = preferences.loadInt("top_az_selected");
				break;
				
			case ACTIVITY_MODE_HISTORY:
				lastSelected = preferences.loadInt("history_selected");
				break;
				
			case ACTIVITY_MODE_TASTE:
				lastSelected = preferences.loadInt("taste_selected");
				break;
		}
		
		// Only indexes past the end are reset; a list shorter than when the index was saved falls
		// back to the first cover.
		if(lastSelected >= entries.size()) lastSelected = 0;
		coverflow.setSelection(lastSelected);
	}
	
	
	/**
	 * Fills entries from the reply's "articles" array, reading a different set of fields per
	 * article type.
	 */
	private void JSONParser(JSONObject json, int type) {
		try {
			debug(json.toString(2));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			// getString throws when the key is absent, so a reply with no "error" field takes the
			// catch branch and is parsed; one with it is only logged.
			String error = json.getString("error");
			error(error);					
		} catch (Exception e) {
			debug("No Error message found");
			try {
				entries.clear();
				JSONArray ja = json.getJSONArray("articles");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					CoverflowEntry entry = new CoverflowEntry();
					entry.setId(jo.getInt("id"));
					entry.setImageId(jo.getInt("image_id"));
					switch (type) {
						case ARTICLE_TYPE_TOP_AZ:
							entry.setImageCaption(jo.getString("img_caption"));
							entry.setCityId(jo.getInt("city_id"));
							entry.setMainTitle(jo.getString("city_name"));
							entry.setSubTitle(jo.getString("title"));
							break;
						case ARTICLE_TYPE_TASTE:
							entry.setMainTitle(jo.getString("title"));
							// Taste entries set only a title, so their subtitle and caption stay
							// as CoverflowEntry leaves them and onItemSelected shows those values.
							break;
						case ARTICLE_TYPE_HISTORY:
							entry.setImageCaption(jo.getString("img_caption"));
							entry.setCityId(jo.getInt("city_id"));
							entry.setPoiId(jo.getInt("poi_id"));
							entry.setMainTitle(jo.getString("title"));
							entry.setSubTitle(jo.getString("history_date"));
							break;
					}
					entries.add(entry);
				}

			} catch (Exception e2) {
				// Any missing or mistyped field in any article discards every entry, not just the
				// bad one.
				entries.clear();
				e2.printStackTrace();
				debug("No entries found");
			}

		}

	}
		
	@Override
	protected void setupListeners() {
		super.setupListeners();
		
		View v = findViewById(R.id.coverflow_slider_button_info);
		v.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The seekbar progress is used as the selected position, since it tracks the
				// cover-flow.
				int selectedId = seekbar.getProgress();
				saveSelection(selectedId);
				// Before the fetch completes the list is empty, so a click then only saves the
				// index.
				if (entries.size() > selectedId) {
					Intent intent = new Intent(context, SliderMoreInfoActivity.class);
					intent.putExtra("com.lorlerex.gogreece.mode",mode);
					intent.putExtra("com.lorlerex.gogreece.article_id", entries.get(selectedId).getId());
					startActivity(intent);
				}
			}
			
		});
		
		// History and taste hide the location button in onCreate; the listener is still attached
		// in history mode.
		if (mode == ACTIVITY_MODE_TOP_AZ || mode == ACTIVITY_MODE_HISTORY) {
			v = findViewById(R.id.coverflow_slider_button_location);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int selected_id = seekbar.getProgress();
					debug("selected_id: " + selected_id);
					debug("city_id: "+entries.get(selected_id).getCityId());
					Intent intent = new Intent(context, LocationActivity.class);
					intent.putExtra("com.lorlerex.gogreece.city_id", entries.get(selected_id).getCityId());
					intent.putExtra("com.lorlerex.gogreece.mode",mode);
					// Tells the location screen which activity opened it.
					intent.putExtra("com.lorlerex.gogreece.from",CoverflowSliderActivity.class.getSimpleName());
					startActivity(intent);
				}
			});
			
			
			if (mode == ACTIVITY_MODE_TOP_AZ) {
				v = findViewById(R.id.vodafone_logo);
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				
			}
			
		}
							
	}
	
	private void saveSelection(int id){
		// With an unknown mode the index is saved under the empty key.
		String key = "";
		switch (mode){

			case ACTIVITY_MODE_TOP_AZ:
				key = "top_az_selected";
				break;
				
			case ACTIVITY_MODE_HISTORY:
				key = "history_selected";
				break;
				
			case ACTIVITY_MODE_TASTE:
				key = "taste_selected";
				break;
		}
		
		// These keys must match the ones read in restoreSelection.
		preferences.savePreference(key, id);
		
		
	}
	
	
	private void setupCoverFlow() {

		coverflow.setAdapter(adapter);
		// Negative spacing makes neighbouring covers overlap.
		coverflow.setSpacing(-60);
		coverflow.setSelection(0, true);
		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//set the progress of the seekbar
				seekbar.setProgress((int) id);
				//save to settings
				saveSelection(position);
				//launch zoom activity
				ArrayList<Integer> imageIds = new ArrayList<Integer>();
				ArrayList<String> imageUrls = new ArrayList<String>();
				for (CoverflowEntry entry : entries) {
					imageIds.add(entry.getImageId());
					imageUrls.add("http://media.example/widgets/vgg/images/1000x667/image_" + entry.getImageId() + ".jpg");
				}
				Intent intent = new Intent(context, PictureZoomActivity2.class);
				intent.putExtra("com.lorlerex.gogreece.image_ids", imageIds);
				intent.putExtra("com.lorlerex.gogreece.image_urls", imageUrls);
				intent.putExtra("com.lorlerex.gogreece.type", PictureZoomActivity2.PICTURE_TYPE_IMAGE);
				intent.putExtra("com.lorlerex.gogreece.position", position);
				startActivity(intent);
			}
		});
		
		// Selection callbacks fire only once a fling settles, not for each cover passed over.
		coverflow.setCallbackDuringFling(false);
		coverflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				seekbar.setProgress((int) id);
				//save to settings
				saveSelection(position);
				
				// Restores the texts that the scroll listener hides while the cover-flow moves.
				CoverflowEntry entry = entries.get(position);
				textDescription.setText(entry.getSubTitle());
				textDescription.setVisibility(View.VISIBLE);
				textTitle.setText(entry.getMainTitle());
				textTitle.setVisibility(View.VISIBLE);
				textPicDescription.setText(entry.getImageCaption());
				textPicDescription.setVisibility(View.VISIBLE);
				// Only top A–Z toggles the button per entry; INVISIBLE keeps its layout space,
				// unlike the GONE used in onCreate.
				if (mode == ACTIVITY_MODE_TOP_AZ) {
					View v = findViewById(R.id.coverflow_slider_button_location);
					if (entry.getCityId() == 0) {
						v.setVisibility(View.INVISIBLE);
					} else v.setVisibility(View.VISIBLE);
				}
				String ballonText = null;
				switch(mode){
					case ACTIVITY_MODE_TOP_AZ:case ACTIVITY_MODE_TASTE:
						if (entry != null){
							ballonText = entry.getMainTitle();
							if (ballonText != null && ballonText.length() > 0) {
								ballonText = ballonText.substring(0, 1);
							}else ballonText = "";
						}
						
						break;
						
					case ACTIVITY_MODE_HISTORY:
						ballonText = entry.getSubTitle();
						break;
				}
				if (ballonText == null) ballonText = "";
				balloonText.setText(ballonText);
				// Each settled selection asks for its cover image; already cached files are
				// skipped inside enqueueForFetching.
				enqueueForFetching(position,adapter.getItemImageId(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		coverflow.setOnScrollListener(new CoverFlow.OnScrollListener() {
			
			@Override
			public void onScrollEvent(CoverFlow view) {
				textDescription.setVisibility(View.INVISIBLE);
				textTitle.setVisibility(View.INVISIBLE);
				textPicDescription.setVisibility(View.INVISIBLE);
			}
		});
		
	}
	
	private void enqueueForFetching(final int position,int image_id){
		final String filename = "image_" + image_id + ".jpg";
		// Nothing records pending downloads, so re-selecting a cover before its file is written
		// queues another download.
		if (!DataCacher.pictureFileExists(context, filename)) {
			final String url = "http://media.example/widgets/vgg/images/400x300/" + filename;
			executor.execute(new BitmapFromUrl(url) {
				@Override
				public void callback() {
					// Caching and the adapter refresh are posted to the UI thread, as the adapter
					// and views are touched there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								DataCacher.cacheBitmapToFile(context, filename, getBitmap());
								// Drops the placeholder for this position so the next createBitmap
								// call reads the newly cached file.
								adapter.reloadBitmap(position);
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
		}
	}
	

	/**
	 * Supplies cover bitmaps from the cached files, falling back to a bundled loading image.
	 */
	private class CoverFlowEntryAdapter extends AbstractCoverFlowImageAdapter {

		private ArrayList<CoverflowEntry>	entries	= new ArrayList<CoverflowEntry>();
		private Context					context	= null;

		public CoverFlowEntryAdapter(Context context, ArrayList<CoverflowEntry> entries) {
			this.context = context;
			// Keeps the caller's list object, not a copy, so count and image lookups follow later
			// changes to it.
			this.entries = entries;
		}

		@Override
		public int getCount() {

			return entries.size();
		}
		
		public int getItemImageId(int position){
			return entries.get(position).getImageId();
		}

		@Override
		protected Bitmap createBitmap(int position) {
			debug("creating image: " + position);
			// Uses the same file name scheme as enqueueForFetching, so a downloaded cover is found
			// here.
			String filename = "image_" + entries.get(position).getImageId() + ".jpg";
			if (DataCacher.pictureFileExists(context, filename)) {
				debug("bitmap found");
				
					FileInputStream fis;
					// A failed open or decode is logged and falls through to the placeholder.
					try {
						fis = new FileInputStream(context.getFileStreamPath(filename));
						Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
						fis.close();
						return bitmap;
					} catch (Exception e) {
						e.printStackTrace();
					}

				
			}
			debug("bitmap not found");
			// Returned until the download for this entry has been cached.
			return BitmapFactory.decodeResource(getResources(), R.drawable.loading_400x300);
		}

	}

}
