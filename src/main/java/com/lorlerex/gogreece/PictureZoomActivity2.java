/*
 * Shows a list of pictures full screen in a swipeable pager, starting at a given index. The ids,
 * URLs, blue-flag booleans, start position and picture type arrive as Intent extras. Each page
 * loads its bitmap from a local cache file or downloads and caches it, and fetches a caption from
 * a server endpoint picked by type. Beach pages also get a button that opens the map on that
 * point. The type value chooses the cache-file prefix, the caption endpoint and whether the locate
 * button shows.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.widgets.CustomViewPager;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class PictureZoomActivity2 extends CustomActivity {
	/**
	 * These values also index the prefixes array, so their order must match it.
	 */
	public static final int PICTURE_TYPE_IMAGE = 0;
	public static final int PICTURE_TYPE_BEACH = 1;
	public static final int PICTURE_TYPE_MYGREECE = 2;

	/**
	 * Cache-name prefixes indexed by type; for example, beach id 12 is cached as
	 * "beach_12_big.jpg".
	 */
	private static final String[] prefixes = { "image", "beach", "mg" };

	private ArrayList<Integer> image_ids = new ArrayList<Integer>();
	private ArrayList<String> image_urls = new ArrayList<String>();
	private CustomViewPager pager = null;
	/**
	 * Optional; when missing or too short, the blue-flag view keeps its layout default.
	 */
	private boolean[] blueFlagsArray;
	/**
	 * Start index from the extras; isNeighbor compares against this value, not the page currently
	 * shown.
	 */
	private int position = 0;
	private String image_caption = "";

	private int type = PICTURE_TYPE_IMAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		extras = getIntent().getExtras();

		// image_ids and image_urls are parallel: the same index describes the same picture.
		image_ids = extras.getIntegerArrayList("com.lorlerex.gogreece.image_ids");
		image_urls = extras.getStringArrayList("com.lorlerex.gogreece.image_urls");
		blueFlagsArray = extras.getBooleanArray("com.lorlerex.gogreece.blueflags");
		position = extras.getInt("com.lorlerex.gogreece.position");
		debug("position: " + position);
		type = extras.getInt("com.lorlerex.gogreece.type");

		init();

		setContentView(R.layout.picturezoom2);

		pager = (CustomViewPager) findViewById(R.id.viewPager);
		pager.setAdapter(new CustomPagerAdapter(context, image_ids, image_urls, blueFlagsArray));
		pager.setCurrentItem(position);

	}

	private class CustomPagerAdapter extends PagerAdapter {

		private Context context;
		private ArrayList<Integer> image_ids = new ArrayList<Integer>();
		private ArrayList<String> image_urls = new ArrayList<String>();
		private boolean[] blueFlags = null;

		public CustomPagerAdapter(Context context, ArrayList<Integer> image_ids, ArrayList<String> image_urls,
				boolean[] blueFlags) {

			this.context = context;
			this.image_ids = image_ids;
			this.image_urls = image_urls;
			this.blueFlags = blueFlags;
		}

		@Override
		public int getCount() {
			// The page count comes from the ids, so the URL list must be at least as long.
			return image_ids.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// The page view itself serves as the page key, which isViewFromObject checks by
			// identity.
			View v = LayoutInflater.from(context).inflate(R.layout.picturezoom_page, null);
			if (this.isNeighbor(position)) {
				fetchAndDisplayPicture((ImageView) v.findViewById(R.id.image), image_ids.get(position),
						image_urls.get(position), true);
				fetchAndDisplayCaption((TextView) v.findViewById(R.id.caption), image_ids.get(position));

				View locate = v.findViewById(R.id.locate);
				// Only beaches can be located; the map receives the picture id as poi id, zoom 14
				// and filter 64.
				if (type == PictureZoomActivity2.PICTURE_TYPE_BEACH) {
					locate.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, PoisMapActivity3.class);
							intent.putExtra("com.lorlerex.gogreece.poi_id", image_ids.get(position).intValue());
							intent.putExtra("com.lorlerex.gogreece.zoom_level", 14);
							intent.putExtra("com.lorlerex.gogreece.filter", 64);
							startActivity(intent);
						}
					});
				} else {
					locate.setVisibility(View.GONE);
				}

				View blueFlagView = v.findViewById(R.id.blue_flag);
				// The array is indexed by page position, so it must follow the same order as
				// image_ids.
				if (blueFlagView != null && blueFlags != null && blueFlags.length > position) {

					if (blueFlags[position])
						blueFlagView.setVisibility(View.VISIBLE);
					else
						blueFlagView.setVisibility(View.GONE);
				}

				((ViewPager) container).addView(v, 0);
			}
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		/**
		 * Returns false only for index start-1 when the start is 0, or start+1 when the start is
		 * the last item. Both lie outside 0..count-1, so every page the pager asks for is loaded.
		 */
		private boolean isNeighbor(int position) {
			if (position == PictureZoomActivity2.this.position - 1)
				if (PictureZoomActivity2.this.position == 0)
					return false;
				else
					return true;
			else if (position == PictureZoomActivity2.this.position + 1)
				if (PictureZoomActivity2.this.position == image_ids.size() - 1)
					return false;
				else
					return true;
			else
				return true;

		}
	}

	/**
	 * Builds the caption URL from type, languageId and the picture id, and fetches it
	 * asynchronously with AQuery. Network errors, null JSON and parse failures each leave the
	 * caption text unchanged.
	 */
	private void fetchAndDisplayCaption(final TextView tv, final int id) {
		String url = "";
		switch (type) {
		case PICTURE_TYPE_IMAGE:
			url = "http://media.example/widgets/vgg/json.asp?action=image&lang=" + languageId + "&id=" + id;
			break;
		case PICTURE_TYPE_BEACH:
			url = "http://media.example/widgets/vgg/json.asp?action=beaches&lang=" + languageId + "&id=" + id;
			break;
		case PICTURE_TYPE_MYGREECE:
			// MyGreece pictures have no caption to fetch
			return;
		}

		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() == AjaxStatus.NETWORK_ERROR)
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
				else if (json != null) {
					// The caption passes through the shared image_caption field, emptied first so
					// that a response without "caption" shows no other page's caption.
					image_caption = "";
					try {
						JSONParser(json);
					} catch (Exception e) {
						return;
					}
					tv.setText(image_caption);

				} else {
					Toast.makeText(context, R.string.error_loading_caption, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Parse the json data received from the server
	 * 
	 * @param obj
	 */
	private void JSONParser(JSONObject obj) {

		// Print the whole object in a human-readable form...
		try {
			// Pretty-prints with indent 2 for the debug log; if that fails, parsing stops and the
			// caption stays empty.
			debug(obj.toString(2));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Retrieve the image caption
		try {

			// A missing "caption" key throws and is caught, leaving image_caption as "".
			this.image_caption = obj.getString("caption");

		} catch (Exception e) {
			e.printStackTrace();
			debug("Error parsing caption");
		}
	}

	private void fetchAndDisplayPicture(final ImageView iv, final int image_id, final String image_url,
			final boolean cache) {
		// The cache name combines the type prefix and id, so the same id under another type uses a
		// different file.
		final String local_filename = prefixes[type] + "_" + image_id + "_big.jpg";
		// On a cache miss the download runs on a new thread, and views are changed through
		// runOnUiThread. A cached file is decoded at once on the calling thread, and any failure
		// leaves the ImageView unchanged.
		if (!DataCacher.pictureFileExists(context, local_filename)) {
			Thread t = new Thread(new BitmapFromUrl(image_url) {

				@Override
				public void callback() {
					try {
						if (cache)
							DataCacher.cacheBitmapToFile(context, local_filename, getBitmap());
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								iv.setImageBitmap(getBitmap());
								iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		} else {
			try {
				// The bitmap is cached locally so display that
				FileInputStream fis = new FileInputStream(context.getFileStreamPath(local_filename));
				Bitmap image = BitmapFactory.decodeFileDescriptor(fis.getFD());
				fis.close();
				iv.setImageBitmap(image);
			} catch (Exception e) {
			}
		}
	}
}
