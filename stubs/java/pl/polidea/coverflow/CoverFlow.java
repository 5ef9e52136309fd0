package pl.polidea.coverflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.lorlerex.gogreece.R;

/**
 * Stand-in for the polidea CoverFlow widget: a Gallery whose covers turn away from the centre and
 * sink back the farther they are from it. It reads the CoverFlow attributes (image size and
 * reflection) and hands them to an AbstractCoverFlowImageAdapter; its OnScrollListener hears
 * every scroll step.
 */
public class CoverFlow extends Gallery {

	private static final float MAX_ROTATION = 60f;
	private static final float MAX_DEPTH = 120f;

	public interface OnScrollListener {
		public void onScrollEvent(CoverFlow view);
	}

	private final Camera camera = new Camera();
	private float imageWidth;
	private float imageHeight;
	private boolean withReflection;
	private float reflectionGap;
	private float imageReflectionRatio;
	private OnScrollListener scrollListener;

	public CoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow);
		imageWidth = a.getDimension(R.styleable.CoverFlow_imageWidth, 0);
		imageHeight = a.getDimension(R.styleable.CoverFlow_imageHeight, 0);
		withReflection = a.getBoolean(R.styleable.CoverFlow_withReflection, false);
		reflectionGap = a.getDimension(R.styleable.CoverFlow_reflectionGap, 4);
		imageReflectionRatio = a.getFloat(R.styleable.CoverFlow_imageReflectionRatio, 0.2f);
		a.recycle();
		setStaticTransformationsEnabled(true);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (adapter instanceof AbstractCoverFlowImageAdapter) {
			((AbstractCoverFlowImageAdapter) adapter).setLook(imageWidth, imageHeight, withReflection, reflectionGap,
					imageReflectionRatio);
		}
		super.setAdapter(adapter);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (scrollListener != null) {
			scrollListener.onScrollEvent(this);
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		int height = child.getHeight();
		if (width == 0) {
			return false;
		}
		// -1 for a cover a full cover's width left of the centre, +1 right of it
		float offset = (child.getLeft() + width / 2f - getWidth() / 2f) / width;
		offset = Math.max(-1f, Math.min(1f, offset));
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.translate(0, 0, Math.abs(offset) * MAX_DEPTH);
		camera.rotateY(-offset * MAX_ROTATION);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postTranslate(width / 2f, height / 2f);
		return true;
	}
}
