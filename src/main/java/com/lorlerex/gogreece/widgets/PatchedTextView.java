/*
 * A TextView that adds no behaviour: its one constructor, the one inflation uses, passes context
 * and attributes straight to TextView.
 */
package com.lorlerex.gogreece.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView the app's layouts declare for linked article text.
 */
public class PatchedTextView extends TextView {

	public PatchedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
