/*
 * Wraps an off-screen Android bitmap together with its drawing canvas, a texture entry in
 * GameState.textures and a sprite that shows that texture. create must run first: it sizes the
 * bitmap by app.game.GameState.loadMode, registers the layer as the texture's source and then
 * allocates the sprite. Callers draw through getCanvas and call upload so the texture manager
 * receives the bitmap under the same texture id. release detaches the sprite and texture and nulls
 * the fields, so create is needed again before clear or upload.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;


public class BitmapLayer {
	private int width = 0;
	private int height = 0;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private Paint paint = null;
	private int textureId = 0;
	private int spriteId = -1;

	/**
	 * Create an empty bitmap layer of the specified size
	 * 
	 * @param w width, in 480 px base
	 * @param h height, in 480 px base
	 */
	public void create(int w, int h, boolean alpha) {
		width = w;
		height = h;

		if (alpha)
			bitmap = Bitmap.createBitmap(width * app.game.GameState.loadMode, height * app.game.GameState.loadMode, Bitmap.Config.ARGB_8888);
		else
			bitmap = Bitmap.createBitmap(width * app.game.GameState.loadMode, height * app.game.GameState.loadMode, Bitmap.Config.RGB_565);

		canvas = new Canvas(bitmap);
		// SRC mode replaces every pixel with transparent instead of blending over it, so the layer
		// starts fully empty.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

		textureId = GameState.textures.addBitmap(bitmap);
		GameState.textures.setSource(textureId, this); // Set as texture source

		//
		spriteId = GameState.sprites.allocate();
		GameState.sprites.setImage(spriteId, textureId, 0, 0, width, height, 1, 1);

		// Layers with alpha get sprite blend mode 3; opaque layers get mode 0.
		if (alpha)
			GameState.sprites.blendMode[spriteId] = 3;
		else
			GameState.sprites.blendMode[spriteId] = 0;

		paint = new Paint();
		paint.setXfermode(null);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The sprite is released before the texture, and the texture source is cleared before the
	 * texture itself is released; both ids end at -1.
	 */
	public void release() {
		bitmap = null;
		GameState.sprites.releaseSprite(spriteId);
		spriteId = -1;
		GameState.textures.setSource(textureId, null);
		GameState.textures.release(textureId);
		textureId = -1;
		paint = null;
		canvas = null;		
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public int getSpriteId() {
		return spriteId;
	}

	public int getTextureId() {
		return textureId;
	}

	public void upload() {
		GameState.textures.setBitmap(textureId, bitmap);
	}

	public void clear() {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
	}
}
