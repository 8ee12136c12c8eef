/*
 * Holds quad geometry in direct, native-order buffers (2 floats per position and per texture
 * coordinate, 4 floats per colour, 16-bit indices) and can mirror them into GL buffer objects.
 * build allocates the buffers, can precompute quad indices and uploads them; the update methods
 * overwrite a range in both the client buffer and its GL buffer; draw issues glDrawElements either
 * from the GL buffers or from client arrays. The static useVbo flag is shared by every mesh, so a
 * failed or unsupported upload switches all meshes to client arrays. SceneRenderer registers each
 * mesh on its first build and re-uploads it through resetIds and uploadBuffers when the surface is
 * created.
 */
package game.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MeshBuffer {

	// Data
	private FloatBuffer vertices = null;
	private FloatBuffer texCoords = null;
	private CharBuffer indices = null;
	private FloatBuffer colors = null;
	/**
	 * GL buffer names; 0 means not uploaded, which is what lets uploadBuffers run.
	 */
	private int vertexBufferId;
	private int indexBufferId;
	private int texCoordBufferId;
	private int colorBufferId;

	// VBO
	private GL11 gl = null;
	private boolean built = false;

	//
	static private final char[] indexPattern = { 
		0, 1, 2, 1, 3, 2
	};

	//
	static public boolean useVbo = true;
	/**
	 * While true, every update method returns at once, leaving both client buffers and GL buffers
	 * as they are.
	 */
	static public boolean frozen = false;

	public void build(int vCount, int tCount, int iCount, int cCount, boolean blackbox) {
		// Resets the shared flag, so each build retries GL buffers for all meshes even after an
		// earlier fallback.
		MeshBuffer.useVbo = true;
		this.built = false;
		ByteBuffer tmp;

		// Cleanup
		boolean rebuilt = vertices != null;
		// On a rebuild the old GL buffers are deleted and their ids zeroed so uploadBuffers
		// creates new ones; rebuilt also keeps the mesh from being registered twice.
		if (vertices != null) {
			if (gl != null)
				gl.glDeleteBuffers(4, new int[] { vertexBufferId, texCoordBufferId, colorBufferId, indexBufferId }, 0);
			resetIds();
			vertices.clear();
			indices.clear();
			texCoords.clear();
			if (colors != null)
				colors.clear();
		}

		// Bytes = vertices x 2 floats x 4 bytes, e.g. 4 vertices take 32 bytes.
		tmp = ByteBuffer.allocateDirect(vCount * 2 * 4);
		tmp.order(ByteOrder.nativeOrder());
		vertices = tmp.asFloatBuffer();

		tmp = ByteBuffer.allocateDirect(tCount * 2 * 4);
		tmp.order(ByteOrder.nativeOrder());
		texCoords = tmp.asFloatBuffer();

		// Indices are chars, 2 bytes each, read as GL_UNSIGNED_SHORT.
		tmp = ByteBuffer.allocateDirect(iCount * 2);
		tmp.order(ByteOrder.nativeOrder());
		indices = tmp.asCharBuffer();

		// Precompute indices
		if (blackbox) {
			// Each group of 6 indices forms two triangles over 4 vertices: index i gets pattern[i
			// % 6] + (i / 6) * 4, e.g. i=7 gives 1 + 4 = 5, so the second quad is 4,5,6,5,7,6.
			indices.position(0);
			int len = iCount;

			for (int i = 0; i < len; i++) {
				indices.put((char) (indexPattern[i % 6] + (i / 6) * 4));
			}
		}

		// Optional colors
		if (cCount != 0) {
			// One colour is 4 floats (RGBA) of 4 bytes.
			tmp = ByteBuffer.allocateDirect(cCount * 4 * 4);
			tmp.order(ByteOrder.nativeOrder());
			colors = tmp.asFloatBuffer();
			colors.position(0);
		}

		// Rendering
		vertices.position(0);
		// Positions are rewound because the uploads and the client-array draws read from the
		// current position.
		texCoords.position(0);
		indices.position(0);

		// useVbo is tested before the upload, so a mesh whose upload switches VBOs off is still
		// registered with the renderer.
		if (useVbo) {
			uploadBuffers();
			if (!rebuilt)
				GameState.renderer.addMesh(this);
		}
		
		//
		this.built = true;
	}

	/**
	 * start and count are in vertices, src_start in source vertices; e.g. start=4, count=4 writes
	 * floats 8..15, which is byte offset 32 and 32 bytes in the GL buffer. The position is reset
	 * after put because put advanced it past the range.
	 */
	protected void updateVertices(float[] src, int start, int count, int src_start) {
		if (frozen) return;

		int len;

		// update buffer
		vertices.position(start * 2);
		vertices.put(src, src_start * 2, len = count * 2);

		// update VBO
		if (useVbo) {
			vertices.position(start * 2);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);  
			gl.glBufferSubData(GL11.GL_ARRAY_BUFFER, start * 2 * 4, len * 4, vertices);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	
	/**
	 * Returns early when VBOs are off or the mesh already has names. A context that is not GL11
	 * turns VBOs off for all meshes.
	 */
	public void uploadBuffers() {
		if (!useVbo) 
			return;
		if (vertexBufferId != 0) 
			return;
		if (!(GameState.gl instanceof GL11)) {
			useVbo = false;
			return;
		}		
		
		try {
			// Pending errors are drained first so the check at the end only sees errors raised by
			// these uploads.
			GL11 gl = (GL11) GameState.gl;
			while(gl.glGetError() != GL10.GL_NO_ERROR);

			this.gl = gl;
			int[] tempBufferID = new int[1]; 

			//An array to hold vbo ref
			gl.glGenBuffers(1, tempBufferID, 0);
			vertexBufferId = tempBufferID[0];

			// Send sprite vertices
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			// The whole capacity is uploaded whatever the position. Vertex data is DYNAMIC because
			// the update methods rewrite ranges, while indices are uploaded STATIC.
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GL11.GL_DYNAMIC_DRAW);

			// Send UVs			
			gl.glGenBuffers(1, tempBufferID, 0);
			texCoordBufferId = tempBufferID[0];			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords, GL11.GL_DYNAMIC_DRAW);

			// Send colors
			if (colors != null) {
				gl.glGenBuffers(1, tempBufferID, 0);
				colorBufferId = tempBufferID[0];			
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);
				gl.glBufferData(GL11.GL_ARRAY_BUFFER, colors.capacity() * 4, colors, GL11.GL_DYNAMIC_DRAW);
			}

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);  

			// Send sprite index
			gl.glGenBuffers(1, tempBufferID, 0);
			indexBufferId = tempBufferID[0];
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			int sz = indices.capacity() * 2;
			indices.position(0);
			gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, sz, indices, GL11.GL_STATIC_DRAW);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);  

			// Any error left after the uploads turns VBOs off globally; the loop also empties the
			// error queue.
			while(gl.glGetError() != GL10.GL_NO_ERROR)
				useVbo = false;
		} catch(Exception e) {
			e.printStackTrace();
			useVbo = false;
		}
	}
	
	/**
	 * count is a number of triangles and i_start a triangle index, so the index byte offset is
	 * i_start * 3 * 2, e.g. i_start=2 starts at byte 12. In the VBO path only i_start picks the
	 * range; the indices themselves select the vertices.
	 */
	public void draw(int v_start, int i_start, int count) {		
		if (!built) return;
		
		if (useVbo) {
			GL11 gl = this.gl;

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferId);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, 0);

			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			gl.glDrawElements(GL10.GL_TRIANGLES, count * 3, GL10.GL_UNSIGNED_SHORT, (i_start * 3) * 2);

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0); 
		} 
		else {
			// Client arrays start at v_start vertices, e.g. v_start=4 is float 8 of positions and
			// float 16 of colours; indices start at i_start * 3.
			vertices.position(v_start * 2); 
			texCoords.position(v_start * 2);
			indices.position(i_start * 3);
			GameState.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			GameState.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			if (colors != null) {
				colors.position(v_start * 4); 
				GameState.gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
			}
			GameState.gl.glDrawElements(GL10.GL_TRIANGLES, count * 3, GL10.GL_UNSIGNED_SHORT, indices);
		}
	}

	protected void updateTexCoords(float[] src, int start, int count, int src_start) {		
		if (frozen) return;

		int len;

		// update buffer
		texCoords.position(start * 2);
		texCoords.put(src, src_start * 2, len = count * 2);

		// update VBO
		if (useVbo) {
			texCoords.position(start * 2);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordBufferId);  
			gl.glBufferSubData(GL11.GL_ARRAY_BUFFER, start * 2 * 4, len * 4, texCoords); 
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}

	/**
	 * With expand, one source colour per quad is copied to its 4 vertices: start and count are
	 * multiplied by 4, and src index (i % 4) + (i >> 4) * 4 repeats each RGBA over 16 floats, e.g.
	 * i=17 reads src[5], the second quad's green. Without expand, count colours are copied from
	 * src offset 0.
	 */
	protected void updateColors(float[] src, int start, int count, boolean expand) {
		if (frozen) return;

		// update buffer
		if (expand) {
			start *= 4; count *= 4;

			colors.position(start * 4);
			for(int i = 0, j = count * 4; i < j; i++) { 
				colors.put(src[(i % 4) + ((i >> 4) * 4)]);
			}
		}
		else {
			colors.position(start * 4);
			colors.put(src, 0, count * 4);
		}

		// update VBO
		if (useVbo) {
			colors.position(start * 4);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferId);  
			// Offsets and sizes are in bytes: colours x 4 floats x 4 bytes.
			gl.glBufferSubData(GL11.GL_ARRAY_BUFFER, start * 4 * 4, count * 4 * 4, colors);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}
	
	/**
	 * Zeroes the names without deleting them, so the next uploadBuffers generates fresh ones;
	 * SceneRenderer.flushMeshes calls it when the surface is created.
	 */
	public void resetIds() {
		vertexBufferId = 0;
		indexBufferId = 0;
		texCoordBufferId = 0;
		colorBufferId = 0;
	}
}
