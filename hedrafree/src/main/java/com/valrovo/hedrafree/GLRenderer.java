/*
 * Draws the selected die with OpenGL ES 1.x and turns its roll and snap phases into phone
 * vibrations. MainActivity owns the static selection and vibration flags, which onDrawFrame reads
 * on every frame. onDrawFrame swaps the current die when the selection changes, positions and
 * rotates the die, draws it, and then advances its rotation. It fires vibrations on changes in the
 * die's rolling and snapping flags. startspin starts a roll. onSurfaceCreated loads the textures
 * and fetches the vibrator before any frame is drawn, and onSurfaceChanged sets the projection and
 * the portrait flag that chooses the die's position.
 */
package com.valrovo.hedrafree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Vibrator;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Kept for loading die textures and getting the vibrator service in onSurfaceCreated.
	 */
	private Context context;
	
	/**
	 * Points at one of the three dice below; the b die is drawn, advanced and spun only when
	 * numberofdice is 2.
	 */
	Dice currentplayerdice;
	Dice currentplayerdiceb;
	
	Dice playerdiced2;
	Dice playerdiced6;
	Dice playerdiced20;
	
	/**
	 * Starts at 0, which never matches a selection of 2, 6 or 20, so the first frame always runs
	 * the selection switch.
	 */
	int previousdice_Selected=0;
	
	int numberofdice;
	
	/**
	 * Edge flags: they hold the die's rolling and snapping states from the last frame, so each
	 * start or stop vibrates only once.
	 */
	boolean previousrolling=false;
	boolean previoussnapping=false;
	
	boolean previousrollingb=false;
	boolean previoussnappingb=false;
	
	Vibrator mVibrator;
	
	Random random=new Random();
	
	boolean portrait=true;
	
	public GLRenderer(Context context)
    {
		this.context=context;
        playerdiced2=new Dice(2);
        playerdiced6=new Dice(6);
        playerdiced20=new Dice(20);
        currentplayerdice=playerdiced2;
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
         // Clear Screen and Depth Buffer
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        // Because the value is cached, the switch runs only on a change. A value other than 2, 6
        // or 20 keeps the current die, but it is still cached.
        if (previousdice_Selected!=MainActivity.dice_Selected){
        	switch (MainActivity.dice_Selected){
        	case 2:
        		currentplayerdice=playerdiced2;
        		
        		numberofdice=1;break;
        	case 6:
        		currentplayerdice=playerdiced6;
        		
        		numberofdice=1;break;
        	case 20:
        		currentplayerdice=playerdiced20;
        		
        		numberofdice=1;break;
        	}
        	previousdice_Selected=MainActivity.dice_Selected;
        	// Halts any spin on the newly chosen die so it does not arrive mid-roll.
        	currentplayerdice.stopSpinning();
        	if (numberofdice==2) currentplayerdiceb.stopSpinning();
        }
        currentplayerdice.rebindTexture(gl);
        
        if (numberofdice==2){

        	float xpos,ypos,zpos,xposb,yposb,zposb;
        	
        	// In portrait the two dice are stacked at y = +1 and -1. In landscape they sit side by
        	// side at x = -1 and +1, and closer, at z = -3.5 instead of -5.
        	if (portrait){
        		xpos=0.0f;
        		ypos=1.0f;
        		zpos=-5f;
        		
        		xposb=0f;
        		yposb=-1f;
        		zposb=-5f;
        	}
        	else {
        		xpos=-1.0f;
        		ypos=0f;
        		zpos=-3.5f;
        		
        		xposb=1f;
        		yposb=0f;
        		zposb=-3.5f;
        	}
        	
        currentplayerdice.rebindTexture(gl);
        // The modelview matrix is reset before each die, so translations and rotations do not pile
        // up across dice or frames.
        gl.glLoadIdentity(); 
        gl.glTranslatef(xpos,ypos,zpos);
        // Translating first and then rotating spins the die about its own centre at its screen
        // position, not about the camera.
        gl.glRotatef(currentplayerdice.getRotationX(), 1.0f, 0.0f, 0.0f); // Rotate around the X axis
        gl.glRotatef(currentplayerdice.getRotationY(), 0f, 1f, 0f); // Rotate around the Y axis
        gl.glRotatef(currentplayerdice.getRotationZ(), 0f, 0f, 1f); // Rotate around the Z axis
        
        
        currentplayerdice.draw(gl);
        
        
    
        currentplayerdiceb.rebindTexture(gl);
        gl.glLoadIdentity(); 
        gl.glTranslatef(xposb,yposb,zposb);
        gl.glRotatef(currentplayerdiceb.getRotationX(), 1.0f, 0.0f, 0.0f); // Rotate around the X axis
        gl.glRotatef(currentplayerdiceb.getRotationY(), 0f, 1f, 0f); // Rotate around the Y axis
        gl.glRotatef(currentplayerdiceb.getRotationZ(), 0f, 0f, 1f); // Rotate around the Z axis
        
        
        currentplayerdiceb.draw(gl);
        
        }
        else {
        	float xpos,ypos,zpos;
        	// The single die is centred, farther away in portrait (z = -4) than in landscape (z =
        	// -3).
        	if (portrait){
        		xpos=0f;
        		ypos=0f;
        		zpos=-4f;
        	}
        	else {
        		xpos=0f;
        		ypos=0f;
        		zpos=-3f;
        	}
        	
        	gl.glLoadIdentity(); 
        	gl.glTranslatef(xpos,ypos,zpos);
            gl.glRotatef(currentplayerdice.getRotationX(), 1.0f, 0.0f, 0.0f); // Rotate around the X axis
            gl.glRotatef(currentplayerdice.getRotationY(), 0f, 1f, 0f); // Rotate around the Y axis
            gl.glRotatef(currentplayerdice.getRotationZ(), 0f, 0f, 1f); // Rotate around the Z axis
            
            
            currentplayerdice.draw(gl);
        }
        
        // Vibrate once when a die starts snapping, and a short burst when it stops rolling
        if (numberofdice==2) currentplayerdiceb.updateRotation();
        if (numberofdice==2 && currentplayerdiceb.rolling && !previousrollingb) previousrollingb=true;
        if (numberofdice==2 && currentplayerdiceb.snapping && !previoussnappingb) { previoussnappingb=true;
        
        // 20 + nextInt(56) gives a pulse of 20 to 75 ms.
        if (MainActivity.vibrate_enabled) mVibrator.vibrate(20+random.nextInt(56));
        
        }
        if (numberofdice==2 && !currentplayerdiceb.rolling && previousrollingb){
        	previousrollingb=false; previoussnappingb=false;
        	
        	// The loop bound 2 + nextInt(9) is drawn again on every test, so the pulse count
        	// varies. Each pulse is 10 to 50 ms.
        	if (MainActivity.vibrate_enabled) for (int i=0;i<2+random.nextInt(9);i++){ mVibrator.vibrate(10+random.nextInt(41));}
        	
        }
        
        // The rotation advances after drawing, so the next frame shows this update.
        currentplayerdice.updateRotation();
        if (currentplayerdice.rolling && !previousrolling) previousrolling=true;
        if (currentplayerdice.snapping && !previoussnapping) { previoussnapping=true;
        
        if (MainActivity.vibrate_enabled) mVibrator.vibrate(20+random.nextInt(56));
        
        }
        // Clearing previoussnapping here re-arms the snap pulse for the next roll.
        if (!currentplayerdice.rolling && previousrolling){
        	previousrolling=false; previoussnapping=false;
        	if (MainActivity.vibrate_enabled) for (int i=0;i<2+random.nextInt(9);i++){ mVibrator.vibrate(10+random.nextInt(41));}
        }
        
        
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
         // Define the viewable scene window
        gl.glViewport(0, 0, width, height); 
        
        // The clamp comes after glViewport and only guards the ratio division: a 480×0 surface
        // gets a ratio of 480 instead of dividing by zero.
        if (height==0) height=1;
         
         /*
          * Set our projection matrix. This doesn't have to be done
          * each time we draw, but usually a new projection needs to
          * be set when the viewport is resized.
          */
        float ratio = (float) width / height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // 45° vertical field of view with near and far planes at 0.1 and 100; every die position,
        // at z = -3 to -5, lies within them.
        GLU.gluPerspective(gl, 45.0f, ratio, 0.1f, 100.0f);
        
         // Select the modelview matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
         // Replace the current matrix with the identity matrix
        gl.glLoadIdentity();
        
        // A square surface counts as landscape.
        if (height>width) { portrait=true;
        }
		else portrait=false;
        
        
        // Guarded so the texture is rebound only when a current die exists.
        if (currentplayerdice != null){
        currentplayerdice.rebindTexture(gl);
        }
        
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
        gl.glClearColor(0.0f,0.0f,0.0f, 1.0f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // LEQUAL lets a fragment at the same depth as the cleared value of 1.0 still pass.
        gl.glDepthFunc(GL10.GL_LEQUAL);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, 
          GL10.GL_NICEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_DITHER);
    
        
        
        
        // Textures for all three dice are loaded on each new surface, because a newly created GL
        // context has none of the earlier textures.
        playerdiced20.loadTexture(gl, context); // loads the texture
        playerdiced6.loadTexture(gl, context);
        playerdiced2.loadTexture(gl, context);
        
        // Texturing must be enabled, or the textures will vanish.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        // GLSurfaceView calls onSurfaceCreated before onDrawFrame, so mVibrator is set before any
        // frame can vibrate.
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    
    
    /**
     * Sets rolling directly, which is the flag onDrawFrame watches for the start and stop of a
     * roll, then sets the spin target and a random spin.
     */
    public void startspin(){
    	currentplayerdice.rolling=true;
    	currentplayerdice.setSpinningTo();
    	currentplayerdice.setRandomSpin();
    	if (numberofdice==2){
    		
    		currentplayerdiceb.rolling=true;
    		currentplayerdiceb.setSpinningTo();
    		currentplayerdiceb.setRandomSpin();
    	}
    }

}
