/*
 * Abstract base for a screen built from an XML layout. loadXml counts the sprite, button and text
 * elements, sizes its arrays, and parses each element into the engine's shared sprite store, a
 * Sprite-wrapped button or a BitmapFont, recording one packed draw command per element in document
 * order for flushQueue to replay. Touches reach dispatchEvent, which queues a type-9 event for
 * each button that accepts the touch. update advances button timers, queues type-8 events, runs
 * the queue through the subclass's handleEvent, then calls onUpdate. release frees the sprites,
 * texts and buttons and marks the scene unloaded.
 */
package game.engine;

import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import app.game.GameState;

public abstract class SpriteScene {

    /**
     * A name's position in this array is the value stored as the sprite's blend mode; an absent or
     * unknown name gives 0.
     */
    public static final String[] blendModeNames = {"BM_COPY", "BM_ADD", "BM_MODULATE", "BM_ALPHA"};
    /**
     * Same lookup as blendModeNames, for the filter value; unmatched names give 0.
     */
    public static final String[] filterNames = {"FLT_POINT", "FLT_LINEAR", "FLT_LINEAR_FORCED"};

    /**
     * Set at the end of loadXml and polled by waitForLoad; volatile so a write on one thread is
     * seen by a thread waiting on another.
     */
    protected volatile boolean loaded = false;

    /**
     * Six reusable event slots; enqueueCommand overwrites their fields instead of allocating new
     * events.
     */
    private GameLoop.InputEvent[] queue = {new GameLoop.InputEvent(), new GameLoop.InputEvent(), new GameLoop.InputEvent(), new GameLoop.InputEvent(), new GameLoop.InputEvent(), new GameLoop.InputEvent()};
    private int queueSize = 0;

    public boolean enabled = true;

    /**
     * Holds the button elements (Clickable), not the plain sprite elements; starts empty and is
     * resized by countNodes.
     */
    protected Clickable[] sprites = null;
    /**
     * Ids in the engine sprite store for "sprite" elements, in document order; null until
     * countNodes runs.
     */
    protected int[] spriteIds = null;
    protected BitmapFont[] texts = null;

    /**
     * One packed entry per drawable element: kind in the high 16 bits, per-kind index in the low
     * 16; only the first handleCount entries are filled.
     */
    private int[] commands = null;
    /**
     * Held for the whole of loadXml, so two loads on the same scene run one after the other.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Per-kind fill positions and the command count; countNodes zeroes them, and parseSprite and
     * loadXml advance them.
     */
    private int spriteCount = 0;
    private int buttonCount = 0;
    private int textCount = 0;
    private int handleCount = 0;

    public SpriteScene() {
        // An empty array lets dispatchEvent and update loop safely before any layout is loaded.
        sprites = new Clickable[0];
    }

    private void enqueueCommand(int command, int index) {
        // When all six slots are taken, further events are dropped until processQueue clears the
        // queue.
        if (queueSize > queue.length - 1) return;
        queue[queueSize].value = index;
        queue[queueSize].type = command;
        queueSize++;
    }

    private void clearQueue() {
        queueSize = 0;
    }

    /**
     * The raw event goes straight to handleEvent, while button hits (type 4 accepted by onTouch)
     * reach handleEvent later as queued type-9 events carrying the button index.
     */
    public boolean dispatchEvent(GameLoop.InputEvent event) {
        if (event.type == 4) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].onTouch(event)) enqueueCommand(9, i);
            }
        }
        return handleEvent(event);
    }

    /**
     * Only the plain sprite ids receive this value; buttons and texts are not touched.
     */
    public void setAlphaAll(float a) {
        for (int i = 0; i < spriteIds.length; i++) {
            game.engine.GameState.sprites.setKeyTime(spriteIds[i], a);
        }
    }

    public void flushQueue() {
        // the high bits of a command give the kind of element, the low 16 bits its index
        for (int i = 0; i < handleCount; i++) {
            // Example: 0x20002 (131072 + 2) gives index 2 and kind 131072, which draws texts[2].
            int index = commands[i] & 0xFFFF;
            // The three bases match those assigned in parseSprite: 65536 for sprites, 131072 for
            // texts, 196608 for buttons.
            switch (commands[i] & 0xFFFF0000) {
                case 65536:
                    game.engine.GameState.sprites.render(spriteIds[index]);
                    break;
                case 196608:
                    sprites[index].draw();
                    break;
                case 131072:
                    texts[index].draw();
                    break;
            }
        }
    }

    /**
     * Polls the flag and sleeps targetFps milliseconds between checks. On interrupt it restores
     * the thread's interrupt flag and returns even though loading has not finished.
     */
    public void waitForLoad() {
        while (!loaded) {
            try {
                Thread.sleep(GameState.targetFps);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Frees the buttons, then the texts, then the plain sprite ids in the engine store, cancels
     * this scene's scheduled work and marks it unloaded so waitForLoad blocks again.
     */
    public void release() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i].release();
        for (int i = 0; i < texts.length; i++)
            texts[i].release();
        for (int i = 0; i < spriteIds.length; i++)
            game.engine.GameState.sprites.releaseSprite(spriteIds[i]);
        GameState.scheduler.cancel(this);
        loaded = false;
        Log.w("GAME_SPRITES", "after done(): total sprites = " + game.engine.GameState.sprites.getCount());
    }

    /**
     * Null, empty or unparseable text gives the default, so scale_x="1.5" yields 1 because
     * parseInt rejects decimals.
     */
    private int parseIntOr(String s, int a) {
        if (s == null || s.length() == 0) return a;
        int i = a;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return i;
    }

    public void setButtonsEnabled(boolean state) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setEnabled(state);
        }
    }

    /**
     * Parses as hexadecimal into a long, so "FF00FF00" becomes the positive value 0xFF00FF00
     * rather than a negative int.
     */
    private long parseLongOr(String s, long a) {
        if (s == null || s.length() == 0) return a;
        long i = a;
        try {
            i = Long.parseLong(s, 16);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Handles the queued events in arrival order, then empties the queue.
     */
    public void processQueue() {
        for (int i = 0; i < queueSize; i++) {
            handleEvent(queue[i]);
        }
        clearQueue();
    }

    /**
     * Counts only direct element children. A button is counted only when its path attribute is
     * non-empty, which matches the condition under which parseSprite gives it a slot. commands
     * gets room for all three kinds.
     */
    private void countNodes(NodeList children) {
        int a = 0;
        int b = 0;
        int c = 0;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element e = (Element) children.item(i);
                if (e.getNodeName().equals("sprite")) a++;
                else {
                    if (e.getNodeName().equals("button") && e.getAttribute("path").length() > 0) b++;
                }
                if (e.getNodeName().equals("text")) c++;
            }
        }
        spriteIds = new int[a];
        texts = new BitmapFont[c];
        sprites = new Clickable[b];
        commands = new int[a + c + b];
        spriteCount = 0;
        buttonCount = 0;
        textCount = 0;
        handleCount = 0;
    }

    /**
     * Queue processing runs only when the scene has buttons, but onUpdate runs on every call.
     */
    public void update(float elapsed) {
        if (sprites.length > 0) {
            for (int i = 0; i < sprites.length; i++) {
                Clickable c = sprites[i];
                if (c instanceof Sprite) {
                    Sprite s = (Sprite) c;
                    s.updateTimer(elapsed);
                    // A Sprite button that reports a pending state after its timer advances yields
                    // a type-8 event with its index.
                    if (s.consumePending()) enqueueCommand(8, i);
                }
            }
            processQueue();
        }
        onUpdate(elapsed);
    }

    /**
     * Applies to all three kinds; texts use their enabled field in place of a visible flag.
     */
    public void setAllVisible(boolean b) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].visible = b;
        }
        for (int i = 0; i < texts.length; i++) {
            texts[i].enabled = b;
        }
        for (int i = 0; i < spriteIds.length; i++) {
            game.engine.GameState.sprites.visible[spriteIds[i]] = b;
        }
    }

    public void scaleSprite(int i, float x, float y) {
        // i indexes spriteIds, the plain sprite elements; the button variants below address the
        // store through sprites[i].getId() instead.
        game.engine.GameState.sprites.addKey(spriteIds[i], 1, 0.0f, 0, x, y, 0, 0, true);
    }

    /**
     * Writes the engine store's visible flag for plain sprite i.
     */
    public void setFlag(int i, boolean f) {
        int id = spriteIds[i];
        game.engine.GameState.sprites.visible[id] = f;
    }

    public boolean isFlagged(int i) {
        int id = spriteIds[i];
        return game.engine.GameState.sprites.visible[id];
    }

    public void moveSprite(int i, float x, float y) {
        game.engine.GameState.sprites.addKey(spriteIds[i], 0, 0.0f, 0, x, y, 0, 0, true);
    }

    public void scaleSprite(int i, float x, float y, float r, int f) {
        game.engine.GameState.sprites.addKey(spriteIds[i], 1, r, f, x, y, 0, 0, true);
    }

    public void loadXml(String path) throws XmlPullParserException {
        Log.w("GAME_SPRITES", "before Load: total sprites = " + game.engine.GameState.sprites.getCount());
        // The lock is released in the finally block even if parsing throws, in which case loaded
        // stays false.
        lock.lock();
        try {
            NodeList children = ByteCodec.parseXml(path).getDocumentElement().getChildNodes();
            // Arrays must be sized before parsing, because parseSprite writes into them by
            // counter.
            countNodes(children);
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element) {
                    int r = parseSprite((Element) children.item(i));
                    // A result of 0 means the element was skipped, so it gets no draw command.
                    if (r != 0) {
                        commands[handleCount] = r;
                        handleCount++;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Subclass setup runs before loaded becomes true, so anything waiting on the flag sees
            // a fully initialized scene.
            initialize();
            loaded = true;
        } finally {
            lock.unlock();
        }
        System.gc();
    }

    public void colorSprite(int i, float x, float y, float x1, float y1, float r, int f) {
        game.engine.GameState.sprites.addKey(spriteIds[i], 3, r, f, x, y, x1, y1, true);
    }

    public void colorSprite(int i, float x, float y, float x1, float y1) {
        game.engine.GameState.sprites.addKey(spriteIds[i], 3, 0.0f, 0, x, y, x1, y1, true);
    }

    /**
     * Only "sprite", "button" and "text" tags are handled; any other tag returns 0. The return
     * value packs the kind base and the per-kind index.
     */
    public int parseSprite(Element spriteRoot) throws XmlPullParserException {
        boolean b = spriteRoot.getTagName().equals("sprite");
        int commandKey = 0;
        if (b || spriteRoot.getTagName().equals("button") || spriteRoot.getTagName().equals("text")) {
            String texturePath = spriteRoot.getAttribute("path");
            int imagesPerLine = parseIntOr(spriteRoot.getAttribute("frames_per_line"), 1);
            int framesTotal = parseIntOr(spriteRoot.getAttribute("frames_total"), 1);
            int x = parseIntOr(spriteRoot.getAttribute("pos_x"), 0);
            int y = parseIntOr(spriteRoot.getAttribute("pos_y"), 0);
            int originX = parseIntOr(spriteRoot.getAttribute("pivot_x"), 0);
            int originY = parseIntOr(spriteRoot.getAttribute("pivot_y"), 0);
            int scaleX = parseIntOr(spriteRoot.getAttribute("scale_x"), 1);
            int scaleY = parseIntOr(spriteRoot.getAttribute("scale_y"), 1);
            int width = parseIntOr(spriteRoot.getAttribute("w"), -1);
            int height = parseIntOr(spriteRoot.getAttribute("h"), -1);
            int mode = spriteRoot.getAttribute("draw_mode").equals("DM_FULL") ? 1 : 0;
            boolean centerOrigin = spriteRoot.getAttribute("center_pivot").equals("true");
            int[] uvrect = ByteCodec.parseIntArray(spriteRoot.getAttribute("texture_location"));
            // Only the exact value "true" enables it.
            boolean premultipliedAlpha = spriteRoot.getAttribute("unpremult_alpha").length() != 0 && spriteRoot.getAttribute("unpremult_alpha").equals("true");
            long colorValue = -1;
            // A DOM element returns an empty string for a missing attribute, which parseLongOr
            // turns into -1.
            if (spriteRoot.getAttribute("color") != null) {
                colorValue = parseLongOr(spriteRoot.getAttribute("color"), -1L);
            }
            int textureKey = -1;
            int spriteKey = -1;
            if (spriteRoot.getTagName().equals("sprite") || spriteRoot.getTagName().equals("button")) {
                spriteKey = game.engine.GameState.sprites.allocate();
                textureKey = game.engine.GameState.textures.load(texturePath, premultipliedAlpha);
                game.engine.GameState.sprites.setImage(spriteKey, textureKey, uvrect[0], uvrect[1], uvrect[2], uvrect[3], framesTotal, imagesPerLine);
                game.engine.GameState.textures.release(textureKey);
                // The color is read as ARGB bytes scaled to 0..1. With the default -1 every bit is
                // set, so all four channels are 255/255 = 1.0. With 0xFF00FF00, alpha and green
                // are 1.0 and red and blue are 0.
                game.engine.GameState.sprites.alpha[spriteKey] = (float) ((colorValue >> 24) & 0xFF) / 255.0f;
                game.engine.GameState.sprites.red[spriteKey] = (float) ((colorValue >> 16) & 0xFF) / 255.0f;
                game.engine.GameState.sprites.green[spriteKey] = (float) ((colorValue >> 8) & 0xFF) / 255.0f;
                game.engine.GameState.sprites.blue[spriteKey] = (float) ((colorValue >> 0) & 0xFF) / 255.0f;
                game.engine.GameState.sprites.posX[spriteKey] = x;
                game.engine.GameState.sprites.posY[spriteKey] = y;
                game.engine.GameState.sprites.originX[spriteKey] = originX;
                game.engine.GameState.sprites.originY[spriteKey] = originY;
                game.engine.GameState.sprites.scaleX[spriteKey] = scaleX;
                game.engine.GameState.sprites.scaleY[spriteKey] = scaleY;
                game.engine.GameState.sprites.renderMode[spriteKey] = mode;
                // Width and height are only overwritten when the attribute is present.
                if (width != -1) game.engine.GameState.sprites.width[spriteKey] = width;
                if (height != -1) game.engine.GameState.sprites.height[spriteKey] = height;
                int blendMode = 0;
                String b1 = spriteRoot.getAttribute("blend_mode");
                for (int i = 0; i < blendModeNames.length; i++) {
                    if (b1.equals(blendModeNames[i])) {
                        blendMode = i;
                        break;
                    }
                }
                String f = spriteRoot.getAttribute("filter");
                int filter = 0;
                for (int i = 0; i < filterNames.length; i++) {
                    if (f.equals(filterNames[i])) {
                        filter = i;
                        break;
                    }
                }
                game.engine.GameState.sprites.filter[spriteKey] = filter;
                game.engine.GameState.sprites.blendMode[spriteKey] = blendMode;
                // Example: width 100, height 40, pivot (10, 0) and position (50, 50) become pivot
                // (50, 20) and position (90, 70); the position shifts by the same amount as the
                // pivot.
                if (centerOrigin) {
                    int fx = (int) (game.engine.GameState.sprites.width[spriteKey] / 2.0f);
                    int fy = (int) (game.engine.GameState.sprites.height[spriteKey] / 2.0f);
                    int dx = (int) game.engine.GameState.sprites.originX[spriteKey];
                    int dy = (int) game.engine.GameState.sprites.originY[spriteKey];
                    game.engine.GameState.sprites.originX[spriteKey] = fx;
                    game.engine.GameState.sprites.originY[spriteKey] = fy;
                    game.engine.GameState.sprites.posX[spriteKey] += fx - dx;
                    game.engine.GameState.sprites.posY[spriteKey] += fy - dy;
                }
                game.engine.GameState.sprites.updateMatrix(spriteKey);
            }
            if (spriteRoot.getTagName().equals("sprite")) {
                spriteIds[spriteCount] = spriteKey;
                commandKey = 65536 + spriteCount;
                spriteCount++;
            }
            // A button with an empty path still has its store sprite set up above, but it gets no
            // slot and returns 0, so flushQueue never draws it.
            if (spriteRoot.getTagName().equals("button") && texturePath.length() > 0) {
                sprites[buttonCount] = new Sprite(spriteKey);
                commandKey = 196608 + buttonCount;
                buttonCount++;
            }
            if (spriteRoot.getTagName().equals("text")) {
                // For text elements, path names the font XML. text_align maps RIGHT to 2, CENTER
                // to 1 and anything else to 0. build is called after every setting is applied.
                BitmapFont f = new BitmapFont();
                f.loadFontXml(texturePath);
                f.offsetX = x;
                f.offsetY = y;
                f.scaleX = scaleX;
                f.scaleY = scaleY;
                f.setPivot(originX, originY);
                String alignment = spriteRoot.getAttribute("text_align");
                f.setAlignment(alignment.equals("RIGHT") ? 2 : (alignment.equals("CENTER") ? 1 : 0));
                texts[textCount] = f;
                commandKey = 131072 + textCount;
                mode = spriteRoot.getAttribute("draw_mode").equals("DM_FULL") ? 1 : 0;
                f.setDrawMode(mode);
                f.build();
                textCount++;
            }
        }
        return commandKey;
    }

    public void setSpriteEnabled(int i, boolean b) {
        // i indexes the button array.
        sprites[i].visible = b;
    }

    public boolean isSpriteEnabled(int i) {
        return sprites[i].visible;
    }

    public void moveSprite(int i, float x, float y, float a) {
        game.engine.GameState.sprites.addKey(spriteIds[i], 0, a, 0, x, y, 0, 0, true);
    }

    public void scaleButton(int i, float x, float y, float r, int f) {
        game.engine.GameState.sprites.addKey(sprites[i].getId(), 1, r, f, x, y, 0, 0, true);
    }

    public void scaleButton(int i, float x, float y) {
        game.engine.GameState.sprites.addKey(sprites[i].getId(), 1, 0.0f, 0, x, y, 0, 0, true);
    }

    public void colorButton(int i, float x, float y, float x1, float y1, float r, int f) {
        game.engine.GameState.sprites.addKey(sprites[i].getId(), 3, r, f, x, y, x1, y1, true);
    }

    public void colorButton(int i, float x, float y, float x1, float y1, float r) {
        game.engine.GameState.sprites.addKey(sprites[i].getId(), 3, r, 0, x, y, x1, y1, true);
    }

    public void colorButton(int i, float x, float y, float x1, float y1) {
        game.engine.GameState.sprites.addKey(sprites[i].getId(), 3, 0.0f, 0, x, y, x1, y1, true);
    }

    public void setExtra(Object o) {
    }

    public void onVisibility(boolean visible) {
    }

    /**
     * Called by loadXml while the lock is held, after every element is parsed and before loaded is
     * set.
     */
    public abstract void initialize();

    public abstract void onUpdate(float elapsed);

    /**
     * Receives both the raw events from dispatchEvent and the queued type-8 and type-9 events from
     * processQueue.
     */
    public abstract boolean handleEvent(GameLoop.InputEvent e);

    public Object getTag() {
        return null;
    }
}
