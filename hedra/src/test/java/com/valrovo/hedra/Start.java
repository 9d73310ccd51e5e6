package com.valrovo.hedra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import gl.RecordingGL10;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the full app under Robolectric (mvn -pl hedra test -Dtest=Start): drives the renderer with the
 * GL stand-in as the device's GL thread would, taps the dice view, draws frames until the roll
 * ends and saves the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecordingGL10 recorder = new RecordingGL10();
		GLRenderer renderer = MainActivity.myRenderer;
		View dice = activity.findViewById(R.id.glsurfaceview);
		renderer.onSurfaceCreated(recorder.gl, null);
		renderer.onSurfaceChanged(recorder.gl, dice.getWidth(), dice.getHeight());
		renderer.onDrawFrame(recorder.gl);
		dice.performClick();
		int frames = 0;
		while (renderer.currentplayerdice.rolling) {
			renderer.onDrawFrame(recorder.gl);
			frames++;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("full app: the d" + MainActivity.dice_Selected + " rolled for " + frames
				+ " frames and rests on face " + (renderer.currentplayerdice.spinningto + 1) + " of "
				+ renderer.currentplayerdice.normals.length + "; the window is in target/screen.png");
	}
}
