package game.engine;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

/**
 * Draws one line of text with a Paint into a BitmapLayer.
 * The caller clears the layer before draw() and uploads it after.
 **/
public class TextPainter
{
	// text anchor in design px inside the layer (x as aligned by the Paint, y is the baseline)
	public float offsetX = 0;
	public float offsetY = 0;

	private Paint paint = new Paint();
	private String text = "";
	private BitmapLayer surface = null;
	private float textScale = 12.0f;
	private int color = Color.WHITE;
	private int outlineColor = 0;
	private int outlineWidth = 0;
	private float outlineShift = 0;

	public TextPainter()
	{
		paint.setAntiAlias(true);
	}

	public TextPainter(String text)
	{
		this();
		setText(text);
	}

	public void loadFont(String path, AssetManager assets)
	{
		// A null AssetManager or an empty path falls back to the default typeface.
		if(assets == null || path == null || path.length() == 0)
			paint.setTypeface(Typeface.DEFAULT);
		else
			paint.setTypeface(Typeface.createFromAsset(assets, path));
	}

	// the outline is drawn first, shifted down by shift px
	public void setOutline(int color, int width, float shift)
	{
		outlineColor = color;
		outlineWidth = width;
		outlineShift = shift;
	}

	public void setDefaultColor(int color)
	{
		this.color = color;
	}

	public void setTextScale(float size)
	{
		textScale = size;
	}

	public Paint getPaint()
	{
		return paint;
	}

	public void setSurface(BitmapLayer layer)
	{
		surface = layer;
	}

	public void setText(String text)
	{
		// Null is stored as "", so draw and measure never receive null.
		this.text = text == null ? "" : text;
	}

	public void draw()
	{
		Canvas canvas = surface.getCanvas();
		float l = app.game.GameState.loadMode;
		canvas.save();
		// Offsets and textScale are in design px; with a loadMode of 2, 12 px text is drawn 24 px
		// high.
		canvas.scale(l, l);
		// The size is set again on every draw because the Paint is shared through getPaint().
		paint.setTextSize(textScale);
		// The stroke is drawn first so that the fill covers its inner half.
		if(outlineWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outlineWidth);
			paint.setColor(outlineColor);
			canvas.drawText(text, offsetX, offsetY + outlineShift, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawText(text, offsetX, offsetY, paint);
		// Restores the scale, so later drawing on the layer is unaffected.
		canvas.restore();
	}

	// size of the text in design px, outline included
	public void measure(Point out)
	{
		paint.setTextSize(textScale);
		// The outline width is added once in each direction, not once per side.
		out.x = (int)(paint.measureText(text) + outlineWidth);
		out.y = (int)(paint.descent() - paint.ascent() + outlineWidth);
	}
}
