/*
 * Runs a render thread that, whenever a surface of positive size exists, runs the tick and then
 * renderer.drawCanvas each iteration. The thread starts on the first surfaceCreated. Whether it
 * draws through EGL/GL or a locked Canvas is decided once, from GameState.renderMode, when the
 * thread starts. The surface callbacks on the UI thread share hasSurface, holder, width, height
 * and sizeChanged with this thread. Size changes pass under the view's monitor, so each pending
 * change reaches onSurfaceChanged once. setRenderer and setTick must be called before the surface
 * appears, because the loops call both without null checks.
 */
package game.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface view with its own render thread: each frame runs the game tick,
 * then draws through GL (renderMode 1) or a locked Canvas (renderMode 2)
 **/
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * In Canvas mode, gl and config are null; drawCanvas gets a GL with a null canvas in GL mode,
	 * and a canvas with a null GL in Canvas mode.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void drawCanvas(GL10 gl, Canvas canvas);
	}

	private Renderer renderer = null;
	private Runnable tick = null;
	private RenderThread thread = null;
	private SurfaceHolder holder = null;

	/**
	 * Volatile because the UI thread writes it and the render thread reads it on every iteration.
	 */
	private volatile boolean hasSurface = false;
	private boolean sizeChanged = false;
	private int width = 0;
	private int height = 0;

	public GLSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public RenderThread getRenderThread() {
		return thread;
	}

	public void setRenderer(Renderer r) {
		renderer = r;
	}

	public void setTick(Runnable r) {
		tick = r;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		hasSurface = true;
		// Only the first surface starts a thread; later surfaces are picked up by the same thread,
		// which idles while hasSurface is false.
		if (thread == null) {
			thread = new RenderThread();
			thread.start();
		}
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
		holder = surfaceHolder;
		width = w;
		height = h;
		sizeChanged = true;
		hasSurface = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Only a flag: the GL loop destroys its EGL surface on its next iteration.
		hasSurface = false;
	}

	public class RenderThread extends Thread {
		private volatile boolean exit = false;
		/**
		 * Whether onSurfaceCreated has run for the current context; cleared whenever runGl makes a
		 * new context.
		 */
		private boolean created = false;

		public RenderThread() {
			super("RenderThread");
		}

		// stop the thread and wait for it to end
		public void requestExitAndWait() {
			exit = true;
			// Joining itself would never return, so a call from the render thread only sets the
			// flag and the loop ends at its next check.
			if (Thread.currentThread() == this) {
				return;
			}
			try {
				join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {
			if (GameState.renderMode == 2) {
				runCanvas();
			} else {
				runGl();
			}
		}

		// returns the new size, or null when the size did not change
		private int[] takeSize() {
			synchronized (GLSurfaceView.this) {
				if (!sizeChanged) {
					return null;
				}
				sizeChanged = false;
				// Example: surfaceChanged to 800x480 and then to 480x800 before one takeSize
				// yields only {480, 800}.
				return new int[] { width, height };
			}
		}

		private void pause(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException ex) {
			}
		}

		private void runCanvas() {
			while (!exit) {
				if (!hasSurface || width <= 0 || height <= 0) {
					pause(16);
					continue;
				}
				if (!created) {
					renderer.onSurfaceCreated(null, null);
					created = true;
				}
				int[] size = takeSize();
				if (size != null) {
					renderer.onSurfaceChanged(null, size[0], size[1]);
				}

				SurfaceHolder h = holder;
				// A null canvas skips the frame without running the tick.
				Canvas c = h.lockCanvas();
				if (c == null) {
					pause(16);
					continue;
				}
				try {
					tick.run();
					renderer.drawCanvas(null, c);
				} finally {
					// The canvas is always unlocked, even if the tick or drawing throws; such an
					// exception still ends the thread.
					h.unlockCanvasAndPost(c);
				}
				pause(16);
			}
		}

		private void runGl() {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			// RGB 565 with no depth buffer; only the first matching config is used.
			int[] attribs = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			egl.eglChooseConfig(display, attribs, configs, 1, new int[1]);
			EGLConfig config = configs[0];
			EGLContext context = EGL10.EGL_NO_CONTEXT;
			EGLSurface surface = EGL10.EGL_NO_SURFACE;
			GL10 gl = null;

			while (!exit) {
				// Only the window surface is dropped here; the context is kept, so its GL
				// resources survive until the surface returns.
				if (!hasSurface || width <= 0 || height <= 0 || !holder.getSurface().isValid()) {
					if (surface != EGL10.EGL_NO_SURFACE) {
						egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
						egl.eglDestroySurface(display, surface);
						surface = EGL10.EGL_NO_SURFACE;
					}
					pause(16);
					continue;
				}
				if (context == EGL10.EGL_NO_CONTEXT) {
					// GLES 1.x context (no attribute list)
					context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
					gl = (GL10) context.getGL();
					// A new context has none of the old resources, so onSurfaceCreated runs again.
					created = false;
				}
				if (surface == EGL10.EGL_NO_SURFACE) {
					surface = egl.eglCreateWindowSurface(display, config, holder, null);
					egl.eglMakeCurrent(display, surface, surface, context);
					synchronized (GLSurfaceView.this) {
						// Forces onSurfaceChanged after every new window surface, even when the
						// size is unchanged.
						sizeChanged = true;
					}
				}
				if (!created) {
					renderer.onSurfaceCreated(gl, config);
					created = true;
				}
				int[] size = takeSize();
				if (size != null) {
					renderer.onSurfaceChanged(gl, size[0], size[1]);
				}

				tick.run();
				renderer.drawCanvas(gl, null);

				// The GL loop has no sleep, so swaps set its pace; a failed swap with any other
				// error keeps the surface and context.
				if (!egl.eglSwapBuffers(display, surface) && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
					// context lost: rebuild it, the renderer reloads its resources
					egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					egl.eglDestroySurface(display, surface);
					egl.eglDestroyContext(display, context);
					surface = EGL10.EGL_NO_SURFACE;
					context = EGL10.EGL_NO_CONTEXT;
				}
			}

			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if (surface != EGL10.EGL_NO_SURFACE) {
				egl.eglDestroySurface(display, surface);
			}
			if (context != EGL10.EGL_NO_CONTEXT) {
				egl.eglDestroyContext(display, context);
			}
			egl.eglTerminate(display);
		}
	}
}
