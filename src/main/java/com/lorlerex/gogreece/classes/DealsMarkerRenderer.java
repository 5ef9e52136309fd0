package com.lorlerex.gogreece.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorlerex.gogreece.utils.CacheImageLoader;

import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;

/**
 * Draws deal pins as copies of the marker bitmap with the company logo inset. The logo comes from
 * the loader's memory cache, or the default icon is shown while it downloads.
 */
public class DealsMarkerRenderer implements MarkerRenderer {

	// used for positioning the deal company logo inside the deal pin
	private static final float HEIGHT_NUMBER_FACTOR = 0.3f;
	private static final float LEFT_MARKER_OFFSET_FACTOR = 0.5f;
	private static final float LEFT_OFFSET_LOGO_FACTOR = 0.08896552f;
	private static final float LEFT_OFFSET_NUMBER_FACTOR = 0.3f;
	private static final float TOP_OFFSET_NUMBER_FACTOR = 0.4f;
	private CacheImageLoader imageLoader;

	private CacheImageLoader.BitmapDisplayCallback bitmapDisplayCallback;
	private Bitmap storeBitmap;
	private Bitmap storeBitmapCleaner;
	// target rect on the canvas
	private Rect targetRect;

	// Rect used for placing the deal company logo inside the deal pin
	private Rect companyThumbDestinationRect;

	// Bitmap and rect used as logo when company logo is not available or still
	// loading
	private Bitmap nullCompanyBitmap;
	private Rect sourceRect;
	private Paint whitePaint;
	private Paint transPaint;
	private Paint clusterPaint;

	// Default marker drawable
	private Drawable defaultMarker;

	public DealsMarkerRenderer(CacheImageLoader imageLoader, Activity activity, Drawable defaultMarker, CacheImageLoader.BitmapDisplayCallback bitmapDisplayCallback) {
		this.imageLoader = imageLoader;
		this.bitmapDisplayCallback = bitmapDisplayCallback;

		nullCompanyBitmap = BitmapFactory.decodeResource(activity.getResources(), imageLoader.getDefaultIconResourceId());
		sourceRect = new Rect();

		whitePaint = new Paint();
		whitePaint.setColor(0xffffffff);
		whitePaint.setAntiAlias(true);
		whitePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		transPaint = new Paint();

		clusterPaint = new Paint();
		clusterPaint.setAntiAlias(true);
		clusterPaint.setAlpha(100);

		this.defaultMarker = defaultMarker;
		BitmapDrawable marker = (BitmapDrawable) defaultMarker;

		// create pre-storeBitmap to store bitmap canvas data to
		storeBitmap = Bitmap.createBitmap(marker.getBitmap().copy(Bitmap.Config.ARGB_8888, true));

		// create cleaner bitmap from default marker
		storeBitmapCleaner = Bitmap.createBitmap(marker.getBitmap().copy(Bitmap.Config.ARGB_8888, true));

		// calculate target rect
		int width = storeBitmap.getWidth();
		int height = storeBitmap.getHeight();

		// Example for a 100x120 marker: the offset is 8 and logoWidth is 84, giving the logo rect
		// (8,8,92,92).
		int logoLeftOffset = (int) (LEFT_OFFSET_LOGO_FACTOR * width);
		int logoWidth = width - (2 * logoLeftOffset);
		// A ratio of 1 makes the logo area square, with height equal to logoWidth.
		float ratio = 1.0f;
		companyThumbDestinationRect = new Rect(logoLeftOffset, logoLeftOffset, (width - logoLeftOffset), (int) (logoLeftOffset + logoWidth
				/ ratio));

		// center the marker horizontally above its anchor point
		int xOffset = (int) (width * LEFT_MARKER_OFFSET_FACTOR);

		// Anchors the bitmap's bottom centre at (0,0). A 100x120 marker gives (-50,-120,50,0).
		targetRect = new Rect(-xOffset, -height, width - xOffset, 0);
	}

	@Override
	/**
	 * Renders each marker on a fresh copy of the given marker bitmap. Only deal
	 * items are drawn; for other items null is returned.
	 */
	public Drawable render(ManagedOverlayItem item, Drawable markerDrawable, final int bitState) {
		BitmapDrawable ret = null;

		BitmapDrawable marker = (BitmapDrawable) markerDrawable;

		// create pre-storeBitmap to store bitmap canvas data to
		storeBitmap = Bitmap.createBitmap(marker.getBitmap().copy(Bitmap.Config.ARGB_8888, true));

		Canvas canvas = new Canvas(storeBitmap);

		Object tag = item.getTag();

		// Exact class comparison: subclasses of Deal are not drawn, and the tag must be non-null.
		if (tag.getClass() == Deal.class) {
			// Clears to transparent before renderDeal paints the default marker. The pin shape
			// therefore comes from the default marker, not from markerDrawable.
			cleanBitmap(canvas, storeBitmapCleaner);
			ret = renderDeal((Deal) tag, canvas);
		}

		return ret;
	}

	/**
	 * Renders a pin for a deal with its logo. Returns null when the deal has
	 * no image url.
	 */
	private BitmapDrawable renderDeal(Deal deal, Canvas canvas) {
		BitmapDrawable ret = null;
		// draw default storeBitmap in storeBitmap
		canvas.drawBitmap(storeBitmapCleaner, 0, 0, null);
		int width = storeBitmap.getWidth();
		int height = storeBitmap.getHeight();

		String imageUrl = deal.getImageUrl();

		Bitmap companyLogoBitmap = null;
		if (imageUrl != null) {

			// check if company logo is already present in cache
			// if present, draw bitmap inside the pin storeBitmap
			// else trigger the asynchronous download of the image
			if (imageUrl != null) {
				companyLogoBitmap = imageLoader.getMemoryCache().get(imageUrl);

				if (companyLogoBitmap == null) {
					// Until the download finishes, this pass draws the default icon instead.
					imageLoader.loadCacheImage(imageUrl, String.valueOf(deal.getId()), bitmapDisplayCallback);
				}
			}

			// draw either the cached logo or the default logo into the pin
			if (companyLogoBitmap != null) {
				// The white fill shows through the transparent parts of the logo.
				canvas.drawRect(companyThumbDestinationRect, whitePaint);
				// The whole logo is stretched into the square, so its aspect ratio is not kept.
				sourceRect.set(0, 0, companyLogoBitmap.getWidth(), companyLogoBitmap.getHeight());
				canvas.drawBitmap(companyLogoBitmap, sourceRect, companyThumbDestinationRect, null);
			} else {
				// use nullBitmap in storeBitmap
				sourceRect.set(0, 0, nullCompanyBitmap.getWidth(), nullCompanyBitmap.getHeight());
				canvas.drawBitmap(nullCompanyBitmap, sourceRect, companyThumbDestinationRect, null);
			}

			ret = new BitmapDrawable(storeBitmap);

			// set bounds to new marker
			int xOffset = (int) (width * LEFT_MARKER_OFFSET_FACTOR);
			// These are the same bounds as targetRect.
			ret.setBounds(-xOffset, -height, width - xOffset, 0);
		}

		return ret;
	}

	private void log(String message) {
		Log.d("gogreece", " LOG  " + message);
	}

	private void cleanBitmap(Canvas canvas, Bitmap bpCleaner) {
		transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(transPaint);

		// The Paint is reused, so its mode is reset after the clear.
		transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public Drawable getDefaultMarker() {
		return defaultMarker;
	}

	public Rect getDrawingRectClone() {
		return new Rect(targetRect);
	}

}
