/*
 * Runs one Robolectric test from a plain main method. JUnitCore runs Screen, which starts the
 * activity the package manager names as the launcher and waits for the main looper to go quiet. It
 * then prints the view hierarchy with ids, text, hints and visibility, and draws the decor view
 * into a PNG file. The output path travels from main to the test through a system property,
 * because JUnitCore passes the test no arguments.
 */
package com.elrora.mmm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the manifest's launcher activity under Robolectric, prints its view tree and saves a
 * PNG of the screen: LaunchApp [png file]. The server address comes from -Dmmm.server.url.
 */
public class LaunchApp {

	public static void main(String[] args) {
		// Uses launcher.png in the working directory when no argument is given.
		System.setProperty("mmm.launch.png", args.length > 0 ? args[0] : "launcher.png");
		Result result = new JUnitCore().run(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exits with status 0 only when the test passed, and with 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void launch() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// Resolves the launcher activity from the manifest instead of naming a class, so
			// whichever activity is registered as the launcher is the one shown.
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(page, intent).setup().get();

			// Lets the work the page started in the background come back to the main thread.
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// Waits until the looper has had nothing to run for 2 s, and gives up 30 s after the
			// start. Each burst of work restarts the 2 s quiet period.
			long quietSince = System.currentTimeMillis();
			long end = quietSince + 30000;
			while (System.currentTimeMillis() - quietSince < 2000 && System.currentTimeMillis() < end) {
				if (!looper.isIdle()) {
					looper.idle();
					quietSince = System.currentTimeMillis();
				}
				// The sleep gives background threads time to post their results to the main
				// looper.
				Thread.sleep(20);
			}

			View root = activity.getWindow().getDecorView();
			print(root, "");
			// Draws the decor view, as it is currently laid out, into an ARGB_8888 bitmap of the
			// same width and height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String file = System.getProperty("mmm.launch.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The quality argument of 100 has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen of " + page.getSimpleName() + " saved to " + file);
		}

		private static void print(View view, String indent) {
			StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
			// Only positive ids are looked up by resource name. An id with no resource entry
			// throws, and then the raw number is printed instead.
			if (view.getId() != View.NO_ID && view.getId() > 0) {
				try {
					line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
				} catch (RuntimeException e) {
					line.append(" #").append(view.getId());
				}
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				line.append(" \"").append(text.getText()).append('"');
				if (text.getHint() != null) {
					line.append(" hint \"").append(text.getHint()).append('"');
				}
			}
			// Visible views get no marker; any other view is tagged gone or invisible.
			if (view.getVisibility() != View.VISIBLE) {
				line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
			}
			System.out.println(line);
			// Children are printed depth first, each level indented two spaces deeper.
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
