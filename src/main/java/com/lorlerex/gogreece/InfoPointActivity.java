/*
 * Shows emergency and information numbers as buttons, and a tap opens the phone dialer with that
 * button's label already filled in. Each button gets its own EmergencyButtonListener, which reads
 * the label once during setup, so the label text must be a number the dialer can use.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InfoPointActivity extends CustomActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();
		init();

		setContentView(R.layout.info);
		setupListeners();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();

		Button button = (Button) findViewById(R.id.info_button_european_emergency);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_police);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_fire);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_first_aid);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_coast_guard);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_dea);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_poison_center);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_tourist_police);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_pharmacies);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_doctors);
		button.setOnClickListener(new EmergencyButtonListener(button));

		button = (Button) findViewById(R.id.info_button_drug_addiction);
		button.setOnClickListener(new EmergencyButtonListener(button));

	}

	private class EmergencyButtonListener implements View.OnClickListener {

		private String tel = "";

		public EmergencyButtonListener(Button button) {
			// The label is captured here, so text changed after setup is not seen.
			tel = (String) button.getText();
		}

		@Override
		public void onClick(View v) {
			// ACTION_DIAL opens the dialer without placing the call, so no call permission is
			// needed.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
			startActivity(intent);
		}

	}
}
