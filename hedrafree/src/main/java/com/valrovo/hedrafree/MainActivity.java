/*
 * Hosts the dice screen: it wires a GLSurfaceView to a single static GLRenderer and starts rolls
 * from taps and from accelerometer shakes. Static fields hold the selected die, the vibration
 * switch, the colour and the splash flag, so they survive recreation; the renderer reads the first
 * two each frame. Sensor readings pass through updateAccelParameters and isAccelerationChanged
 * into a small shake state machine that calls startspin. The die buttons, the options menu and a
 * long press update the static state, and the sensor listener and GL view are paused and resumed
 * with the activity.
 */
package com.valrovo.hedrafree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class MainActivity extends ActionBarActivity {

	private GLSurfaceView glSurfaceView;
	/**
	 * The renderer is static and created once, so die state carries over when the activity is
	 * recreated. It keeps the application's context, so no old activity is held.
	 */
	static GLRenderer myRenderer;

	private SensorManager mySensorManager;
	private boolean firstupdate=true;

	/**
	 * Holds 2, 6 or 20. GLRenderer reads this on every frame to choose the die.
	 */
	static int dice_Selected=2;
	static boolean vibrate_enabled=true;
	
	/**
	 * Cycles 0 → 1 → 0 from both the long press and the menu.
	 */
	static int dice_colour=0;
	
	/**
	 * Static, so the splash shows only on the first onCreate in a process.
	 */
	static int splash_screen_seen=0;

	private float xAccel;
	private float yAccel;
	private float zAccel;
	private float xPreviousAccel;
	private float yPreviousAccel;
	private float zPreviousAccel;

	/**
	 * A reading counts only if two axes each change by more than 8 m/s² between successive
	 * readings.
	 */
	private final float shakeThreshold = 8f;
	private boolean shakeInitiated = false;

	Vibrator mVibrator;

	/**
	 * Shifts the last reading into the previous slots. On the first call the previous values are
	 * set to the new ones, so the first delta is zero and the initial field values cannot look
	 * like a shake.
	 */
	private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel) {
		if (firstupdate) {
			xPreviousAccel = xNewAccel;
			yPreviousAccel = yNewAccel;
			zPreviousAccel = zNewAccel;
			firstupdate = false;
		}
		else {
			xPreviousAccel = xAccel;
			yPreviousAccel = yAccel;
			zPreviousAccel = zAccel;
		}
		xAccel = xNewAccel; 
		yAccel = yNewAccel; 
		zAccel = zNewAccel; 
	}
	/**
	 * Example: a previous reading of (0, 9.8, 0) and a new one of (9, 0, 0) give deltaX 9 and
	 * deltaY 9.8, both above 8, so this returns true.
	 */
	private boolean isAccelerationChanged() {
		float deltaX = Math.abs(xPreviousAccel - xAccel); 
		float deltaY = Math.abs(yPreviousAccel - yAccel); 
		float deltaZ = Math.abs(zPreviousAccel - zAccel);

		return (deltaX > shakeThreshold && deltaY > shakeThreshold) || 
				(deltaX > shakeThreshold && deltaZ > shakeThreshold) ||
				(deltaY > shakeThreshold && deltaZ > shakeThreshold);
	}

	private final SensorEventListener mySensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se) {
			updateAccelParameters(
					se.values[0], 
					se.values[1], 
					se.values[2]);
			// The first jolt only arms the detector. A second consecutive jolt starts a spin, and
			// every further jolt calls startspin again. The first calm reading disarms it.
			if ((!shakeInitiated) && isAccelerationChanged()) {
				shakeInitiated = true;

			}
			else if ((shakeInitiated) && isAccelerationChanged()){
				myRenderer.startspin();

			}
			else if ((shakeInitiated) && (!isAccelerationChanged())) {
				shakeInitiated = false;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) { 
			// Required method
		}      
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Get reference to SensorManager
		mySensorManager =  (SensorManager)getSystemService(Context.SENSOR_SERVICE);

		// Register listener
		mySensorManager.registerListener
		(mySensorEventListener, 
				mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		
		if (myRenderer==null){
			myRenderer =  new GLRenderer(getApplicationContext());
		}

		glSurfaceView = (GLSurfaceView)findViewById(R.id.glsurfaceview);	

		// RGBA at 8 bits each, a 16-bit depth buffer for the renderer's depth test, and no
		// stencil. GLSurfaceView requires this to be set before setRenderer.
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		
		glSurfaceView.setRenderer(myRenderer);
		// Asks GLSurfaceView to keep the GL context, and with it the loaded textures, across a
		// pause.
		glSurfaceView.setPreserveEGLContextOnPause(true);

		// Re-highlights the button for the static selection, which may predate this instance.
		diceselectorchange(findViewById(whichbuttonview(dice_Selected)));
		
		glSurfaceView.setOnLongClickListener(new View.OnLongClickListener() {
			 
            @Override 
            public boolean onLongClick(View v) {
        		dice_colour++;
        		// Wraps the colour back to 0 after 1.
        		if (dice_colour>1) dice_colour=0;
                return true;
            }
        });

		

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
	    
	    getSupportActionBar().setDisplayShowHomeEnabled(true); 
	    getSupportActionBar().setLogo(R.drawable.ic_launcher);
	    getSupportActionBar().setDisplayUseLogoEnabled(true);
	    
	    // The splash layout is shown at once and hidden by a Handler callback on the main thread
	    // after 5000 ms.
	    if (splash_screen_seen==0){
	    	
	    	FrameLayout splash=(FrameLayout)findViewById(R.id.splashlayout);
	    	
	    	splash.setVisibility(FrameLayout.VISIBLE);
	    	
	    	final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					FrameLayout splashleft=(FrameLayout)findViewById(R.id.splashlayout);
			    	
			    	splashleft.setVisibility(FrameLayout.GONE);
					
				}
			}, 5000);
	    	
	    	splash_screen_seen=1;
	    }
	}

	protected void onPause() {
		super.onPause();
		// No shakes and no drawing while in the background.
		mySensorManager.unregisterListener(mySensorEventListener);
		glSurfaceView.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Registering again right after onCreate does nothing.
		mySensorManager.registerListener(mySensorEventListener,
				mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		glSurfaceView.onResume();
	}

	/**
	 * Resets all three buttons to their plain drawables, then gives the passed view the
	 * highlighted drawable and stores its die. A view that is not one of the three ids is left
	 * unhighlighted and dice_Selected is unchanged.
	 */
	public void diceselectorchange(View view){
		
		
		Resources res = getResources();
		
		Button diceselect=((Button)findViewById(R.id.buttond2)); 
		diceselect.setBackground(res.getDrawable(R.drawable.buttond2));
		
		diceselect=((Button)findViewById(R.id.buttond6)); 
		diceselect.setBackground(res.getDrawable(R.drawable.buttond6));
		
		diceselect=((Button)findViewById(R.id.buttond20)); 
		diceselect.setBackground(res.getDrawable(R.drawable.buttond20));
		
		switch (view.getId()){
		case R.id.buttond2:view.setBackground(res.getDrawable(R.drawable.buttond2cl)); dice_Selected=2;break;
		case R.id.buttond6:view.setBackground(res.getDrawable(R.drawable.buttond6cl)); dice_Selected=6; break;
		case R.id.buttond20:dice_Selected=20;view.setBackground(res.getDrawable(R.drawable.buttond20cl)); break;
		
		}
	}
	
	public void clickdice(View view){
		diceselectorchange (view);
	}

	/**
	 * Maps 2, 6 or 20 to its button id; any other value returns 0.
	 */
	public int whichbuttonview(int diceface){
		int result=0;
		switch (diceface){
		
		case 2:
			result=R.id.buttond2;break;
		case 6:
			result=R.id.buttond6;break;
		case 20:
					result=R.id.buttond20;break;

		}
		return result;
	}
	
	public void glclickdice(View view){
		myRenderer.startspin();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mvib = menu.findItem(R.id.vibrate_settings);
		// Syncs the checkmark with the static flag each time the menu opens.
		mvib.setChecked(vibrate_enabled);
		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		boolean toreturn=true;
		
		switch (item.getItemId()) {
		case R.id.vibrate_settings:
			
			// Android does not toggle checkable menu items on its own, so the state is flipped
			// here and copied into vibrate_enabled.
			item.setChecked(!(item.isChecked()));
			
			if (item.isChecked()) vibrate_enabled=true;
			else vibrate_enabled=false;
			
			return true;
		case R.id.change_colour:
			dice_colour++;
    		if (dice_colour>1) dice_colour=0;
			return true;
		case R.id.buy_full:
			// Opens a store listing through the market: scheme and then also passes the item to
			// the superclass.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.valrovo.hedra"));			
			startActivity(intent);
			toreturn=super.onOptionsItemSelected(item);
			break;
		default:
			toreturn=super.onOptionsItemSelected(item);
		}
		
		return toreturn;
	}
}
