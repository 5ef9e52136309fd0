/*
 * Lists the points of interest for one category and city passed in the launching intent. The list
 * is downloaded on a background task into a fresh list, which replaces pois and is handed to the
 * adapter only on success. Tapping a row opens Greece4allDetailsActivity with that row's point as
 * an extra.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.gogreece.classes.G4ACategory;
import com.lorlerex.gogreece.classes.G4APoi;
import com.lorlerex.gogreece.widgets.Greece4AllListAdapter;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.net.NetworkException;

import java.util.ArrayList;

public class Greece4allListActivity extends CustomActivity implements View.OnClickListener{
	
	private G4ACategory category;
	private String cityName;
	private ArrayList<G4APoi> pois;
	private Greece4AllListAdapter listAdapter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greece4all_list);
		((TextView)findViewById(R.id.header_text_activity_title)).setText(R.string.g4a_title);
		extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		category = (G4ACategory) extras.getSerializable("com.lorlerex.gogreece.g4aCategory");
		cityName = extras.getString("com.lorlerex.gogreece.g4aCityName");
		// Created before the adapter, which shows it until the downloaded list replaces it.
		pois=new ArrayList<G4APoi>();
		// Both extras are required; the category drives the download and the city name is used
		// only in the header.
		if (category == null || cityName==null) {
			finish();
			return;
		}
		
		setupListeners();
		
		init();
		
		// Bound to the empty list first, so the screen shows no rows until the download finishes.
		listAdapter=new Greece4AllListAdapter(this, this, pois, new Handler());
		((ListView)findViewById(R.id.g4a_list)).setAdapter(listAdapter);
		
		((TextView)findViewById(R.id.g4a_category_header)).setText(cityName+" - "+category.getName());
		
		loadCategoryPois();
		
		
	}
	


	@Override
	protected void setupListeners() {
		super.setupListeners();
		
	}

	private void loadCategoryPois (){
		displayLoading(getString(R.string.loading_data));
		new AsyncTask<Void, Void, Boolean>() {
			/** Filled on the background thread; the list shows it from onPostExecute on. */
			private final ArrayList<G4APoi> loaded = new ArrayList<G4APoi>();

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Only the category is sent; results are added to the task's own list, so the
					// adapter's list is not touched off the UI thread.
					DataDownloader.greece4AllPois(category, loaded);
				} catch (NetworkException e) {
					DebugHelper.e(e);
					return Boolean.FALSE;
					}
				return Boolean.TRUE;
			}
			protected void onPostExecute(Boolean result) {
				closeDialog();
				// An identity test on Boolean.FALSE is enough, since doInBackground returns only
				// the two Boolean constants.
				if(result==Boolean.FALSE){
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				}else{
					pois = loaded;
					listAdapter.updateData(pois);
				}
				
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
			case R.id.g4a_list_row:
				// A row's tag is read as its G4APoi, and a null tag is ignored.
				G4APoi poi=(G4APoi)v.getTag();
				if(poi!=null){
					DebugHelper.d("Click on row: "+poi.getTitle());
					Intent intent=new Intent(context, Greece4allDetailsActivity.class);
					// Greece4allDetailsActivity reads this extra with the same key.
					intent.putExtra("com.lorlerex.gogreece.g4aPoiDetails",poi);
					startActivity(intent);
				}
				break;
	
			default:
				break;
		}
		
	}

}
