package com.lorlerex.gogreece;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Top A-Z season choice: summer, winter or all opens the slider in its top A-Z mode with that
 * subtype.
 */
public class TopAZIntermediateActivity extends CustomActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();
		init();
		setContentView(R.layout.top_az_intermediate);
		setupListeners();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();
		findViewById(R.id.top_az_intermediate_summer).setOnClickListener(this);
		findViewById(R.id.top_az_intermediate_winter).setOnClickListener(this);
		findViewById(R.id.top_az_intermediate_all).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int subType;
		switch (v.getId()) {
		case R.id.top_az_intermediate_summer:
			subType = CoverflowSliderActivity.ARTICLE_TYPE_TOP_AZ_SUMMER;
			break;
		case R.id.top_az_intermediate_winter:
			subType = CoverflowSliderActivity.ARTICLE_TYPE_TOP_AZ_WINTER;
			break;
		default:
			subType = CoverflowSliderActivity.ARTICLE_TYPE_TOP_AZ_ALL;
			break;
		}
		Intent intent = new Intent(context, CoverflowSliderActivity.class);
		intent.putExtra("com.lorlerex.gogreece.mode", CoverflowSliderActivity.ACTIVITY_MODE_TOP_AZ);
		// The slider reads the subtype under the package name joined with this constant.
		intent.putExtra("com.lorlerex.gogreece" + CoverflowSliderActivity.EXTRA_TOP_AZ_SUBTYPE, subType);
		startActivity(intent);
	}
}
