/*
 * Draws one or two textured dice with OpenGL ES on a GLSurfaceView and buzzes the phone as they
 * roll and settle. The constructor builds one Dice per face count. onSurfaceCreated loads all
 * eight textures and gets the vibrator, and onSurfaceChanged sets the projection and records
 * orientation. Each onDrawFrame reads MainActivity.dice_Selected to choose the current die, draws
 * it, advances its rotation and compares its rolling and snapping flags with the previous frame.
 * startspin, called from MainActivity's shake listener and glclickdice, sets those flags;
 * selecting 100 shows two dice, the d100 and the d10.
 */
package com.valrovo.hedra;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Vibrator;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	
	// State seen on the previous frame, used to detect changes
	int previousdice_Selected=0;
	/**
	 * Flags from the last frame for the first die; the b flags below track currentplayerdiceb the
	 * same way.
	 */
	boolean previousrolling=false;
	boolean previoussnapping=false;
	boolean previousrollingb=false;
	boolean previoussnappingb=false;
	
	/**
	 * Stays 0 until the first selection, then is 1 or 2; only the value 2 draws and updates the
	 * second die.
	 */
	int numberofdice;
	Random random =  new Random();
	Vibrator mVibrator;
	
	boolean portrait = true;
	
	private Context context;
	
	Dice playerdiced100;
	Dice playerdiced20;
	Dice playerdiced12;
	Dice playerdiced10;
	Dice playerdiced8;
	Dice playerdiced6;
	Dice playerdiced4;
	Dice playerdiced2;
	
	Dice currentplayerdice;
	/**
	 * Only drawn or updated when numberofdice is 2, and in that case it is always the d10.
	 */
	Dice currentplayerdiceb;
	
	public GLRenderer(Context context) {
		this.context = context;
		
		playerdiced2 = new Dice(2);
		playerdiced4 = new Dice(4);
		playerdiced6 = new Dice(6);
		playerdiced8 = new Dice(8);
		playerdiced10 = new Dice(10);
		playerdiced12 = new Dice(12);
		playerdiced20 = new Dice(20);
		playerdiced100 = new Dice(100);
		
		currentplayerdice = playerdiced2;
		currentplayerdiceb = playerdiced10;
		
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Clear color and depth buffers using clear-value set earlier
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		float triangleplayerdice_x = 0.0f;
		float triangleplayerdice_y = 0.0f;
		float triangleplayerdice_z = -5.0f;
		
		float triangleplayerdiceb_x = 0.0f;
		float triangleplayerdiceb_y = 0.0f;
		float triangleplayerdiceb_z = -5.0f;
		
		float quadplayerdice_x = 0.0f;
		float quadplayerdice_y = 0.0f;
		float quadplayerdice_z = -4.0f;

		//Make sure we are only looking at a dice that has been selected, rather than one from the static
		//in mainactivity changed by onclick (which isnt complete until onDrawFrame has been called)
		if (previousdice_Selected != MainActivity.dice_Selected) {
			
			// An unlisted value falls to the empty default, keeping the current die and
			// numberofdice as they were.
			switch (MainActivity.dice_Selected) {
			case 2: {
				currentplayerdice = playerdiced2;
				numberofdice = 1;
				break;
			}
			case 4: {
				currentplayerdice = playerdiced4;
				numberofdice = 1;
				break;
			}
			case 6: {
				currentplayerdice = playerdiced6;
				numberofdice = 1;
				break;
			}
			case 8: {
				currentplayerdice = playerdiced8;
				numberofdice = 1;
				break;
			}
			case 10: {
				currentplayerdice = playerdiced10;
				numberofdice = 1;
				break;
			}
			case 12: {
				currentplayerdice = playerdiced12;
				numberofdice = 1;
				break;
			}
			case 20: {
				currentplayerdice = playerdiced20;
				numberofdice = 1;
				break;
			}
			case 100: {
				currentplayerdice = playerdiced100;
				currentplayerdiceb = playerdiced10;
				numberofdice = 2;
				break;
			}
			default: {
			}
			}
			previousdice_Selected = MainActivity.dice_Selected;
			// Runs after the switch, so it acts on the newly chosen die rather than the previous
			// one.
			currentplayerdice.stopSpinning();
			
			if (numberofdice==2){
				currentplayerdiceb.stopSpinning();
			}
		}

		currentplayerdice.rebindTexture(gl);
		
		
		
		// Portrait stacks the pair at y=+1 and y=-1; landscape puts them side by side at x=-1 and
		// x=+1 and moves them nearer, to z=-3.5.
		if (numberofdice==2){
			//Two dice, so place them apart
			if (portrait == true) {
				triangleplayerdice_x = 0.0f;
				triangleplayerdice_y = 1.0f;
				triangleplayerdice_z = -5.0f;
				
				triangleplayerdiceb_x = 0.0f;
				triangleplayerdiceb_y = -1.0f;
				triangleplayerdiceb_z = -5.0f;
				
			} else {
				triangleplayerdice_x = -1.0f;
				triangleplayerdice_y = 0.0f;
				triangleplayerdice_z = -3.5f;
				
				triangleplayerdiceb_x = 1.0f;
				triangleplayerdiceb_y = 0.0f;
				triangleplayerdiceb_z = -3.5f;
			}
		}
		

		if (numberofdice==2){
			
			currentplayerdice.rebindTexture(gl);
			
			// ... move the current view matrix for the first dice to position-1
			gl.glLoadIdentity();
			gl.glTranslatef(triangleplayerdice_x, triangleplayerdice_y, triangleplayerdice_z);
	
			// In the fixed pipeline the last rotation is applied to vertices first, so each die
			// turns about Z, then Y, then X.
			gl.glRotatef(currentplayerdice.getRotationX(), 1.0f, 0.0f, 0.0f);
			gl.glRotatef(currentplayerdice.getRotationY(), 0.0f, 1.0f, 0.0f);
			gl.glRotatef(currentplayerdice.getRotationZ(), 0.0f, 0.0f, 1.0f);
		
		
			currentplayerdice.draw(gl);

			currentplayerdiceb.rebindTexture(gl);
		
			// now draw the second dice at position2
			gl.glLoadIdentity();
			// The glLoadIdentity just above makes this translation absolute, not added to the
			// first die's offset.
			gl.glTranslatef(triangleplayerdiceb_x, triangleplayerdiceb_y, triangleplayerdiceb_z);
	
			gl.glRotatef(currentplayerdiceb.getRotationX(), 1.0f, 0.0f, 0.0f);
			gl.glRotatef(currentplayerdiceb.getRotationY(), 0.0f, 1.0f, 0.0f);
			gl.glRotatef(currentplayerdiceb.getRotationZ(), 0.0f, 0.0f, 1.0f);
			
			currentplayerdiceb.draw(gl);
		
		} else {

			// Landscape places the single die nearer (z=-3 against -4), so it looks larger.
			if (portrait == true) {
				quadplayerdice_x = 0.0f;
				quadplayerdice_y = 0.0f;
				quadplayerdice_z = -4.0f;
				
			} else {
				quadplayerdice_x = 0.0f;
				quadplayerdice_y = 0.0f;
				quadplayerdice_z = -3.0f;
			}
			
			// Draw the single dice
			gl.glLoadIdentity();
			gl.glTranslatef(quadplayerdice_x, quadplayerdice_y, quadplayerdice_z);
	
			gl.glRotatef(currentplayerdice.getRotationX(), 1.0f, 0.0f, 0.0f);
			gl.glRotatef(currentplayerdice.getRotationY(), 0.0f, 1.0f, 0.0f);
			gl.glRotatef(currentplayerdice.getRotationZ(), 0.0f, 0.0f, 1.0f);
			
			currentplayerdice.draw(gl);
			
		}

		// Rotation advances after drawing, so each frame shows the pose computed on the previous
		// frame.
		if (numberofdice==2){
			currentplayerdiceb.updateRotation();
			if (currentplayerdiceb.rolling==true && previousrollingb==false ){
				previousrollingb=true;
			} // Then set the previous rolling variable
			// Buzzes once when snapping begins: nextInt(56) gives 0..55, so the pulse lasts 20 to
			// 75 ms.
			if (currentplayerdiceb.snapping==true && previoussnappingb==false){
				previoussnappingb=true;
				if (MainActivity.vibrate_enabled==true) {
					mVibrator.vibrate((random.nextInt(56) + 20));
				}
			} 
			// The end of a roll clears both flags so the next roll can trigger the snap buzz
			// again. The loop bound calls nextInt(9)+2 again on every check, so the number of 10
			// to 50 ms pulses varies.
			if (currentplayerdiceb.rolling==false && previousrollingb==true) {
				previousrollingb=false;
				previoussnappingb=false;
				if (MainActivity.vibrate_enabled==true) {
					for (int i=0; i < random.nextInt(9) +2; i++) {
						mVibrator.vibrate((random.nextInt(41) + 10));
					}
				}	
			}
		}
		
		// Same edge detection as for the second die, applied to the first die on every frame.
		currentplayerdice.updateRotation();
		if (currentplayerdice.rolling==true && previousrolling==false ){
			previousrolling=true;
		} // Then set the previous rolling variable
		if (currentplayerdice.snapping==true && previoussnapping==false){
			previoussnapping=true;
			if (MainActivity.vibrate_enabled==true) {
				mVibrator.vibrate((random.nextInt(56) + 20));
			}
		} 
		if (currentplayerdice.rolling==false && previousrolling==true) {
			previousrolling=false;
			previoussnapping=false;
			if (MainActivity.vibrate_enabled==true) {
				for (int i=0; i < random.nextInt(9) +2; i++) {
					mVibrator.vibrate((random.nextInt(41) + 10));
				}
			}	
		}
		

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Define the view frustum
		gl.glViewport(0, 0, width, height);
		// Keeps the aspect ratio finite; glViewport above has already received the original
		// height.
		if (height == 0) {
			height = 1;
		}
		float aspectRatio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// A 45° view from 0.1 to 100 units contains every die depth used in onDrawFrame (-3 to
		// -5).
		GLU.gluPerspective(gl, 45.0f, aspectRatio, 0.1f, 100.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		// A square surface counts as landscape.
		if(height>width){
			portrait=true;
		} else {
			portrait=false;
		}

		// Rebind the current dice's texture
		if(currentplayerdice != null){
			// Null only if the constructor has not set a die, so a surface change before any
			// selection is still handled.
			currentplayerdice.rebindTexture(gl);
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Depth is cleared to 1.0 and compared with LEQUAL, so fragments at the far plane still
		// pass.
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// Disable dithering
		gl.glDisable(GL10.GL_DITHER);
		

		// Load the textures
		playerdiced100.loadTexture(gl, this.context);
		// Textures are loaded here because the GL context exists only once the surface is created.
		playerdiced20.loadTexture(gl, this.context);
		playerdiced12.loadTexture(gl, this.context);
		playerdiced10.loadTexture(gl, this.context);
		playerdiced8.loadTexture(gl, this.context);
		playerdiced6.loadTexture(gl, this.context);
		playerdiced4.loadTexture(gl, this.context);
		// The vibrator is fetched just after this, so it is set before the first onDrawFrame can
		// call it.
		playerdiced2.loadTexture(gl, this.context);
	
		// Enable texture mapping
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		//initiate Vibrate
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

	}
	
	/**
	 * Uses the current die and numberofdice as last set by onDrawFrame, so a selection made since
	 * the last frame is not yet reflected. The rolling flags set here are what onDrawFrame's edge
	 * detection watches.
	 */
	public void startspin(){
		currentplayerdice.rolling=true;
		currentplayerdice.setSpinningTo();
		currentplayerdice.setRandomSpin();
		
		if (numberofdice==2) {
			currentplayerdiceb.rolling=true;
			currentplayerdiceb.setSpinningTo();
			currentplayerdiceb.setRandomSpin();
		}
	}

}
