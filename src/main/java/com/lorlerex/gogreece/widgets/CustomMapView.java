/*
 * A MapView that adds no behaviour: its one constructor, the one inflation uses, passes context
 * and attributes straight to MapView.
 */
package com.lorlerex.gogreece.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * The MapView the app's layouts declare.
 */
public class CustomMapView extends MapView {

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
