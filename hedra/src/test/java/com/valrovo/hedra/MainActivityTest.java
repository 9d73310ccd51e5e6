/*
 * Robolectric tests drive MainActivity through its lifecycle, button clicks, long presses, menu
 * actions and simulated accelerometer readings, and call the static renderer's GL callbacks by
 * hand with a recording GL10 whose calls are read back by name. Every test resets the static
 * fields first, since MainActivity keeps renderer, selection, colour, vibration and splash state
 * there and they would otherwise carry over between tests. Rotations and translations are taken
 * from the recorded calls, and a die's chosen face normal is turned by those angles to check that
 * it ends pointing at the viewer along +z.
 */
package com.valrovo.hedra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import gl.RecordingGL10;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final RecordingGL10 recorder = new RecordingGL10();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GLRenderer renderer;
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void start() {
		// A null renderer makes onCreate build a fresh GLRenderer, and a zero splash_screen_seen
		// makes the splash show again.
		MainActivity.myRenderer = null;
		MainActivity.dice_Selected = 2;
		MainActivity.dice_colour = 0;
		MainActivity.vibrate_enabled = true;
		MainActivity.splash_screen_seen = 0;
		// The sensor has to exist before setup, because onCreate registers the listener for the
		// default accelerometer.
		shadowOf(sensors()).addSensor(accelerometer);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		renderer = MainActivity.myRenderer;
		// What the GL thread does once the surface exists
		renderer.onSurfaceCreated(recorder.gl, null);
		// A 320 by 480 surface is portrait, which decides where the d100 pair is placed.
		renderer.onSurfaceChanged(recorder.gl, 320, 480);
	}

	private SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private void frame() {
		renderer.onDrawFrame(recorder.gl);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private int background(int id) {
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/**
	 * Gives the arguments of a recorded call counted from the end: back 1 is the latest call and 2
	 * the one before it.
	 */
	private Object[] last(String call, int back) {
		List<Object[]> calls = recorder.calls(call);
		return calls.get(calls.size() - back);
	}

	private void shake(float x, float y, float z) {
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	/** Draws frames until the die is at rest and returns how many it took. */
	private int rollToRest(Dice die) {
		int frames = 0;
		// The 1000 frame cap ends the loop even if a die never comes to rest; callers check the
		// count.
		while (die.rolling && frames < 1000) {
			frame();
			frames++;
		}
		return frames;
	}

	/** The die's chosen face normal turned as the last frame drew it: about z, then y, then x. */
	static float[] drawnNormal(Dice die, float[] angles) {
		float[] n = die.normals[die.spinningto];
		// Normalising first lets assertTowardViewer compare with (0, 0, 1) even for normals such
		// as (1, 1, 1).
		double l = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		double x = n[0] / l, y = n[1] / l, z = n[2] / l, t;
		double a = Math.toRadians(angles[2]);
		// Turns about z; the next two lines turn about y and then about x with the usual
		// right-handed formulas.
		t = x * Math.cos(a) - y * Math.sin(a); y = x * Math.sin(a) + y * Math.cos(a); x = t;
		a = Math.toRadians(angles[1]);
		t = x * Math.cos(a) + z * Math.sin(a); z = -x * Math.sin(a) + z * Math.cos(a); x = t;
		a = Math.toRadians(angles[0]);
		t = y * Math.cos(a) - z * Math.sin(a); z = y * Math.sin(a) + z * Math.cos(a); y = t;
		return new float[] {(float) x, (float) y, (float) z};
	}

	private float[] drawnAngles(int die) {
		// The frame's last die is drawn with the last three rotations.
		float[] angles = new float[3];
		// Successive glRotatef calls compose so that the last one issued acts on the vertex first.
		// For die 0 the x, y and z angles come from calls 3, 2 and 1 back; for die 1 they come
		// from 6, 5 and 4 back.
		for (int i = 0; i < 3; i++) angles[i] = (Float) last("glRotatef", 3 * die + 3 - i)[0];
		return angles;
	}

	private static void assertTowardViewer(float[] n) {
		assertEquals(0, n[0], 1e-3);
		assertEquals(0, n[1], 1e-3);
		assertEquals(1, n[2], 1e-3);
	}

	@Test
	public void startShowsViewsHighlightsStoredDieAndSplashOnce() {
		assertTrue(view(R.id.glsurfaceview) instanceof android.opengl.GLSurfaceView);
		assertEquals(R.drawable.buttond2cl, background(R.id.buttond2));
		assertEquals(R.drawable.buttond100, background(R.id.buttond100));
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
		assertEquals(View.VISIBLE, view(R.id.splashlayout).getVisibility());
		// Running the looper for 5000 ms fires the delayed hide that onCreate posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.GONE, view(R.id.splashlayout).getVisibility());
	}

	@Test
	public void dieButtonHighlightsItselfAndResetsTheOthers() {
		view(R.id.buttond12).performClick();
		assertEquals(12, MainActivity.dice_Selected);
		assertEquals(R.drawable.buttond12cl, background(R.id.buttond12));
		assertEquals(R.drawable.buttond2, background(R.id.buttond2));
		// The frame is drawn first so that the renderer has read the new dice_Selected.
		frame();
		assertSame(renderer.playerdiced12, renderer.currentplayerdice);
	}

	@Test
	public void vibrateItemTogglesTheSettingAndKeepsItsCheckInStep() {
		assertTrue(menu().findItem(R.id.vibrate_settings).isChecked());
		menu().performIdentifierAction(R.id.vibrate_settings, 0);
		assertFalse(MainActivity.vibrate_enabled);
		assertFalse(menu().findItem(R.id.vibrate_settings).isChecked());
		MainActivity.vibrate_enabled = true;
		activity.supportInvalidateOptionsMenu();
		// Idling after the invalidate runs onPrepareOptionsMenu again, which rebuilds the check
		// from the static flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu().findItem(R.id.vibrate_settings).isChecked());
	}

	@Test
	public void colourCyclesByLongPressAndMenuAndBindsThatTexture() {
		frame();
		// The second argument is the texture name, so comparing it across frames shows which of
		// the die's two textures was bound.
		Object first = last("glBindTexture", 1)[1];
		view(R.id.glsurfaceview).performLongClick();
		assertEquals(1, MainActivity.dice_colour);
		frame();
		assertNotEquals(first, last("glBindTexture", 1)[1]);
		menu().performIdentifierAction(R.id.change_colour, 0);
		assertEquals(0, MainActivity.dice_colour);
		frame();
		assertEquals(first, last("glBindTexture", 1)[1]);
	}

	@Test
	public void shakeOnTwoAxesTwiceRunningStartsARoll() {
		frame();
		// The first reading primes the previous values. 20,0,0 and the return to 0 change only one
		// axis, so nothing happens. 9,9,0 changes two axes by more than 8 and arms the detector,
		// and the return to 0,0,0 changes them by 9 again and starts the roll.
		shake(0, 0, 0);
		shake(20, 0, 0);
		shake(0, 0, 0);
		assertFalse(renderer.currentplayerdice.rolling);
		shake(9, 9, 0);
		assertFalse(renderer.currentplayerdice.rolling);
		shake(0, 0, 0);
		assertTrue(renderer.currentplayerdice.rolling);
		// Listening stops while paused and starts again on resume, and a recreated screen listens once.
		controller.pause();
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		controller.resume();
		controller.recreate();
		// The old activity unregisters on pause, and the new one registers the same listener in
		// onCreate and again in onResume, which still counts as one.
		assertEquals(1, shadowOf(sensors()).getListeners().size());
	}

	@Test
	public void recreationKeepsRendererSelectionAndColourWithoutSecondSplash() {
		view(R.id.buttond8).performClick();
		view(R.id.glsurfaceview).performLongClick();
		activity = controller.recreate().get();
		assertSame(renderer, MainActivity.myRenderer);
		assertEquals(R.drawable.buttond8cl, background(R.id.buttond8));
		assertEquals(R.drawable.buttond2, background(R.id.buttond2));
		assertEquals(1, MainActivity.dice_colour);
		assertEquals(View.GONE, view(R.id.splashlayout).getVisibility());
	}

	@Test
	public void tapRollsToRestWithChosenFaceTowardViewerAndVibratesOnlyWhenOn() {
		view(R.id.buttond20).performClick();
		frame();
		view(R.id.glsurfaceview).performClick();
		Dice die = renderer.currentplayerdice;
		assertTrue(die.rolling);
		int frames = 0;
		// Vibration is expected to begin just as snapping begins, so none may occur while the die
		// is still spinning freely.
		while (!die.snapping && frames < 1000) {
			assertFalse(vibrator().isVibrating());
			frame();
			frames++;
		}
		assertTrue(vibrator().isVibrating());
		assertTrue(vibrator().getMilliseconds() >= 20 && vibrator().getMilliseconds() <= 75);
		frames += rollToRest(die);
		// Spinning lasts about 64 to 108 frames, because the largest speed, 10 to 30, must fall
		// below 2 at 0.975 a frame (30 × 0.975^107 ≈ 2). Snapping then adds at most 45 frames of 4
		// degrees for a 180 degree gap.
		assertTrue(frames >= 60 && frames <= 180);
		assertTrue(vibrator().getMilliseconds() >= 10 && vibrator().getMilliseconds() <= 50);
		// A fresh frame records the rest angles for drawnAngles.
		frame();
		assertTowardViewer(drawnNormal(die, drawnAngles(0)));

		// Letting a second pass keeps the earlier vibration from meeting the final check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		menu().performIdentifierAction(R.id.vibrate_settings, 0);
		view(R.id.glsurfaceview).performClick();
		rollToRest(die);
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void d100DrawsThePairAtPortraitAndLandscapePlacesAndRollsBoth() {
		view(R.id.buttond100).performClick();
		frame();
		assertSame(renderer.playerdiced100, renderer.currentplayerdice);
		assertSame(renderer.playerdiced10, renderer.currentplayerdiceb);
		// In portrait the pair sits one unit above and one unit below the centre at depth -5, and
		// in landscape one unit to each side at depth -3.5.
		assertEquals("[0.0, 1.0, -5.0][0.0, -1.0, -5.0]",
				Arrays.toString(last("glTranslatef", 2)) + Arrays.toString(last("glTranslatef", 1)));
		renderer.onSurfaceChanged(recorder.gl, 480, 320);
		frame();
		assertEquals("[-1.0, 0.0, -3.5][1.0, 0.0, -3.5]",
				Arrays.toString(last("glTranslatef", 2)) + Arrays.toString(last("glTranslatef", 1)));
		view(R.id.glsurfaceview).performClick();
		assertTrue(renderer.currentplayerdice.rolling && renderer.currentplayerdiceb.rolling);
		rollToRest(renderer.currentplayerdice);
		rollToRest(renderer.currentplayerdiceb);
		frame();
		// The d100 is drawn before its d10, so its rotations lie three calls further back.
		assertTowardViewer(drawnNormal(renderer.currentplayerdice, drawnAngles(1)));
		assertTowardViewer(drawnNormal(renderer.currentplayerdiceb, drawnAngles(0)));
	}

	@Test
	public void surfaceCreatedLoadsTwoTexturesForEveryDie() {
		Set<Integer> names = new HashSet<Integer>();
		for (Object[] call : recorder.calls("glGenTextures")) {
			for (int name : (int[]) call[1]) names.add(name);
		}
		// Eight dice with two textures each give 16 distinct names, and the set folds any repeated
		// names together.
		assertEquals(16, names.size());
		assertEquals("[0, 0, 320, 480]", Arrays.toString(last("glViewport", 1)));
	}

	@Test
	public void choosingAnotherDieMidRollLeavesItAtRest() {
		view(R.id.buttond6).performClick();
		frame();
		view(R.id.glsurfaceview).performClick();
		// Five frames leave the d6 still spinning, because spinning alone takes at least about 64
		// frames.
		for (int i = 0; i < 5; i++) frame();
		view(R.id.buttond4).performClick();
		frame();
		view(R.id.buttond6).performClick();
		frame();
		assertFalse(renderer.playerdiced6.rolling);
		frame();
		assertTowardViewer(drawnNormal(renderer.playerdiced6, drawnAngles(0)));
	}

	@Test
	public void everyFaceOfEveryDieCanComeUpTowardTheViewer() {
		// Each row gives the face count passed to Dice, the expected number of normals and the
		// expected vertex count. For example, the d12's twelve pentagons each fan into three
		// triangles, 12 × 3 × 3 = 108, and the coin's two 20-corner discs give 2 × 18 × 3 = 108.
		int[][] dice = {{2, 2, 108}, {4, 4, 12}, {6, 6, 36}, {8, 8, 24}, {10, 10, 60}, {12, 12, 108},
				{20, 20, 60}, {100, 10, 60}};
		for (int[] expected : dice) {
			Dice die = new Dice(expected[0]);
			die.draw(recorder.gl);
			assertEquals(expected[2], last("glDrawArrays", 1)[2]);
			assertEquals(expected[1], die.normals.length);
			Set<Integer> seen = new HashSet<Integer>();
			// The choice of face is random, so the loop allows up to 2000 tries and stops as soon
			// as every face has been seen.
			for (int i = 0; i < 2000 && seen.size() < expected[1]; i++) {
				die.setSpinningTo();
				// stopSpinning copies the rest angles into the rotation, so the getters return
				// them.
				die.stopSpinning();
				seen.add(die.spinningto);
				assertTowardViewer(drawnNormal(die,
						new float[] {die.getRotationX(), die.getRotationY(), die.getRotationZ()}));
			}
			assertEquals(expected[1], seen.size());
		}
	}
}
