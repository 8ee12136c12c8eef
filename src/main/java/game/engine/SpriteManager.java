/*
 * Keeps up to 512 sprites as parallel arrays indexed by slot, so a sprite is an int handle that
 * allocate hands out and releaseSprite frees. setImage or setImageScaled gives a slot its texture
 * and frame grid; frame maths divides by the stored column and frame counts. Each tick, applyKeys
 * copies four pooled tweens into position, scale, rotation and colour, rebuilds the model matrix
 * when the transform changed, and then advanceAnim steps the frame animation, starting the next
 * queued one when a run ends. render draws through OpenGL ES when GameState.renderMode is 1 and
 * onto an Android Canvas when it is 2.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;


public class SpriteManager {

    /**
     * Fixed capacity of every per-sprite array; slots run from 0 to 511, and each strided array
     * reserves a fixed block per slot.
     */
    private static final int MAX_SPRITES = 512;

    /**
     * Number of slots in use; allocate raises it and releaseSprite lowers it.
     */
    private int count = 0;

    /**
     * One past the highest slot handed out. releaseSprite lowers it by one only when the top slot
     * is freed, so it stays an upper bound: with five slots in use, freeing slot 3 and then slot 4
     * leaves it at 4.
     */
    private int highWater = 0;

    /**
     * Occupancy flag per slot; allocate takes the lowest false entry.
     */
    private boolean[] inUse = new boolean[MAX_SPRITES];

    /**
     * Per-sprite properties that other code reads and writes directly; a change to position, size,
     * origin, scale or rotation reaches the GL model matrix only after updateMatrix.
     */
    public float[] posX = new float[MAX_SPRITES];
    public float[] posY = new float[MAX_SPRITES];
    public float[] width = new float[MAX_SPRITES];
    public float[] height = new float[MAX_SPRITES];
    public float[] originX = new float[MAX_SPRITES];
    public float[] originY = new float[MAX_SPRITES];
    public float[] scaleX = new float[MAX_SPRITES];
    public float[] scaleY = new float[MAX_SPRITES];
    public float[] rotation = new float[MAX_SPRITES];
    public float[] red = new float[MAX_SPRITES];
    public float[] green = new float[MAX_SPRITES];
    public float[] blue = new float[MAX_SPRITES];
    public float[] alpha = new float[MAX_SPRITES];
    public boolean[] visible = new boolean[MAX_SPRITES];
    public boolean[] rotated = new boolean[MAX_SPRITES];
    public int[] blendMode = new int[MAX_SPRITES];
    /**
     * renderMode 0 selects the glDrawTexfOES path while GameState.drawTexEnabled holds; allocate
     * sets 1, the mesh path.
     */
    public int[] renderMode = new int[MAX_SPRITES];
    public int[] filter = new int[MAX_SPRITES];
    public int[] zOrder = new int[MAX_SPRITES];
    /**
     * Slot whose posX/posY, read from GameState.sprites, are added to this sprite's position when
     * drawing and hit testing; -1 means no parent.
     */
    private int[] parentIndex = new int[MAX_SPRITES];
    
    /**
     * Current frame, counted row by row through the grid: the column is frameIndex % columns and
     * the row is frameIndex / columns.
     */
    private int[] frameIndex = new int[MAX_SPRITES];
    /**
     * Sixteen floats per slot, a column-major GL matrix that draw loads as the modelview.
     */
    private float[] modelMatrix = new float[MAX_SPRITES*16];
    /**
     * Sixteen floats per slot that map the unit quad's texture coordinates onto the current frame.
     */
    private float[] textureMatrix = new float[MAX_SPRITES*16];
    /**
     * Four pool handles per slot, one each for the position, scale, rotation and colour tweens, in
     * that order.
     */
    private int[] animHandles = new int[MAX_SPRITES*4];
    /**
     * Four ints per slot: x, y, width and height; -1 in the first entry means no clipping.
     */
    private int[] clipRect = new int[MAX_SPRITES*4];
    /**
     * Seven ints per slot: texture id, source x, source y, source width, source height, frame
     * count and column count.
     */
    private int[] imageInfo = new int[MAX_SPRITES*7];
    /**
     * Six floats per slot: normalised u and v of the grid's corner, normalised width and height of
     * one frame, then the frame's width and height in pixels.
     */
    private float[] uvRect = new float[MAX_SPRITES*6];
    /**
     * Unit-quad mesh shared by every GL mesh draw; allocate builds it lazily through initMesh.
     */
    MeshBuffer mesh = null;
    
    // Animation node pool
    private int[] animHead = new int[MAX_SPRITES];
    /**
     * Queue nodes of five ints each: start, end, type, repeats, and next node (-1 ends the list).
     * A start entry of -1 marks the node free.
     */
    private int[] animNodes = new int[MAX_SPRITES*5];
    /**
     * Two floats per queue node: the speed, then a time value.
     */
    private float[] nodeTime = new float[MAX_SPRITES*2];
    
    // Temp vertex array for texture matrix calculation
    private float[] quad = {
        0,0, 1,0, 0,1, 1,1
    };
    
    // Crop rectangle passed to glDrawTexfOES
    private int[] cropRect = new int[4];
    /**
     * bounds, dest and matrix are reused by drawToCanvas on every call, so drawing creates no
     * objects.
     */
    private Rect bounds = new Rect();
    private RectF dest = new RectF();
    private Matrix matrix = new Matrix();
    
    /**
     * Marks every slot free with no parent, every sprite's queue empty, and every queue node free.
     */
    SpriteManager() {
        for (int i = 0; i < MAX_SPRITES; i++) {
            inUse[i] = false;
            parentIndex[i] = -1;
        }
        
        int pos = 0;
        for (int i = 0; i < MAX_SPRITES; i++) {
            animHead[i] = -1;
            animNodes[pos + 0] = -1; // -1 marks the node as free
            pos += 5;
        }
    }
    
    // Draws the sprite directly with glDrawTexfOES (no rotation support)
    private void drawSprite(int idx) {
        int base = idx * 7;
        // Integer modulo and division pick the grid cell; for example, 4 columns and frame 6 give
        // column 2, row 1.
        float col = frameIndex[idx] % imageInfo[base + 6];
        float row = frameIndex[idx] / imageInfo[base + 6];
        float flipY = -1.0f;
        float offV = 0.0f;
        float flipX;
        float offU;
        // A negative scale flips the image by starting the crop at the far edge with a negative
        // extent. With 32-pixel frames, column 2 and source x 0, scaleX 1 gives crop x 64 and
        // width 32, while scaleX -1 gives crop x 96 and width -32.
        if (scaleX[idx] < 0.0f) {
            flipX = -1.0f;
            offU = 1.0f;
        } else {
            flipX = 1.0f;
            offU = 0.0f;
        }
        // When scaleY is not negative, the crop starts at the bottom of the frame's row with
        // height -frameH; when scaleY is negative, it starts at the top with height +frameH.
        if (!(scaleY[idx] < 0.0f)) {
            flipY = 1.0f;
            offV = 1.0f;
        }
        float frameW = uvRect[idx * 6 + 4];
        float frameH = uvRect[idx * 6 + 5];
        cropRect[0] = (int) (imageInfo[base + 1] + (col + offU) * frameW);
        cropRect[1] = (int) (imageInfo[base + 2] + (row + offV) * frameH);
        cropRect[2] = (int) (frameW * flipX);
        cropRect[3] = (int) (-frameH * flipY);
        
        // blendMode 1 premultiplies the colour by alpha and passes an alpha of 1.
        if (blendMode[idx] != 1) {
            GameState.gl.glColor4f(red[idx], green[idx], blue[idx], alpha[idx]);
        } else {
            GameState.gl.glColor4f(red[idx] * alpha[idx], green[idx] *
                alpha[idx], blue[idx] * alpha[idx], 1.0f);
        }
        
        float spx = posX[idx];
        float spy = posY[idx];
        // The parent offset comes from GameState.sprites, not necessarily from this instance.
        int par = parentIndex[idx];
        if (par != -1) {
            spx += GameState.sprites.posX[par];
            spy += GameState.sprites.posY[par];
        }
        // drawX and drawY place the corner that matches offU and offV: the origin is subtracted,
        // scale is applied, then the global offset is added.
        float drawX = spx + (offU * width[idx] - originX[idx]) * scaleX[idx] + GameState.offsetX;
        float drawY = spy + (offV * height[idx] - originY[idx]) * scaleY[idx] + GameState.offsetY;
        float drawW = width[idx] * scaleX[idx] * flipX;
        float drawH = height[idx] * scaleY[idx] * flipY;
        // glDrawTexfOES takes window coordinates with y growing upward, hence designHeight -
        // drawY.
        try {
            ((GL11) GameState.gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
                    GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
            ((GL11Ext) GameState.gl).glDrawTexfOES(drawX, GameState.designHeight - drawY,
                    0.0f, drawW, drawH);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure switches the extension path off globally, so later renderMode 0 sprites
            // draw through the mesh, and updateMatrix and updateTexMatrix stop skipping them.
            GameState.drawTexEnabled = false;
        }
    }
    
    /**
     * Linear scan for the first free queue node; returns -1 when all 512 are taken.
     */
    private int allocAnimSlot() {
        int pos = 0;
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (animNodes[pos + 0] == -1) {
                return i;
            }
            pos += 5;
        }
        return -1;
    }
    
    /**
     * Pops the head of the sprite's queue, runs it through startAnim, moves the head to the next
     * node and frees the popped node.
     */
    private void startQueuedAnim(int idx) {
        int node = animHead[idx];
        if (node == -1) return;
        
        int base = node * 5;
        if (animNodes[base + 0] == -1) return;
        int type = animNodes[base + 2];
        int repeats = animNodes[base + 3];
        float speed = nodeTime[node * 2 + 0];
        int start = animNodes[base + 0];
        int end = animNodes[base + 1];
        int nextNode = animNodes[base + 4];
        
        startAnim(idx, type, repeats, speed, start, end);
        animHead[idx] = nextNode;
        // The node is freed only after its next link has been read.
        animNodes[base + 0] = -1;
    }
    
    /**
     * Returns the lowest free slot reset to defaults: unit scale, opaque white, visible, mesh
     * render mode, no clip, no parent and no texture. Returns -1 when every slot is in use.
     */
    public int allocate() {
        // initMesh builds the mesh only in GL mode, so in other modes mesh stays null and this
        // check runs again on each call.
        if (mesh == null) {
            initMesh();
        }
        
        int slot = 0;
        while (true) {
            if (slot >= MAX_SPRITES || !inUse[slot]) {
                break;
            }
            slot++;
        }
        if (slot >= MAX_SPRITES) {
            return -1;
        }
        
        // For example, taking slot 7 raises highWater to at least 8.
        int slotCount = slot + 1;
        if (slotCount > highWater) {
            highWater = slotCount;
        }
        
        count++;
        inUse[slot] = true;
        
        posX[slot] = 0;
        posY[slot] = 0;
        width[slot] = 0;
        height[slot] = 0;
        originX[slot] = 0;
        originY[slot] = 0;
        
        scaleX[slot] = 1;
        scaleY[slot] = 1;
        rotation[slot] = 0;
        
        red[slot] = 1;
        green[slot] = 1;
        blue[slot] = 1;
        alpha[slot] = 1;
        
        int base = slot * 4;
        clipRect[base + 0] = -1;
        
        visible[slot] = true;
        rotated[slot] = false;
        blendMode[slot] = 0;
        renderMode[slot] = 1;
        filter[slot] = 0;
        zOrder[slot] = 0;
        parentIndex[slot] = -1;
        
        // -1 means no texture yet; this is the old id that setImageScaled later hands to release.
        imageInfo[slot * 7 + 0] = -1;
        
        for(int i = 0; i < 4; i++) {
           // Fresh tween handles for each allocation; releaseSprite returns all four.
           animHandles[base + i] = GameState.pool.allocate();
        }
        
        // Width is still 0 here, so a matrix built now holds NaN from 0/0 until setImageScaled
        // sets a size and calls updateMatrix again.
        updateMatrix(slot);
        return slot;
    }
    /**
     * The same unit square (0,0),(1,0),(0,1),(1,1) serves as both positions and texture
     * coordinates, so the model and texture matrices alone place the sprite and choose its frame.
     */
    public void initMesh() {
        if (GameState.renderMode == 1) {
            mesh = new MeshBuffer();
            mesh.build(4, 4, 6, 0, true);
            float[] unitQuad = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
            mesh.updateTexCoords(unitQuad, 0, 4, 0);
            mesh.updateVertices(unitQuad, 0, 4, 0);
        }
    }
    
    public int getCount() {
        return count;
    }
    
    /**
     * Frees every queued node and empties the queue; the animation already running in animState
     * keeps going.
     */
    public void clearAnims(int idx) {
        int node = animHead[idx];
        while (node != -1) {
            int base = node * 5;
            animNodes[base + 0] = -1; // mark node free
            node = animNodes[base + 4];
        }
        animHead[idx] = -1;
    }
    
    /**
     * True when the running animation's type is 0.
     */
    public boolean isAnimStopped(int idx) {
        int base = idx * 5;
        return animState[base + 2] == 0;
    }
    
    /**
     * Stops the frame animation by setting its type to 0; the queue is left as it is.
     */
    public void stopAnim(int idx) {
        int base = idx * 5;
        animState[base + 2] = 0;
    }
    
    public int getFrameIndex(int idx) {
        return frameIndex[idx];
    }
    
    public int getFrameCount(int idx) {
        return imageInfo[idx * 7 + 5];
    }
    
    public float getHeight(int idx) {
        return height[idx];
    }
    
    public float getWidth(int idx) {
        return width[idx];
    }
    
    /**
     * Ignores negative or already-free slots, so a second release does nothing. Otherwise it stops
     * the animation, frees the queue, returns the four tween handles and drops one reference to
     * the texture.
     */
    public void releaseSprite(int idx) {
        if (idx < 0 || !inUse[idx]) return;
        inUse[idx] = false;
       
        if (highWater == idx + 1) {
            highWater--;
        }
        
        count--;
        
        int animBase = idx * 5;
        animState[animBase + 2] = 0;
        clearAnims(idx);
        for (int i = 0; i < 4; i++) {
            GameState.pool.release(animHandles[idx * 4 + i]);
        }
        
        int texId = imageInfo[idx * 7 + 0];
        GameState.textures.release(texId);
    }
    
    /**
     * Rebuilds the model matrix from position (plus the parent's position), size, origin, scale
     * and rotation. It does nothing outside GL mode, or for renderMode 0 sprites while
     * glDrawTexfOES is in use, because drawSprite reads the fields directly.
     */
    public void updateMatrix(int idx) {
        if (GameState.renderMode != 1) {
            return;
        }
        if (renderMode[idx] == 0 && GameState.drawTexEnabled) {
            return;
        }
        
        float posxvar = posX[idx];
        float posyvar = posY[idx];
        int p = parentIndex[idx];
        if (p != -1) {
            posxvar += GameState.sprites.posX[p];
            posyvar += GameState.sprites.posY[p];
        }
        
        // The origin as a negated fraction of size, which shifts the unit quad so the origin sits
        // at 0: width 64 with originX 32 gives -0.5.
        float widthu = -originX[idx] / width[idx];
        float heightv = -originY[idx] / height[idx];
        
        // When rotated is set, scale and size are passed separately; otherwise their products are
        // passed.
        if (rotated[idx]) {
            MathUtil.setScaledTransform(modelMatrix, idx * 16, widthu, heightv, 
                    scaleX[idx], scaleY[idx], width[idx], height[idx], rotation[idx], posxvar, posyvar);
        } else {
            MathUtil.setRotatedTransform(modelMatrix, idx * 16, widthu, heightv, 
                    scaleX[idx] * width[idx], height[idx] * scaleY[idx], rotation[idx], posxvar, posyvar);
        }
    }
    
    private void refreshCanvas(int idx) {
        
    }
    
    /**
     * Recomputes frame-dependent state for the active render mode; GL mode rebuilds the texture
     * matrix.
     */
    public void refresh(int idx) {
        switch (GameState.renderMode) {
            case 1:
                updateTexMatrix(idx);
                break;
            case 2:
                refreshCanvas(idx);
                break;
        }
    }
    
    /**
     * Builds a column-major matrix that scales the unit quad's texture coordinates to one frame's
     * size and moves them to the frame's corner.
     */
    public void updateTexMatrix(int idx) {
        if (renderMode[idx] == 0 && GameState.drawTexEnabled) {
            return;
        }
        
        float sx = frameIndex[idx] % imageInfo[idx * 7 + 6];
        float sy = frameIndex[idx] / imageInfo[idx * 7 + 6];
        // For example, grid start u 0, frame width 0.125 and column 2 give u 0.25.
        quad[0] = uvRect[idx * 6 + 0] + uvRect[idx * 6 + 2] * sx;
        quad[1] = uvRect[idx * 6 + 1] + uvRect[idx * 6 + 3] * sy;
        quad[6] = quad[0] + uvRect[idx * 6 + 2];
        quad[7] = quad[1] + uvRect[idx * 6 + 3];
        MathUtil.loadIdentity(textureMatrix, idx * 16);
        // Entries 12 and 13 hold the translation, and entries 0 and 5 hold the x and y scale.
        textureMatrix[idx * 16 + 12] = quad[0];
        textureMatrix[idx * 16 + 13] = quad[1];
        textureMatrix[idx * 16 + 0] = uvRect[idx * 6 + 2];
        textureMatrix[idx * 16 + 5] = uvRect[idx * 6 + 3];
    }
    
    /**
     * Binds the texture and sets colour and blending, then either hands off to drawSprite or loads
     * this sprite's texture and model matrices and draws the unit-quad mesh.
     */
    public void draw(int idx) {
        if (!visible[idx]) return;
        
        GameState.gl.glEnable(GL10.GL_TEXTURE_2D);
        GameState.textures.bindIfNeeded(imageInfo[idx * 7 + 0]);
        
        if (blendMode[idx] != 1) {
            GameState.gl.glColor4f(red[idx], green[idx], blue[idx], alpha[idx]);
        } else {
            GameState.gl.glColor4f(red[idx] * alpha[idx], green[idx] * 
                alpha[idx], blue[idx] * alpha[idx], 1.0f);
        }
        
        // The second argument tells the renderer whether the sprite counts as opaque, meaning
        // alpha above 0.995.
        GameState.renderer.setBlend(blendMode[idx], alpha[idx] > 0.995f, filter[idx]);
        
        if (renderMode[idx] == 0 && GameState.drawTexEnabled) {
            drawSprite(idx);
            return;
        }
        
        GameState.gl.glMatrixMode(GL10.GL_TEXTURE);
        // When GameState.enabled is false, both matrices become identity and the quad is drawn
        // untransformed.
        if (GameState.enabled) {
            GameState.gl.glLoadMatrixf(textureMatrix, idx * 16);
        } else {
            GameState.gl.glLoadIdentity();
        }
        GameState.gl.glMatrixMode(GL10.GL_MODELVIEW);
        if (GameState.enabled) {
            GameState.gl.glLoadMatrixf(modelMatrix, idx * 16);
        } else {
            GameState.gl.glLoadIdentity();
        }
        // Clip to the sprite's clip rectangle when one is set
        if (clipRect[idx * 4 + 0] != -1) {
            GameState.gl.glEnable(GL10.GL_SCISSOR_TEST);
            // glScissor counts y from the bottom; for example, screenHeight 480, clip y 0, posY
            // 100, height 50 and offsetY 0 give scissorY 330.
            int scissorX = clipRect[idx * 4 + 0] + (int) posX[idx] + GameState.offsetX;
            int scissorY = GameState.screenHeight
                    - (clipRect[idx * 4 + 1] + (int) posY[idx])
                    - (int) height[idx] - GameState.offsetY;
            GameState.gl.glScissor(scissorX, scissorY,
                clipRect[idx * 4 + 2],
                clipRect[idx * 4 + 3]);
            mesh.draw(0, 0, 2);
            // Scissoring is turned off right after the draw so it does not clip later draws.
            GameState.gl.glDisable(GL10.GL_SCISSOR_TEST);
        } else {
            mesh.draw(0, 0, 2);
        }
        
    }
 
    /**
     * Wraps the frame into range, so 10 frames and frame 12 give 2. The frame count must be
     * non-zero, or the modulo throws ArithmeticException.
     */
    public void setFrame(int idx, int frame){
    	 this.frameIndex[idx] = frame % this.imageInfo[idx * 7 + 5];
    	 this.refresh(idx);
    }
    
    /**
     * Draws through GL when GameState.renderMode is 1 and onto GameState.canvas when it is 2; any
     * other mode draws nothing.
     */
    public void render(int idx) {
        switch (GameState.renderMode) {
            case 1:
                draw(idx);
                break;
            case 2:
                drawToCanvas(idx, GameState.canvas);
                break;
        }
    }
    
    /**
     * Animation types stored in animState. Type 0 means stopped, and startAnim treats any unlisted
     * non-zero value like ANIM_BACKWARD.
     */
    private static final int ANIM_FORWARD = 1;
    private static final int ANIM_BACKWARD = 2;
    private static final int ANIM_SWING = 3;
    private static final int ANIM_FORWARD_RESET = 4;
    
    // animation: start, end, type, repeats, step per sprite
    private int[] animState = new int[MAX_SPRITES * 5];
    // animation: speed, accumulated time per sprite
    private float[] animTime = new float[MAX_SPRITES * 2];
    
    /**
     * Adds diff times speed to the accumulator and moves one step per whole unit, keeping the
     * fraction; for example, 0.7 plus 0.6 gives one step with 0.3 carried.
     */
    private void advanceAnim(int idx, float diff) {
        int base = idx * 5;
        // Number of frames in the inclusive range; this local shadows the count field. A stopped
        // animation or a one-frame range never advances.
        int count = (animState[base + 1] - animState[base + 0] + 1);
        
        if (animState[base + 2] == 0 || count <= 1) {
            return;
        }
        
        int base2 = idx * 2;
        animTime[base2 + 1] += diff * animTime[base2 + 0];
        if (animTime[base2 + 1] >= 1.0f) {
            int y = (int) animTime[base2 + 1];
            frameIndex[idx] += animState[base + 4] * y;
            animTime[base2 + 1] -= y;
            
            // animation stop
            boolean stop = false;
            // x is the offset from the start frame, brought back into 0..count-1 below.
            int x = frameIndex[idx] - animState[base];
            switch (animState[base + 2]) {
                case ANIM_FORWARD:
                case ANIM_FORWARD_RESET:
                    // Passing the end counts one finished pass. If repeats is not 1 the frame
                    // wraps; on the last repeat it clamps to the last frame, or to the first for
                    // ANIM_FORWARD_RESET. With count 4 and repeats 2, x 4 first wraps to 0 and
                    // repeats becomes 1; next time x 4 clamps to 3 and repeats reaches 0.
                    if (x >= count) {
                        if (animState[base + 3] != 1) {
                            x = x % count;
                        } else {
                            x = count - 1;
                            if (animState[base + 2] == ANIM_FORWARD_RESET) {
                                x = 0;
                            }
                        }
                        stop = true;
                    }
                    break;
                case ANIM_BACKWARD:
                    // Falling below the start counts a pass; the last repeat clamps to the start
                    // frame, and earlier ones wrap to the end.
                    if (x < 0) {
                        if (animState[base + 3] == 1) {
                            x = 0;
                            stop = true;
                        } else {
                            x = (x + count) % count;
                            stop = true;
                        }
                    }
                    break;
                case ANIM_SWING:
                    // Swing bounces between the ends. At the top it turns to count-2 and steps
                    // back; falling below the start turns it to frame 1 and counts one round trip.
                    // With count 4, one round is 0,1,2,3,2,1,0 and then 1.
                    if (x < 0 && animState[base + 4] < 0) {
                        x = 1;
                        stop = true;
                        animState[base + 4] = 1;
                    }
                    if (x >= count && animState[base + 4] > 0) {
                        x = count - 2;
                        animState[base + 4] = -1;
                    }
                    break;
            }
            frameIndex[idx] = animState[base] + x;
            refresh(idx);
            
            // A repeats value of 0 is never decremented, so that animation loops until stopped.
            // When the counter reaches 0, the next queued animation, if any, starts.
            if (stop && animState[base + 3] != 0) {
                animState[base + 3]--;
                if (animState[base + 3] == 0) {
                    stopAnim(idx);
                    if (animHead[idx] != -1) {
                        startQueuedAnim(idx);
                    }
                }
            }
        }
    }
    /**
     * Allocates a slot and copies position, size, transform, colour, clip, flags, parent, frame,
     * image and UV data. Animation state, the queue, tweens and the rotated flag are not copied;
     * the new slot keeps the fresh ones from allocate.
     */
    public int copy(int src) {
        if (src == -1) {
            return -1;
        }
        
        int spr = allocate();
        
        posX[spr] = posX[src];
        posY[spr] = posY[src];
        width[spr] = width[src];
        height[spr] = height[src];
        
        originX[spr] = originX[src];
        originY[spr] = originY[src];
        scaleX[spr] = scaleX[src];
        scaleY[spr] = scaleY[src];
        rotation[spr] = rotation[src];
        
        red[spr] = red[src];
        green[spr] = green[src];
        blue[spr] = blue[src];
        alpha[spr] = alpha[src];
        
        for (int i = 0; i < 4; i++) {
            clipRect[spr * 4 + i] = clipRect[src * 4 + i];
        }
        
        visible[spr] = visible[src];
        renderMode[spr] = renderMode[src];
        blendMode[spr] = blendMode[src];
        filter[spr] = filter[src];
        zOrder[spr] = zOrder[src];
        
        parentIndex[spr] = parentIndex[src];
        
        frameIndex[spr] = frameIndex[src];
        
        for (int i = 0; i < 7; i++) {
            imageInfo[spr * 7 + i] = imageInfo[src * 7 + i];
        }
        // The copy shares the texture, so it takes its own reference to balance its later release.
        GameState.textures.retain(imageInfo[spr * 7 + 0]);
        
        for (int i = 0; i < 6; i++) {
            uvRect[spr * 6 + i] = uvRect[src * 6 + i];
        }
        
        updateMatrix(spr);
        refresh(spr);
        return spr;
    }
    
    /**
     * Form of setImageScaled with a scale of 1.
     */
    public void setImage(int idx, int texnum, int x, int y, int w, int h, int frames, int colcount) {
        setImageScaled(idx, texnum, x, y, w, h, frames, colcount, 1.0f);
    }
    
    /**
     * A width or height of 0 or less means the full texture size divided by
     * app.game.GameState.loadMode; x, y, w and h are then multiplied by percent. Each frame
     * measures w/colcount by h/rows, so w 128 with 4 columns gives 32-pixel frames.
     */
    public void setImageScaled(int idx, int texnum, int x, int y, int w, int h, int frames, int colcount, float percent) {
        if (w <= 0) {
            w = GameState.textures.getWidth(texnum)
                    / app.game.GameState.loadMode;
        }
       
        if (h <= 0) {
            h = GameState.textures.getHeight(texnum)
                    / app.game.GameState.loadMode;
        }
        
        x = (int) (x * percent);
        y = (int) (y * percent);
        w = (int) (w * percent);
        h = (int) (h * percent);
        
        frameIndex[idx] = 0;
        int iidx = idx * 7;
        int oldTexnum = imageInfo[iidx + 0];
        imageInfo[iidx + 0] = texnum;
        imageInfo[iidx + 1] = x;
        imageInfo[iidx + 2] = y;
        imageInfo[iidx + 3] = w;
        imageInfo[iidx + 4] = h;
        imageInfo[iidx + 5] = frames;
        imageInfo[iidx + 6] = colcount;
        
        // The row count rounds up, so 10 frames in 4 columns need 3 rows.
        int rowcount = ((frames-1) / colcount + 1);
        
        // Normalised size of the whole grid: w 128 on a 256-wide texture with loadMode 1 gives u
        // 0.5, so each of 4 columns spans 0.125.
        float u = w / ((float)GameState.textures.getWidth(texnum) / app.game.GameState.loadMode);
        float v = h / ((float)GameState.textures.getHeight(texnum) / app.game.GameState.loadMode);
        float numcolsf = (float)colcount;
        float numrowsf = (float)rowcount;
        uvRect[idx * 6 + 2] = u / numcolsf;
        uvRect[idx * 6 + 3] = v / numrowsf;
        uvRect[idx * 6 + 0] = x / ((float)GameState.textures.getWidth(texnum) / app.game.GameState.loadMode);
        uvRect[idx * 6 + 1] = y / ((float)GameState.textures.getHeight(texnum) / app.game.GameState.loadMode);
        
        // In GL mode this rebuilds the texture matrix, which reads only uvRect entries 0 to 3, all
        // set above.
        refresh(idx);
        width[idx] = w / numcolsf;
        height[idx] = h / numrowsf;
        uvRect[idx * 6 + 4] = width[idx];
        uvRect[idx * 6 + 5] = height[idx];
        
        // Retaining before releasing keeps the count above zero when the new texture is the old
        // one.
        GameState.textures.retain(texnum);
        GameState.textures.release(oldTexnum);
        updateMatrix(idx);
    }
    
    // param: 0 = position, 1 = scale, 2 = rotation, 3 = color
    public void addKey(int idx, int param, float time, int easing, float v0, float v1, float v2, float v3, boolean fromCurrent) {
        // Picks the tween handle for param (0 position, 1 scale, 2 rotation, 3 colour) and sets
        // its easing.
        int hnd = animHandles[idx * 4 + param];
        GameState.pool.setEasing(hnd, easing);
        // With fromCurrent, pool.start is first called with time 0 and the sprite's current values
        // before the target key, so the tween begins where the sprite is now.
        if (fromCurrent) {
            switch (param) {
                case 0:
                    GameState.pool.start(hnd, 0.0f, posX[idx], posY[idx], 0.0f, 0.0f);
                    break;
                case 1:
                    GameState.pool.start(hnd, 0.0f, scaleX[idx], scaleY[idx], 0.0f, 0.0f);
                    break;
                case 2:
                    GameState.pool.start(hnd, 0.0f, rotation[idx], 0.0f, 0.0f, 0.0f);
                    break;
                case 3:
                    GameState.pool.start(hnd, 0.0f, red[idx], green[idx], blue[idx], alpha[idx]);
                    break;
            }
        }
        GameState.pool.start(hnd, time, v0, v1, v2, v3);
        // A zero-time key is applied to the sprite at once instead of waiting for the next
        // applyKeys.
        if (time == 0.0f) {
            applyKeys(idx, 0.0f, false);
        }
    }
 
    /**
     * Starts the animation now if nothing is running or queued. Otherwise it is appended to the
     * tail of the sprite's queue and runs once the current one uses up its repeats. When no queue
     * node is free, the request is dropped.
     */
    public void addAnim(int idx, int type, int repeats, float speed, int start, int end) {
        int base = idx * 5;
        int state = animState[base + 2];
        
        if (animHead[idx] != -1 || state != 0) {
            int node = allocAnimSlot();
            if (node == -1) {
                return;
            }
            
            if (animHead[idx] != -1) {
                int head = animHead[idx];
                while (animNodes[head * 5 + 4] != -1) {
                    head = animNodes[head * 5 + 4];
                }
                animNodes[head * 5 + 4] = node;
            } else {
                animHead[idx] = node;
            }
            
            animNodes[node * 5 + 0] = start;
            animNodes[node * 5 + 1] = end;
            animNodes[node * 5 + 2] = type;
            animNodes[node * 5 + 3] = repeats;
            nodeTime[node * 2 + 0] = speed;
            nodeTime[node * 2 + 1] = 0.0f;
            animNodes[node * 5 + 4] = -1;
        } else {
            startAnim(idx, type, repeats, speed, start, end);
        }
    }
    
    /**
     * Loads an animation into animState only when the sprite has frames and type is non-zero;
     * otherwise it sets type 0, which stops any running animation. An end of -1 means the last
     * frame.
     */
    public void startAnim(int idx, int type, int repeats, float speed, int start, int end) {
        int frames = imageInfo[idx * 7 + 5];
        if (frames != 0 && type != 0) {
            // end == -1 means the last frame
            int last = end == -1 ? frames - 1 : end;
            int base = idx * 5;
            animState[base + 2] = type;
            animState[base + 0] = start;
            animState[base + 1] = last;
            animTime[idx * 2 + 0] = speed;
            animTime[idx * 2 + 1] = 0.0f;
            
            // Types other than forward, forward-reset and swing start on the end frame and step
            // -1; those three start on the start frame and step +1.
            if (animState[base + 2] != ANIM_FORWARD && animState[base + 2] != ANIM_FORWARD_RESET
                    && animState[base + 2] != ANIM_SWING) {
                // backward animation starts at the end frame
                frameIndex[idx] = animState[base + 1];
                animState[base + 4] = -1;
            } else {
                frameIndex[idx] = animState[base + 0];
                animState[base + 4] = 1;
            }
            
            // A repeats value of 0 loops forever; see advanceAnim.
            animState[base + 3] = repeats;
            refresh(idx);
            return;
        }
        animState[idx * 5 + 2] = 0;
    }
    
    /**
     * Asks the pool whether the tween for param is still active.
     */
    public boolean isKeyRunning(int idx, int param) {
        int hnd = animHandles[idx*4 + param];
        return GameState.pool.isActive(hnd);
    }
    
    /**
     * Runs applyKeys with time as the elapsed step, without forcing a matrix rebuild.
     */
    public void setKeyTime(int idx, float time) {
        applyKeys(idx, time, false);
    }
    
    /**
     * Advances each active tween by time and copies its values into the sprite. It rebuilds the
     * model matrix when position, scale or rotation changed or showTime is set, then advances the
     * frame animation by the same time.
     */
    public void applyKeys(int idx, float time, boolean showTime) {
        int changeFlags = 0;
        for (int i = 0; i < 4; i++) {
            int hnd = animHandles[idx * 4 + i];
            // pool.values holds four floats per handle.
            if (GameState.pool.isActive(hnd)) {
                GameState.pool.update(hnd, time);
                switch(i) {
                    case 0:
                        posX[idx] = GameState.pool.values[hnd * 4 + 0];
                        posY[idx] = GameState.pool.values[hnd * 4 + 1];
                        changeFlags |= 1;
                        break;
                        
                    case 1:
                        scaleX[idx] = GameState.pool.values[hnd * 4 + 0];
                        scaleY[idx] = GameState.pool.values[hnd * 4 + 1];
                        changeFlags |= 1;
                        break;
                        
                    case 2:
                        rotation[idx] = GameState.pool.values[hnd * 4 + 0];
                        changeFlags |= 1;
                        break;
                        
                    // A colour change does not touch the model matrix, so it sets no flag.
                    case 3:
                        red[idx] = GameState.pool.values[hnd * 4 + 0];
                        green[idx] = GameState.pool.values[hnd * 4 + 1];
                        blue[idx] = GameState.pool.values[hnd * 4 + 2];
                        alpha[idx] = GameState.pool.values[hnd * 4 + 3];
                        break;
                }
            }
        }
        
        if ((changeFlags & 1) != 0 || showTime) {
            updateMatrix(idx);
        }
        advanceAnim(idx, time);
    }

    /**
     * Axis-aligned hit test using position (plus the parent's), origin, size and scale; rotation
     * is not considered. Left and top edges are inclusive, right and bottom exclusive: pos 100,
     * originX 16, width 32 and scale 1 accept x from 84 up to, but not including, 116.
     */
    public boolean containsPoint(int spr, float x, float y) {
        float spx = posX[spr];
        float spy = posY[spr];
        int par = parentIndex[spr];
        if (par != -1) {
            spx += GameState.sprites.posX[par];
            spy += GameState.sprites.posY[par];
        }
        if (spx - originX[spr] * scaleX[spr] > x) {
            return false;
        }
        if (spx + (width[spr] - originX[spr]) * scaleX[spr] <= x) {
            return false;
        }
        if (spy - originY[spr] * scaleY[spr] > y) {
            return false;
        }
        if (spy + height[spr] * scaleY[spr] - originY[spr] * scaleY[spr] <= y) {
            return false;
        }
        return true;
    }
    
    /**
     * Picks the current frame's source rectangle, trims it to the clip rectangle, then draws it
     * either straight into a destination rectangle or through a transform matrix.
     */
    private void drawToCanvas(int idx, Canvas g) {
        if (!visible[idx]) {
            return;
        }
        
        Bitmap bitmap = GameState.textures.getBitmap(imageInfo[idx * 7 + 0]);
        if (bitmap == null) {
            return;
        }
        // blendMode 1 draws white with a paint alpha equal to the mean colour times alpha: colour
        // 1,1,1 at alpha 0.5 gives 127.
        if (blendMode[idx] == 1) {
            GameState.renderer.getPaint().setARGB((int) ((red[idx] + green[idx]
                + blue[idx]) * alpha[idx] * 255f / 3f), 255, 255, 255);
        } else {
            GameState.renderer.getPaint().setARGB((int) (alpha[idx] * 255.0f),
                    (int) (red[idx] * 255.0f), (int) (green[idx] * 255.0f),
                    (int) (blue[idx] * 255.0f));
        }
        GameState.renderer.setBlend(blendMode[idx], alpha[idx] > 0.995f, filter[idx]);
        // Source frame size from the stored rectangle and grid; for example, width 128 and 4
        // columns give 32.
        int renderWidth = imageInfo[idx * 7 + 3] / imageInfo[idx * 7 + 6];
        int rows = ((imageInfo[idx * 7 + 5] - 1) / imageInfo[idx * 7 + 6] + 1);
        int renderHeight = imageInfo[idx * 7 + 4] / rows;
        
        int framex = frameIndex[idx] % imageInfo[idx * 7 + 6];
        int framey = frameIndex[idx] / imageInfo[idx * 7 + 6];
        bounds.left = imageInfo[idx * 7 + 1] + framex
                * renderWidth;
        bounds.top = imageInfo[idx * 7 + 2] + framey
                * renderHeight;
        bounds.right = bounds.left + renderWidth;
        bounds.bottom = bounds.top + renderHeight;
        
        if (clipRect[idx * 4 + 0] != -1) {
            // The clip shifts the source rectangle's corner and caps its size at the clip's width
            // and height.
            bounds.left = bounds.left + clipRect[idx * 4 + 0];
            bounds.top = bounds.top + clipRect[idx * 4 + 1];
            bounds.right = Math.min(bounds.right, bounds.left
                    + clipRect[idx * 4 + 2]);
            bounds.bottom = Math.min(bounds.bottom, bounds.top
                    + clipRect[idx * 4 + 3]);
        }
        
        float spx = posX[idx];
        float spy = posY[idx];
        int par = parentIndex[idx];
        if (par != -1) {
            spx += GameState.sprites.posX[par];
            spy += GameState.sprites.posY[par];
        }
        
        // With no rotation and no negative scale, the bitmap maps rectangle to rectangle with no
        // matrix.
        if (rotation[idx] == 0 && !(scaleX[idx] < 0 || 
                    scaleY[idx] < 0)) {
            dest.left = spx - originX[idx] * scaleX[idx] + GameState.offsetX;
            dest.top = spy - originY[idx] * scaleY[idx] + GameState.offsetY;
            dest.right = dest.left + width[idx] * scaleX[idx];
            dest.bottom = dest.top + height[idx] * scaleY[idx];
            if (clipRect[idx * 4 + 0] != -1) {
                dest.right = dest.left + (bounds.right - bounds.left) * scaleX[idx];
                dest.bottom = dest.top + (bounds.bottom - bounds.top) * scaleY[idx];
            }
            
            g.drawBitmap(bitmap, bounds, dest, GameState.renderer.getPaint());
            return;
        }
        
        g.save();
        // Each post call applies after the ones before it: move the origin to 0, scale, rotate (in
        // degrees, as Matrix.postRotate takes), then move to the screen position.
        matrix.setTranslate(-originX[idx], -originY[idx]);
        matrix.postScale(scaleX[idx], scaleY[idx]);
        matrix.postRotate(rotation[idx]);
        matrix.postTranslate(spx + GameState.offsetX, spy + GameState.offsetY);
        // setMatrix replaces the canvas matrix; save and restore bring back the previous one after
        // drawing.
        g.setMatrix(matrix);
        dest.left = 0;
        dest.top = 0;
        dest.right = dest.left + width[idx];
        dest.bottom = dest.top + height[idx];
        
        g.drawBitmap(bitmap, bounds, dest, GameState.renderer.getPaint());
        g.restore();
    }
}
