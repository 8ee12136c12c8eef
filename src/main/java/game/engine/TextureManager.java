package game.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Textures by int id: images from the assets (cached by path and flag, reference counted)
 * and runtime bitmaps of BitmapLayers. GL mode uploads them on the drawing thread,
 * Canvas mode keeps the Bitmaps.
 **/
public class TextureManager {

	private static final int MAX_TEXTURES = 256;

	private String[] path = new String[MAX_TEXTURES];
	private boolean[] flag = new boolean[MAX_TEXTURES];
	private Bitmap[] bitmap = new Bitmap[MAX_TEXTURES];
	private BitmapLayer[] source = new BitmapLayer[MAX_TEXTURES];
	private int[] glName = new int[MAX_TEXTURES];
	private int[] width = new int[MAX_TEXTURES];
	private int[] height = new int[MAX_TEXTURES];
	private int[] refCount = new int[MAX_TEXTURES];
	private boolean[] dirty = new boolean[MAX_TEXTURES];

	// GL names to delete on the drawing thread
	private int[] deleted = new int[MAX_TEXTURES];
	private int deletedCount = 0;
	private int lastBound = -1;
	private int[] tmp = new int[1];

	private int allocate() {
		int id = 0;
		while (refCount[id] > 0)
			id++;
		refCount[id] = 1;
		glName[id] = 0;
		dirty[id] = true;
		source[id] = null;
		path[id] = null;
		return id;
	}

	/**
	 * Load an image from the assets, or share the one already loaded.
	 * flag: keep non-premultiplied alpha (GL mode)
	 **/
	public synchronized int load(String assetPath, boolean unpremultiplied) {
		for (int i = 0; i < MAX_TEXTURES; i++) {
			if (refCount[i] > 0 && assetPath.equals(path[i]) && flag[i] == unpremultiplied) {
				refCount[i]++;
				return i;
			}
		}

		Bitmap b = decode(assetPath, unpremultiplied);
		if (b == null)
			return -1;

		int id = allocate();
		path[id] = assetPath;
		flag[id] = unpremultiplied;
		bitmap[id] = b;
		width[id] = b.getWidth();
		height[id] = b.getHeight();
		return id;
	}

	// bitmap px = design px * loadMode; padded to power of two in GL mode
	private Bitmap decode(String assetPath, boolean unpremultiplied) {
		Bitmap b;
		try {
			InputStream in = app.game.GameState.mainActivity.getAssets().open(assetPath);
			b = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			app.game.GameState.logInfo("Texture " + assetPath + " failed: " + e);
			return null;
		}
		if (b == null) {
			app.game.GameState.logInfo("Texture " + assetPath + " failed");
			return null;
		}

		int scale = app.game.GameState.loadMode;
		if (scale != 1)
			b = Bitmap.createScaledBitmap(b, b.getWidth() * scale, b.getHeight() * scale, true);

		if (GameState.renderMode != 1)
			return b;

		int w = b.getWidth();
		int h = b.getHeight();
		int potW = MathUtil.isPowerOfTwo(w) ? w : MathUtil.nextPowerOfTwo(w);
		int potH = MathUtil.isPowerOfTwo(h) ? h : MathUtil.nextPowerOfTwo(h);
		if (potW == w && potH == h && !unpremultiplied)
			return b;

		Bitmap pot = Bitmap.createBitmap(potW, potH, Bitmap.Config.ARGB_8888);
		pot.setPremultiplied(!unpremultiplied);
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		pot.setPixels(pixels, 0, w, 0, 0, w, h);
		b.recycle();
		return pot;
	}

	/**
	 * Register a runtime bitmap (kept, not copied)
	 **/
	public synchronized int addBitmap(Bitmap b) {
		int id = allocate();
		bitmap[id] = b;
		width[id] = b.getWidth();
		height[id] = b.getHeight();
		return id;
	}

	/**
	 * The layer whose bitmap rebuilds the texture (null detaches)
	 **/
	public synchronized void setSource(int id, BitmapLayer layer) {
		source[id] = layer;
	}

	/**
	 * New pixels for the texture, uploaded at the next bind
	 **/
	public synchronized void setBitmap(int id, Bitmap b) {
		bitmap[id] = b;
		dirty[id] = true;
	}

	public synchronized void retain(int id) {
		if (id < 0)
			return;
		refCount[id]++;
	}

	public synchronized void release(int id) {
		if (id < 0 || refCount[id] <= 0)
			return;
		refCount[id]--;
		if (refCount[id] > 0)
			return;

		if (glName[id] != 0) {
			deleted[deletedCount++] = glName[id];
			glName[id] = 0;
		}
		if (lastBound == id)
			lastBound = -1;
		bitmap[id] = null;
		source[id] = null;
		path[id] = null;
	}

	public synchronized int getWidth(int id) {
		return width[id];
	}

	public synchronized int getHeight(int id) {
		return height[id];
	}

	public synchronized Bitmap getBitmap(int id) {
		if (id < 0)
			return null;
		return bitmap[id];
	}

	/**
	 * GL thread: upload the texture if needed and bind it
	 **/
	public synchronized void bindIfNeeded(int id) {
		GL10 gl = GameState.gl;
		if (deletedCount > 0) {
			gl.glDeleteTextures(deletedCount, deleted, 0);
			deletedCount = 0;
		}
		if (id < 0)
			return;

		if (glName[id] == 0 || dirty[id]) {
			if (glName[id] == 0) {
				gl.glGenTextures(1, tmp, 0);
				glName[id] = tmp[0];
			}
			Bitmap b = source[id] != null ? source[id].getBitmap() : bitmap[id];
			if (b == null && path[id] != null)
				b = decode(path[id], flag[id]);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, glName[id]);
			lastBound = id;
			if (b != null)
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
			dirty[id] = false;

			// images from the assets are decoded again when the context is rebuilt
			if (path[id] != null && b != null) {
				b.recycle();
				bitmap[id] = null;
			}
			return;
		}

		if (lastBound != id) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, glName[id]);
			lastBound = id;
		}
	}

	/**
	 * The GL context was re-created: forget every GL name, upload again at the next bind
	 **/
	public synchronized void reload() {
		for (int i = 0; i < MAX_TEXTURES; i++) {
			glName[i] = 0;
			dirty[i] = true;
		}
		deletedCount = 0;
		lastBound = -1;
	}

	/**
	 * The same for one texture, uploaded right away in GL mode
	 **/
	public synchronized void reload(int id) {
		glName[id] = 0;
		dirty[id] = true;
		lastBound = -1;
		if (GameState.renderMode == 1)
			bindIfNeeded(id);
	}
}
