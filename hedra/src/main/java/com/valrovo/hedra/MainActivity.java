package com.valrovo.hedra;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

/**
 * Hosts the dice view, the die buttons and the shake detection. Selection, vibration and colour
 * live in static fields that the renderer reads directly.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Static, so it survives activity recreation such as rotation and the dice keep their state.
	 * It is only built when still null.
	 */
	static GLRenderer myRenderer;
	private GLSurfaceView glSurfaceView;
	private SensorManager mySensorManager;
	private boolean firstupdate=true;
	
	static int dice_Selected=2;
	static boolean vibrate_enabled=true;
	static int dice_colour=0; //Change to toggle colour
	/**
	 * Static, so the splash shows once per process and not again on rotation.
	 */
	static int splash_screen_seen=0;
	
	Vibrator mVibrator;
	
	private float xPreviousAccel, yPreviousAccel, zPreviousAccel;
	private float xAccel, yAccel, zAccel;
	
	private final float shakeThreshold = 8.0f;
	private boolean shakeInitiated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Get an instance of the SensorManager
		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Shaking is detected with raw accelerometer readings, which arrive in m/s².
		mySensorManager.registerListener(mySensorEventListener, 
				mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_NORMAL);
		
		if(myRenderer==null) myRenderer = new GLRenderer(getApplicationContext());
		
		// Setup the surface view
		glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		
		// RGBA 8888 with a 16-bit depth buffer and no stencil
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); 
		
		// Assign our renderer.
		glSurfaceView.setRenderer(myRenderer);
		
		// Keep the GL context while paused
		glSurfaceView.setPreserveEGLContextOnPause(true);
	
		//Steal a button to simulate what would happen when onclick happens
		diceselectorchange(findViewById(whichbuttonview(dice_Selected)));
		
		//long on click
		glSurfaceView.setOnLongClickListener( 
		        new View.OnLongClickListener(){ 
		          @Override 
		          public boolean onLongClick(View v) {
		        	// Colour cycles 0, 1, 0.
		        	dice_colour++;
		  			if (dice_colour>1){
		  				dice_colour=0;
		  			}
		            return true; 
		        }  
		    });
		
		//initiate Vibrate
        mVibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		
        //Support for android actionbar
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		
		// Show the splash screen logo (at start only)
		
		if (splash_screen_seen==0) {
			FrameLayout splash =(FrameLayout) findViewById(R.id.splashlayout);
			splash.setVisibility(View.VISIBLE);
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		      public void run() {
		    	FrameLayout splash =(FrameLayout) findViewById(R.id.splashlayout);
				splash.setVisibility(View.GONE);
		      }
		    }, 5000);
		    splash_screen_seen=1;
		}
		
		
		
	}

	
	@Override
	protected void onPause() {
		// Stop listening for shakes and pause the GL thread
		// while the activity is in the background
		super.onPause();
		mySensorManager.unregisterListener(mySensorEventListener);
		glSurfaceView.onPause();
	}

	@Override
	protected void onResume() {
		// Listen and draw again; registering a listener that
		// is already registered (after onCreate) does nothing
		super.onResume();
		mySensorManager.registerListener(mySensorEventListener, 
				mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_NORMAL);
		glSurfaceView.onResume();
	}
	
	/**
	 * Shake state machine. One large change arms it, and each following large change starts a
	 * spin. The first quiet reading disarms it, so sustained shaking keeps restarting the spin.
	 */
	private final SensorEventListener mySensorEventListener = new SensorEventListener(){
	
		@Override
		public void onSensorChanged(SensorEvent se) {
		// update sensor data
			updateAccelParameters(se.values[0],se.values[1],se.values[2]);
		
			if ( (!shakeInitiated) && isAccelerationChanged() ) {
				shakeInitiated = true;
			} else if ( ( shakeInitiated) && isAccelerationChanged() ) {
				myRenderer.startspin();
			} else if ( ( shakeInitiated) && (!isAccelerationChanged() ) ) {
				shakeInitiated = false;
			}
		}
	
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// required method
		}
	};
	
	/**
	 * Track the acceleration of the phone
	 */
	private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel) {
		// set the first update times
		if (firstupdate) {
			// On the first reading, previous equals current, so every delta is 0 and no shake is
			// detected.
			xPreviousAccel = xNewAccel;
			yPreviousAccel = yNewAccel;
			zPreviousAccel = zNewAccel;
			firstupdate = false;
		} else {
			xPreviousAccel = xAccel;
			yPreviousAccel = yAccel;
			zPreviousAccel = zAccel;
		}
		xAccel = xNewAccel;
		yAccel = yNewAccel;
		zAccel = zNewAccel;
	}
	
	/**
	 * Determine whether a motion constitutes a shake
	 * @return True if motion is a shake, false otherwise
	 */
	private boolean isAccelerationChanged() {
	
		float deltaX = Math.abs(xPreviousAccel - xAccel);
		float deltaY = Math.abs(yPreviousAccel - yAccel);
		float deltaZ = Math.abs(zPreviousAccel - zAccel);
		
		// A shake needs at least two axes to change by more than the threshold between readings.
		// For example, deltas of 9, 9 and 1 count as a shake, while 12, 2 and 3 do not.
		return (deltaX > shakeThreshold && deltaY > shakeThreshold) ||
				(deltaX > shakeThreshold && deltaZ > shakeThreshold) ||
				(deltaY > shakeThreshold && deltaZ > shakeThreshold);
	}

	/**
	 * Resets every button to its plain drawable, then highlights the clicked one and records its
	 * face count. An unknown view id leaves dice_Selected unchanged.
	 */
	public void diceselectorchange(View view){
	    
		//Remove all the highlights:
		
		Resources res = getResources();
		
		Button diceselect = (Button) findViewById(R.id.buttond2);
		diceselect.setBackground(res.getDrawable(R.drawable.buttond2));
		
		Button diceselect1 = (Button) findViewById(R.id.buttond4);
		diceselect1.setBackground(res.getDrawable(R.drawable.buttond4));
		
		Button diceselect2 = (Button) findViewById(R.id.buttond6);
		diceselect2.setBackground(res.getDrawable(R.drawable.buttond6));
		
		Button diceselect3 = (Button) findViewById(R.id.buttond8);
		diceselect3.setBackground(res.getDrawable(R.drawable.buttond8));
		
		Button diceselect4 = (Button) findViewById(R.id.buttond10);
		diceselect4.setBackground(res.getDrawable(R.drawable.buttond10));
		
		Button diceselect5 = (Button) findViewById(R.id.buttond12);
		diceselect5.setBackground(res.getDrawable(R.drawable.buttond12));
		
		Button diceselect6 = (Button) findViewById(R.id.buttond20);
		diceselect6.setBackground(res.getDrawable(R.drawable.buttond20));
		
		Button diceselect7 = (Button) findViewById(R.id.buttond100);
		diceselect7.setBackground(res.getDrawable(R.drawable.buttond100));
		
		switch (view.getId()) {
		case R.id.buttond2: {
			
			view.setBackground(res.getDrawable(R.drawable.buttond2cl));
			dice_Selected=2;
			
			break;
		}
		case R.id.buttond4: {
			
			view.setBackground(res.getDrawable(R.drawable.buttond4cl));
			dice_Selected=4;
			
			break;
		}
		case R.id.buttond6: {
			
			view.setBackground(res.getDrawable(R.drawable.buttond6cl));
			dice_Selected=6;
			break;
		}
		case R.id.buttond8: {
			
			view.setBackground(res.getDrawable(R.drawable.buttond8cl));
			dice_Selected=8;
			break;
		}
		case R.id.buttond10: {
			
			view.setBackground(res.getDrawable(R.drawable.buttond10cl));
			dice_Selected=10;
			break;
		}
		case R.id.buttond12: {
			
			view.setBackground(res.getDrawable(R.drawable.buttond12cl));
			dice_Selected=12;
			break;
		}
		case R.id.buttond20: {
			
			dice_Selected=20;
			view.setBackground(res.getDrawable(R.drawable.buttond20cl));
			break;
		}
		case R.id.buttond100: {
			
			dice_Selected=100;
			view.setBackground(res.getDrawable(R.drawable.buttond100cl));
			break;
		}
		}
	}
	
	public void clickdice(View view){
		diceselectorchange(view);
	}
	
	/**
	 * Maps a face count to its button id. Any other face count returns 0.
	 */
	public int whichbuttonview(int diceface) {
		
		int buttonnumber=0;
		
		switch (diceface) {
			case 2: {buttonnumber=R.id.buttond2; break;}
			case 4: {buttonnumber=R.id.buttond4; break;}
			case 6: {buttonnumber=R.id.buttond6; break;}
			case 8: {buttonnumber=R.id.buttond8; break;}
			case 10: {buttonnumber=R.id.buttond10; break;}
			case 12: {buttonnumber=R.id.buttond12; break;}
			case 20: {buttonnumber=R.id.buttond20; break;}
			case 100: {buttonnumber=R.id.buttond100; break;}
		}
		return buttonnumber;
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
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem mvib = menu.findItem(R.id.vibrate_settings);
		// The checkbox is rebuilt from the static flag each time the menu opens.
		mvib.setChecked(vibrate_enabled);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean handled;
		
		int id = item.getItemId();
		if (id == R.id.vibrate_settings) {
			// Toggle the checkbox
			item.setChecked(!item.isChecked());
			if (item.isChecked() == true) {
				vibrate_enabled = true;
			} else {
				vibrate_enabled = false;
			}
			handled = true;
		} else if (id == R.id.change_colour) {
			// Cycle the dice colour

			dice_colour++;
			if (dice_colour>1){
				dice_colour=0;
			}

			handled = true;
		} else {
			handled=super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
