package app.game;

import android.graphics.Bitmap;
import android.graphics.Paint;

import game.engine.GameLoop;
import game.engine.SpriteManager;

public class NewsPanel {
    private int slotA = -1;
    private int slotB = -1;
    private Bitmap buttonBitmap = null;
    private boolean visible = false;
    private int pressState = 0;
    private float pressTimer = 0.0f;
    private int offsetX;
    private int offsetY;
    private boolean pressed = false;
    private int originX;
    private int originY;

    public NewsPanel() {
        new Paint();
        offsetX = 8;
        offsetY = 27;
        originX = -1;
        originY = -1;
    }

    private void releaseSprites() {
        this.buttonBitmap = null;
        if (this.slotB != -1) {
            SpriteManager.instance.remove(this.slotB);
            this.slotB = -1;
        }
        if (this.slotA != -1) {
            SpriteManager.instance.remove(this.slotA);
            this.slotA = -1;
        }
    }

    public void onTouch(GameLoop.InputEvent e) {
        if (!this.visible) {
            return;
        }
        if (this.pressTimer > 0.0f || this.pressed) {
            return;
        }
        if (e.type == 3) {
            int tx = e.x;
            int ty = e.y;
            // Outside the close button area
            if (tx < this.originX + 272 || tx > this.originX + 272 + 44 || ty < this.originY - 5 || ty > this.originY - 5 + 44) {
                if (this.pressState == 0 && this.slotA != -1) {
                    if (SpriteManager.instance.hit(this.slotA, tx, ty)) {
                        this.pressed = true;
                        this.pressTimer = 0.3f;
                        SpriteManager.instance.setState(this.slotA, 1);
                    }
                    if (this.buttonBitmap != null) {
                        if (tx >= this.originX + this.offsetX && tx <= this.originX + this.offsetX + this.buttonBitmap.getWidth() && ty >= this.originY + this.offsetY && ty <= this.originY + this.offsetY + this.buttonBitmap.getHeight()) {
                            this.pressed = true;
                            SpriteManager.instance.setState(this.slotA, 1);
                            this.pressTimer = 0.3f;
                        }
                    }
                }
                return;
            }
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

    public void updateFade(float dt) {
        if (!this.visible) {
            return;
        }
        if (this.pressTimer > 0.0f) {
            this.pressTimer -= dt;
        }
        SpriteManager.instance.update(this.slotA, dt);
        SpriteManager.instance.update(this.slotB, dt);
    }

    public void reset() {
    }
}
