package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the polidea CoverFlow's AbstractCoverFlowImageAdapter: a subclass makes each cover
 * with createBitmap(position); covers are kept until reloadBitmap(position) drops one, and are
 * shown in ImageViews of the CoverFlow's image size, with a faded mirror below when it asks for
 * a reflection.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

	private final Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	private float width = 0;
	private float height = 0;
	private boolean withReflection = false;
	private float reflectionGap = 0;
	private float reflectionRatio = 0;

	protected abstract Bitmap createBitmap(int position);

	synchronized void setLook(float width, float height, boolean withReflection, float reflectionGap, float reflectionRatio) {
		this.width = width;
		this.height = height;
		this.withReflection = withReflection;
		this.reflectionGap = reflectionGap;
		this.reflectionRatio = reflectionRatio;
		bitmaps.clear();
	}

	/** Drops the cover of the position, so the next showing makes it again with createBitmap. */
	public synchronized void reloadBitmap(int position) {
		bitmaps.remove(position);
	}

	@Override
	public synchronized Bitmap getItem(int position) {
		Bitmap bitmap = bitmaps.get(position);
		if (bitmap == null) {
			bitmap = createBitmap(position);
			if (bitmap != null && withReflection) {
				bitmap = reflect(bitmap);
			}
			bitmaps.put(position, bitmap);
		}
		return bitmap;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
		view.setImageBitmap(getItem(position));
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		int w = width > 0 ? (int) width : ViewGroup.LayoutParams.WRAP_CONTENT;
		int h = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (height > 0) {
			h = (int) (withReflection ? height * (1 + reflectionRatio) + reflectionGap : height);
		}
		view.setLayoutParams(new Gallery.LayoutParams(w, h));
		return view;
	}

	private Bitmap reflect(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		int mirrorHeight = (int) (h * reflectionRatio);
		if (mirrorHeight <= 0) {
			return source;
		}
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap mirror = Bitmap.createBitmap(source, 0, h - mirrorHeight, w, mirrorHeight, flip, false);
		Bitmap result = Bitmap.createBitmap(w, h + (int) reflectionGap + mirrorHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source, 0, 0, null);
		Paint faded = new Paint();
		faded.setAlpha(0x50);
		canvas.drawBitmap(mirror, 0, h + (int) reflectionGap, faded);
		return result;
	}
}
