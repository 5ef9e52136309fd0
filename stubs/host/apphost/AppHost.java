/*
 * Keeps its own back stack of activity controllers, fed from the intents the app starts and
 * advanced by settle after each launch and tap. Unlike Android, it honours no launch mode and no
 * intent flag except FLAG_ACTIVITY_CLEAR_TOP.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * Stand-in for the Android device that hosts the app (Robolectric is the host here): it starts the
 * launcher activity that the manifest names for MAIN / LAUNCHER, starts each activity that the app
 * asks for, passes on the user's taps and back presses, lets queued and network work finish, and
 * shows what the screen holds (its texts and a PNG). It does nothing of the app's own work.
 *
 * It also starts the replacement server on a copy of stubs/data (target/app-data) as the device's network.
 * Run: mvn -q test -Dtest=AppHost [-Dapp.taps=language_image_english,grid_menu_hotels,back]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/** The started activities, the top last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception {
		startServer(new File("target/app-data"));
		launch();
		String taps = System.getProperty("app.taps", "");
		for (String tap : taps.split(",")) {
			if (tap.trim().length() != 0) {
				System.out.println("[host] tap " + tap.trim());
				tap(tap.trim());
			}
		}
		Activity top = top();
		System.out.println("[host] screen: " + top.getClass().getName());
		for (String text : texts(top)) {
			System.out.println("  " + text);
		}
		File png = new File("target/screen.png");
		screenshot(top, png);
		System.out.println("[host] picture: " + png.getAbsolutePath());
		StubServer.stop();
	}

	/** Starts the replacement server (port 80) on a fresh copy of stubs/data in that folder. */
	public static void startServer(File folder) throws IOException {
		Path from = new File("stubs/data").toPath(), to = folder.toPath();
		if (folder.exists()) {
			try (Stream<Path> old = Files.walk(to)) {
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
		StubServer.start(folder, 80);
	}

	/** Starts the app as the device's launcher does, and returns the activity on top. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest names no MAIN / LAUNCHER activity");
		}
		main.setComponent(new ComponentName(app, found.get(0).activityInfo.name));
		shadowOf(app).clearNextStartedActivities();
		start(main);
		return settle();
	}

	/** The activity the user sees. */
	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Taps the view with that id name on the top screen ("back" presses the back key). */
	public Activity tap(String idName) {
		Activity top = top();
		if (idName.equals("back")) {
			top.onBackPressed();
		} else {
			int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
			View v = id == 0 ? null : top.findViewById(id);
			if (v == null) {
				throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
			}
			tap(v);
		}
		return settle();
	}

	/** Taps a view as a finger does; a list row is tapped through its list. */
	public Activity tap(View v) {
		// A row is clicked through performItemClick, not a touch, so touch listeners and the
		// pressed state are never exercised, unlike a real tap on Android.
		if (v.getParent() instanceof android.widget.AdapterView && !v.hasOnClickListeners()) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		return settle();
	}

	/**
	 * Lets the main looper run what is queued and what background work (downloads) posts to it,
	 * starting the activities asked for and closing the finished ones, until the screen is still
	 * and no background thread runs the app's code.
	 */
	public Activity settle() {
		for (int quiet = 0, round = 0; quiet < 8 && round < 600; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean changed = followStarts() | closeFinished();
			if (changed || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
			} else {
				quiet = working() ? 0 : quiet + 1;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		return top();
	}

	/** Whether another thread is running (or reading from the network inside) the app's code. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) {
				continue;
			}
			for (StackTraceElement e : t.getValue()) {
				String c = e.getClassName();
				if (c.startsWith("com.lorlerex.") || c.startsWith("com.melrotia.") || c.startsWith("com.androidquery.")) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean followStarts() {
		boolean started = false;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent with no component is dropped here, where Android would resolve it to an
			// activity of this app or of another.
			if (next.getComponent() == null) {
				System.out.println("[host] outside the app: " + next);
				continue;
			}
			start(next);
			started = true;
		}
		return started;
	}

	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass().getName().equals(name)) {
					while (stack.size() > i) {
						stack.remove(stack.size() - 1).pause().stop().destroy();
					}
					break;
				}
			}
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean closeFinished() {
		boolean closed = false;
		// The bottom activity is never closed, even when it is finishing, whereas Android would
		// end the task.
		for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
			if (stack.get(i).get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i).pause().stop().destroy();
				if (wasTop) {
					// The activity below is resumed without onActivityResult, so a result set with
					// setResult is never delivered as it is on Android.
					stack.get(stack.size() - 1).restart().resume();
				}
				closed = true;
			}
		}
		return closed;
	}

	/** The texts of the visible text views (buttons and fields too), in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.toString().trim().length() != 0) {
				out.add(text.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the screen into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
