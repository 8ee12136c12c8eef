/*
 * Draws a batch of sprites cut from one texture grid, keeping per-sprite state in parallel arrays
 * and drawing in the sequence given by order. setCount sizes the arrays and setTexture sets up the
 * grid. draw then picks, by GameState.renderMode, between OpenGL ES (mode 1) and an Android Canvas
 * (mode 2). In GL, drawMode 0 with GameState.drawTexEnabled draws each sprite with glDrawTexfOES
 * straight from the arrays. Otherwise rebuild packs the visible sprites into a MeshBuffer, and
 * applyMatrix sets the model matrix that drawGL loads.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class SpriteBatch
{
	/**
	 * The number of sprites; setCount sizes every per-sprite array from it.
	 */
	protected int count = 0;
	public boolean enabled = true;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	public float rotation = 0;
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;

	// These arrays are public as a way to batch updates quickly. However, you must call
	// rebuild(true, true, true) if you modify them directly each frame
	public float[] posX = null;
	public float[] posY = null;
	public float[] widths = null;
	public float[] heights = null;
	public float[] angles = null;
	/**
	 * Four floats per sprite, RGBA in 0 to 1. In the Canvas and glDrawTexfOES paths, an alpha of 0
	 * or less skips the sprite.
	 */
	public float[] colors = null;
	public boolean[] visible = null;
	/**
	 * The draw sequence: order[i] is the sprite index drawn i-th. setCount resets it to
	 * 0..count-1.
	 */
	public int[] order = null;
	/**
	 * The frame number in the texture grid, counted row by row: column f % columns, row f /
	 * columns.
	 */
	public int[] frames = null;
	protected int textureId = 0;
	protected int frameCount = 1;
	private int columns = 1;
	protected float cellWidth = 0;
	protected float cellHeight = 0;
	// one frame of the texture grid (the canvas source rectangle)
	protected float frameWidth = 0;
	protected float frameHeight = 0;
	protected int blendMode = 3;
	/**
	 * 0 allows the glDrawTexfOES path; 1 uses the vertex buffers and also makes ParticleEmitter
	 * rebuild on each update.
	 */
	protected int drawMode = 1;
	// ratio of the used texture area to the loaded texture size, applied to texture coordinates
	protected float scaleFactorX = 1.0f;
	protected float scaleFactorY = 1.0f;

	/**
	 * An index into GameState.sprites whose position is added to the batch offset; -1 means none.
	 */
	private int offsetIndex;

	protected float pivotX = 0.0f;
	protected float pivotY = 0.0f;

	private float[] colorBuf = null; //values to pack prior to updating colors
	private int[] bufferIds = new int[4];
	protected MeshBuffer mesh = new MeshBuffer(); //used with renderMode==1
	private int capacity = 8; //initial buffer capacity
	private Rect rect = new Rect();
	private RectF rectF = new RectF();
	private int[] cropRect = new int[4];

	/**
	 * The column-major model matrix that drawGL loads; applyMatrix fills it.
	 */
	protected float[] matrix = new float[16];

	SpriteBatch()
	{
		// Four pool slots are taken here and handed back in release.
		for(int i = 0; i < 4; i++)
			bufferIds[i] = GameState.pool.allocate();

		offsetIndex = -1;
		MathUtil.loadIdentity(matrix, 0);
	}

	public void setBlendMode(int blendMode)
	{
		this.blendMode = blendMode;
	};

	public void setDrawMode(int drawMode)
	{
		this.drawMode = drawMode;
	}

	public int getCount()
	{
		return count;
	}

	public void refresh()
	{
		GameState.textures.release(textureId);
		// Makes ensureBuffers rebuild the mesh on its next call.
		mRefresh = true;
	}

	// frees the texture and the pool slots; the batch is not drawn any more
	public void release()
	{
		GameState.textures.release(textureId);
		// With enabled false, draw returns at once.
		textureId = -1;
		for(int i = 0; i < 4; i++)
			GameState.pool.release(bufferIds[i]);
		enabled = false;
	}

	public void draw()
	{
		if(!enabled)
			return;
		switch(GameState.renderMode)
		{
			case 1:
				drawAuto();
				break;
			case 2:
				drawCanvas();
				break;
		}
	}
	public void setPivot(float px, float py)
	{
		this.pivotX = px;
		this.pivotY = py;
	}

	private void drawCanvas()
	{
		Canvas canvas = GameState.canvas;
		Bitmap texture = GameState.textures.getBitmap(textureId);
		if(texture == null)
			return;
		GameState.renderer.setBlend(this.blendMode, false, 1);

		int w = (int)frameWidth;
		int h = (int)frameHeight;
		float oX = offsetX;
		float oY = offsetY;
		if(offsetIndex != -1)
		{
			int idx = offsetIndex;
			oX += GameState.sprites.posX[idx];
			oY += GameState.sprites.posY[idx];
		}
		for(int i = 0; i < count; i++)
		{
			int idx = order[i];
			if(!visible[idx] || colors[idx * 4 + 3] <= 0)
				continue;


			Paint paint;
			if(this.blendMode == 1)
			{
				paint = GameState.renderer.getPaint();
				// Blend mode 1 uses a black paint whose alpha is the mean of the RGB channels
				// times alpha. Color (1, 0.5, 0, 1) gives 1.5 × 255 / 3 ≈ 127.
				paint.setARGB((int)((colors[idx * 4] + colors[idx * 4 + 1] + colors[idx * 4 + 2]) * colors[idx * 4 + 3] * 255 / 3), 0, 0, 0);
			}
			else
			{
				paint = GameState.renderer.getPaint();
				paint.setARGB(
						(int)(colors[idx * 4 + 3] * 255),
						(int)(colors[idx * 4] * 255),
						(int)(colors[idx * 4 + 1] * 255),
						(int)(colors[idx * 4 + 2] * 255)
						);
			}

			int f = frames[idx];
			int cX = f%columns;
			int cY = frames[idx]/columns;

			Rect skRect = rect;
			// The source cell in texture pixels. Frame 5 with 4 columns and 32 by 32 frames gives
			// left 32 and top 32.
			skRect.left = cX * w;
			skRect.top = cY * h;
			skRect.right = skRect.left + w;
			skRect.bottom = skRect.top + h;
			float dW = cellWidth * widths[idx];
			float dH = cellHeight * heights[idx];
			RectF reDest = rectF;
			// The destination is placed by position, batch offset and global offset minus the
			// pivot scaled by the width and height factors. It is sized as the cell times those
			// factors.
			reDest.left = posX[idx] + oX - pivotX * widths[idx] + GameState.offsetX;
			reDest.top = posY[idx] + oY - pivotY * heights[idx] + GameState.offsetY;
			reDest.right = reDest.left + dW;
			reDest.bottom = reDest.top + dH;

			canvas.drawBitmap(texture, skRect, reDest, GameState.renderer.getPaint());
		}
	}

	/**
	 * Starts true, so the first ensureBuffers call builds the mesh.
	 */
	private boolean mRefresh = true;

	private void drawGL()
	{
		GL10 gl = GameState.gl;

		// drawOes sets the current color for each sprite; this resets it to white.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GameState.renderer.setBlend(this.blendMode, false, 1);

		GameState.textures.bindIfNeeded(textureId);

		// The mesh texture coordinates are already scaled to the used texture area, so the texture
		// matrix is identity.
		gl.glMatrixMode(GL11.GL_TEXTURE);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL11.GL_MODELVIEW);
		// The matrix built by applyMatrix is used only while GameState.enabled is set.
		if(GameState.enabled)
			gl.glLoadMatrixf(matrix, 0);
		else
			gl.glLoadIdentity();

		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glLoadMatrixf(SceneRenderer.mvpMatrix, 0);

		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// vCount * 2 is two triangles for each visible sprite quad.
		mesh.draw(0, 0, vCount * 2);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	// With drawMode 0 and GameState.drawTexEnabled set, each sprite is drawn with glDrawTexfOES;
	// otherwise the prepared vertex buffers are used.
	private void drawAuto()
	{
		if(drawMode == 0 && GameState.drawTexEnabled)
			drawOes();
		else
			drawGL();
	}

	private void drawOes()
	{
		int f, cx, cy;

		GL10 gl = GameState.gl;

		GameState.textures.bindIfNeeded(textureId);
		GameState.renderer.setBlend(this.blendMode, false, 1);


		float oX = offsetX;
		float oY = offsetY;
		if(offsetIndex != -1)
		{
			int idx = offsetIndex;
			oX += GameState.sprites.posX[idx];
			oY += GameState.sprites.posY[idx];
		}
		float dw = this.cellWidth * scaleX;
		float dh = this.cellHeight * scaleY;
		float _sx, _sy, _x, _y, _w, _h, _xx, _yy;
		for(int i = 0; i < count; i++)
		{
			int idx = order[i];
			if(!visible[idx] || colors[idx * 4 + 3] <= 0)
				continue;

			// A negative width or height mirrors the sprite: the crop starts at the far edge of
			// the cell and its size along that axis becomes negative.
			if(widths[idx] < 0)
			{
				_sx = -1;
				_x = 1;
			}
			else
			{
				_sx = 1;
				_x = 0;
			}
			if(heights[idx] < 0)
			{
				_sy = -1;
				_y = 0;
			}
			else
			{
				_sy = 1;
				_y = 1;
			}

			f = frames[idx];
			cx = f%columns;
			cy = frames[idx]/columns;

			// The crop is x, y, width and height in texture pixels. For an unmirrored sprite, y
			// starts at the bottom edge of the cell and the height is negative. Frame 5 with 4
			// columns and 32-pixel cells gives 32, 64, 32, -32.
			cropRect[0] = (int)((cx + _x) * cellWidth);
			cropRect[1] = (int)((cy + _y) * cellHeight);
			cropRect[2] = (int)(_sx * cellWidth);
			cropRect[3] = (int)(-_sy * cellHeight);
			gl.glColor4f(colors[idx * 4], colors[idx * 4 + 1], colors[idx * 4 + 2], colors[idx * 4 + 3]);

			// Gives the screen x of the sprite's left edge and, when unmirrored, the y of its
			// bottom edge, with the pivot removed and the batch scale and offsets applied.
			_xx = _x * cellWidth - pivotX;
			_x = ((this.posX[idx] + _xx * widths[idx])) * this.scaleX + GameState.offsetX + oX;
			_yy = _y * cellHeight - pivotY;
			_y = ((this.posY[idx] + _yy * heights[idx])) * this.scaleY + GameState.offsetY + oY;
			_w = dw * widths[idx] * _sx;
			_h = dh * heights[idx] * _sy;
			// glDrawTexfOES measures y up from the bottom, so the top-down y is subtracted from
			// designHeight. If the call throws, drawTexEnabled is turned off and later frames use
			// the vertex buffers.
			try{
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
				((GL11Ext)gl).glDrawTexfOES(_x, GameState.designHeight - _y, 0, _w, _h);
			}catch(Exception e)
			{
				e.printStackTrace();
				GameState.drawTexEnabled = false;
			}
		}
	}

	private int vCount;
	/**
	 * Scratch space holding 8 floats per sprite, an x,y pair for each of four corners.
	 * updateVertices and updateTexCoords both write it and upload it before returning.
	 */
	private float[] vBuf = null;

	private void packColors()
	{
		// the colors go straight up only while the draw order is the index order
		boolean inOrder = true;
		for(int i = 0; i < count; i++)
			inOrder &= order[i] == i;
		// When every sprite is visible and order is the identity, the colors already match the
		// vertex order and go up directly. Otherwise the visible ones are copied into colorBuf in
		// draw order, the same sequence updateVertices uses.
		if(vCount == count && inOrder)
		{
			mesh.updateColors(colors, 0, vCount, true);
		}
		else
		{
			int idx;
			int j = 0;
			for(int i = 0; i < count; i++)
			{
				idx = order[i];
				if(visible[idx])
				{
					colorBuf[j * 4 + 0] = colors[idx * 4 + 0];
					colorBuf[j * 4 + 1] = colors[idx * 4 + 1];
					colorBuf[j * 4 + 2] = colors[idx * 4 + 2];
					colorBuf[j * 4 + 3] = colors[idx * 4 + 3];
					j++;
				}
			}

			mesh.updateColors(colorBuf, 0, vCount, true);
		}
	}

	private void updateTexCoords()
	{
		if(drawMode == 0 && GameState.drawTexEnabled)
			return;
		float oX = 0f, oY = 0f;
		// one UV quad per visible sprite, taken from the grid cell of its frame
		float u1 = 1f/columns * scaleFactorX;
		// The row count is frameCount / columns rounded up. 6 frames in 4 columns give 2 rows, so
		// u1 = 0.25 and v1 = 0.5 before the scale factors.
		float v1 = 1f/((frameCount - 1)/columns + 1) * scaleFactorY;
		int vI = 0;
		int idx;
		int f;
		for(int i = 0; i < count; i++)
		{
			idx = order[i];
			if(!visible[idx])
				continue;

			f = frames[idx];
			oX = f%columns * u1;
			oY = f/columns * v1;

			// The slots follow updateVertices: 0-1 top-left, 2-3 top-right, 4-5 bottom-left and
			// 6-7 bottom-right.
			vBuf[vI * 8 + 0] = oX;
			vBuf[vI * 8 + 1] = oY;
			vBuf[vI * 8 + 6] = vBuf[vI * 8 + 0] + u1;
			vBuf[vI * 8 + 7] = vBuf[vI * 8 + 1] + v1;
			vBuf[vI * 8 + 2] = vBuf[vI * 8 + 6];
			vBuf[vI * 8 + 3] = vBuf[vI * 8 + 1];
			vBuf[vI * 8 + 4] = vBuf[vI * 8 + 0];
			vBuf[vI * 8 + 5] = vBuf[vI * 8 + 7];

			vI++;
		}

		// Uploads vCount quads, so vCount must already hold the number of visible sprites, as
		// rebuild ensures.
		mesh.updateTexCoords(vBuf, 0, vCount * 4, 0);
	}

	private void updateVertices()
	{
		if(drawMode == 0 && GameState.drawTexEnabled)
			return;
		int idx;
		float maxX = 0f, maxY = 0f;
		int vI = 0;
		float x, y;
		double angle;
		for(int i = 0; i < count; i++)
		{
			idx = order[i];
			if(!visible[idx])
				continue;

			// Each corner offset (mx, my) is rotated by the sprite's angle: x' = mx cos + my sin,
			// y' = -mx sin + my cos. At 90 degrees, (mx, my) becomes (my, -mx).
			angle = angles[idx] * Math.PI / 180.0;
			x = (float)Math.sin(angle);
			y = (float)Math.cos(angle);

			// corner order: top-left, top-right, bottom-left, bottom-right
			maxX = -pivotX * widths[idx];
			// Offsets are measured from the pivot and scaled by the width and height factors, so a
			// negative factor mirrors the quad.
			maxY = -pivotY * heights[idx];
			vBuf[vI * 8 + 0] = posX[idx] + (maxX * y) + (maxY * x);
			vBuf[vI * 8 + 1] = posY[idx] + (-maxX * x) + (maxY * y);
			maxX = (cellWidth - pivotX) * widths[idx];
			maxY = -pivotY * heights[idx];
			vBuf[vI * 8 + 2] = posX[idx] + (maxX * y) + (maxY * x);
			vBuf[vI * 8 + 3] = posY[idx] + (-maxX * x) + (maxY * y);
			maxX = (cellWidth - pivotX) * widths[idx];
			maxY = (cellHeight - pivotY) * heights[idx];
			vBuf[vI * 8 + 6] = posX[idx] + (maxX * y) + (maxY * x);
			vBuf[vI * 8 + 7] = posY[idx] + (-maxX * x) + (maxY * y);
			maxX = -pivotX * widths[idx];
			maxY = (cellHeight - pivotY) * heights[idx];
			vBuf[vI * 8 + 4] = posX[idx] + (maxX * y) + (maxY * x);
			vBuf[vI * 8 + 5] = posY[idx] + (-maxX * x) + (maxY * y);

			vI++;
		}

		vCount = vI;
		mesh.updateVertices(vBuf, 0, vCount * 4, 0);
	}

	public void rebuild(boolean vertices, boolean colors, boolean texCoords)
	{
		if(GameState.renderMode == 1)
		{
			if(drawMode == 0 && GameState.drawTexEnabled)
			{
				return;
			}

			// Counts the visible sprites first, so packColors and updateTexCoords get the right
			// vCount even when the vertices are not rebuilt.
			vCount = 0;
			for(int i = 0; i < count; i++)
			{
				if(visible[i])
					vCount++;
			}

			// Vertices must go before texture coordinates, because both passes fill vBuf and each
			// uploads it before the next overwrites it.
			if(vertices)
				updateVertices();

			if(colors)
				packColors();

			if(texCoords)
				updateTexCoords();
		}
	}

	private void ensureBuffers()
	{
		if(GameState.renderMode == 1)
		{
			// The mesh holds at least capacity sprites. It is rebuilt when mRefresh is set or when
			// count outgrows capacity.
			int c = Math.max(capacity, count);

			//ensure capacity
			if(mRefresh || c > capacity)
			{
				mesh.build(c * 4, c * 4, c * 6, c * 4, true);
			}
		}
	}

	protected void setCount(int count)
	{
		// Replaces every per-sprite array, so earlier contents are dropped; order starts as the
		// identity.
		this.count = count;
		posX = new float[this.count];
		posY = new float[this.count];
		widths = new float[this.count];
		heights = new float[this.count];
		angles = new float[this.count];
		colors = new float[this.count * 4];
		this.frames = new int[this.count];
		visible = new boolean[this.count];
		order = new int[this.count];
		for(int i = 0; i < this.count; i++)
		{
			order[i] = i;
		}

		vBuf = new float[this.count * 4 * 2];
		colorBuf = new float[this.count * 4 * 4];

		ensureBuffers();
	}

	public void applyMatrix()
	{
		// The matrix is needed only when the vertex buffers are drawn, so the glDrawTexfOES case
		// skips it.
		if(drawMode == 1 || !GameState.drawTexEnabled)
		{
			float oX = offsetX;
			float oY = offsetY;
			if(offsetIndex != -1)
			{
				int idx = offsetIndex;
				oX += GameState.sprites.posX[idx];
				oY += GameState.sprites.posY[idx];
			}

			// With the origin at 0, the translation is just the batch offset plus any linked
			// sprite position; rotation is in degrees.
			MathUtil.setRotatedTransform(matrix, 0, 0, 0, scaleX, scaleY, rotation, oX, oY);
		}
	}

	public void setTexture(int texture, int numFrames, int cols, int puffWidth, int puffHeight)
	{
		this.textureId = texture;
		this.frameCount = numFrames;
		this.columns = cols;

		// The full texture size divided by loadMode, which serves below as the base for the scale
		// factors.
		this.cellWidth = GameState.textures.getWidth(texture)/app.game.GameState.loadMode;
		this.cellHeight = GameState.textures.getHeight(texture)/app.game.GameState.loadMode;

		if(puffWidth == 0)
			puffWidth = GameState.textures.getWidth(texture)/app.game.GameState.loadMode;
		if(puffHeight == 0)
			puffHeight = GameState.textures.getHeight(texture)/app.game.GameState.loadMode;
		// A puff size of 0 means the whole texture. Example: a 256-pixel-wide texture with
		// loadMode 1, puffWidth 192 and 3 columns gives scaleFactorX 0.75 and cellWidth 64.
		this.scaleFactorX = (float)puffWidth/this.cellWidth;
		this.scaleFactorY = (float)puffHeight/this.cellHeight;
		this.cellWidth = (float)puffWidth/columns;
		// The row count is frameCount / columns rounded up, matching updateTexCoords.
		this.cellHeight = (float)puffHeight/((frameCount - 1)/columns + 1);
		// The Canvas source rectangle uses this same cell size.
		this.frameWidth = this.cellWidth;
		this.frameHeight = this.cellHeight;
	}
}
