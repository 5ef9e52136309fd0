/*
 * Tests of My Greece: its photo grid and map, and the three-step upload of a camera or gallery
 * picture with an optional wall post. Runs in native graphics mode, so bitmaps are really encoded
 * and the screen can be drawn to a file. The camera or gallery reply is simulated by writing a
 * small JPEG to the first path in media.files and handing the requested result back to the upload
 * screen. Several tests stop StubServer to check that the screens report network errors and keep
 * their state.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import apphost.AppHost;
import stubserver.StubServer;

/** My Greece, its photos on the map and in the grid, and the upload of a photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyGreeceActivity2Test extends AppRun {

	/**
	 * Opens My Greece from home, switches to the grid tab and waits until the first cell's image
	 * is visible, which shows that the photos have loaded.
	 */
	private Activity myGreece() {
		home();
		Activity mg = host.tap("grid_menu_mygreece");
		assertTrue(mg instanceof MyGreeceActivity2);
		host.tap("mygreece_text_tab2");
		until(() -> cell(mg, "cell_image1").getVisibility() == View.VISIBLE);
		return mg;
	}

	private static View cell(Activity a, String name) {
		// Looks in the first grid row for a view named by its id string, resolved through
		// getIdentifier.
		View row = ((android.widget.ListView) a.findViewById(R.id.listView)).getChildAt(0);
		return row.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	/** The photo a tap opens: PictureZoomActivity2 gets its URL. */
	private static String opened() {
		// Checks that the last started intent is PictureZoomActivity2 with type 2, and returns the
		// first URL in its image_urls list.
		Intent zoom = started();
		assertEquals(PictureZoomActivity2.class.getName(), zoom.getComponent().getClassName());
		assertEquals(2, zoom.getIntExtra("com.lorlerex.gogreece.type", 0));
		return ((ArrayList<?>) zoom.getSerializableExtra("com.lorlerex.gogreece.image_urls")).get(0).toString();
	}

	@Test
	public void photosInTheGridOpenAndLocateOnTheMap() throws Exception {
		Activity mg = myGreece();
		assertEquals(View.VISIBLE, cell(mg, "cell_image2").getVisibility());
		assertEquals(View.INVISIBLE, cell(mg, "cell_image3").getVisibility()); // two photos
		cell(mg, "cell_image1").performClick();
		assertEquals("http://photos.example/widgets/vgg/images/photo.jpg", opened());

		// Locating the second photo flips to the map page (child 0), centres it at 37650200
		// microdegrees and zooms to 14.
		host.tap(cell(mg, "cell_image_locate2")); // Sunset at Sounio
		MapView map = (MapView) mg.findViewById(R.id.mygreece_mapview);
		assertEquals(0, ((ViewFlipper) mg.findViewById(R.id.mygreece_viewflipper)).getDisplayedChild());
		assertEquals(37650200, map.getMapCenter().getLatitudeE6());
		assertEquals(14, map.getZoomLevel());
		AppHost.screenshot(mg, new File("target/mygreece.png")); // the device draws the screen: icons and their places
		assertTrue(mg.getFileStreamPath("mg_thumb_1.png").exists());
		assertEquals(0, openFiles("mg_thumb_1.png"));
		// A tap on the map at that photo's coordinates opens the same photo as the grid cell.
		PoisMapActivity3Test.tapMap(map, 37.6502, 24.0245);
		assertEquals("http://photos.example/widgets/vgg/images/photo.jpg", opened());

		// Locate-me centres the map on the set position: 38.0° becomes 38000000.
		position(38.0, 23.8);
		host.tap("header_image_locateme");
		assertEquals(38000000, map.getMapCenter().getLatitudeE6());
		assertEquals(MyGreeceUploadActivity.class, host.tap("mygreece_upload").getClass());
	}

	/**
	 * Built once per test instance. Its first file path is where answer writes the picture.
	 */
	private final Media media = media();

	/** The camera or the gallery answers: a real small JPEG in the file the app asked for or picks. */
	private void picture(Activity upload, int button, Intent answer) throws Exception {
		upload.findViewById(button).performClick();
		answer(upload, shadowOf(upload).getNextStartedActivityForResult(), answer);
	}

	/** The answer to what the screen asked, handed to that screen (or to the one that replaced it). */
	private void answer(Activity upload, ShadowActivity.IntentForResult asked, Intent answer) throws Exception {
		// A 64×48 image in one colour is written as JPEG at quality 90 before the result is
		// delivered, so the screen finds a readable file where it expects one.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream f = new FileOutputStream(media.files.get(0))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The result goes back with RESULT_OK against the request the screen made. For the camera
		// the answer intent is null.
		shadowOf(upload).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		host.settle();
	}

	@Test
	public void uploadedPhotoWithWallPostAppearsInMyGreece() throws Exception {
		myGreece();
		Activity upload = host.tap("mygreece_upload");
		picture(upload, R.id.mygreeceupload_layout_takepicture, null);
		assertTrue(AppHost.texts(upload).contains("Step 2"));
		// After a picture, the screen moves to Step 2 and keeps a scaled copy as tmp_scaled.jpg.
		assertTrue(upload.getFileStreamPath("tmp_scaled.jpg").exists());
		host.tap("mygreeceupload_button_connect_facebook");
		assertTrue(AppHost.texts(upload).contains("Step 3"));

		// The feed size is taken before uploading, so the new wall post is the entry at that
		// index.
		int posts = Facebook.getFeed().size();
		host.tap("mygreeceupload_checkbox_upload_facebook");
		position(37.9715, 23.7257);
		host.tap("mygreeceupload_button_upload");
		// The upload screen closes at once with the picture_uploaded toast. The wall post arrives
		// later, hence the wait.
		assertTrue(upload.isFinishing());
		assertEquals(upload.getString(R.string.picture_uploaded), ShadowToast.getTextOfLatestToast());
		until(() -> Facebook.getFeed().size() > posts);
		assertEquals("http://photos.example/widgets/vgg/mygreece/3.jpg", Facebook.getFeed().get(posts).getString("link"));

		host.tap("header_image_home");
		host.tap("grid_menu_mygreece");
		host.tap("mygreece_text_tab2");
		Activity mg = host.top();
		// The third cell becomes visible once the new photo is listed. It is shown first, and
		// locating it centres on the position set before the upload.
		until(() -> cell(mg, "cell_image3").getVisibility() == View.VISIBLE);
		cell(mg, "cell_image1").performClick(); // newest first
		assertEquals("http://photos.example/widgets/vgg/mygreece/3.jpg", opened());
		host.tap(cell(mg, "cell_image_locate1")); // where it was taken
		assertEquals(37971500, ((MapView) mg.findViewById(R.id.mygreece_mapview)).getMapCenter().getLatitudeE6());
	}

	@Test
	public void aPictureTakenWhileTheScreenWasRecreatedGoesOn() throws Exception {
		myGreece();
		Activity upload = host.tap("mygreece_upload");
		upload.findViewById(R.id.mygreeceupload_layout_takepicture).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(upload).getNextStartedActivityForResult();
		// The screen's state is saved after it asks for a picture. A new instance is built from
		// that state, and the camera's answer goes to the new instance, which still reaches Step
		// 2.
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(upload, state);
		Activity again = Robolectric.buildActivity(MyGreeceUploadActivity.class, upload.getIntent()).setup(state).get();
		answer(again, asked, null);
		assertTrue(AppHost.texts(again).contains("Step 2"));
	}

	@Test
	public void aPickedPictureWithoutALocalFileIsNotTaken() {
		myGreece();
		Activity upload = host.tap("mygreece_upload");
		upload.findViewById(R.id.mygreeceupload_layout_choosefile).performClick();
		// A gallery answer pointing at a content URI with no local file gives the
		// error_resizing_picture toast and stays on Step 1.
		shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://photos.cloud/1")));
		assertEquals(upload.getString(R.string.error_resizing_picture), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.texts(upload).contains("Step 1"));
	}

	@Test
	public void failedUploadOfAGalleryPictureKeepsItAndTheScreen() throws Exception {
		myGreece();
		Activity upload = host.tap("mygreece_upload");
		// A cache-directory path is added to media.files for the gallery pick. answer still writes
		// its JPEG to the first path in the list.
		media.files.add(new File(upload.getCacheDir(), "picked.jpg").getPath());
		picture(upload, R.id.mygreeceupload_layout_choosefile, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		host.tap("mygreeceupload_button_connect_facebook");

		position(37.9715, 23.7257);
		// Stopping the server just before upload makes it fail. The screen stays on top with the
		// error_uploading_picture toast and keeps tmp_scaled.jpg.
		StubServer.stop();
		host.tap("mygreeceupload_button_upload");
		assertEquals(upload.getString(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());
		assertEquals(upload, host.top());
		assertTrue(upload.getFileStreamPath("tmp_scaled.jpg").exists());
	}

	@Test
	public void myGreeceWithoutNetworkShowsTheErrorAndCloses() {
		Activity home = home();
		// With the server stopped before opening, My Greece closes back to home with the
		// network_error toast.
		StubServer.stop();
		host.tap("grid_menu_mygreece");
		until(() -> host.top() == home);
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
