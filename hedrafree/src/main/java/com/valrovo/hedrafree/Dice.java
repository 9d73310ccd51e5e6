package com.valrovo.hedrafree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * One die: its solid as GL_TRIANGLES, each face mapped to its own cell of the die's texture, its
 * two colour textures and its roll. Angles are in degrees, applied about x, then y, then z.
 */
public class Dice {

	static final float PHI = 1.618034f;
	// Spin speeds are in degrees a frame; they slow each frame until the snap to the chosen face.
	static final float SLOWING = 0.975f;
	static final float SNAP_SPEED = 2f;
	static final float SNAP_STEP = 4f;

	boolean rolling = false;
	boolean snapping = false;

	/** The face the roll ends on, and each face's outward normal. */
	int spinningto;
	float[][] normals;

	private int[] textureIds;
	private int[] textures;
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private int vertexCount;

	private float rotationX, rotationY, rotationZ;
	private float restX, restY, restZ;
	private float speedX, speedY, speedZ;
	private Random random = new Random();

	/**
	 * Each solid is given by its corners and its face normals: a face is the corners furthest
	 * along its normal.
	 */
	public Dice(int faces) {
		List<float[]> corners = new ArrayList<float[]>();
		List<float[]> facenormals = new ArrayList<float[]>();
		switch (faces) {
		case 2: {
			// A coin: two flat discs, one for each side
			for (int i = 0; i < 40; i++) {
				double a = Math.PI * i / 10;
				corners.add(new float[] {(float) Math.cos(a), (float) Math.sin(a), i < 20 ? 0.08f : -0.08f});
			}
			facenormals.add(new float[] {0, 0, 1});
			facenormals.add(new float[] {0, 0, -1});
			textureIds = new int[] {R.drawable.d2colour0, R.drawable.d2colour1};
			break;
		}
		case 6: {
			signs(corners, 1, 1, 1, false);
			signs(facenormals, 1, 0, 0, true);
			textureIds = new int[] {R.drawable.d6colour0, R.drawable.d6colour1};
			break;
		}
		case 20: {
			signs(corners, 0, 1, PHI, true);
			signs(facenormals, 1, 1, 1, false);
			signs(facenormals, 0, PHI, 1 / PHI, true);
			textureIds = new int[] {R.drawable.d20colour0, R.drawable.d20colour1};
			break;
		}
		}
		build(corners, facenormals);
		setSpinningTo();
		stopSpinning();
	}

	/** Adds (a, b, c) with every sign, and with cyclic, its turns (c, a, b) and (b, c, a). */
	private static void signs(List<float[]> out, float a, float b, float c, boolean cyclic) {
		for (int s = 0; s < 8; s++) {
			if ((a == 0 && (s & 1) != 0) || (b == 0 && (s & 2) != 0) || (c == 0 && (s & 4) != 0)) continue;
			float x = (s & 1) == 0 ? a : -a, y = (s & 2) == 0 ? b : -b, z = (s & 4) == 0 ? c : -c;
			out.add(new float[] {x, y, z});
			if (cyclic) {
				out.add(new float[] {z, x, y});
				out.add(new float[] {y, z, x});
			}
		}
	}

	private static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static float[] unit(float x, float y, float z) {
		float l = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] {x / l, y / l, z / l};
	}

	/** A corner's place in a face's plane, from its centre along u and w. */
	private static float[] flat(float[] c, float[] centre, float[] u, float[] w) {
		float[] d = {c[0] - centre[0], c[1] - centre[1], c[2] - centre[2]};
		return new float[] {dot(d, u), dot(d, w)};
	}

	/** Fans each face into triangles, scaled to radius 1, with texture coordinates in its cell. */
	private void build(List<float[]> corners, List<float[]> facenormals) {
		normals = facenormals.toArray(new float[0][]);
		float scale = (float) Math.sqrt(dot(corners.get(0), corners.get(0)));
		int columns = (int) Math.ceil(Math.sqrt(normals.length));
		int rows = (normals.length + columns - 1) / columns;
		List<Float> xyz = new ArrayList<Float>();
		List<Float> st = new ArrayList<Float>();
		for (int f = 0; f < normals.length; f++) {
			float[] n = normals[f];
			float most = -Float.MAX_VALUE;
			for (float[] c : corners) most = Math.max(most, dot(c, n));
			List<float[]> face = new ArrayList<float[]>();
			final float[] centre = new float[3];
			for (float[] c : corners) {
				if (dot(c, n) > most - 1e-3f) face.add(c);
			}
			for (float[] c : face) {
				for (int i = 0; i < 3; i++) centre[i] += c[i] / face.size();
			}
			// Plane axes u and w, to order the corners round the centre and to place them in the cell
			final float[] u = unit(face.get(0)[0] - centre[0], face.get(0)[1] - centre[1], face.get(0)[2] - centre[2]);
			final float[] w = unit(n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0]);
			float radius = 0;
			for (float[] c : face) {
				float[] p = flat(c, centre, u, w);
				radius = Math.max(radius, (float) Math.hypot(p[0], p[1]));
			}
			Collections.sort(face, new Comparator<float[]>() {
				@Override
				public int compare(float[] a, float[] b) {
					float[] pa = flat(a, centre, u, w), pb = flat(b, centre, u, w);
					return Double.compare(Math.atan2(pa[1], pa[0]), Math.atan2(pb[1], pb[0]));
				}
			});
			for (int i = 1; i + 1 < face.size(); i++) {
				for (float[] c : new float[][] {face.get(0), face.get(i), face.get(i + 1)}) {
					float[] p = flat(c, centre, u, w);
					for (int k = 0; k < 3; k++) xyz.add(c[k] / scale);
					st.add((f % columns + 0.5f + 0.45f * p[0] / radius) / columns);
					st.add((f / columns + 0.5f - 0.45f * p[1] / radius) / rows);
				}
			}
		}
		vertexCount = xyz.size() / 3;
		vertexBuffer = buffer(xyz);
		textureBuffer = buffer(st);
	}

	private static FloatBuffer buffer(List<Float> values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (Float v : values) buffer.put(v);
		buffer.position(0);
		return buffer;
	}

	/** Loads one texture for each dice_colour. */
	public void loadTexture(GL10 gl, Context context) {
		textures = new int[2];
		gl.glGenTextures(2, textures, 0);
		for (int i = 0; i < 2; i++) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), textureIds[i]);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}
	}

	public void rebindTexture(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[MainActivity.dice_colour]);
	}

	public void draw(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	public float getRotationX() {
		return rotationX;
	}

	public float getRotationY() {
		return rotationY;
	}

	public float getRotationZ() {
		return rotationZ;
	}

	/**
	 * Picks the face to end on and the rest angles that turn its normal toward the viewer (+z):
	 * with m the normal turned by the Z angle, Y = atan2(-m.x, m.z), X = atan2(m.y, |m.xz|).
	 */
	public void setSpinningTo() {
		spinningto = random.nextInt(normals.length);
		float[] n = normals[spinningto];
		restZ = random.nextFloat() * 360f;
		double z = Math.toRadians(restZ);
		double mx = n[0] * Math.cos(z) - n[1] * Math.sin(z);
		double my = n[0] * Math.sin(z) + n[1] * Math.cos(z);
		restY = (float) Math.toDegrees(Math.atan2(-mx, n[2]));
		restX = (float) Math.toDegrees(Math.atan2(my, Math.sqrt(mx * mx + n[2] * n[2])));
	}

	/** New spin speeds of 10 to 30 degrees a frame, either way, about each axis. */
	public void setRandomSpin() {
		speedX = (random.nextBoolean() ? 1 : -1) * (10 + random.nextFloat() * 20);
		speedY = (random.nextBoolean() ? 1 : -1) * (10 + random.nextFloat() * 20);
		speedZ = (random.nextBoolean() ? 1 : -1) * (10 + random.nextFloat() * 20);
		snapping = false;
	}

	/** Once a frame: spin and slow, then snap to the rest angles the shorter way round. */
	public void updateRotation() {
		if (!rolling) return;
		if (!snapping) {
			rotationX = (rotationX + speedX) % 360;
			rotationY = (rotationY + speedY) % 360;
			rotationZ = (rotationZ + speedZ) % 360;
			speedX *= SLOWING;
			speedY *= SLOWING;
			speedZ *= SLOWING;
			snapping = Math.max(Math.abs(speedX), Math.max(Math.abs(speedY), Math.abs(speedZ))) < SNAP_SPEED;
		} else {
			rotationX = towards(rotationX, restX);
			rotationY = towards(rotationY, restY);
			rotationZ = towards(rotationZ, restZ);
			if (rotationX == restX && rotationY == restY && rotationZ == restZ) {
				rolling = false;
				snapping = false;
			}
		}
	}

	private static float towards(float angle, float rest) {
		float d = ((rest - angle) % 360 + 540) % 360 - 180;
		return Math.abs(d) <= SNAP_STEP ? rest : angle + Math.signum(d) * SNAP_STEP;
	}

	public void stopSpinning() {
		rolling = false;
		snapping = false;
		rotationX = restX;
		rotationY = restY;
		rotationZ = restZ;
	}
}
