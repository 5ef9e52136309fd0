/*
 * Builds a postcard in three pages of a ViewFlipper, with the current page counted in step. The
 * take-picture and choose-file buttons start the camera or the picker. onActivityResult then reads
 * the picture, scales it into SCALED_FILE, shows it and moves on. Create draws the scaled picture
 * on a white border into POSTCARD_FILE and moves to the last page, whose buttons send that file by
 * mail or post it to Facebook on a worker thread. The camera's Uri is kept in file and saved with
 * the instance state.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorlerex.gogreece.classes.Config;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.FacebookConnector2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Walks the user through a postcard in a ViewFlipper: take or choose a picture, look at it and
 * create the postcard, then send it by e-mail or post it to Facebook.
 */
public class PostcardActivity extends CustomActivity {
	/**
	 * Request codes that tell onActivityResult which activity answered.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int SELECT_FILE_ACTIVITY_REQUEST_CODE = 200;

	/**
	 * The bounds handed to DataCacher when the picture is scaled into SCALED_FILE.
	 */
	private static final int MAX_IMAGE_WIDTH = 800;
	private static final int MAX_IMAGE_HEIGHT = 600;
	/** The scaled picture, then the postcard, in the app's files (the mailed postcard is made readable). */
	private static final String SCALED_FILE = "postcard_scaled.jpg";
	private static final String POSTCARD_FILE = "postcard.jpg";

	/**
	 * The camera's output or the chosen picture; it stays null until the user picks one.
	 */
	protected Uri file = null;

	private ViewFlipper viewFlipper;
	private Animation slide_left_in;
	private Animation slide_left_out;
	private FacebookConnector2 connector;
	/** The page shown: 1 picture, 2 preview, 3 send. */
	private int step = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		extras = getIntent().getExtras();
		// init() runs before setContentView, so the saved locale already applies when the layout's
		// texts are loaded.
		init();
		setContentView(R.layout.postcards);
		((TextView) findViewById(R.id.header_text_activity_title)).setText(R.string.postcards);

		viewFlipper = (ViewFlipper) findViewById(R.id.postcards_viewflipper);
		slide_left_in = AnimationUtils.loadAnimation(context, R.anim.flipper_slide_left_in);
		slide_left_out = AnimationUtils.loadAnimation(context, R.anim.flipper_slide_left_out);

		// Made before setupListeners, because the Facebook button reads it.
		connector = new FacebookConnector2("YOUR_FACEBOOK_APP_ID", this, context, Config.FACEBOOK_SCOPE);
		// the camera's file, when the screen was recreated while the camera was in front
		if (savedInstanceState != null) {
			file = savedInstanceState.getParcelable("file");
		}

		// Runs after setContentView, because it looks up the layout's buttons.
		setupListeners();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("file", file);
	}

	/**
	 * Displays the next step of the postcard procedure
	 */
	private void nextStep() {
		// Page 3 is the last, so further calls do nothing there. Moving from 1 shows the step2
		// text, and moving from 2 shows the step3 text.
		if (step != 3) {
			viewFlipper.setInAnimation(slide_left_in);
			viewFlipper.setOutAnimation(slide_left_out);
			viewFlipper.showNext();
			step++;
			debug("step : " + step);

			TextView tv = (TextView) findViewById(R.id.postcards_text_step);
			tv.setText(getString(step == 2 ? R.string.step2 : R.string.step3));
		}
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();

		View v = findViewById(R.id.postcards_layout_takepicture);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					Toast.makeText(context, R.string.no_camera, Toast.LENGTH_LONG).show();
					return;
				}
				// The capture result carries no path, so the output Uri is kept in this field.
				File output = getOutputMediaFile();
				if (output == null) {
					Toast.makeText(context, R.string.cannot_save_picture, Toast.LENGTH_LONG).show();
					return;
				}
				// Set before the camera starts, so onSaveInstanceState can keep it if this screen
				// is recreated in the meantime.
				file = Uri.fromFile(output);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});

		v = findViewById(R.id.postcards_layout_choosefile);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_FILE_ACTIVITY_REQUEST_CODE);
			}
		});

		v = findViewById(R.id.postcards_button_create);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createPostcard();
			}
		});

		v = findViewById(R.id.postcards_layout_sendmail);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cache is private: the mail app may read the one postcard the user sends.
				getFileStreamPath(POSTCARD_FILE).setReadable(true, false);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("image/jpeg");
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.postcard_email_subject));
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.postcard_email_text));
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileStreamPath(POSTCARD_FILE)));
				startActivity(Intent.createChooser(i, getString(R.string.send_email)));
			}
		});

		v = findViewById(R.id.postcards_layout_facebook);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login is made in the settings screen.
				if (connector.isLogged()) {
					postToFacebook();
				} else {
					displayDialog(R.string.need_to_connect_facebook);
				}
			}
		});
	}

	/**
	 * Callback method. Called when the camera or the picture chooser has finished.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel shows nothing; any other result code that is not OK shows the failure toast.
		if (resultCode == RESULT_OK) {
			String filename;
			switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				// The camera wrote to the path chosen before it was started.
				filename = file.getPath();
				break;
			case SELECT_FILE_ACTIVITY_REQUEST_CODE:
				// The picker returns a content Uri: the MediaStore DATA column gives its file path.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
				// No row or no local path: the picture cannot be read
				if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
					if (cursor != null) cursor.close();
					Toast.makeText(context, R.string.cannot_save_picture, Toast.LENGTH_LONG).show();
					return;
				}
				// The index comes from the column name; it is 0, the only column requested.
				filename = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();
				// file now names the chosen picture as well, so both sources leave it set.
				file = Uri.fromFile(new File(filename));
				break;
			default:
				return;
			}

			// Resize the picture, cache it locally and show it
			try {
				FileInputStream in = new FileInputStream(filename);
				Bitmap bmp = BitmapFactory.decodeFileDescriptor(in.getFD());
				in.close();
				// From here on only the scaled copy is used: the preview, the postcard and the
				// upload all read the app's files, never the original.
				DataCacher.cacheBitmapToFile(context, SCALED_FILE, bmp, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, true);
				ImageView preview = (ImageView) findViewById(R.id.postcards_image_preview);
				// The preview is decoded back from the file, so it shows exactly what
				// createPostcard will read.
				preview.setImageBitmap(BitmapFactory.decodeFile(getFileStreamPath(SCALED_FILE).getAbsolutePath()));
				// Only a successful cache and preview move on to page 2; any exception keeps the
				// user on page 1 with a toast.
				nextStep();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, R.string.cannot_save_picture, Toast.LENGTH_LONG).show();
			}
		} else if (resultCode != RESULT_CANCELED) {
			Toast.makeText(context, R.string.image_capture_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Puts the scaled picture on a white card and saves it as the postcard.
	 */
	private void createPostcard() {
		try {
			Bitmap picture = BitmapFactory.decodeFile(getFileStreamPath(SCALED_FILE).getAbsolutePath());
			// The border on each side is one twentieth of the width. For example, an 800x600
			// picture gets a 40 pixel border and an 880x680 card.
			int border = picture.getWidth() / 20;
			Bitmap card = Bitmap.createBitmap(picture.getWidth() + 2 * border, picture.getHeight() + 2 * border,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(card);
			// White fills the whole card first, and the picture then covers all of it except the
			// border.
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(picture, border, border, null);
			// A false return is turned into the failure path, so the user stays on the preview
			// page.
			if (!DataCacher.cacheBitmapToFile(context, POSTCARD_FILE, card)) {
				throw new Exception("postcard not written");
			}
			nextStep();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.cannot_save_picture, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts the postcard with the wall message to the user's Facebook photos, off the UI thread.
	 */
	private void postToFacebook() {
		// The network request blocks, so it runs on a new thread and reports back only through
		// runOnUiToast.
		new Thread() {
			public void run() {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The postcard is decoded and recompressed as a JPEG at quality 90 into memory
					// for the upload.
					BitmapFactory.decodeFile(getFileStreamPath(POSTCARD_FILE).getAbsolutePath())
							.compress(Bitmap.CompressFormat.JPEG, 90, out);
					Bundle parameters = new Bundle();
					parameters.putByteArray("picture", out.toByteArray());
					parameters.putString("message", getString(R.string.wall_message_postcard));
					// A POST to the me/photos path uploads the picture, with the message as its
					// text.
					String response = connector.getFacebook().request("me/photos", parameters, "POST");
					debug("response: " + response);
					// A reply holding an error key counts as a failure. A reply that is not JSON
					// throws as well and reaches the same catch.
					if (new JSONObject(response).has("error")) {
						throw new Exception(response);
					}
					runOnUiToast(R.string.facebook_post_success, Toast.LENGTH_LONG);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiToast(R.string.facebook_post_error, Toast.LENGTH_LONG);
				}
			}
		}.start();
	}

	/** Creates a File for saving the camera's picture; null when its folder cannot be made. */
	private File getOutputMediaFile() {
		// The folder is on external storage so the camera app can write into it.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "vgg_photos");
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}
		// Files are named by the current local time to the second, in the form
		// postcard_yyyyMMdd_HHmmss.jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return new File(mediaStorageDir, "postcard_" + timeStamp + ".jpg");
	}
}
