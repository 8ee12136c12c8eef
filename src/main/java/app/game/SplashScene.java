/*
 * Splash scene. For the first 2 seconds it clears to black and draws one sprite that fades out.
 * After that it draws a background sprite and a 256x64 text strip holding a randomly picked
 * string. The engine's enabled flag follows the timer and is forced on at release. waitForLoad can
 * show a dialog depending on a stored flag byte.
 */
package app.game;

import android.graphics.Paint;

import game.engine.BitmapLayer;
import game.engine.ByteCodec;
import game.engine.GameSurfaceView2;
import game.engine.SpriteScene;
import game.engine.TextPainter;
import game.engine.GameLoop.InputEvent;

/**
 * Splash screen shown at startup. Fades out over 2 seconds
 * and shows a randomly picked message.
 */
public class SplashScene extends SpriteScene {

    private BitmapLayer background = new BitmapLayer();
    private TextPainter titleLabel = null;
    private float timer = 2f;
    private boolean drawn = false;
    private boolean soundPlayed = false;

    @Override

    public void initialize() {
        background.create(256, 64, true);

        // Fixed design coordinates; the 256-wide strip with text centered at offset 128 puts the
        // text center at x 270.
        game.engine.GameState.sprites.posX[background.getSpriteId()] = 142;
        game.engine.GameState.sprites.posY[background.getSpriteId()] = 242;
        game.engine.GameState.sprites.updateMatrix(background.getSpriteId());

        String fontPath = GameState.strings.filterForLanguage("fonts/coopbla.ttf");
        titleLabel = new TextPainter();
        titleLabel.loadFont(fontPath, GameState.mainActivity.getAssets());
        titleLabel.setOutline(0x60000000, 5, 1.0f);
        titleLabel.setDefaultColor(0xFFFFFFFF);
        titleLabel.setTextScale(15f);
        titleLabel.getPaint().setTextAlign(Paint.Align.CENTER);
        titleLabel.setSurface(background);
        titleLabel.offsetX = 128;
        titleLabel.offsetY = 23;

        // The message index is 166 plus the value returned by ByteCodec.random(12).
        int textIdx = 166 + ByteCodec.random(12);
        titleLabel.setText(GameState.strings.getString(textIdx));
        titleLabel.setSurface(background);
        titleLabel.draw();
        background.upload();
    }

    /**
     * Enables the engine even if the 2 s have not passed, and in render mode 1 sets the start
     * value to 2 before the base release.
     */
    @Override
    public void release() {
        game.engine.GameState.enabled = true;

        if(game.engine.GameState.renderMode == 1) {
            GameSurfaceView2.setStartRep((byte) 2);
        }

        super.release();
    }

    @Override
    public void flushQueue() {
        // Runs onSplashShown once, on the frame after the first one that finished drawing.
        if(drawn == true && soundPlayed == false) {
            ByteCodec.onSplashShown();
            soundPlayed = true;
        }

        if(timer > 0.0f) {
            game.engine.GameState.renderer.clearScreen(-0x1000000);

            game.engine.GameState.sprites.render(spriteIds[1]);
        }
        else {
            game.engine.GameState.sprites.render(spriteIds[0]);
            game.engine.GameState.sprites.render(background.getSpriteId());
        }

        // Called every frame, in both phases.
        GameState.resourceManager.throttle(34);
        drawn = true;
    }

    /**
     * Resetting the two flags lets onSplashShown fire again. The stored byte counts as new unless
     * readBytes returns 0 and the byte is 0; in render mode 2, a new flag writes a single zero
     * byte and shows dialog 180.
     */
    @Override
    public void waitForLoad() {
        drawn = false;
        soundPlayed = false;

        byte[] flagBuf = new byte[]{0};
        int flags = ByteCodec.readBytes("_cfg3" + ByteCodec.keySuffix(), flagBuf);
        boolean isNew = !(flags == 0 && flagBuf[0] == 0);

        if(isNew && game.engine.GameState.renderMode == 2) {
            GameState.saveData.writeFile("_cfg3" + ByteCodec.keySuffix(), new byte[]{0}, 1);
            ByteCodec.showDialog(GameState.strings.getString(180), 0);
        }
    }

    /**
     * The fading sprite's alpha is min(1, timer·2): it stays 1 until 0.5 s remain, then falls to
     * 0, so 0.25 s left gives 0.5.
     */
    @Override
    public void onUpdate(float dt) {
        timer -= dt;

        game.engine.GameState.enabled = timer <= 0.0f;

        if(timer >= 0) {
            game.engine.GameState.sprites.alpha[spriteIds[1]] = Math.min(1, timer / 2 * 4);
        }

        setAlphaAll(dt);
    }

    @Override
    public boolean handleEvent(InputEvent info) {
        return false;
    }
}
