/*
 * A ScrollView whose touch handling can be switched off and back on at runtime. lockTouch and
 * unLockTouch set a flag that onTouchEvent checks on every event.
 */
package com.lorlerex.gogreece.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
	
	private boolean lockTouchEvent = false;


	

	public LockableScrollView(Context context) {
		super(context);
	}




	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}




	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}




	public boolean isLockTouchEvent(){
		return lockTouchEvent;
	}
	
	
	
	public void lockTouch(){
		lockTouchEvent = true;
		Log.d("gogreece ", "Lock:");
	}
	
	
	
	public void unLockTouch(){
		lockTouchEvent = false;
		Log.d("gogreece ", "UNLOCK:");
	}
		
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
		    Log.d("gogreece ", "Touch event:" + lockTouchEvent);
			// While locked, returning false reports the event as unhandled, so the view does not
			// scroll from it.
			return lockTouchEvent ? false : super.onTouchEvent(ev);
		}

	}
