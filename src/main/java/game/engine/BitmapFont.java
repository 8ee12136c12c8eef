package game.engine;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A line of text drawn from a glyph grid: one batch entry per character.
 * Glyph k of the grid is the character first_char + k; the pen steps by a fixed advance.
 **/
public class BitmapFont extends SpriteBatch
{
	private int firstChar = 32;
	private float advance = 0;
	private int alignment = 0; // 0 left, 1 center, 2 right
	private char[] chars = new char[0]; //text of setText
	private char[] digits = new char[12]; //text of setIntText
	private char[] current = chars; //last laid out text
	private int length = 0;

	public BitmapFont()
	{
		super();
	}

	private static int parseIntOr(String s, int a)
	{
		if(s == null || s.length() == 0)
			return a;
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{
			return a;
		}
	}

	public void loadFontXml(String path)
	{
		Element root;
		try
		{
			root = ByteCodec.parseXml(path).getDocumentElement();
		}
		catch(XmlPullParserException e)
		{
			app.game.GameState.logInfo("Font " + path + " failed: " + e);
			setCount(0);
			return;
		}

		int tex = GameState.textures.load(root.getAttribute("path"), root.getAttribute("unpremult_alpha").equals("true"));
		setTexture(tex, parseIntOr(root.getAttribute("frames_total"), 1), parseIntOr(root.getAttribute("frames_per_line"), 1),
				parseIntOr(root.getAttribute("w"), 0), parseIntOr(root.getAttribute("h"), 0));
		firstChar = parseIntOr(root.getAttribute("first_char"), 32);
		advance = parseIntOr(root.getAttribute("advance"), 0);
		if(advance == 0)
			advance = cellWidth;
		String b = root.getAttribute("blend_mode");
		for(int i = 0; i < SpriteScene.blendModeNames.length; i++)
		{
			if(b.equals(SpriteScene.blendModeNames[i]))
				blendMode = i;
		}

		// the capacity is fixed here: the GL buffers keep their first size
		setCount(parseIntOr(root.getAttribute("max_chars"), 64));
		chars = new char[count];
		current = chars;
		length = 0;
		for(int i = 0; i < count; i++)
		{
			visible[i] = false;
			widths[i] = 1;
			heights[i] = 1;
			colors[i * 4] = 1;
			colors[i * 4 + 1] = 1;
			colors[i * 4 + 2] = 1;
			colors[i * 4 + 3] = 1;
		}
	}

	// Characters outside the grid show glyph 0 (the blank of first_char 32).
	// Every character is a visible glyph, so with relayout false only the frames change.
	public void layoutText(char[] text, int len, boolean relayout)
	{
		if(len > count)
			len = count;
		current = text;
		length = len;
		int f;
		for(int i = 0; i < count; i++)
		{
			if(i < len)
			{
				f = text[i] - firstChar;
				frames[i] = (f < 0 || f >= frameCount) ? 0 : f;
				visible[i] = true;
			}
			else
				visible[i] = false;
		}

		if(relayout)
		{
			float shift = -len * advance * alignment / 2f;
			for(int i = 0; i < len; i++)
			{
				posX[i] = i * advance + shift;
				posY[i] = 0;
			}
			rebuild(true, true, false);
		}
	}

	public void setText(String s)
	{
		int n = Math.min(s.length(), count);
		s.getChars(0, n, chars, 0);
		layoutText(chars, n, true);
		rebuild(false, false, true);
	}

	public void setIntText(int value)
	{
		int n = ByteCodec.formatInt(value, digits);
		layoutText(digits, n, true);
		rebuild(false, false, true);
	}

	public void setColor(float r, float g, float b, float a)
	{
		for(int i = 0; i < count; i++)
		{
			colors[i * 4] = r;
			colors[i * 4 + 1] = g;
			colors[i * 4 + 2] = b;
			colors[i * 4 + 3] = a;
		}
		rebuild(false, true, false);
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public void build()
	{
		layoutText(current, length, true);
		applyMatrix();
		rebuild(true, true, true);
	}
}
