/*
 * Static float helpers for the sprite code: a column-major 4x4 identity, power-of-two checks, a
 * table-based sine and cosine, 2D transform matrices and point-to-segment distance. The sine table
 * holds zeros until initTables runs, so fastSin and fastCos return 0 before that call. The
 * transform builders write into a caller's array at an offset and reset the entries they do not
 * compute to identity.
 */
package game.engine;

public class MathUtil
{
	private static final float[] IDENTITY =
	{
		1.0f, 0.0f, 0.0f, 0.0f,
		0.0f, 1.0f, 0.0f, 0.0f,
		0.0f, 0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 0.0f, 1.0f,
	};
	/**
	 * Copies the 16 identity values into matrix starting at offset, so the array needs at least
	 * offset + 16 entries.
	 */
	public static void loadIdentity(float[] matrix, int offset)
	{
		for(int i = 0; i < 16; i++)
		{
			matrix[offset + i] = IDENTITY[i];
		}
	}
	
	public static int nextPowerOfTwo(float n)
	{
		// 1.442695 is 1/ln 2, which turns the natural log into log base 2, and the exponent is
		// then rounded up. For n = 100, ln 100 × 1.442695 ≈ 6.64, ceil gives 7 and the result is
		// 128.
		return 1 << (int)Math.ceil(Math.log(n)*1.442695);
	}

	// only the low 12 bits are counted
	public static boolean isPowerOfTwo(int n)
	{
		int bitCount = 0;

		for(int i = 0; i < 12; i++)
		{
			// Adds bit i of n to the count, because a power of two has exactly one set bit.
			bitCount += n >> i & 0x1;
		}

		return (bitCount == 1);
	}

	//Use a lookup table for sine values
	private static float[] sinTable = new float[360];

	// x in radians; interpolates linearly between the one-degree entries of sinTable
	public static float fastSin(float x)
	{
		x = x/(2f * (float)Math.PI);
		// Wraps x into [0, 1) of a turn. For x = -π/2, x becomes -0.25; subtracting floor(-0.25) =
		// -1 gives 0.75, which is 270 degrees.
		if(x < 0 || x >= 1)
			x -= (float)Math.floor(x);
		x *= 360f;

		int fl = (int)x%360;
		float v1 = sinTable[fl];
		// Wraps 359 to 0, so the last degree interpolates toward the first entry.
		int next = (fl + 1)%360;
		float v2 = sinTable[next];

		// The weights come from the fractional part: at 45.3 degrees the result is 0.7 ×
		// sinTable[45] + 0.3 × sinTable[46].
		float w1 = (1f - (x - fl));
		float w2 = (x - fl);

		return w1 * v1 + w2 * v2;
	}
	public static float fastCos(float x)
	{
		//+90 degrees
		return fastSin(x + (float)Math.PI/2f);
	}
	
	// 2D scale, rotation (degrees) and translation; the rest of the matrix is identity
	public static void setRotatedTransform(float[] result, int offset, float originX, float originY, float scaleX, float scaleY, float angle, float transX, float transY)
	{
		// Starts at 2 because entries 0 and 1 are written below anyway. Every other entry,
		// including stale values from an earlier call, is reset before 4, 5, 12 and 13 are
		// overwritten.
		for(int i = 2; i < 16; i++)
			result[offset + i] = IDENTITY[i];
		
		float s, c;
		s = (float)Math.sin(angle*((float)Math.PI/180));
		c = (float)Math.cos(angle*((float)Math.PI/180));
		
		// Column-major layout: 0,1 is the scaled rotated x axis, 4,5 the scaled rotated y axis,
		// and 12,13 the translation.
		result[offset + 0] = scaleX * c; 
		result[offset + 1] = scaleX * s;
		result[offset + 4] = -scaleY * s; 
		result[offset + 5] = scaleY * c; 
		
		// The translation is the scaled and rotated origin plus (transX, transY).
		result[offset + 12] = result[offset + 0] * originX + result[offset + 4] * originY + transX;
		result[offset + 13] = result[offset + 1] * originX + result[offset + 5] * originY + transY;
	};
	
	public static void setScaledTransform(float[] result, int offset, float originX, float originY, float scaleX, float scaleY, float globalScaleX, float globalScaleY, float angle, float transX, float transY)
	{
		for(int i = 2; i < 16; i++)
			result[offset + i] = IDENTITY[i];
		
		float s, c;
		s = (float)Math.sin(angle*((float)Math.PI/180));
		c = (float)Math.cos(angle*((float)Math.PI/180));
		
		// Equals diag(globalScaleX, globalScaleY) × rotation × diag(scaleX, scaleY), so the global
		// scale acts on the already rotated axes.
		result[offset + 0] = globalScaleX * scaleX * c; 
		result[offset + 1] = scaleX * globalScaleY * s;
		result[offset + 4] = -globalScaleX * scaleY * s; 
		result[offset + 5] = globalScaleY * scaleY * c; 
		
		result[offset + 12] = result[offset + 0] * originX + result[offset + 4] * originY + transX;
		result[offset + 13] = result[offset + 1] * originX + result[offset + 5] * originY + transY;
	};

	// distance from point (wx, wy) to the segment from (px, py) to (qx, qy)
	public static float segmentDistance(float wx, float wy, float px, float py, float qx, float qy)
	{
	    float dwp_x = wx - px;
	    float dwp_y = wy - py;
	    float dqw_x = qx - wx;
	    float dqw_y = qy - wy;
	    float dpq_x = qx - px;
	    float dpq_y = qy - py;

	    float dpq = dpq_x * dwp_x + dpq_y * dwp_y;
	    float dstW = (float)Math.sqrt(dwp_x * dwp_x + dwp_y * dwp_y);

	    // When both dot products are positive, w projects strictly inside the segment; otherwise
	    // the nearest endpoint gives the answer. A zero-length segment, or w equal to p, makes dpq
	    // 0 and takes this branch, so the division below never sees a zero length.
	    if(!(dqw_x * dpq_x + dqw_y * dpq_y > 0 && dpq > 0))
	    {
	    	return Math.min(dstW, (float)Math.sqrt(dqw_x * dqw_x + dqw_y * dqw_y));
	    } 
	    float cosAngle = (float)(dpq / (Math.sqrt(dpq_x * dpq_x + dpq_y * dpq_y) * dstW));
	    // The perpendicular distance is |w - p| times the sine of the angle at p. For p = (0,0), q
	    // = (10,0), w = (3,4): cos = 30 / (10 × 5) = 0.6, so the result is 0.8 × 5 = 4.
	    return (float)Math.sqrt(1.0 - cosAngle * cosAngle) * dstW;

	}

	public static void initTables()
	{
		// Must run before fastSin or fastCos is used; entry i holds the sine of i degrees.
		for(int i = 0; i < 360; i++)
		{
			sinTable[i] = (float)Math.sin(i/360.0 * (2f * (float)Math.PI));
		}
		for(int i = 0; i < 3600; i++)
		{
			fineSinTable[i] = (float)Math.sin(i/3600.0 * (2f * (float)Math.PI));
		}
	}

	private static float[] fineSinTable = new float[3600];
}
