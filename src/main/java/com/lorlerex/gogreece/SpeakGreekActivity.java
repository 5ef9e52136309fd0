/*
 * Lists Greek phrases grouped by category in an expandable list and plays their audio.
 * fetchAndDisplaySounds requests the JSON, and its callback clears the shared categories and
 * sounds lists, refills them through JSONParser and hands the same lists to the adapter. Each
 * child row looks for a local sound file named after its group and child positions. Tapping a row
 * plays that file with the single shared MediaPlayer field, or downloads the file in the
 * background first. onDestroy releases the player.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.Sound;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeakGreekActivity extends CustomActivity {
	private ExpandableListView list_view = null;
	private ArrayList<String> categories = new ArrayList<String>();
	/**
	 * Parallel to categories: index i of each list describes the same group; the adapter counts
	 * groups from this list and takes their names from categories.
	 */
	private ArrayList<ArrayList<Sound>> sounds = new ArrayList<ArrayList<Sound>>();
	/**
	 * At most one player at a time: the field is released before a new player is made and again in
	 * onDestroy.
	 */
	private MediaPlayer mp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		extras = getIntent().getExtras();
		
		// While this screen is shown, the volume keys adjust the media stream that the phrases
		// play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		init();
		setContentView(R.layout.speakgreek);
		
		list_view = (ExpandableListView) findViewById(R.id.speakgreek_expandable_listview);
		
		fetchAndDisplaySounds();
		setupListeners();
	}
	
	/**
	 * Method: fetchAndDisplaySounds
	 * 1. Get the JSON file
	 * 2. Parse the JSON file grouped by categories
	 * 3. Display the results
	 */
	private void fetchAndDisplaySounds() {
		String url = "http://content-server.example/widgets/vgg/json.asp?action=sounds&lang=" + languageId;

		AQuery aq = new AQuery(this);
		
		// Disable AQuery debug logging
		AQUtility.setDebug(false);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {
		    	// Cleared at the start of every callback, so a repeated response never appends
		    	// duplicate groups.
		    	categories.clear();
				sounds.clear();
		    	
		    	if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
		    		Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
		    		
		    		finish();
		    	}
		        else if (json != null){
		        	try {
		        		JSONParser(json);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		Toast.makeText(context, R.string.error_loading_sounds, Toast.LENGTH_SHORT).show();
		        		// A parse failure only shows a toast and leaves the activity open without
		        		// an adapter, whereas network and empty-response failures finish the
		        		// activity.
		        		return;
		        	}
		        	
		        	list_view.setAdapter(new MyExpandableListAdapter(context, categories, sounds));
		        } else {		        	
		        	Toast.makeText(context, R.string.error_loading_sounds, Toast.LENGTH_SHORT).show();
		        	
		        	finish();
		        }
		    }
		});
	}
	
	/**
	 * Method: JSONParser
	 * @param json - The JSON object to be parsed
	 * 
	 * Reads the JSON object and populates categories and sounds
	 */
	protected void JSONParser(JSONObject json) {
		try {
		    debug(json.toString(2));
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		try {
			String error = json.getString("error");
			error(error);
		} catch (Exception e) {
			debug("No Error message found");
			
			try {
				JSONArray ja = json.getJSONArray("categories");
    			
    			for (int i = 0; i < ja.length(); i++) {
    				ArrayList<Sound> category = new ArrayList<Sound>();
    				
    				JSONObject jo = ja.getJSONObject(i);

    				categories.add(jo.getString("name"));
    				// Every sound in this category is tagged with this category id.
    				int category_id = jo.getInt("id");
    				
    				JSONArray ja2 = jo.getJSONArray("sounds");
    				
    				for (int j = 0; j < ja2.length(); j++) {
    					// jo is reused for each sound; the category's own fields were already read
    					// above.
    					jo = ja2.getJSONObject(j);
    					
    					Sound sound = new Sound();

    					sound.setId(jo.getInt("id"));
    					sound.setCategory(category_id);
    					sound.setTextEn(jo.getString("text_en"));
    					sound.setTextGr(jo.getString("text_gr"));
    					
    					category.add(sound);
    				}
    				
    				sounds.add(category);
    			} 
			} catch (Exception e1) {
				// Lists may keep the categories added before the failing entry; the rethrow makes
				// the caller skip creating the adapter.
				debug("No sounds found");
				// the caller shows the error
				throw new RuntimeException(e1);
			}
		}
	}
	
	@Override
	protected void setupListeners() {
		super.setupListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) mp.release();
	}
	
	/**
	 * Holds the same list instances the activity filled, not copies.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private ArrayList<String> categories = new ArrayList<String>();
		private ArrayList<ArrayList<Sound>> sounds = new ArrayList<ArrayList<Sound>>();
		private Context context;
		
		public MyExpandableListAdapter(Context context, ArrayList<String> categories, ArrayList<ArrayList<Sound>> sounds) {
			this.context = context;
			this.categories = categories;
			this.sounds = sounds;
		}
		
	    @Override
		public Object getChild(int groupPosition, int childPosition) {
	    	return sounds.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is the server's sound id, although hasStableIds reports false.
			return sounds.get(groupPosition).get(childPosition).getId();
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.speakgreek_child_row, null);
			
			// Check if last child and change the background accordingly
			ImageView iv = (ImageView) convertView.findViewById(R.id.speakgreek_child_bg);
			// The last child of a group gets the end background image.
			iv.setImageResource(isLastChild ? R.drawable.speakgreek_child_background_end : R.drawable.speakgreek_child_background);
			
			Sound sound = (Sound) getChild(groupPosition, childPosition);
			
			TextView tv = (TextView) convertView.findViewById(R.id.speakgreek_child_name_en);
			tv.setText(sound.getTextEn());
			
			tv = (TextView) convertView.findViewById(R.id.speakgreek_child_name_gr);		
			tv.setText(sound.getTextGr());
			
			final ImageView fiv = (ImageView) convertView.findViewById(R.id.speakgreek_child_speaker);
			
			// The file name comes from 1-based positions, not the sound id; group 0, child 2 maps
			// to sound_1_3.mp3.
			final String filename = "sound_" + (groupPosition + 1)+ "_" + (childPosition + 1) + ".mp3";
			
			// Show the download icon until the sound file is stored locally
			if (!DataCacher.soundFileExists(context, filename)) {
				fiv.setImageResource(R.drawable.speakgreek_child_download);
			} else {
				fiv.setImageResource(R.drawable.speakgreek_child_speaker);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String filename = "sound_" + (groupPosition + 1)+ "_" + (childPosition + 1) + ".mp3";
					
					// Check if file exists
					if (DataCacher.soundFileExists(context, filename)) {
						debug("file: " + filename);
						
						try {
							// a sound still playing stops for the new one
							if (mp != null) mp.release();
							mp = new MediaPlayer();
							FileInputStream fis = new FileInputStream(context.getFileStreamPath(filename));

							// The data source is taken from an open file descriptor; the stream is
							// closed before the synchronous prepare, and playback starts only
							// after prepare succeeds.
							mp.reset();
							mp.setDataSource(fis.getFD());
							fis.close();
							mp.prepare();
						} catch (Exception e) {
							// On failure the new player is released and playback never starts.
							mp.release();
							Toast.makeText(context, R.string.error_playing_sound, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
							
							return;
						}
						
						mp.start();
						fiv.setImageResource(R.drawable.speakgreek_child_speaker_playing);
						
						// The callback's parameter shadows the field, so this releases the player
						// that finished and restores the speaker icon.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								fiv.setImageResource(R.drawable.speakgreek_child_speaker);
							}
						});
					} else {
						String url = "http://content-server.example/widgets/vgg/sounds/" + filename;
						
						// Download the file, inform when finish
						new AsyncTask<Void, Void, Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
									return DataCacher.cacheSoundToFile(context, filename, url);
							}
							
							protected void onPostExecute(Boolean fetchedResult) {
								if (fetchedResult) fiv.setImageResource(R.drawable.speakgreek_child_speaker);
								else Toast.makeText(context, R.string.error_downloading_sound, Toast.LENGTH_SHORT).show();
							}
						}.execute();
					}
				}
			});
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return sounds.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return sounds.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return sounds.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(R.layout.speakgreek_parent_row, null);
			
			ImageView iv = (ImageView) convertView.findViewById(R.id.speakgreek_image_grouphead);
			// Builds a drawable name from the 1-based group number and state, so group 0 expanded
			// looks up speakgreek_group1_expanded by name in this package.
			String name = "speakgreek_group" + (groupPosition + 1) + "_";
			
			name += isExpanded ? "expanded" : "collapsed";
			
			iv.setBackgroundResource(getResources().getIdentifier(name, "drawable", "com.lorlerex.gogreece"));
			
			TextView tv = (TextView) convertView.findViewById(R.id.speakgreek_parent_name);
			
			tv.setText(categories.get(groupPosition));
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; each row's own click listener handles its taps.
			return false;
		}
	}
}
