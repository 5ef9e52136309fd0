/*
 * Walks the postcard flow: pick a picture from the camera or the gallery, preview it, create the
 * postcard, then mail it or post it to Facebook. Camera support is switched through the package
 * manager's shadow, and picker replies reach the activity through receiveResult on its shadow,
 * answering the intent it started. media holds the file paths the picker resolves. The camera test
 * copies the photo to the first path, and galleryPostcard appends the photo and builds a content
 * URI from the list's size. The Facebook test checks the login prompt first, then logs in as
 * settings would and counts feed entries relative to those already there.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.android.Facebook;
import com.lorlerex.gogreece.classes.Config;
import com.lorlerex.gogreece.classes.FacebookConnector2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;

public class PostcardActivityTest extends AppRun {
	/**
	 * A path relative to the working directory, shared by the camera and the gallery tests.
	 */
	private static final File photo = new File("stubs/data/images/photo.jpg");
	private final Application app = RuntimeEnvironment.getApplication();

	private final Media media = media();

	/** A camera picture, its preview, the postcard, sent by e-mail with it attached. */
	@Test
	public void cameraPictureBecomesAPostcardSentByMail() throws Exception {
		home();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Activity postcards = host.tap("grid_menu_postcards");
		host.tap("postcards_layout_takepicture");
		IntentForResult capture = shadowOf(postcards).getNextStartedActivityForResult();
		// the camera app writes the picture where it is asked to
		Files.copy(photo.toPath(), new File(media.files.get(0)).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result carries no data; the app has to read the file it asked the camera to write.
		shadowOf(postcards).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(AppHost.texts(host.settle()).contains("Step 2"));
		assertEquals(600, ((ImageView) postcards.findViewById(R.id.postcards_image_preview)).getDrawable().getIntrinsicHeight());

		host.tap("postcards_button_create");
		assertTrue(AppHost.texts(postcards).contains("Step 3"));
		// The postcard lands in the app's files directory; 600/427 is the scale that brings the
		// photo's height to 600, and 899/20 in whole numbers gives the 44-pixel frame.
		File postcard = app.getFileStreamPath("postcard.jpg");
		// the 640x427 photo scaled to cover 800x600 is 899x600, framed by a twentieth of its width
		assertEquals(600 + 2 * 44, BitmapFactory.decodeFile(postcard.getPath()).getHeight());

		// Clicking the mail row yields a chooser that wraps the ACTION_SEND intent with the
		// postcard as its stream.
		Intent chooser = click(postcards.findViewById(R.id.postcards_layout_sendmail));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(postcard), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** A gallery picture; Facebook wants the settings' login first, then gets the postcard. */
	@Test
	public void galleryPostcardIsPostedToFacebookOnceLoggedIn() throws Exception {
		Activity home = home();
		galleryPostcard();
		// Counting the entries first keeps the later checks valid when the feed already holds
		// posts.
		int posts = Facebook.getFeed().size();
		host.tap("postcards_layout_facebook");
		// Without a login, the Facebook row only shows this prompt, and back then leaves the
		// postcards screen for home.
		assertEquals("Please connect with Facebook first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(host.tap("back") instanceof MainActivity2);

		// as the settings screen logs in
		FacebookConnector2 login = new FacebookConnector2("YOUR_FACEBOOK_APP_ID", home, app, Config.FACEBOOK_SCOPE);
		// Logs in and fetches the profile directly, in the same calls the settings screen makes,
		// so the next postcard finds a logged-in session.
		login.login(null);
		login.getProfileInfo(null);
		// Polls for up to 100 × 20 ms = 2 s; if the login never completes, the posting assertions
		// below fail instead.
		for (int i = 0; i < 100 && !login.isLogged(); i++) {
			Thread.sleep(20);
		}
		galleryPostcard();
		host.tap("postcards_layout_facebook");
		// Each round settles the host so callbacks posted to the main thread can show the toast;
		// the limit is again about 2 s.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(20);
			host.settle();
		}
		assertEquals("Posted to your Facebook wall.", ShadowToast.getTextOfLatestToast());
		List<Bundle> feed = Facebook.getFeed();
		assertEquals(posts + 1, feed.size());
		assertEquals("A postcard from my trip to Greece", feed.get(posts).getString("message"));
		assertTrue(feed.get(posts).getByteArray("picture").length > 0);
	}

	@Test
	public void noCameraAndAFailedCaptureKeepTheFirstStep() {
		home();
		Activity postcards = host.tap("grid_menu_postcards");
		host.tap("postcards_layout_takepicture");
		assertEquals("This device has no camera.", ShadowToast.getTextOfLatestToast());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		host.tap("postcards_layout_takepicture");
		// RESULT_FIRST_USER is neither OK nor CANCELED, so it exercises the failure branch that
		// keeps Step 1 shown.
		shadowOf(postcards).receiveResult(shadowOf(postcards).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
		assertEquals("The picture could not be taken.", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.texts(postcards).contains("Step 1"));
	}

	/** Opens the postcards, chooses a picture in the gallery and creates the postcard. */
	private void galleryPostcard() {
		Activity postcards = host.tap("grid_menu_postcards");
		host.tap("postcards_layout_choosefile");
		IntentForResult pick = shadowOf(postcards).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		media.files.add(photo.getAbsolutePath());
		// The media id is the list's new size, so with one file the URI ends in media/1, which
		// points at the path just added.
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/" + media.files.size()));
		shadowOf(postcards).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		host.settle();
		host.tap("postcards_button_create");
	}
}
