/*
 * Shows a news panel read from news.dat as a dimmed box with the text lines and a close mark drawn
 * over it. showNews builds both sprites and sets visible; until then update, draw and onTouch do
 * nothing. Tapping elsewhere on the panel plays a short press effect that blocks further taps
 * until update clears it. Tapping the close area deletes news.dat, frees the layer and both sprite
 * slots, and hides the panel.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Paint;

import game.engine.BitmapLayer;
import game.engine.ByteCodec;
import game.engine.GameLoop;
import game.engine.SpriteManager;
import game.engine.TextPainter;

public class NewsPanel {
    /**
     * Sprite slot of the dimmed background; it is -1 while none is allocated, which releaseSprites
     * and onTouch both check.
     */
    private int slotA = -1;
    /**
     * Sprite slot owned by the layer; it is -1 when not allocated.
     */
    private int slotB = -1;
    private Bitmap buttonBitmap = null;
    // the layer that holds buttonBitmap (the close mark and the news text)
    private BitmapLayer layer = null;
    private boolean visible = false;
    private int pressState = 0;
    /**
     * Time left on the press effect, counted down by the dt passed to update; taps are ignored
     * while it is above zero.
     */
    private float pressTimer = 0.0f;
    /**
     * Position of the first text line inside the panel, relative to originX and originY; onTouch
     * reuses it as the corner of the text hit box.
     */
    private int offsetX;
    private int offsetY;
    private boolean pressed = false;
    /**
     * Top-left corner of the panel on screen, set by showNews; it is -1 until then.
     */
    private int originX;
    private int originY;

    public NewsPanel() {
        new Paint();
        offsetX = 8;
        offsetY = 27;
        originX = -1;
        originY = -1;
    }

    /**
     * Frees the layer, then both sprite slots, and resets each handle to its empty value, so a
     * second call does nothing.
     */
    private void releaseSprites() {
        if (this.layer != null) {
            this.layer.release();
            this.layer = null;
        }
        this.buttonBitmap = null;
        if (this.slotB != -1) {
            game.engine.GameState.sprites.releaseSprite(this.slotB);
            this.slotB = -1;
        }
        if (this.slotA != -1) {
            game.engine.GameState.sprites.releaseSprite(this.slotA);
            this.slotA = -1;
        }
    }

    /**
     * Handles only events of type 3, and only while the panel is visible and no press is in
     * progress; e.value and e.extra are used as the tap's x and y.
     */
    public void onTouch(GameLoop.InputEvent e) {
        if (!this.visible) {
            return;
        }
        if (this.pressTimer > 0.0f || this.pressed) {
            return;
        }
        // With originX 82 and originY 40, the close area spans x 354 to 398 and y 35 to 79.
        if (e.type == 3) {
            int tx = e.value;
            int ty = e.extra;
            // Outside the close button area
            if (tx < this.originX + 272 || tx > this.originX + 272 + 44 || ty < this.originY - 5 || ty > this.originY - 5 + 44) {
                // A press needs pressState 0 and an allocated background. The sprite check and the
                // text box check can both hit on the same tap; they set the same values.
                if (this.pressState == 0 && this.slotA != -1) {
                    if (game.engine.GameState.sprites.containsPoint(this.slotA, tx, ty)) {
                        this.pressed = true;
                        this.pressTimer = 0.3f;
                        game.engine.GameState.sprites.setFrame(this.slotA, 1);
                    }
                    if (this.buttonBitmap != null) {
                        // The text box covers the whole bitmap size placed from offsetX and
                        // offsetY, for example x 90 to 406 and y 67 to 307 for a panel at 82,40.
                        if (tx >= this.originX + this.offsetX && tx <= this.originX + this.offsetX + this.buttonBitmap.getWidth() && ty >= this.originY + this.offsetY && ty <= this.originY + this.offsetY + this.buttonBitmap.getHeight()) {
                            this.pressed = true;
                            game.engine.GameState.sprites.setFrame(this.slotA, 1);
                            this.pressTimer = 0.3f;
                        }
                    }
                }
                // A tap outside the close area never hides the panel.
                return;
            }
            // A failed delete is ignored, so the panel still closes.
            try {
                GameState.mainActivity.deleteFile("news.dat");
            } catch (Exception ex) {
            }
            releaseSprites();
            this.visible = false;
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Subtracts dt from the timer until it reaches zero or below, and the next update then ends
     * the press. For example, 0.3 with steps of 0.2 becomes 0.1, then -0.1, and the third update
     * restores frame 0.
     */
    public void update(float dt) {
        if (!this.visible) {
            return;
        }
        if (this.pressTimer > 0.0f) {
            this.pressTimer -= dt;
        } else if (this.pressed) {
            // the press has been shown: the panel takes taps again
            this.pressed = false;
            game.engine.GameState.sprites.setFrame(this.slotA, 0);
        }
        // Both slots advance their key time on every visible frame, whether pressed or not.
        game.engine.GameState.sprites.setKeyTime(this.slotA, dt);
        game.engine.GameState.sprites.setKeyTime(this.slotB, dt);
    }

    // Draws the panel over the current level; called each frame after the level is drawn
    public void draw() {
        if (!this.visible) {
            return;
        }
        // The background is drawn first, so the layer with the text lies on top of it.
        game.engine.GameState.sprites.render(this.slotA);
        game.engine.GameState.sprites.render(this.slotB);
    }

    // Called when the menu opens: shows the news that news.dat holds until its close button is tapped
    public void showNews() {
        // Clears any panel from an earlier call so slots are not allocated twice; the panel stays
        // hidden if the checks below return early.
        releaseSprites();
        this.visible = false;
        this.pressed = false;
        this.pressTimer = 0.0f;

        // news.dat: type byte, int news code, the text (UTF-8), the 4-byte tag
        byte[] news = ByteCodec.toBytes("news.dat");
        // Nine bytes go to the header and the tag, so a file of nine bytes or fewer has no text.
        if (news == null || news.length <= 9) {
            return;
        }
        // The text is the bytes between the 5-byte header and the 4-byte tag: a 20-byte file gives
        // bytes 5 to 15, which is 11 bytes, split into lines at each newline.
        String[] lines = new String(news, 5, news.length - 9, java.nio.charset.StandardCharsets.UTF_8).split("\n");

        SpriteManager sprites = game.engine.GameState.sprites;
        // Centres the 316-wide panel on a 480-wide screen: (480 - 316) / 2 = 82.
        this.originX = (480 - 316) / 2;
        this.originY = 40;

        // slotA: the panel, the dim pixel of common.png stretched over it
        int texId = game.engine.GameState.textures.load("img/common/common.png", true);
        this.slotA = sprites.allocate();
        sprites.setImage(this.slotA, texId, 240, 64, 1, 1, 1, 1);
        sprites.blendMode[this.slotA] = 3;
        sprites.alpha[this.slotA] = 0.8f;
        sprites.posX[this.slotA] = this.originX;
        sprites.posY[this.slotA] = this.originY;
        sprites.width[this.slotA] = 316;
        sprites.height[this.slotA] = 240;
        sprites.updateMatrix(this.slotA);

        // slotB: the layer over it, with the close mark and the news lines
        this.layer = new BitmapLayer();
        // The layer matches the panel's 316x240 size, so both sprites line up at the same origin.
        this.layer.create(316, 240, true);
        this.buttonBitmap = this.layer.getBitmap();
        // slotB is the sprite the layer creates, not one taken from allocate.
        this.slotB = this.layer.getSpriteId();
        sprites.posX[this.slotB] = this.originX;
        sprites.posY[this.slotB] = this.originY;
        sprites.updateMatrix(this.slotB);

        TextPainter painter = new TextPainter();
        painter.loadFont(GameState.strings.filterForLanguage("fonts/coopbla.ttf"), GameState.mainActivity.getAssets());
        painter.setOutline(-1610612736, 2, 1.0f);
        painter.setDefaultColor(-1);
        painter.setTextScale(15.0f);
        painter.setSurface(this.layer);
        // The close mark sits at x 288 of the layer, inside the close hit area that starts 272
        // into the panel, and on the same row as the first text line.
        painter.setText("X");
        painter.offsetX = 288;
        painter.offsetY = this.offsetY;
        painter.draw();
        for (int i = 0; i < lines.length; i++) {
            painter.setText(lines[i]);
            painter.offsetX = this.offsetX;
            painter.offsetY = this.offsetY + i * 20;
            painter.draw();
        }
        // The upload comes after all the text is drawn, so the sprite shows the finished bitmap.
        this.layer.upload();

        // Set last, so update, draw and onTouch stay inert while the panel is built and after any
        // early return above.
        this.visible = true;
    }
}
