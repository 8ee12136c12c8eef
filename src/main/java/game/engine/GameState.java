/*
 * Process-wide static state shared by the engine: the active GL context or Canvas, the renderer,
 * the sprite, texture and tween managers, and the design and virtual screen sizes that
 * SceneRenderer recomputes on each surface change. initManagers must run before any code that uses
 * the managers.
 */
package game.engine;

import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL10;

public class GameState {
	/**
	 * 1 selects the OpenGL ES path and 2 the Canvas path in SceneRenderer.
	 */
	public static int renderMode = 1; 
	public static GL10 gl;
	public static Canvas canvas;
	public static SceneRenderer renderer;
	public static boolean drawTexEnabled = false;

	// Managers
	public static SpriteManager sprites;
	public static TextureManager textures;
	public static Tweener pool;

	// Resolution
	public static int designWidth = 480;
	public static int designHeight = 320;

	/**
	 * Virtual screen size in 480x320 base units, with offsets that centre the base area; set by
	 * SceneRenderer.updateScale.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 320;

	public static int offsetX = 0;
	public static int offsetY = 0;

	public static boolean enabled = true;

	public static void initManagers() {
		textures = new TextureManager();
		sprites = new SpriteManager();
		pool = new Tweener();
	}

}
