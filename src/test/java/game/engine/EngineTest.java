/*
 * Runs engine classes inside a Robolectric activity with native graphics. Before each test, the
 * LevelManager singleton is reset, the game's main activity is built, Canvas mode (renderMode 2)
 * is chosen and the managers in GameState are initialised. The tests cover shared textures and
 * their release, button hits and press timing, glyph layout and alignment, the element counts of
 * the level XML, particle emitters, sprite slot reuse and capacity, and the batch's colour
 * packing.
 */
package game.engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.game.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The engine's rules: texture references, buttons, text layout, level XML. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

    private ActivityController<main> game;

    /** The game's own start, without a window surface (so no frame runs), then the Canvas mode. */
    @Before
    public void engine() throws Exception {
        // Reflection clears the private static instance so that a new LevelManager is built for
        // this test instead of keeping the levels of an earlier one.
        java.lang.reflect.Field instance = LevelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(main.class).setup();
        app.game.GameState.loadMode = 1;
        GameState.renderMode = 2;
        GameState.initManagers();
    }

    @After
    public void stop() {
        // Tells the game thread to end before the activity is paused, stopped and destroyed.
        app.game.GameState.threadAlive = false;
        game.pause().stop().destroy();
    }

    @Test
    public void texturesAreSharedByPathAndFreedAtTheLastRelease() {
        TextureManager textures = GameState.textures;
        int a = textures.load("img/common/common.png", false);
        int b = textures.load("img/common/common.png", false);
        int c = textures.load("img/common/trial.jpg", false);
        assertEquals(a, b);
        assertNotEquals(a, c);
        assertEquals(256, textures.getWidth(a));
        assertEquals(480, textures.getWidth(c));
        // release(-1) must change nothing. Texture a was loaded twice, so its first release keeps
        // the bitmap and the second frees it.
        textures.release(-1);
        textures.release(a);
        assertNotNull(textures.getBitmap(a));
        textures.release(b);
        assertNull(textures.getBitmap(a));
        assertNotNull(textures.getBitmap(c));
        // A missing asset gives -1 rather than an exception.
        assertEquals(-1, textures.load("img/none.png", false));
    }

    @Test
    public void aButtonFiresOncePerPressAndOnlyWhenHit() {
        int id = GameState.sprites.allocate();
        // The 40x20 image is placed at 100,100, so (110, 105) falls inside it and (10, 10) does
        // not.
        GameState.sprites.setImage(id, GameState.textures.load("img/common/common.png", false), 0, 0, 40, 20, 1, 1);
        GameState.sprites.posX[id] = 100;
        GameState.sprites.posY[id] = 100;
        GameState.sprites.updateMatrix(id);
        Sprite button = new Sprite(id);
        assertFalse(button.onTouch(touch(10, 10)));
        assertTrue(button.onTouch(touch(110, 105)));
        // A second touch at the same point is refused, so one press fires once.
        assertFalse(button.onTouch(touch(110, 105)));
        // The press is delivered only after 0.2 s of updateTimer in total, and consumePending
        // returns true just once.
        button.updateTimer(0.1f);
        assertFalse(button.consumePending());
        button.updateTimer(0.1f);
        assertTrue(button.consumePending());
        assertFalse(button.consumePending());
        button.setEnabled(false);
        assertFalse(button.onTouch(touch(110, 105)));
    }

    @Test
    public void textIsLaidOutGlyphByGlyphAndAligned() {
        BitmapFont font = new BitmapFont();
        font.loadFontXml("xml/fonts/fontsys.xml");
        font.setText("A1 ");
        // Each glyph's frame is its character code minus 32, so the space maps to frame 0. Slot 2,
        // holding that space, is visible, while slot 3, past the text, is hidden.
        assertEquals('A' - 32, font.frames[0]);
        assertEquals('1' - 32, font.frames[1]);
        assertEquals(0, font.frames[2]);
        assertTrue(font.visible[2]);
        assertFalse(font.visible[3]);
        assertEquals(8f, font.posX[1] - font.posX[0], 0);
        assertEquals(0f, font.posX[0], 0);
        font.setAlignment(1);
        // Centred (alignment 1), "-42" is three 8 px glyphs, 24 px wide, so the first glyph starts
        // at -12.
        font.setIntText(-42);
        assertEquals(-12f, font.posX[0], 0);
        assertEquals('-' - 32, font.frames[0]);
        font.setAlignment(2);
        font.setText("ab");
        // Right alignment (2) places "ab", 16 px wide, from -16 to 0.
        assertEquals(-16f, font.posX[0], 0);
    }

    @Test
    public void everyLevelHoldsTheElementsItsCodeIndexes() throws Exception {
        app.game.GameState.resourceManager.startGame();
        String[] names = {"loading", "menu", "map", "cardinal"};
        // Each row gives the minimum lengths of spriteIds, sprites and texts for the level with
        // the same index in names.
        int[][] counts = {{2, 0, 0}, {37, 27, 4}, {63, 2, 6}, {53, 0, 3}};
        for (int i = 0; i < names.length; i++) {
            LevelManager.getInstance().loadLevelData(names[i]);
            SpriteScene scene = LevelManager.getInstance().getLevel(names[i]);
            assertTrue(names[i], scene.spriteIds.length >= counts[i][0]);
            assertTrue(names[i], scene.sprites.length >= counts[i][1]);
            assertTrue(names[i], scene.texts.length >= counts[i][2]);
            for (int id : scene.spriteIds) {
                // A positive width shows that each indexed sprite had its image set.
                assertTrue(names[i], GameState.sprites.width[id] > 0);
            }
        }
        // Built with empty strings, the info scene must still hold at least 22 sprites.
        app.game.InfoScene.instance.init("", "");
        assertTrue(app.game.InfoScene.instance.spriteIds.length >= 22);
    }

    private static GameLoop.InputEvent touch(int x, int y) {
        GameLoop.InputEvent e = new GameLoop.InputEvent();
        // Type 4, with x in value and y in extra, is the event shape these tests feed to onTouch.
        e.type = 4;
        e.value = x;
        e.extra = y;
        return e;
    }

    @Test
    public void particlesOfAStillEmitterStayWhereTheySpawn() {
        ParticleEmitter still = new ParticleEmitter();
        still.setCount(2);
        still.emitterX = 50;
        still.start();
        still.updateParticles(0.1f, false);
        // With no speed set, a particle stays at the emitter's x of 50 after 0.1 s.
        assertEquals(50f, still.posX[0], 0);
    }

    @Test
    public void aStaggeredEmitterWithoutLoopingShowsEveryParticle() {
        ParticleEmitter stagger = new ParticleEmitter();
        stagger.setCount(4);
        stagger.speed = 10;
        stagger.staggered = true;
        stagger.looping = false;
        stagger.start();
        boolean last = false;
        // Ten 0.1 s steps give the staggered fourth particle time to become visible at least once,
        // even without looping.
        for (int i = 0; i < 10; i++) {
            stagger.updateParticles(0.1f, false);
            last |= stagger.visible[3];
        }
        assertTrue(last);
    }

    @Test
    public void aReusedSpriteSlotStartsCleanAndAFullManagerSaysSo() {
        SpriteManager sprites = GameState.sprites;
        int tex = GameState.textures.load("img/common/common.png", false);
        int a = sprites.allocate();
        sprites.setImage(a, tex, 0, 0, 40, 10, 4, 4);
        sprites.blendMode[a] = 1;
        sprites.startAnim(a, 1, 1, 10f, 0, 3);
        sprites.addAnim(a, 1, 1, 10f, 0, 3);
        sprites.releaseSprite(a);
        int b = sprites.allocate();
        // The released slot is handed out again first, with its blendMode reset to 0, and addAnim
        // on the reused slot must leave its animation running.
        assertEquals(a, b);
        assertEquals(0, sprites.blendMode[b]);
        sprites.setImage(b, tex, 0, 0, 40, 10, 4, 4);
        sprites.addAnim(b, 1, 1, 10f, 0, 3);
        assertFalse(sprites.isAnimStopped(b));
        while (sprites.getCount() < 512) sprites.allocate();
        assertEquals(-1, sprites.allocate());
    }

    /** The GL path's color packing, run without GL (no VBOs): the mesh's own color buffer. */
    @Test
    public void aBatchPacksColorsInDrawOrderAndAMeshTakesPlainColors() throws Exception {
        // renderMode 1 makes rebuild take the GL packing path, and mode 2 is restored before the
        // buffer is read.
        GameState.renderMode = 1;
        SpriteBatch batch = new SpriteBatch();
        batch.setCount(2);
        batch.visible[0] = batch.visible[1] = true;
        batch.colors[4] = 0.5f;
        // Order {1, 0} draws sprite 1 first, so its value 0.5, at colors[4] with four floats per
        // sprite, lands at buffer index 0.
        batch.order[0] = 1;
        batch.order[1] = 0;
        batch.rebuild(false, true, false);
        batch.mesh.updateColors(new float[] {0.25f, 0, 0, 1}, 1, 1, false);
        GameState.renderMode = 2;
        // The mesh's colour buffer is private, so it is read through reflection.
        java.lang.reflect.Field field = MeshBuffer.class.getDeclaredField("colors");
        field.setAccessible(true);
        java.nio.FloatBuffer colors = (java.nio.FloatBuffer) field.get(batch.mesh);
        assertEquals(0.5f, colors.get(0), 0);
        assertEquals(0.25f, colors.get(4), 0);
    }
}
