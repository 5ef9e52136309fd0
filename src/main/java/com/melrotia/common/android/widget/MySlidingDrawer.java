/*
 * Lays out a handle and a content child along one axis and moves them together as a drawer. Layout
 * places the handle at position and the content right after it, so changing position slides both.
 * While moving is false, position comes from expanded; during a drag or animation, moving is true
 * and touch events or a ValueAnimator drive position. A drag is claimed only after a press on the
 * handle travels past the touch slop, so shorter touches stay clicks on the handle.
 */
package com.melrotia.common.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.melrotia.common.R;

/**
 * A drawer of two children: the handle and, behind it, the content. Closed, only the handle
 * shows, at the bottom (vertical) or the right edge (horizontal), moved further out by
 * bottomOffset; open, the handle sits at topOffset and the content fills the rest. The handle is
 * dragged to move the drawer; a tap on it toggles the drawer when allowSingleTap is set, animated
 * when animateOnClick is set.
 */
public class MySlidingDrawer extends ViewGroup {

	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_VERTICAL = 1;

	private static final int ANIMATION_DURATION = 300;

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	/**
	 * These are resource ids of the two children, looked up after inflation; the constructor
	 * rejects 0, the value a missing attribute yields.
	 */
	private final int handleId;
	private final int contentId;
	/**
	 * True only when orientation is 1 or unset; any other value gives the horizontal axis that
	 * every position and coordinate is then measured on.
	 */
	private final boolean vertical;
	private final int topOffset;
	private final int bottomOffset;
	private final boolean allowSingleTap;
	private final boolean animateOnClick;
	private final int touchSlop;

	private View handle;
	private View content;
	private boolean expanded = false;
	// handle position along the axis while dragged or animated; otherwise taken from expanded
	private int position;
	/**
	 * True from the start of a drag or animation until the animation ends. While it is set,
	 * onLayout keeps position, and taps and new presses on the handle are ignored.
	 */
	private boolean moving = false;
	/**
	 * tracking means the current press began on the handle while nothing moved; dragging means
	 * that press has passed touchSlop and the drawer owns the gesture.
	 */
	private boolean tracking = false;
	private boolean dragging = false;
	/**
	 * These hold the press's axis coordinate and the handle's top or left at that moment; a drag
	 * moves the handle by the finger's travel from them.
	 */
	private int downCoordinate;
	private int downPosition;

	private OnDrawerOpenListener onDrawerOpenListener;
	private OnDrawerCloseListener onDrawerCloseListener;

	public MySlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySlidingDrawer, defStyle, 0);
		handleId = a.getResourceId(R.styleable.MySlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MySlidingDrawer_content, 0);
		vertical = a.getInt(R.styleable.MySlidingDrawer_orientation, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
		topOffset = (int) a.getDimension(R.styleable.MySlidingDrawer_topOffset, 0);
		bottomOffset = (int) a.getDimension(R.styleable.MySlidingDrawer_bottomOffset, 0);
		allowSingleTap = a.getBoolean(R.styleable.MySlidingDrawer_allowSingleTap, true);
		animateOnClick = a.getBoolean(R.styleable.MySlidingDrawer_animateOnClick, true);
		a.recycle();
		if (handleId == 0 || contentId == 0) {
			throw new IllegalArgumentException("MySlidingDrawer needs both the handle and the content attribute");
		}
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		if (handle == null || content == null) {
			throw new IllegalArgumentException("The handle and content attributes must name children of MySlidingDrawer");
		}
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a drag or animation are ignored, so a second animator never starts
				// over a running one.
				if (allowSingleTap && !moving) {
					if (animateOnClick) {
						animateTo(!expanded);
					} else {
						setExpanded(!expanded);
					}
				}
			}
		});
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		onDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		onDrawerCloseListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		if (vertical) {
			// Along the axis the content gets what is left after the handle and topOffset, never
			// below 0. For example, height 800, a handle of 60 and topOffset 40 give 700, exactly
			// the room below an open handle.
			int contentHeight = Math.max(0, height - handle.getMeasuredHeight() - topOffset);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		} else {
			int contentWidth = Math.max(0, width - handle.getMeasuredWidth() - topOffset);
			content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!moving) {
			// At rest the handle's place follows the state; during a drag or animation, the value
			// set there is kept.
			position = expanded ? openedPosition() : closedPosition();
		}
		int handleWidth = handle.getMeasuredWidth();
		int handleHeight = handle.getMeasuredHeight();
		if (vertical) {
			// The handle is centred across the axis and the content starts at its far edge. Closed
			// at position 740, with height 800 and a handle of 60, the content lies from 800 down,
			// outside the drawer.
			int left = (r - l - handleWidth) / 2;
			handle.layout(left, position, left + handleWidth, position + handleHeight);
			int top = position + handleHeight;
			content.layout(0, top, content.getMeasuredWidth(), top + content.getMeasuredHeight());
		} else {
			int top = (b - t - handleHeight) / 2;
			handle.layout(position, top, position + handleWidth, top + handleHeight);
			int left = position + handleWidth;
			content.layout(left, 0, left + content.getMeasuredWidth(), content.getMeasuredHeight());
		}
	}

	private int openedPosition() {
		return topOffset;
	}

	private int closedPosition() {
		if (vertical) {
			// The closed position is the far side minus the handle's length, shifted by
			// bottomOffset; for example, 800 - 60 + 0 = 740.
			return getHeight() - handle.getMeasuredHeight() + bottomOffset;
		}
		return getWidth() - handle.getMeasuredWidth() + bottomOffset;
	}

	private int coordinate(MotionEvent ev) {
		return (int) (vertical ? ev.getY() : ev.getX());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			Rect frame = new Rect();
			handle.getHitRect(frame);
			// A press counts only if it lands inside the handle's frame while nothing is moving;
			// downPosition is read from the handle as it is laid out.
			tracking = !moving && frame.contains((int) ev.getX(), (int) ev.getY());
			downCoordinate = coordinate(ev);
			downPosition = vertical ? handle.getTop() : handle.getLeft();
			break;
		case MotionEvent.ACTION_MOVE:
			// Below the slop the events still reach the handle, so a short press ends as its
			// click.
			if (tracking && Math.abs(coordinate(ev) - downCoordinate) > touchSlop) {
				// from here on the drawer, not the handle, gets the gesture
				dragging = true;
				moving = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a claimed drag is handled; other touches that reach the drawer are not consumed.
		if (!dragging) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int newPosition = downPosition + coordinate(ev) - downCoordinate;
			// Example: downPosition 740, a press at 760 and the finger now at 500 give 480,
			// clamped into 40..740 when topOffset is 40 and the closed position is 740.
			position = Math.max(openedPosition(), Math.min(closedPosition(), newPosition));
			requestLayout();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			tracking = false;
			// released past the middle, the drawer settles open
			animateTo(position < (openedPosition() + closedPosition()) / 2);
			break;
		}
		return true;
	}

	/**
	 * Slides the handle from where it is to the open or closed place, then sets the state.
	 */
	private void animateTo(final boolean open) {
		// A tap starts from the handle's laid-out place. After a drag, moving is already true and
		// position already holds where the finger left it.
		if (!moving) {
			position = vertical ? handle.getTop() : handle.getLeft();
		}
		moving = true;
		ValueAnimator animator = ValueAnimator.ofInt(position, open ? openedPosition() : closedPosition());
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				position = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// moving is cleared before setExpanded, so the layout it requests places the
				// handle by the new state.
				moving = false;
				setExpanded(open);
			}
		});
		animator.start();
	}

	/**
	 * Places the drawer open or closed at once; the listener hears only a change of state.
	 */
	private void setExpanded(boolean open) {
		// The layout is requested before the check, so a drawer that ends in its old state still
		// snaps back to that state's place.
		requestLayout();
		if (open == expanded) {
			return;
		}
		expanded = open;
		if (open) {
			if (onDrawerOpenListener != null) {
				onDrawerOpenListener.onDrawerOpened();
			}
		} else if (onDrawerCloseListener != null) {
			onDrawerCloseListener.onDrawerClosed();
		}
	}
}
