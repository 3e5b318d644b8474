/*
 * Runs the launcher activity from the manifest against the TestServer and keeps going until the
 * remote configuration arrives or time runs out. It then draws the window's decor view into a
 * bitmap and writes it out as a PNG. It fails only through exceptions; a missing configuration is
 * printed as null, not asserted.
 */
package com.taldetor.android.photo.loveframes;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.taldetor.android.SinContext;
import com.taldetor.android.TestServer;

/**
 * The README's start command (not one of the tests): launches the manifest's launcher activity under Robolectric with the
 * stand-in server behind the proxy, waits for the remote configuration and saves a picture of the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started first so the server is listening by the time setup() runs the activity's
		// lifecycle.
		TestServer.start();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and this line would then throw a NullPointerException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		long deadline = System.currentTimeMillis() + 30000;
		// Robolectric does not run main-looper tasks by itself. The sleep gives background threads
		// time, and idle() runs whatever they posted. After 30 s the loop gives up without
		// failing.
		while (SinContext.getContext().getJsonConfig() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pause and idle, so work posted right after the configuration lands is drawn
		// too.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Remote configuration: " + SinContext.getContext().getJsonConfig());

		View decor = activity.getWindow().getDecorView();
		// The decor view must already have a non-zero size, since createBitmap rejects a width or
		// height of 0.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		// The path is relative to the working directory. If the target folder does not exist,
		// FileOutputStream throws.
		File out = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Start screen saved: " + out);
	}
}
