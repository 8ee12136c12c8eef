package app.game;

import android.graphics.Paint;

import game.engine.BitmapLayer;
import game.engine.ByteCodec;
import game.engine.GameEngine;
import game.engine.Globals;
import game.engine.SpriteScene;
import game.engine.TextPainter;
import game.engine.InputEvent;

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

        Globals.sprites.x[background.getSpriteId()] = 142;
        Globals.sprites.y[background.getSpriteId()] = 242;
        Globals.sprites.update(background.getSpriteId());

        String fontPath = GameState.menu.resolvePath("fonts/coopbla.ttf");
        titleLabel = new TextPainter();
        titleLabel.loadFont(fontPath, GameState.mainActivity.getAssets());
        titleLabel.setOutline(0x60000000, 5, 1.0f);
        titleLabel.setDefaultColor(0xFFFFFFFF);
        titleLabel.setTextScale(15f);
        titleLabel.getPaint().setTextAlign(Paint.Align.CENTER);
        titleLabel.setSurface(background);
        titleLabel.offsetX = 128;
        titleLabel.offsetY = 23;

        int textIdx = 166 + ByteCodec.random(12);
        titleLabel.setText(GameState.menu.getText(textIdx));
        titleLabel.setSurface(background);
        titleLabel.draw();
        background.upload();
    }

    @Override
    public void release() {
        Globals.enabled = true;

        if(Globals.mode == 1) {
            GameEngine.setState((byte) 2);
        }

        super.release();
    }

    @Override
    public void flushQueue() {
        if(drawn == true && soundPlayed == false) {
            ByteCodec.onSplashShown();
            soundPlayed = true;
        }

        if(timer > 0.0f) {
            Globals.canvas.clear(-0x1000000);

            Globals.sprites.draw(spriteIds[1]);
        }
        else {
            Globals.sprites.draw(spriteIds[0]);
            Globals.sprites.draw(background.getSpriteId());
        }

        GameState.resourceManager.drawOverlay(34);
        drawn = true;
    }

    @Override
    public void waitForLoad() {
        drawn = false;
        soundPlayed = false;

        byte[] flagBuf = new byte[]{0};
        int flags = ByteCodec.readBytes("_cfg3" + ByteCodec.keySuffix(), flagBuf);
        boolean isNew = !(flags == 0 && flagBuf[0] == 0);

        if(isNew && Globals.mode == 2) {
            ByteCodec.writeBytes("_cfg3" + ByteCodec.keySuffix(), new byte[]{0}, 1);
            ByteCodec.showMessage(GameState.menu.getText(180), 0);
        }
    }

    @Override
    public void onUpdate(float dt) {
        timer -= dt;

        Globals.enabled = timer <= 0.0f;

        if(timer >= 0) {
            Globals.sprites.alpha[spriteIds[1]] = Math.min(1, timer / 2 * 4);
        }

        setAlphaAll(dt);
    }

    @Override
    public boolean handleEvent(InputEvent info) {
        return false;
    }
}
