/*
 * Shows the details of one event, whose id comes from the launching intent. onCreate looks up the
 * views, then starts an asynchronous JSON request. Its callback parses the reply into the shared
 * event field and the times list, then fills the title, venue, summary, YouTube, price, timetable
 * and phone sections. It also shows a picture, taken from a cached file or downloaded on a worker
 * thread and then cached, and centres a map with a pin overlay. Tapping the tab bar flips between
 * two child views only once an event with non-zero coordinates has loaded.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.Event;
import com.lorlerex.gogreece.classes.EventTime;
import com.lorlerex.gogreece.utils.ImageLoader;
import com.lorlerex.gogreece.widgets.CustomMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventInfoActivity extends CustomMapActivity implements View.OnClickListener {

	/**
	 * Null until the request callback parses a reply, and set back to null on any parse or display
	 * failure; switchTab and the map code read it.
	 */
	private Event event;
	private int eventId = 0;
	/**
	 * JSONParser appends to this list and nothing clears it, so each parse adds to the entries
	 * already held.
	 */
	private ArrayList<EventTime> times = new ArrayList<EventTime>();

	private TextView textName;
	private TextView textVenue;
	private TextView textInfo;
	private TextView textTimetable;

	private ViewFlipper viewFlipper;
	private Animation slide_in_top;
	private Animation slide_out_bottom;
	private Animation slide_in_bottom;
	private Animation slide_out_top;
	/**
	 * Holds 1 or 2; switchTab reads it to pick the flip direction and then toggles it.
	 */
	private int activeView = 1;

	ImageLoader imageLoader;
	private ImageView imageView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();
		// The intent must carry extras; if the key is absent, Bundle.getInt returns 0.
		eventId = extras.getInt("com.lorlerex.gogreece.event_id");

		init();

		// Must exist before the request callback reaches showYoutubeVideos, which passes every
		// thumbnail URL to it.
		imageLoader = new ImageLoader(context, R.drawable.videos_play, "youtube_", new Handler());

		setContentView(R.layout.event_info);
		textName = (TextView) findViewById(R.id.eventinfo_text_name);
		textVenue = (TextView) findViewById(R.id.eventinfo_text_venue);
		textInfo = (TextView) findViewById(R.id.eventinfo_text_info);
		textTimetable = (TextView) findViewById(R.id.eventinfo_text_timetable);
		viewFlipper = (ViewFlipper) findViewById(R.id.eventinfo_viewflipper);
		slide_in_top = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		slide_out_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
		slide_in_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
		slide_out_top = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
		imageView = (ImageView) findViewById(R.id.eventinfo_image);
		
		// Runs after every view lookup above, because the callback writes into those fields.
		fetchAndDisplayEvent();

		setupListeners();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();

		View v = findViewById(R.id.eventinfo_layout_tabs);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab();
			}
		});
	}

	private void fetchAndDisplayEvent() {
		String url = "http://api.example/widgets/vgg/json.asp?action=events&id=" + eventId + "&lang=" + languageId
				+ "&v=10";

		displayLoading(getString(R.string.loading_data));
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		debug("Load url :" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			/** Parse JSON response */
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				// finish() does not end this method, so the code below still runs for this reply.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				}

				closeDialog();

				try {
					// If JSONParser leaves event null, the first event access below throws and
					// lands in the outer catch, which shows the error toast.
					if (json != null) {
						// 1) Parse data
						JSONParser(json);

						// 2) Update views

						// title
						textName.setText(event.getTitle());

						// venue
						String multiplexName = event.getMultiplexName();
						String address = event.getAddress();
						// The placeholder heading appears only when both values are non-null empty
						// strings; any other case joins them with a newline.
						if (multiplexName != null && address != null && multiplexName.length() == 0 && address.length() == 0) {
							textVenue.setText(R.string.event_header_location);
						} else {
							textVenue.setText(multiplexName + "\n" + address);
						}

						// summary
						textInfo.setText(Html.fromHtml(parseEventInfo()));

						// Youtube

						ArrayList<Event.YouTube> youTubes = event.getYouTubes();
						if (youTubes == null || youTubes.size() == 0) {
							findViewById(R.id.eventinfo_youtube_header).setVisibility(View.GONE);
							findViewById(R.id.eventinfo_youtube_wrapper).setVisibility(View.GONE);
						} else {
							findViewById(R.id.eventinfo_youtube_header).setVisibility(View.VISIBLE);
							ViewGroup youtubeViewGroup = (ViewGroup) findViewById(R.id.eventinfo_youtube_wrapper);
							youtubeViewGroup.setVisibility(View.VISIBLE);
							showYoutubeVideos(youTubes, youtubeViewGroup);
						}

						// prices
						String prices = event.getTicket();
						// An absent or empty ticket string hides both price views; otherwise it is
						// rendered as HTML.
						if (prices == null || prices.length() <= 0) {
							findViewById(R.id.eventinfo_price_header).setVisibility(View.GONE);
							findViewById(R.id.eventinfo_price_info).setVisibility(View.GONE);
						} else {
							findViewById(R.id.eventinfo_price_header).setVisibility(View.VISIBLE);
							TextView pricesView = (TextView) findViewById(R.id.eventinfo_price_info);
							pricesView.setText(Html.fromHtml(prices));
						}

						// time table
						textTimetable.setText(Html.fromHtml(parseTimetable()));

						// phones
						String phones = parsePhones();
						// parsePhones returns "" for no phones, which hides both phone views.
						if (phones == null || phones.length() <= 0) {
							((TextView) findViewById(R.id.eventinfo_phones_header)).setVisibility(View.GONE);
							((TextView) findViewById(R.id.eventinfo_phones_info)).setVisibility(View.GONE);
						} else {
							((TextView) findViewById(R.id.eventinfo_phones_header)).setVisibility(View.VISIBLE);
							TextView pv = (TextView) findViewById(R.id.eventinfo_phones_info);
							pv.setVisibility(View.VISIBLE);
							pv.setText(Html.fromHtml(phones));
							// LinkMovementMethod makes the tel: links built by parsePhones respond
							// to taps.
							pv.setMovementMethod(LinkMovementMethod.getInstance());
						}

		                // Cache key for the picture, for example id 42 gives "event_42.jpg".
		                final String filename = "event_"+event.getId()+".jpg";
		                
						// hide the map arrow when the event has no location
						View v = findViewById(R.id.eventinfo_layout_tabs);
						// A zero latitude or longitude counts as no location, the same test
						// switchTab uses to refuse flipping.
						if (event.getLatitude() == 0 || event.getLongitude() == 0) {
							v.findViewById(R.id.eventinfo_image_arrow).setVisibility(View.GONE);
						}
						// picture
						if ( DataCacher.pictureFileExists(context, filename) ) {
						    debug("file: "+filename+" found!");
		                    try {
				        		FileInputStream fis = new FileInputStream(context.getFileStreamPath(filename));
		                        Bitmap b = BitmapFactory.decodeFileDescriptor(fis.getFD());
		                        fis.close();
			                    imageView.setImageBitmap(b);
		                    } catch (Exception e) {
		                    	debug("error loading image file");
		                		e.printStackTrace();
		                    	imageView.setImageResource(R.drawable.loading_100x100);
		                    }
		                } else {
		                    debug("file: "+filename+" not found!");
			                imageView.setImageResource(R.drawable.loading_100x100);
			                // An empty image URL skips the download and the placeholder stays.
			                // Otherwise the callback posts to the UI thread, and there it writes
			                // the bitmap to the cache file and shows it.
			                if (!event.getImage().equals("")) {
			                    Thread t = new Thread(new BitmapFromUrl(event.getImage()) {
			                      @Override
			                      public void callback() {
			                        runOnUiThread(new Runnable() {
			                          public void run() {
			                            try {
			                            	DataCacher.cacheBitmapToFile(context, filename, getBitmap());
			                              imageView.setImageBitmap(getBitmap());
			                            } catch (Exception e) {
			                              e.printStackTrace();
			                            }
			                          }
			                        });
			                      }
			                    });
			                    t.start();
			                }		        
		                }
						// Reached only after event was used above without failing.
						setupMap();
					}

				} catch (Exception e) {
					// Clearing event here also stops switchTab from flipping.
					event = null;
					Toast.makeText(context, R.string.error_loading_events, Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void setupMap() {
		CustomMapView map_view = (CustomMapView) findViewById(R.id.eventinfo_mapview);
		MapController map_controller = map_view.getController();
		// GeoPoint takes microdegrees, so 37.9715 becomes 37971500, with the cast dropping any
		// fraction.
		map_controller.setCenter(new GeoPoint((int) (event.getLatitude() * 1E6), (int) (event.getLongitude() * 1E6)));
		map_controller.setZoom(17);
		List<Overlay> mapOverlays = map_view.getOverlays();
		// The overlay reads the event field on every draw rather than copying the coordinates.
		mapOverlays.add(new EventMapOverlay());
	}

	/** Parse response */
	private void JSONParser(JSONObject json) {

		try {
			debug(json.toString(2));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Error Message?
		try {
			// getString throws when "error" is missing. A reply carrying an error key therefore
			// goes to error(), and any other reply falls into the catch, where the event is
			// parsed.
			String errorMessage = json.getString("error");
			error(errorMessage);
		} catch (Exception e) {
			debug("No Error message found");
			try {
				JSONObject jo = json.getJSONObject("event");
				event = new Event();
				event.parseJSONFull(jo);
				// If "times" is missing or malformed, event is reset to null even though
				// parseJSONFull succeeded, and times added before the failure stay in the list.
				JSONArray ja = jo.getJSONArray("times");
				for (int i=0;i<ja.length();i++) {
					times.add(new EventTime(ja.getJSONObject(i)));
				}
			} catch (Exception se) {
				event = null;
				se.printStackTrace();
				debug("error parsing event info");
			}
		}
	}

	private void showYoutubeVideos(ArrayList<Event.YouTube> youTubes, ViewGroup viewGroup) {
		// Clearing the wrapper first keeps a repeated call from showing rows twice.
		viewGroup.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();

		for (Event.YouTube youtube : youTubes) {
			View row = inflater.inflate(R.layout.events_youtube_row, viewGroup, false);

			ImageView thumb = (ImageView) row.findViewById(R.id.events_youtube_image);
			String url = youtube.getImageUrl();
			if (url != null) {
				// A null thumbnail URL leaves the row layout's own image in place.
				imageLoader.displayImage(url, thumb, youtube.getId());
			}

			TextView title = (TextView) row.findViewById(R.id.events_youtube_title);
			title.setText(youtube.getTitle());
			// The tag carries the video to onClick, which reads it back through this activity
			// acting as listener.
			row.setTag(youtube);
			row.setOnClickListener(this);
			viewGroup.addView(row);
		}
	}

	private String parseEventInfo() {
		
		// Strips every newline from the summary before it is rendered through Html.fromHtml.
		return event.getSummary().replaceAll("\n","");		
	}
	/**
	 * Builds one bold tel: link per number, each prefixed by a telephone symbol and joined by line
	 * breaks. For ["210 123"] it gives ☏ <b><a href="tel:210 123">210 123</a></b>, and a null or
	 * empty list gives "".
	 */
	private String parsePhones() {
		StringBuilder stringBuilder = new StringBuilder();
		ArrayList<String> phones = event.getPhones();
		if (phones != null) {
			boolean first = true;
			for (String s : phones) {
				if (!first) {
					stringBuilder.append("<br />");
				} else {
					first = false;
				}
				stringBuilder.append("");
				stringBuilder.append("\u260f <b><a href=\"tel:");
				stringBuilder.append(s);
				stringBuilder.append("\">");
				stringBuilder.append(s);
				stringBuilder.append("</a></b>");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Groups times by date. A time whose date equals the one before it is joined with ", ", while
	 * a new date starts after a blank line with a bold dd/MM/yyyy header. Only adjacent equal
	 * dates share a header.
	 */
	private String parseTimetable() {
		StringBuilder stringBuilder = new StringBuilder();
		String oldDate = null;
		for (EventTime et : times) {
			try {
				String date = et.getDate();
				if (oldDate != null && oldDate.equals(date)) {
					stringBuilder.append(", ");
				} else {
					if (oldDate != null) stringBuilder.append("<br/><br/>");
					oldDate = date;
					stringBuilder.append("◉ <b>");
					// yyyy-MM-dd
					String[] dateData = date.split("-");
					// A date that does not split into three parts still gets a header, but with no
					// date text in it.
					if (dateData != null && dateData.length == 3) {
						stringBuilder.append(dateData[2]).append('/');
						stringBuilder.append(dateData[1]).append('/');
						stringBuilder.append(dateData[0]);
						stringBuilder.append(' ');
					}
					stringBuilder.append("</b> : ");
				}
				// Shows "TBA" instead of a start time when the time is not yet announced.
				stringBuilder.append(et.isNotAnnouncedYet() ? "TBA" : et.getStartTime());
				// The end time is added with " - " only when non-empty. An exception inside an
				// entry is swallowed, so that entry may be left half written.
				stringBuilder.append(et.getEndTime().length() > 0 ? " - " + et.getEndTime() : "");
			} catch (Exception e) {
			}
		}
		return stringBuilder.toString();
	}

	private void switchTab() {
		// Without a loaded event that has both coordinates, taps on the tab bar do nothing.
		if (event == null || event.getLatitude() == 0 || event.getLongitude() == 0) {
			return;
		}

		ImageView iv = (ImageView) findViewById(R.id.eventinfo_image_arrow);
		Animation anim;

		// From view 2 the flipper moves next and the arrow turns counter-clockwise; from view 1 it
		// moves previous and the arrow turns clockwise.
		if (activeView == 2) {
			viewFlipper.setInAnimation(slide_in_bottom);
			viewFlipper.setOutAnimation(slide_out_top);
			viewFlipper.showNext();
			activeView = 1;
			anim = AnimationUtils.loadAnimation(context, R.anim.rotate_90ccw);
		} else {
			viewFlipper.setInAnimation(slide_in_top);
			viewFlipper.setOutAnimation(slide_out_bottom);
			viewFlipper.showPrevious();
			activeView = 2;
			anim = AnimationUtils.loadAnimation(context, R.anim.rotate_90cw);
		}
		iv.startAnimation(anim);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Only YouTube rows are handled; clicks from any other view fall through.
		case R.id.events_youtube_row: {
			Event.YouTube youtube = (Event.YouTube) v.getTag();
			if (youtube != null) {
				String url = youtube.getVideoUrl();
				if (url != null) {
					// The video URL opens through ACTION_VIEW in whichever app the system picks
					// for it.
					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
			break;
		}
		}
	}

	/**
	 * Draws a pin at the event's coordinates on the map.
	 */
	private class EventMapOverlay extends Overlay {
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);

			// The map calls draw once for the shadow pass and once for the normal pass; the pin is
			// drawn only in the normal pass.
			if (!shadow) {
				Point point = new Point();
				mapView.getProjection().toPixels(
						new GeoPoint((int) (event.getLatitude() * 1E6), (int) (event.getLongitude() * 1E6)), point);
				Paint paint = new Paint(); // custom paint
				paint.setARGB(255, 255, 255, 255);
				Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.pin5);
				// Anchors the marker's bottom centre on the point, so a 32x48 marker at (100,200)
				// is drawn from (84,152).
				canvas.drawBitmap(marker, point.x - (marker.getWidth() / 2), point.y - marker.getHeight(), paint);
			}
		}
	}
}
