/*
 * Receives the surface callbacks and sends drawing either to OpenGL ES 1.x (renderMode 1) or to an
 * Android Canvas (renderMode 2). When the surface is created it stores the GL context, sets fixed
 * GL state, re-uploads the registered MeshBuffers and reloads textures. When the size changes it
 * recomputes the virtual screen size, offsets, scale and projection, then asks the game loop to
 * lay out sprites. drawCanvas stores the current context or canvas and lets the game loop render a
 * frame, which calls back into setBlend, clearScreen and setCamera; the projection lives in the
 * shared static mvpMatrix.
 */
package game.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.opengl.Matrix;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;


public class SceneRenderer implements GLSurfaceView.Renderer {
	/**
	 * Holds at most 64 meshes; addMesh ignores registrations beyond that.
	 */
	private MeshBuffer meshes[];
	/**
	 * Virtual screen units per surface pixel, e.g. an 800x480 surface gives 533 / 800 = 0.667.
	 */
	public float scaleX;
	public float scaleY;
	Paint paint;
	private boolean surfaceReady;

	static public float mvpMatrix[] = new float[16];

	public SceneRenderer() {
		new ReentrantLock();
		surfaceReady = false;
		scaleX = scaleY = 1;
		meshes = new MeshBuffer[64];
		paint = new Paint();
	}

	/**
	 * Keeps the 480x320 base area whole and extends the longer axis: 800x480 has ratio 1.667,
	 * giving 533x320, and 480x480 has ratio 1, giving 480x480.
	 */
	private void updateScale() {
		// Rescale for fixed ratio
		float ratio = (float) GameState.designWidth / GameState.designHeight;

		if (ratio >= 1.5f) { // wider than 3:2
			GameState.screenWidth = (int) ((480 * ratio) / 1.5f);
			GameState.screenHeight = 320;
		} else { // taller than 3:2
			GameState.screenWidth = 480;
			GameState.screenHeight = (int) (480 / ratio);
		}

		// Compute offset and scale
		GameState.offsetX = (GameState.screenWidth - 480) / 2;
		GameState.offsetY = (GameState.screenHeight - 320) / 2;
		scaleX = (float) GameState.screenWidth / GameState.designWidth;
		scaleY = (float) GameState.screenHeight / GameState.designHeight;				
	}

	/**
	 * Ids are zeroed first because uploadBuffers skips meshes that already have a name.
	 */
	private void flushMeshes() {
		// Update VBOs and indexes
		for (int i = 0; i < meshes.length; i++) {
			if (meshes[i] != null) {
				meshes[i].resetIds();
				meshes[i].uploadBuffers();
			}
		}
	}

	public void refresh() {
		if (GameState.renderMode == 1)
			applyProjection(GameState.gl);
	}

	/**
	 * The camera is centred so that the base area fills the middle, e.g. 533 wide with offset 26
	 * puts base x 240 at the centre. The matrix goes into GL_PROJECTION; the modelview is left
	 * alone.
	 */
	public void applyProjection(GL10 gl) {
		// Load ModelViewProjection matrix
		setCamera(GameState.screenWidth / 2 - GameState.offsetX, GameState.screenHeight / 2 - GameState.offsetY, GameState.screenWidth, GameState.screenHeight);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(mvpMatrix, 0);
	}

	public boolean isReady() { 
		return surfaceReady;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// A zero-by-zero size returns without changing anything, so surfaceReady keeps its
		// previous value.
		if (width == 0 && height == -0) return;

		GameState.gl = gl;

		// The design size is the surface size in pixels.
		GameState.designWidth = width;
		GameState.designHeight = height;

		// updateScale must run before refresh because the projection uses the screen size and
		// offsets just computed; setViewport uses the context stored above.
		updateScale();
		setViewport(width, height);
		refresh();

		app.game.GameState.gameEngine.getGameLoop().layoutSprites();

		surfaceReady = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
		GameState.gl = gl;
		synchronized (this) {
			if (GameState.gl instanceof GL11Ext) {
				Log.w("", "");
			} else {
				Log.w("", "gl is NOT instanceof GL11Ext!");
			}
		}

		// Fixed GL state and mesh re-upload happen only on the GL path.
		if (GameState.renderMode == 1) {
			initGlState(gl);
			flushMeshes();
		}

		app.game.GameState.gameEngine.resumeRendering();

		// application recreates GL / SW resources
		app.game.GameState.gameEngine.getGameLoop().showRestore();
		app.game.GameState.gameEngine.getGameLoop().showRestore();
		// Textures are reloaded after the game loop's restore calls, and the projection is applied
		// again below.
		GameState.textures.reload();

		refresh();
	}

	private void initGlState(GL10 gl) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0, 0, 0, 0); // Clear color is transparent

		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_STENCIL_TEST);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_COLOR_LOGIC_OP);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glEnable(GL10.GL_BLEND);

		// Setup Texturing
		gl.glEnable(GL10.GL_TEXTURE_2D); 		
		// These are starting filters; applyTextureBlend resets them on each setBlend call.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); // GL_NEAREST is faster, GL_LINEAR is better quality
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE); // clamp
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE); //

		// Setup GL arrays
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
		// The colour array stays disabled, so the colour pointer set in MeshBuffer.draw has no
		// effect unless some other code enables it.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		// This later call replaces REPLACE, so texels are multiplied by the current colour.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE); // primary color * texture

		// Takes effect only if alpha testing is enabled, which initGlState turns off above.
		gl.glAlphaFunc(GL10.GL_GREATER, 0);

		// Load projection
		applyProjection(gl);
	}

	/**
	 * In mode 1 the frame is skipped when the context is null, in mode 2 when the canvas is null;
	 * any other mode renders without either check.
	 */
	@Override
	public void drawCanvas(GL10 gl, Canvas canvas) {
		// Check if engine can render 
		if (GameState.renderMode == 1) {
			GameState.gl = gl;
			if (GameState.gl == null) return;
		}
		else if (GameState.renderMode == 2) {
			GameState.canvas = canvas;
			if (GameState.canvas == null) return;
		}

		// Draw
		app.game.GameState.gameEngine.getGameLoop().renderFrame();
	}	

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Indexed by blend codes 1 and 2; codes 0 and 3 clear the xfermode instead.
	 */
	private final static Xfermode blendModes[] = {
		new PorterDuffXfermode(PorterDuff.Mode.SRC), // Copy
		new PorterDuffXfermode(PorterDuff.Mode.SCREEN), // SCREEN
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY), // Tint (MULTIPLY)
	};

	/**
	 * filter 2 enables bitmap filtering and any other value disables it. Blend values outside 0 to
	 * 3 leave the previous xfermode in place.
	 */
	private void applyBlendState(int blend, boolean alpha, int filter) {
		// Filtering
		if (filter == 2)
			paint.setFilterBitmap(true);
		else
			paint.setFilterBitmap(false);

		// Blending
		switch (blend) {
		case 1:
		case 2:
			paint.setXfermode(blendModes[blend]);
			break;
		case 0:
		case 3:
			paint.setXfermode(null);
			break;
		}
	}

	public void setViewport(int w, int h) {
		if (GameState.renderMode == 1) {
			GameState.gl.glViewport(0, 0, w, h);
		}
	}

	public void clearScreen(int color) {
		switch (GameState.renderMode) {
		case 1:
			// Alpha is dropped and the clear alpha is fixed at 1, e.g. 0x80FF8000 gives r=1.0,
			// g=0.502, b=0. The Canvas path draws with the full colour, alpha included.
			int rgb = color & 0x00ffffff;
			GameState.gl.glClearColor((rgb >> 16) / 255.0f, ((rgb >> 8) & 0xff) / 255.0f, (rgb & 0xff) / 255.0f, 1);
			GameState.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			break;
		case 2:
			paint.setColor(color);
			GameState.canvas.drawRect(0, 0, GameState.designWidth, GameState.designHeight, paint);
			break;
		}
	}

	public void setBlend(int b, boolean a, int f) {
		switch (GameState.renderMode) {
		case 1:
			applyTextureBlend(b, a, f);
			break;
		case 2:
			applyBlendState(b, a, f);
			break;
		}
	}

	/**
	 * Builds an orthographic matrix: scale 2/w and -2/h flip y so it grows downward, and the
	 * translation is floored to whole units. With w=480, h=320, x=240, y=160: tx=-1 and ty=1, so
	 * (0,0) maps to (-1,1) and (480,320) to (1,-1). Entries 12 and 13 are the column-major
	 * translation and are overwritten, not multiplied.
	 */
	public void setCamera(float x, float y, float w, float h) {	
		Matrix.setIdentityM(mvpMatrix, 0);

		// Scale
		Matrix.scaleM(mvpMatrix, 0, 2 / w, -2 / h, 1);
		
		// Translation
		float tx = (float) Math.floor((w / 2 - x)) * 2 / w - 1;
		float ty = -(float) Math.floor(h / 2 - y) * 2 / h + 1;
		
		mvpMatrix[12] = tx;
		mvpMatrix[13] = ty;
	}

	/**
	 * Uses the first empty slot. When all 64 are taken the mesh is not stored and will not be
	 * re-uploaded when the surface is recreated.
	 */
	public void addMesh(MeshBuffer m) {
		int i;
		for(i = 0; i < meshes.length; ++i) {
			if (meshes[i] == null)
				break;
		}

		if (i == meshes.length)
			return;

		meshes[i] = m;
	}

	/**
	 * Filters 1 and 2 both use linear filtering and 0 uses nearest; other values leave the filters
	 * unchanged. Blend 1 is additive and 2 multiplies by the destination. Blend 3 uses
	 * ONE/ONE_MINUS_SRC_ALPHA when alpha is true, otherwise SRC_ALPHA. Any other blend value
	 * disables blending when alpha is true, otherwise uses straight alpha.
	 */
	private void applyTextureBlend(int blend, boolean alpha, int filter) {
		// Filtering
		if (filter == 2) {
			GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		else if (filter == 1) {
			GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		} else if (filter == 0) {
			GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST); // GL_NEAREST is faster, GL_LINEAR is better quality
			GameState.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		}

		// Blending
		switch(blend) {
		case 1: // (1, 1)
			GameState.gl.glEnable(GL10.GL_BLEND);
			GameState.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			break;

		case 2: // (DST_COLOR, 0)
			GameState.gl.glEnable(GL10.GL_BLEND);
			GameState.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
			break;

		case 3:
			GameState.gl.glEnable(GL10.GL_BLEND);
			if (alpha)
				GameState.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			else
				GameState.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			break;

		default: // (SRC_ALPHA,INV_SRC_ALPHA)
			if (!alpha) {
				GameState.gl.glEnable(GL10.GL_BLEND);
				GameState.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}
			else {
				GameState.gl.glDisable(GL10.GL_BLEND);
				GameState.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
			}
			break;
		}		

		// The modulate environment is set again on every call.
		GameState.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE); // primary color * texture
	}

	/**
	 * Empty; frames are drawn through drawCanvas.
	 */
	@Override
	public void onDrawFrame(GL10 gl10) {
	}
}
