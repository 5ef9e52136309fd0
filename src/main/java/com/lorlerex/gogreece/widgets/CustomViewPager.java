/*
 * A ViewPager that adds no behaviour: its one constructor, the one inflation uses, passes context
 * and attributes straight to ViewPager.
 */
package com.lorlerex.gogreece.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager the app's layouts declare.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
