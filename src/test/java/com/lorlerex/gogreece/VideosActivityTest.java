/*
 * Tests the videos screen: it shows the playlists from the server, each as a Gallery of
 * thumbnails, and a tap on a thumbnail starts a VIEW intent for its video. A second test serves a
 * videos.json with a single entry and checks that the screen does not open and that home shows the
 * videos error.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;
import stubserver.StubServer;

public class VideosActivityTest extends AppRun {

	/** The playlists with their thumbnails; a tap on one plays its video. */
	@Test
	public void playlistsShowThumbnailsAndATapPlaysTheVideo() {
		home();
		Activity videos = host.tap("grid_menu_videos");
		assertTrue(AppHost.texts(videos).containsAll(Arrays.asList("Videos", "Cities", "Islands")));
		LinearLayout container = (LinearLayout) videos.findViewById(R.id.videos_playlist_container);
		// One container child per playlist; the first holds the Cities gallery with two videos.
		assertEquals(2, container.getChildCount());
		Gallery cities = (Gallery) container.getChildAt(0).findViewById(R.id.video_playlist);
		assertEquals(2, cities.getCount());
		ImageView second = (ImageView) cities.getChildAt(1);
		assertEquals("Thessaloniki", second.getContentDescription());

		// performItemClick passes the view, its position and its adapter id, the arguments a real
		// item tap would send.
		cities.performItemClick(second, 1, cities.getItemIdAtPosition(1));
		Intent play = started();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://media.example/widgets/vgg/videos/thessaloniki.mp4", play.getDataString());
	}

	@Test
	public void anErrorReplyShowsTheVideosError() throws Exception {
		// The default server is stopped, AppHost.startServer is given a fresh directory, and the
		// server is stopped again so videos.json there can be overwritten before it restarts on
		// port 80.
		StubServer.stop();
		File data = new File(Files.createTempDirectory("app-data").toFile(), "data");
		AppHost.startServer(data);
		StubServer.stop();
		Files.writeString(new File(data, "videos.json").toPath(), "[{\"id\": 1, \"name\": \"No videos\"}]");
		StubServer.start(data, 80);
		home();
		// The videos screen never opens, so the top activity is still the home screen.
		assertTrue(host.tap("grid_menu_videos") instanceof MainActivity2);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading_videos), ShadowToast.getTextOfLatestToast());
	}
}
