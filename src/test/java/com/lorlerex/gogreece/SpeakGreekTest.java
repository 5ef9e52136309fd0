/*
 * Tests the Speak Greek screen. Its categories come from the server and expand into phrases, and
 * each phrase's speaker icon tracks its sound: download, then speaker, then playing, then speaker
 * again. The first tap on a phrase downloads sound_1_1.mp3 into the files directory, and a later
 * tap plays it with a MediaPlayer whose length is set through the shadow's media info. The other
 * tests stop the server at different points, either before the sound download or before the screen
 * opens, and check the toast and what is left behind.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import apphost.AppHost;
import stubserver.StubServer;

/** Speak Greek: phrases by category; the first tap downloads a phrase's sound, a later one plays it. */
public class SpeakGreekTest extends AppRun {

	@Test
	public void firstTapDownloadsLaterTapPlays() throws Exception {
		Activity a = open();
		// The first two texts on screen are skipped, and the category names follow them.
		assertEquals(Arrays.asList("Greetings", "At the restaurant"), AppHost.texts(a).subList(2, 4));
		assertEquals(R.drawable.speakgreek_group1_collapsed, groupHead().getCreatedFromResId());
		// Tapping the first group row expands it, and the group's header background switches to
		// its expanded drawable.
		host.tap(list().getChildAt(0));
		assertEquals(R.drawable.speakgreek_group1_expanded, groupHead().getCreatedFromResId());
		assertEquals(Arrays.asList("Greetings", "Hello", "Γεια σας", "Good morning"), AppHost.texts(a).subList(2, 6));
		assertEquals(R.drawable.speakgreek_child_download, speaker());
		// Child row 1 is the first phrase; tapping it while its icon shows download starts the
		// download.
		host.tap(list().getChildAt(1));
		until(() -> speaker() == R.drawable.speakgreek_child_speaker);
		File sound = a.getFileStreamPath("sound_1_1.mp3");
		// The saved file must match the served sound byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/sounds/hello.mp3").toPath()), Files.readAllBytes(sound.toPath()));
		// The device's decoder: any file the app opens is a sound of half a second
		DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
		// MediaInfo(500, 0) gives a 500 ms duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("sound"), new ShadowMediaPlayer.MediaInfo(500, 0));
		// performClick leaves the main looper unrun, so the playing icon can be read before
		// host.settle lets the 500 ms playback finish.
		list().getChildAt(1).performClick();
		assertEquals(R.drawable.speakgreek_child_speaker_playing, speaker());
		host.settle();
		assertEquals(R.drawable.speakgreek_child_speaker, speaker());
	}

	@Test
	public void aFailedDownloadSaysSoAndKeepsNoFile() {
		Activity a = open();
		host.tap(list().getChildAt(0));
		// The server stops after the group has loaded, so only the sound download fails.
		StubServer.stop();
		host.tap(list().getChildAt(1));
		until(() -> a.getString(R.string.error_downloading_sound).equals(ShadowToast.getTextOfLatestToast()));
		// No partial file may remain, otherwise a later tap would treat the phrase as downloaded.
		assertFalse(a.getFileStreamPath("sound_1_1.mp3").exists());
		assertEquals(R.drawable.speakgreek_child_download, speaker());
	}

	@Test
	public void noPhrasesWithoutNetwork() {
		Activity home = home();
		StubServer.stop();
		host.tap("grid_menu_speakgreek");
		until(() -> host.top() == home);
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	private Activity open() {
		home();
		host.tap("grid_menu_speakgreek");
		// Returns what until yields once the list has rows.
		return until(() -> list().getChildCount() > 0);
	}

	private ExpandableListView list() {
		return host.top().findViewById(R.id.speakgreek_expandable_listview);
	}

	private org.robolectric.shadows.ShadowDrawable groupHead() {
		return shadowOf(list().getChildAt(0).findViewById(R.id.speakgreek_image_grouphead).getBackground());
	}

	private int speaker() {
		View row = list().getChildAt(1);
		// Reads the resource id the first phrase's speaker drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.speakgreek_child_speaker)).getDrawable()).getCreatedFromResId();
	}
}
