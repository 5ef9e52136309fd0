package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.lorlerex.gogreece.utils.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the video playlists, each a strip of thumbnails; a tap on a thumbnail plays the video in
 * the app that views its URL.
 */
public class VideosActivity extends CustomActivity {

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();

		init();

		imageLoader = new ImageLoader(context, R.drawable.videos_play, "video_thumb_", new Handler());

		setContentView(R.layout.videos);
		((TextView) findViewById(R.id.header_text_activity_title)).setText(R.string.main_menu_videos);
		setupListeners();
		fetchAndDisplayPlaylists();
	}

	private void fetchAndDisplayPlaylists() {
		String url = "http://media.example/widgets/vgg/json.asp?action=videos&lang=" + languageId;
		displayLoading(R.string.loading_data);
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		debug("fetching URL :" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject json, AjaxStatus status) {
				closeDialog();
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					//no network connection
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				try {
					// A reply with "error" has no playlists, so it fails here like a broken one.
					JSONArray playlists = json.getJSONArray("playlists");
					LinearLayout container = (LinearLayout) findViewById(R.id.videos_playlist_container);
					for (int i = 0; i < playlists.length(); i++) {
						container.addView(createPlaylistView(container, playlists.getJSONObject(i)));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.error_loading_videos, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	/**
	 * A playlist's name over its gallery of video thumbnails.
	 */
	private View createPlaylistView(ViewGroup container, JSONObject playlist) throws Exception {
		final ArrayList<Video> videos = new ArrayList<Video>();
		JSONArray ja = playlist.getJSONArray("videos");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			Video video = new Video();
			video.id = jo.getInt("id");
			video.title = jo.getString("title");
			video.thumbUrl = jo.getString("thumb_url");
			video.videoUrl = jo.getString("video_url");
			videos.add(video);
		}

		View v = LayoutInflater.from(this).inflate(R.layout.video_playlist_layout, container, false);
		((TextView) v.findViewById(R.id.video_playlist_text_name)).setText(playlist.getString("name"));
		Gallery gallery = (Gallery) v.findViewById(R.id.video_playlist);
		gallery.setAdapter(new VideosAdapter(this, videos));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videos.get(position).videoUrl)));
			}
		});
		return v;
	}

	private static class Video {
		int id;
		String title;
		String thumbUrl;
		String videoUrl;
	}

	private class VideosAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Video> videos;

		public VideosAdapter(Context context, ArrayList<Video> videos) {
			this.context = context;
			this.videos = videos;
		}

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return videos.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.video_gallery_image, parent, false);
			}
			ImageView image = (ImageView) convertView;
			image.setContentDescription(videos.get(position).title);
			imageLoader.displayImage(videos.get(position).thumbUrl, image, videos.get(position).id);
			return convertView;
		}
	}
}
