package app.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;

import smpxg.egggzlite.R;
import game.engine.BitmapLayer;
import game.engine.Globals;
import game.engine.SpriteScene;
import game.engine.TextPainter;
import game.engine.InputEvent;

/**
 * Overlay for info popups with a title and subtitle label,
 * trophy animations and the buy dialog.
 */
public class InfoScene extends SpriteScene {

    private boolean introDone = false;
    private float introTimer = 0f;
    private boolean trophyShown = false;
    private float trophyTimer = 0f;
    private BitmapLayer pulseSprite = new BitmapLayer();
    private TextPainter titleLabel = new TextPainter();
    private TextPainter subtitleLabel = new TextPainter();
    private int ringSprite = -1;
    private int iconSprite = -1;
    private int duplicateSprite = -1;
    private float blinkTimer;

    private void setupLabels(String title, String sub) {
        pulseSprite.create(256, 256, true);
        Globals.sprites.x[pulseSprite.getSpriteId()] = (Globals.designWidth - 256) / 2;
        Globals.sprites.y[pulseSprite.getSpriteId()] = (Globals.designHeight - 256) / 2;
        Globals.sprites.update(pulseSprite.getSpriteId());

        titleLabel.loadFont(title, GameState.mainActivity.getAssets());
        titleLabel.setOutline(0xa0000000, 3, 1.0f);
        titleLabel.setDefaultColor(0xFFFFFFFF);
        titleLabel.setTextScale(22f);
        titleLabel.getPaint().setTextAlign(Paint.Align.CENTER);
        titleLabel.setSurface(pulseSprite);
        titleLabel.offsetX = 128;
        titleLabel.offsetY = 26;

        subtitleLabel.loadFont(sub, GameState.mainActivity.getAssets());
        subtitleLabel.setOutline(0xd0000000, 2, 0.0f);
        subtitleLabel.setDefaultColor(0xFFFFFFFF);
        subtitleLabel.setTextScale(15f);
        subtitleLabel.getPaint().setTextAlign(Paint.Align.CENTER);
        subtitleLabel.setSurface(pulseSprite);
        subtitleLabel.offsetX = 128;
        subtitleLabel.offsetY = 57;
    }

    public static InfoScene instance;

    public static void create() {
        instance = new InfoScene();
    }

    private void updateSprites() {
        if(iconSprite == -1) {
            return;
        }

        Globals.sprites.draw(ringSprite);
        Globals.sprites.draw(spriteIds[9]);
        Globals.sprites.draw(iconSprite);
        Globals.sprites.draw(pulseSprite.getSpriteId());

        float baseScale = Globals.sprites.scaleX[duplicateSprite];

        // Draw the glow several times with shrinking scale
        for(int index = 4; index >= 0; index--) {
            Globals.sprites.scaleX[duplicateSprite] = (float)(1.0F + (float)(index * 0.08f)) * baseScale;
            Globals.sprites.scaleY[duplicateSprite] = Globals.sprites.scaleX[duplicateSprite];
            Globals.sprites.draw(duplicateSprite);
        }
    }

    public void init(String title, String sub) {
        setupLabels(title, sub);

        int texId = Globals.textures.load("img/common/common.png", true);
        ringSprite = Globals.sprites.create();
        Globals.sprites.setImage(ringSprite, texId, 240, 64, 1, 1, 1, 1);

        Globals.sprites.blendMode[ringSprite] = 3;
        Globals.sprites.visible[ringSprite] = true;
        Globals.sprites.alpha[ringSprite] = 0.5F;
        Globals.sprites.x[ringSprite] = 0;
        Globals.sprites.y[ringSprite] = 0;
        Globals.sprites.width[ringSprite] = Globals.designWidth;
        Globals.sprites.height[ringSprite] = Globals.designHeight;
        Globals.sprites.frame[ringSprite] = 0;
        Globals.sprites.update(ringSprite);

        try {
            loadXml("xml/levels/informer.xml");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadLabels(String title, String sub) {
        titleLabel.setText(title);
        subtitleLabel.setText(sub);

        pulseSprite.clear();
        titleLabel.draw();
        subtitleLabel.draw();
        pulseSprite.upload();
    }

    public boolean tryDismiss(boolean force) {
        if(!force && !(trophyTimer <= 0.0f)) {
            return false;
        }

        trophyShown = false;
        introDone = false;

        return true;
    }

    public boolean isVisible() {
        return trophyShown || blinkTimer > 0;
    }

    @Override
    public void flushQueue() {
        if(trophyShown) {
            Globals.sprites.draw(ringSprite);

            for(int k = 0; k < 4; k++) {
                Globals.sprites.draw(spriteIds[k + 1]);
                Globals.sprites.draw(spriteIds[k + 5]);
            }

            Globals.sprites.draw(pulseSprite.getSpriteId());
        }

        if(blinkTimer > 0) {
            updateSprites();
        }

        if(introDone) {
            float alpha = 2.0f * introTimer;

            Globals.sprites.scaleX[spriteIds[0]] = alpha;
            Globals.sprites.scaleY[spriteIds[0]] = alpha;

            Globals.sprites.alpha[spriteIds[0]] = alpha * (2 - alpha);
            Globals.sprites.red[spriteIds[0]] = Globals.sprites.alpha[spriteIds[0]];
            Globals.sprites.green[spriteIds[0]] = Globals.sprites.alpha[spriteIds[0]];
            Globals.sprites.blue[spriteIds[0]] = Globals.sprites.alpha[spriteIds[0]];

            Globals.sprites.update(spriteIds[0]);
            Globals.sprites.draw(spriteIds[0]);

            if(alpha < 1) {
                alpha = (float)(2.0f + alpha);
            }

            Globals.sprites.scaleX[spriteIds[0]] = alpha - 1.0f;
            Globals.sprites.scaleY[spriteIds[0]] = alpha - 1.0f;

            Globals.sprites.alpha[spriteIds[0]] = (float)((float)(alpha - 1.0f) * (3 - alpha));
            Globals.sprites.red[spriteIds[0]] = Globals.sprites.alpha[spriteIds[0]];
            Globals.sprites.green[spriteIds[0]] = Globals.sprites.alpha[spriteIds[0]];
            Globals.sprites.blue[spriteIds[0]] = Globals.sprites.alpha[spriteIds[0]];

            Globals.sprites.update(spriteIds[0]);

            Globals.sprites.draw(spriteIds[0]);
        }
    }

    public void layout(float widthScale, float heightScale, float width, float height) {
        Point pos = new Point();
        subtitleLabel.measure(pos);

        if(pos.x > (width - 10)) {
            width = (int)(pos.x + 10);
        }

        pos.x = 0;
        titleLabel.measure(pos);

        if(pos.x > (width - 10)) {
            width = (int)(pos.x + 10);
        }

        trophyShown = true;
        blinkTimer = 0;
        trophyTimer = 1.3f;

        if(width == 0) {
            width = Globals.designWidth;
        }

        if(height == 0) {
            height = Globals.designHeight;
        }

        Globals.sprites.alpha[ringSprite] = 0.8f;
        Globals.sprites.alpha[pulseSprite.getSpriteId()] = 1;

        Globals.sprites.x[ringSprite] = widthScale;
        Globals.sprites.y[ringSprite] = heightScale;
        Globals.sprites.width[ringSprite] = width;
        Globals.sprites.height[ringSprite] = height;
        Globals.sprites.update(ringSprite);

        Globals.sprites.x[pulseSprite.getSpriteId()] = (width - Globals.sprites.width[pulseSprite.getSpriteId()]) / 2 + widthScale;
        Globals.sprites.y[pulseSprite.getSpriteId()] = Math.max(0, (height - Globals.sprites.height[pulseSprite.getSpriteId()]) / 2) + heightScale;

        Globals.sprites.update(pulseSprite.getSpriteId());

        Globals.sprites.rotation[spriteIds[2]] = 90;
        Globals.sprites.rotation[spriteIds[3]] = -90;

        Globals.sprites.width[spriteIds[1]] = width;
        Globals.sprites.width[spriteIds[4]] = Globals.sprites.width[spriteIds[1]];
        Globals.sprites.width[spriteIds[2]] = height;
        Globals.sprites.width[spriteIds[3]] = Globals.sprites.width[spriteIds[2]];

        // Place the border pieces at the four corners
        for(int a = 0; a < 4; a++) {
            Globals.sprites.x[spriteIds[a + 1]] = Globals.sprites.x[spriteIds[a + 4 + 1]] =
                    (a % 2) * width + widthScale;
            Globals.sprites.y[spriteIds[a + 1]] = Globals.sprites.y[spriteIds[a + 4 + 1]] =
                    (a / 2) * height + heightScale;
            Globals.sprites.update(spriteIds[a + 1]);
            Globals.sprites.update(spriteIds[a + 4 + 1]);
        }
    }

    public void showBuyAlert(final int type) {
        GameState.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameState.mainActivity);
                builder.setIcon(R.drawable.alert_dialog_icon);
                String title = "Egggz HD Free";
                builder.setTitle(title);
                builder.setCancelable(false);

                if(type == 2) {
                    builder.setMessage(GameState.menu.getText(188));
                }
                else {
                    builder.setMessage(GameState.menu.getText(190));
                }

                builder.setPositiveButton(GameState.menu.getText(189), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(GameState.gameEngine != null && GameState.gameEngine.getTimer() != null) {
                            GameState.gameEngine.getTimer().resume();
                        }

                        GameState.buyDialogShown = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=smpxg.egggz"));
                        GameState.mainActivity.startActivity(intent);
                    }
                });

                builder.setNegativeButton(LocaleStrings.get("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(GameState.gameEngine != null && GameState.gameEngine.getTimer() != null) {
                            GameState.gameEngine.getTimer().resume();
                        }

                        GameState.buyDialogShown = false;
                    }
                });

                GameState.buyDialogShown = true;
                builder.show();
            }
        });
    }

    public void showTrophy(int flags) {
        int descIdx;

        switch(flags) {
            case 1:
                descIdx = 14;
                break;

            case 2:
                descIdx = 11;
                break;

            case 4:
                descIdx = 13;
                break;

            case 8:
                descIdx = 10;
                break;

            case 16:
                descIdx = 12;
                break;

            case 32:
                descIdx = 15;
                break;

            default:
                iconSprite = -1;
                return;
        }

        iconSprite = spriteIds[descIdx];
        duplicateSprite = spriteIds[descIdx + 6];
        blinkTimer = (float)3.0f;
        Globals.sprites.alpha[ringSprite] = 0.8f;
        Globals.sprites.alpha[pulseSprite.getSpriteId()] = 1f;

        Globals.sprites.x[pulseSprite.getSpriteId()] = (float)(Globals.designWidth - Globals.sprites.width[pulseSprite.getSpriteId()]) / 2;
        Globals.sprites.y[pulseSprite.getSpriteId()] = Math.max(0, (Globals.designHeight - Globals.sprites.height[pulseSprite.getSpriteId()]) / 2);
        Globals.sprites.update(pulseSprite.getSpriteId());

        Globals.sprites.x[ringSprite] = 0;
        Globals.sprites.y[ringSprite] = 0;
        Globals.sprites.width[ringSprite] = Globals.designWidth;
        Globals.sprites.height[ringSprite] = Globals.designHeight;
        Globals.sprites.update(ringSprite);

        titleLabel.setText(GameState.menu.getText(163));
        pulseSprite.clear();
        titleLabel.draw();
        pulseSprite.upload();

        GameState.audio.play(R.raw.trophy);
        animatePulse(0.0f);
    }

    private void animatePulse(float dt) {
        if(iconSprite == -1) {
            return;
        }

        if(blinkTimer <= 0.0f) {
            return;
        }

        blinkTimer -= dt;

        if(blinkTimer < 0.0f) {
            blinkTimer = 0;
        }

        float progress = (float)(1.0f - (float)(blinkTimer / 3.0f));
        float phase = (float)Math.min(1.0f, progress * 3.0f);
        double angle = (double)(phase * 6.283185307179586);

        float scale = (2.0f * (1.0f - phase) + 1.0f) * ((float)Math.sin(angle) * 0.3f + 1.0f);

        float decay = (float)(1.0f - progress);
        float trophyAlpha = Math.min(1.0f, 5.0f * decay);

        Globals.sprites.alpha[iconSprite] = phase * trophyAlpha;

        Globals.sprites.scaleX[iconSprite] = scale;
        Globals.sprites.scaleY[iconSprite] = scale;

        Globals.sprites.blue[duplicateSprite] =
                Globals.sprites.green[duplicateSprite] =
                Globals.sprites.red[duplicateSprite] =
                        (float)(trophyAlpha * 0.1f * ((0.2f * Math.cos(123f * progress)) + 0.8f));

        Globals.sprites.scaleX[duplicateSprite] =
                Globals.sprites.scaleY[duplicateSprite] =
                        (float)((scale * 1.3f) + (0.1f * Math.sin(70f * progress)));

        Globals.sprites.update(iconSprite);
        Globals.sprites.update(duplicateSprite);

        Globals.sprites.alpha[spriteIds[9]] = trophyAlpha * progress;

        Globals.sprites.scaleX[spriteIds[9]] =
                Globals.sprites.scaleY[spriteIds[9]] = (float)(1.0f + decay);

        Globals.sprites.update(spriteIds[9]);

        Globals.sprites.alpha[pulseSprite.getSpriteId()] = Math.min(1.0f, 1.2f * trophyAlpha * progress);
        Globals.sprites.alpha[ringSprite] = (float)(trophyAlpha * (3.5f * progress * decay * (progress + 0.5f)));
    }

    public void setTouchPoint(float x, float y) {
        introDone = true;
        Globals.sprites.x[spriteIds[0]] = x;
        Globals.sprites.y[spriteIds[0]] = y;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onUpdate(float dt) {
        if(trophyShown) {
            trophyTimer -= dt;

            if(trophyTimer > 0) {
                Globals.sprites.alpha[pulseSprite.getSpriteId()] = (float)(0.8f + 0.2f * Math.cos((double)trophyTimer * 50.0));
            }
            else {
                Globals.sprites.alpha[pulseSprite.getSpriteId()] = 1.0f;
            }
        }

        animatePulse(dt);

        if(introDone == false) {
            return;
        }

        introTimer += dt;
        while(introTimer > 1.0f) {
            introTimer -= 1.0f;
        }
    }

    @Override
    public boolean handleEvent(InputEvent info) {
        return false;
    }
}
