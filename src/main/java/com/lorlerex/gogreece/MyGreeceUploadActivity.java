/*
 * Runs a step-by-step photo upload inside a ViewFlipper. The user first takes a picture with the
 * camera or picks one from the gallery. onActivityResult resolves the file path, writes a
 * size-bounded copy named tmp_scaled.jpg and moves to the next step. An optional Facebook login
 * step also advances the flipper, and the login page is dropped when the user is already logged
 * in. The upload button gets a location, and then postPicture sends the scaled file with username
 * and coordinates on a worker thread. It may also post the returned image URL to Facebook, then
 * finishes the activity.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorlerex.gogreece.classes.Config;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.FacebookConnector2;
import com.lorlerex.gogreece.classes.MyLocation;
import com.lorlerex.gogreece.classes.Utils;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MyGreeceUploadActivity extends CustomActivity {
	/**
	 * Request codes that tell onActivityResult which child activity returned; any other code is
	 * handed to the Facebook SDK as a login result.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int SELECT_FILE_ACTIVITY_REQUEST_CODE = 200;

	/**
	 * Bounds handed to DataCacher when it writes the scaled copy of the chosen picture.
	 */
	private static final int MAX_IMAGE_WIDTH = 800;
	private static final int MAX_IMAGE_HEIGHT = 600;

	protected String username;
	protected double longitude;
	protected double latitude;
	private Bitmap bmp;
	/**
	 * Uri of the captured or selected picture; it is kept in the saved-instance Bundle so it
	 * survives recreation while the camera is open.
	 */
	protected Uri file = null;

	private ViewFlipper viewFlipper;
	private Animation slide_left_in;
	private Animation slide_left_out;
	private FacebookConnector2 connector;
	/**
	 * One-based index of the visible step; nextStep never raises it past 3.
	 */
	private int step = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		extras = getIntent().getExtras();
		init();
		setContentView(R.layout.mygreece_upload);

		viewFlipper = (ViewFlipper) findViewById(R.id.mygreeceupload_viewflipper);

		connector = new FacebookConnector2("YOUR_FACEBOOK_APP_ID", this, context, Config.FACEBOOK_SCOPE);
		// the camera's file, when the screen was recreated while the camera was in front
		if (savedInstanceState != null) {
			file = savedInstanceState.getParcelable("file");
		}
		// A logged-in user skips the flipper's second child, so the next showNext goes straight
		// past it.
		if (connector.isLogged())
			viewFlipper.removeViewAt(1);

		setupListeners();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, onActivityResult after a recreation would find file null and fail on
		// file.getPath().
		outState.putParcelable("file", file);
	}

	/**
	 * Displays next step of the upload procedure
	 */
	private void nextStep() {
		// Step 3 is the last, so further calls do nothing; from step 1 the flipper slides once,
		// step becomes 2 and the header shows R.string.step2.
		if (step != 3) {
			viewFlipper.setInAnimation(slide_left_in);
			viewFlipper.setOutAnimation(slide_left_out);
			viewFlipper.showNext();
			step++;
			debug("step : " + step);

			// Because step is already incremented, the default step1 value is never displayed
			// here.
			int stepStringResource = R.string.step1;
			if (step == 2)
				stepStringResource = R.string.step2;
			else if (step == 3)
				stepStringResource = R.string.step3;

			TextView tv = (TextView) findViewById(R.id.postcards_text_step);
			tv.setText(getString(stepStringResource));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up listeners for most of the Views
	 */
	@Override
	protected void setupListeners() {
		super.setupListeners();

		View v = findViewById(R.id.mygreeceupload_layout_takepicture);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null result means the storage directory could not be created, so the camera is
				// not launched.
				File output = getOutputMediaFile();
				if (output == null) {
					return;
				}
				// The Uri is kept in the field because ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT
				// writes the image there, and onActivityResult reads the path from this field
				// rather than from the returned Intent.
				file = Uri.fromFile(output); // create
															// a
															// file
															// to
															// save
															// the
															// image
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, file); // set
																// the
																// image
																// file
																// name

				// start the image capture Intent
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});

		v = findViewById(R.id.mygreeceupload_layout_choosefile);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker returns a content Uri; onActivityResult turns it into a filesystem
				// path through MediaStore.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_FILE_ACTIVITY_REQUEST_CODE);
			}
		});

		// Setup the Facebook connector
		try {
			v = findViewById(R.id.mygreeceupload_button_connect_facebook);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// After login succeeds, the profile is fetched before the flipper advances,
					// and nextStep is posted to the UI thread because it changes views. Errors in
					// either call leave the step unchanged.
					connector.login(new FacebookConnector2.SimpleDialogListener() {

						@Override
						public void onComplete(Bundle values) {
							connector.getProfileInfo(new FacebookConnector2.SimpleRequestListener() {

								@Override
								public void onFacebookError(FacebookError e, Object state) {
								}

								@Override
								public void onComplete(String response, Object state) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											nextStep();
										}
									});
								}
							});

						}

						@Override
						public void onFacebookError(FacebookError e) {
						}
					});
				}
			});
		} catch (Exception e) {
			// Do nothing!
		}

		v = findViewById(R.id.mygreeceupload_button_upload);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadFile();
			}
		});

	}

	/**
	 * Callback method. Called when a child activity has been finished.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK moves on; a cancel just closes the dialog, and any other result also
		// shows a capture-failed message.
		if (resultCode == RESULT_OK) {
			String filename;
			switch (requestCode) {

			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				debug("Image saved to:\n" + file.getPath());
				filename = file.getPath();
				break;

			case SELECT_FILE_ACTIVITY_REQUEST_CODE:
				debug("data: " + data.getData().getPath());
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Queries the DATA column, which holds the picture's local path on the device.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// No row or no local path: the picture cannot be read
				if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
					if (cursor != null) cursor.close();
					Toast.makeText(context, R.string.error_resizing_picture, Toast.LENGTH_LONG).show();
					return;
				}

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filename = cursor.getString(columnIndex);
				cursor.close();

				// Convert file path into uri for
				// consistency
				file = Uri.fromFile(new File(filename));

				break;

			// Returns early, so a login result never reaches the resize code below.
			default: // Facebook login result
				connector.getFacebook().authorizeCallback(requestCode, resultCode, data);
				connector.getProfileInfo(null);
				return;
			}

			// Resize image and cache it locally
			try {
				debug("scaling image");

				// Retrieve original picture
				FileInputStream in = new FileInputStream(filename);
				bmp = BitmapFactory.decodeFileDescriptor(in.getFD());
				in.close();
				if (bmp.getWidth() > bmp.getHeight())
					DataCacher.cacheBitmapToFile(context, "tmp_scaled.jpg", bmp, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, true);
				else
					DataCacher.cacheBitmapToFile(context, "tmp_scaled.jpg", bmp, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, true);

				// The flipper advances only when decoding and caching succeed.
				nextStep();

			} catch (Exception e) {
				debug("error scaling image");
				e.printStackTrace();
				Toast.makeText(context, R.string.error_resizing_picture, Toast.LENGTH_LONG).show();
			}
		} else if (resultCode == RESULT_CANCELED) {
			closeDialog();
		} else {
			Toast.makeText(context, R.string.image_capture_failed, Toast.LENGTH_LONG).show();
			closeDialog();
		}

	}

	/**
	 * Uploads a file to the VGG server
	 * */
	private void uploadFile() {
		// Without a Facebook session no username is available, so the activity shows an error and
		// closes.
		if (connector.isLogged()) {
			try {
				// The loading dialog is closed on every path: a null location, after postPicture
				// returns, or an exception here.
				displayLoading(getString(R.string.uploading_picture), false);
				debug("dialog: " + dialog);
				// The upload runs on its own thread: postPicture reports through runOnUiToast. A null
				// location ends the upload with a GPS error.
				new MyLocation().getLocation(context, new MyLocation.LocationResult() {
					@Override
					public void gotLocation(final Location location) {
						if (location == null) {
							runOnUiToast(R.string.gps_failed, Toast.LENGTH_LONG);
							closeDialog();
						} else {
							// postPicture does blocking network I/O, so it runs on its own thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									postPicture(location.getLatitude(), location.getLongitude());
									closeDialog();
								}
							}).start();
						}
					}
				});
			} catch (Exception e) {
				closeDialog();
				runOnUiToast(R.string.gps_failed, Toast.LENGTH_LONG);
			}
		} else {
			Toast.makeText(context, R.string.error_uploading_picture, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Builds two parallel lists where names[i] pairs with values[i]. For example, latitude 37.98
	 * becomes the string "37.98" under "latitude". The caption is always the fixed value shown.
	 */
	private void postPicture(double latitude, double longitude) {
		

		displayLoading(R.string.uploading_picture);
		ArrayList<String> param_names = new ArrayList<String>();
		param_names.add("username");
		param_names.add("latitude");
		param_names.add("longitude");
		param_names.add("caption");

		ArrayList<String> param_values = new ArrayList<String>();
		param_values.add(connector.getUserName());
		param_values.add(String.valueOf(latitude));
		param_values.add(String.valueOf(longitude));
		param_values.add("test_caption");

		String response;
		// Upload the file to mygreece_upload along with the needed params
		try {
			debug("uploading file");
			// Sends the scaled file from the app's files directory as a multipart upload; the
			// response string is later parsed as JSON for image_url.
			response = Utils.uploadFile(context, "http://media.example/widgets/vgg/json.asp?action=mygreece_upload", getFileStreamPath("tmp_scaled.jpg").getAbsolutePath(), param_names, param_values);
			debug("response: " + response);
		} catch (Exception e) {
			runOnUiToast(R.string.error_uploading_picture, Toast.LENGTH_LONG);
			debug("error uploading file");
			e.printStackTrace();
			// On failure the temporary file is kept and the activity stays open.
			return;
		}

		// Delete the temporary file
		try {
			debug("deleting temp file");
			// A failed delete is only logged, and the upload still counts as done.
			DataCacher.deleteFile(context, "tmp_scaled.jpg");
		} catch (Exception e) {
			error("error deleting file");
			e.printStackTrace();
		}

		// The Facebook post needs the server response to be JSON with an image_url field; a parse
		// or post error shows a toast but does not stop the success path.
		CheckBox cb = (CheckBox) findViewById(R.id.mygreeceupload_checkbox_upload_facebook);
		if (cb.isChecked()) {
			// Post picture on Facebook
			try {

				// Get Image URL
				JSONObject jo = new JSONObject(response);
				debug("imageurl: " + jo.getString("image_url"));

				connector.postLink(jo.getString("image_url"), getString(R.string.wall_message_mygreece),
						new FacebookConnector2.RequestResponseListener() {

							@Override
							public void onRequestFailed() {
								runOnUiToast(R.string.facebook_post_error, Toast.LENGTH_LONG);
							}

							@Override
							public void onRequestCompleted() {
							}
						});
			} catch (Exception e) {
				runOnUiToast(R.string.error_posting_facebook, Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}

		// The success toast and finish happen whether or not the Facebook post worked.
		runOnUiToast(R.string.picture_uploaded, Toast.LENGTH_LONG);
		debug("file uploaded!");
		finish();
	}

	/** Create a File for saving an image or video */
	private File getOutputMediaFile() {
		// Camera pictures go under vgg_photos on external storage, named vgg_ plus a
		// second-resolution timestamp and .jpg.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "vgg_photos");
		File mediaFile;

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Toast.makeText(context, "", Toast.LENGTH_LONG).show();
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		mediaFile = new File(mediaStorageDir.getPath() + File.separator + "vgg_" + timeStamp + ".jpg");

		try {
			// The path is returned even if creating the empty file fails, because the camera app
			// writes into it.
			mediaFile.createNewFile();
		} catch (Exception e) {
		}
		return mediaFile;
	}

}
