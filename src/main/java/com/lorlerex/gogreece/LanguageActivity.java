/*
 * Language picker: each flag image saves a numeric language id and a locale string to preferences,
 * then opens MainActivity2 with FLAG_ACTIVITY_CLEAR_TOP. Back presses are ignored, so picking a
 * language is the way forward from this screen.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlerex.gogreece.classes.MyPreferences;

public class LanguageActivity extends CustomActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();
		// Preferences are opened here directly because init() is not called on this screen.
		preferences = new MyPreferences(context.getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE));
		setContentView(R.layout.language_selection);
		setupListeners(); 
	}
	
	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}
	
	@Override
	protected void setupListeners() {
		super.setupListeners();
		attachClickListener(R.id.language_image_english, 2,"en");
		attachClickListener(R.id.language_image_greek, 1, "el_gr");
		attachClickListener(R.id.language_image_de, 3, "de");
		attachClickListener(R.id.language_image_it, 4, "it");

	}
	
	/**
	 * The id and locale are final so that the anonymous listener can capture them.
	 */
	private void attachClickListener(int viewResourceId, final int langId, final String locale)
	{
		View v = findViewById(viewResourceId);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickHandling(langId, locale);
			}
		});
	}

	private void clickHandling(int langId, String locale) {
		// Both values are saved before MainActivity2 starts.
		preferences.savePreference("language_id", langId);
		preferences.savePreference("locale", locale);

		Intent intent = new Intent(context, MainActivity2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

		

}
