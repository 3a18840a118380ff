package ru.brinovia.quest.room;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its manifest, as Android does, with Robolectric as the host. Run as
 * mvn -q test -Dtest=Launcher -Dtaps="x,y x,y": each tap is a point in pixels of the saved
 * screen, target/screen.png. Drawing takes Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void play() throws Exception {

		View screen = start();

		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty()) {
				continue;
			}
			String[] xy = tap.split(",");
			long time = SystemClock.uptimeMillis();
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				screen.dispatchTouchEvent(MotionEvent.obtain(time, time, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
			}
			waitForLoader();
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as " + file.getAbsolutePath());
	}

	/**
	 * Starts the activity from the manifest and lets the start scene be built. Returns the screen.
	 */
	static View start() throws InterruptedException {
		View screen = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
		waitForLoader();
		return screen;
	}

	/**
	 * Runs what is posted to the main looper (a tap's click), waits past the 500 ms timer of the
	 * loader, then runs the scene build that the timer posted.
	 */
	static void waitForLoader() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
