/*
 * Draws an overlay above the game: a framed panel with two text lines, a three-second trophy
 * animation, a looping touch marker and a buy dialog. init prepares the shared text surface and
 * the dimming sprite, then loads the remaining sprites from XML into spriteIds. layout opens the
 * framed panel sized to its text, showTrophy starts the trophy animation and setTouchPoint starts
 * the marker. onUpdate advances the timers, animatePulse writes alpha and scale into the engine's
 * shared sprite arrays, and flushQueue renders whichever parts are active. The single instance
 * lives in the static field that GameState.setup fills.
 */
package app.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;

import smpxg.egggzlite.R;
import game.engine.BitmapLayer;
import game.engine.SpriteScene;
import game.engine.TextPainter;
import game.engine.GameLoop.InputEvent;

/**
 * Overlay for info popups with a title and subtitle label,
 * trophy animations and the buy dialog.
 */
public class InfoScene extends SpriteScene {

    /**
     * Set by setTouchPoint and cleared by tryDismiss; while true, onUpdate advances introTimer and
     * flushQueue draws the marker.
     */
    private boolean introDone = false;
    /**
     * Phase of the touch marker, kept within 0 to 1 by onUpdate.
     */
    private float introTimer = 0f;
    /**
     * Set by layout and cleared by tryDismiss; while true, flushQueue draws the framed panel.
     */
    private boolean trophyShown = false;
    /**
     * Set to 1.3 by layout and counted down in onUpdate; while it is positive, tryDismiss refuses
     * unless forced.
     */
    private float trophyTimer = 0f;
    /**
     * 256x256 bitmap that both labels draw into; its sprite is the text shown by the panel and by
     * the trophy.
     */
    private BitmapLayer pulseSprite = new BitmapLayer();
    private TextPainter titleLabel = new TextPainter();
    private TextPainter subtitleLabel = new TextPainter();
    /**
     * Full-area translucent sprite drawn behind the panel and trophy.
     */
    private int ringSprite = -1;
    /**
     * -1 means no trophy is active, which makes updateSprites and animatePulse return at once.
     */
    private int iconSprite = -1;
    private int duplicateSprite = -1;
    /**
     * Seconds left in the trophy animation, set to 3 by showTrophy.
     */
    private float blinkTimer;

    /**
     * title and sub are passed to loadFont as font asset paths, not as display text. Both labels
     * center their text at offsetX 128, half the surface width, with the title baseline at 26 and
     * the subtitle at 57.
     */
    private void setupLabels(String title, String sub) {
        pulseSprite.create(256, 256, true);
        // Centers the surface in the design area; for 800x480 that is (272, 112).
        game.engine.GameState.sprites.posX[pulseSprite.getSpriteId()] = (game.engine.GameState.designWidth - 256) / 2;
        game.engine.GameState.sprites.posY[pulseSprite.getSpriteId()] = (game.engine.GameState.designHeight - 256) / 2;
        game.engine.GameState.sprites.updateMatrix(pulseSprite.getSpriteId());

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

    /**
     * Draws the dimming sprite, the sprite in slot 9, the icon and the text. It then draws the
     * glow five times, at 1.32, 1.24, 1.16, 1.08 and 1.0 times its current scale. The last pass
     * leaves the scale and matrix back at the value animatePulse set, so the scaling never
     * compounds across frames.
     */
    private void updateSprites() {
        if(iconSprite == -1) {
            return;
        }

        game.engine.GameState.sprites.render(ringSprite);
        game.engine.GameState.sprites.render(spriteIds[9]);
        game.engine.GameState.sprites.render(iconSprite);
        game.engine.GameState.sprites.render(pulseSprite.getSpriteId());

        float baseScale = game.engine.GameState.sprites.scaleX[duplicateSprite];

        // Draw the glow several times with shrinking scale
        for(int index = 4; index >= 0; index--) {
            game.engine.GameState.sprites.scaleX[duplicateSprite] = (float)(1.0F + (float)(index * 0.08f)) * baseScale;
            game.engine.GameState.sprites.scaleY[duplicateSprite] = game.engine.GameState.sprites.scaleX[duplicateSprite];
            game.engine.GameState.sprites.updateMatrix(duplicateSprite);
            game.engine.GameState.sprites.render(duplicateSprite);
        }
    }

    /**
     * Must run before layout or showTrophy, because both index spriteIds and ringSprite. A failed
     * XML load is printed and swallowed.
     */
    public void init(String title, String sub) {
        setupLabels(title, sub);

        int texId = game.engine.GameState.textures.load("img/common/common.png", true);
        ringSprite = game.engine.GameState.sprites.allocate();
        game.engine.GameState.sprites.setImage(ringSprite, texId, 240, 64, 1, 1, 1, 1);

        // Starts out covering the whole design area at half opacity.
        game.engine.GameState.sprites.blendMode[ringSprite] = 3;
        game.engine.GameState.sprites.visible[ringSprite] = true;
        game.engine.GameState.sprites.alpha[ringSprite] = 0.5F;
        game.engine.GameState.sprites.posX[ringSprite] = 0;
        game.engine.GameState.sprites.posY[ringSprite] = 0;
        game.engine.GameState.sprites.width[ringSprite] = game.engine.GameState.designWidth;
        game.engine.GameState.sprites.height[ringSprite] = game.engine.GameState.designHeight;
        game.engine.GameState.sprites.setFrame(ringSprite, 0);
        game.engine.GameState.sprites.updateMatrix(ringSprite);

        try {
            loadXml("xml/levels/informer.xml");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the surface and redraws both labels. The upload is what makes the new text appear on
     * screen.
     */
    public void reloadLabels(String title, String sub) {
        titleLabel.setText(title);
        subtitleLabel.setText(sub);

        pulseSprite.clear();
        titleLabel.draw();
        subtitleLabel.draw();
        pulseSprite.upload();
    }

    /**
     * Without force, it fails while the panel's 1.3 s pulse is still running. It hides the panel
     * and marker but leaves blinkTimer alone, so a running trophy animation keeps playing and
     * isVisible can still return true.
     */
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

    /**
     * Draws the panel (dimming, border pieces in pairs k+1 and k+5, then text), then any running
     * trophy, then the marker. The marker sprite is drawn twice per frame, half a cycle apart.
     * With introTimer t, the first pass uses a=2t: scale a, alpha a(2-a). At t=0.25 that is scale
     * 0.5 and alpha 0.75.
     */
    @Override
    public void flushQueue() {
        if(trophyShown) {
            game.engine.GameState.sprites.render(ringSprite);

            for(int k = 0; k < 4; k++) {
                game.engine.GameState.sprites.render(spriteIds[k + 1]);
                game.engine.GameState.sprites.render(spriteIds[k + 5]);
            }

            game.engine.GameState.sprites.render(pulseSprite.getSpriteId());
        }

        if(blinkTimer > 0) {
            updateSprites();
        }

        if(introDone) {
            float alpha = 2.0f * introTimer;

            game.engine.GameState.sprites.scaleX[spriteIds[0]] = alpha;
            game.engine.GameState.sprites.scaleY[spriteIds[0]] = alpha;

            game.engine.GameState.sprites.alpha[spriteIds[0]] = alpha * (2 - alpha);
            game.engine.GameState.sprites.red[spriteIds[0]] = game.engine.GameState.sprites.alpha[spriteIds[0]];
            game.engine.GameState.sprites.green[spriteIds[0]] = game.engine.GameState.sprites.alpha[spriteIds[0]];
            game.engine.GameState.sprites.blue[spriteIds[0]] = game.engine.GameState.sprites.alpha[spriteIds[0]];

            game.engine.GameState.sprites.updateMatrix(spriteIds[0]);
            game.engine.GameState.sprites.render(spriteIds[0]);

            // For the second pass, a below 1 is moved up by 2, so the scale a-1 and alpha
            // (a-1)(3-a) run half a cycle behind. At t=0.25, a becomes 2.5, giving scale 1.5 and
            // alpha 0.75; at t=0.75, a stays 1.5, giving scale 0.5 and alpha 0.75.
            if(alpha < 1) {
                alpha = (float)(2.0f + alpha);
            }

            game.engine.GameState.sprites.scaleX[spriteIds[0]] = alpha - 1.0f;
            game.engine.GameState.sprites.scaleY[spriteIds[0]] = alpha - 1.0f;

            game.engine.GameState.sprites.alpha[spriteIds[0]] = (float)((float)(alpha - 1.0f) * (3 - alpha));
            game.engine.GameState.sprites.red[spriteIds[0]] = game.engine.GameState.sprites.alpha[spriteIds[0]];
            game.engine.GameState.sprites.green[spriteIds[0]] = game.engine.GameState.sprites.alpha[spriteIds[0]];
            game.engine.GameState.sprites.blue[spriteIds[0]] = game.engine.GameState.sprites.alpha[spriteIds[0]];

            game.engine.GameState.sprites.updateMatrix(spriteIds[0]);

            game.engine.GameState.sprites.render(spriteIds[0]);
        }
    }

    /**
     * widthScale and heightScale are used as the panel's x and y position. The width grows to fit
     * the wider label plus 10. For example, a width of 100 with a subtitle measuring 150 becomes
     * 160, and the title is then checked against 160.
     */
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

        // Opening the panel cancels any trophy animation and starts the 1.3 s text pulse.
        trophyShown = true;
        blinkTimer = 0;
        trophyTimer = 1.3f;

        if(width == 0) {
            width = game.engine.GameState.designWidth;
        }

        if(height == 0) {
            height = game.engine.GameState.designHeight;
        }

        game.engine.GameState.sprites.alpha[ringSprite] = 0.8f;
        game.engine.GameState.sprites.alpha[pulseSprite.getSpriteId()] = 1;

        game.engine.GameState.sprites.posX[ringSprite] = widthScale;
        game.engine.GameState.sprites.posY[ringSprite] = heightScale;
        game.engine.GameState.sprites.width[ringSprite] = width;
        game.engine.GameState.sprites.height[ringSprite] = height;
        game.engine.GameState.sprites.updateMatrix(ringSprite);

        // Centers the text surface in the panel. The vertical offset is clamped at 0, so in a
        // panel shorter than 256 the text starts at the top edge instead of above it.
        game.engine.GameState.sprites.posX[pulseSprite.getSpriteId()] = (width - game.engine.GameState.sprites.width[pulseSprite.getSpriteId()]) / 2 + widthScale;
        game.engine.GameState.sprites.posY[pulseSprite.getSpriteId()] = Math.max(0, (height - game.engine.GameState.sprites.height[pulseSprite.getSpriteId()]) / 2) + heightScale;

        game.engine.GameState.sprites.updateMatrix(pulseSprite.getSpriteId());

        // The two side pieces are rotated a quarter turn each way, which is why their width is set
        // from the panel height.
        game.engine.GameState.sprites.rotation[spriteIds[2]] = 90;
        game.engine.GameState.sprites.rotation[spriteIds[3]] = -90;

        game.engine.GameState.sprites.width[spriteIds[1]] = width;
        game.engine.GameState.sprites.width[spriteIds[4]] = game.engine.GameState.sprites.width[spriteIds[1]];
        game.engine.GameState.sprites.width[spriteIds[2]] = height;
        game.engine.GameState.sprites.width[spriteIds[3]] = game.engine.GameState.sprites.width[spriteIds[2]];

        // Place the border pieces at the four corners
        for(int a = 0; a < 4; a++) {
            game.engine.GameState.sprites.posX[spriteIds[a + 1]] = game.engine.GameState.sprites.posX[spriteIds[a + 4 + 1]] =
                    (a % 2) * width + widthScale;
            game.engine.GameState.sprites.posY[spriteIds[a + 1]] = game.engine.GameState.sprites.posY[spriteIds[a + 4 + 1]] =
                    (a / 2) * height + heightScale;
            game.engine.GameState.sprites.updateMatrix(spriteIds[a + 1]);
            game.engine.GameState.sprites.updateMatrix(spriteIds[a + 4 + 1]);
        }
    }

    /**
     * Builds the dialog on the UI thread. Type 2 uses message 188 and any other type uses 190. The
     * dialog cannot be cancelled, so only its two buttons close it. Each button resumes the game
     * loop and clears buyDialogShown. The positive button also opens a market listing through
     * ACTION_VIEW in a new task.
     */
    public void showBuyAlert(final int type) {
        GameState.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GameState.mainActivity);
                builder.setIcon(R.drawable.alert_dialog_icon);
                String title = "Egggz HD Free";
                builder.setTitle(title);
                builder.setCancelable(false);

                if(type == 2) {
                    builder.setMessage(GameState.strings.getString(188));
                }
                else {
                    builder.setMessage(GameState.strings.getString(190));
                }

                builder.setPositiveButton(GameState.strings.getString(189), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(GameState.gameEngine != null && GameState.gameEngine.getGameLoop() != null) {
                            GameState.gameEngine.getGameLoop().resume();
                        }

                        GameState.buyDialogShown = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=smpxg.egggz"));
                        GameState.mainActivity.startActivity(intent);
                    }
                });

                builder.setNegativeButton(LocaleStrings.getString("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(GameState.gameEngine != null && GameState.gameEngine.getGameLoop() != null) {
                            GameState.gameEngine.getGameLoop().resume();
                        }

                        GameState.buyDialogShown = false;
                    }
                });

                // Set just before show, so the flag is already true once the dialog is visible.
                GameState.buyDialogShown = true;
                builder.show();
            }
        });
    }

    /**
     * flags must be a single bit from 1 to 32. Any other value, including combined bits, clears
     * iconSprite and returns with no animation. Each bit selects an icon from slots 10 to 15, with
     * its glow six slots later; for example, 8 gives icon slot 10 and glow slot 16.
     */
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

        // Needs spriteIds filled by init to at least index 21.
        iconSprite = spriteIds[descIdx];
        duplicateSprite = spriteIds[descIdx + 6];
        blinkTimer = (float)3.0f;
        game.engine.GameState.sprites.alpha[ringSprite] = 0.8f;
        game.engine.GameState.sprites.alpha[pulseSprite.getSpriteId()] = 1f;

        game.engine.GameState.sprites.posX[pulseSprite.getSpriteId()] = (float)(game.engine.GameState.designWidth - game.engine.GameState.sprites.width[pulseSprite.getSpriteId()]) / 2;
        game.engine.GameState.sprites.posY[pulseSprite.getSpriteId()] = Math.max(0, (game.engine.GameState.designHeight - game.engine.GameState.sprites.height[pulseSprite.getSpriteId()]) / 2);
        game.engine.GameState.sprites.updateMatrix(pulseSprite.getSpriteId());

        game.engine.GameState.sprites.posX[ringSprite] = 0;
        game.engine.GameState.sprites.posY[ringSprite] = 0;
        game.engine.GameState.sprites.width[ringSprite] = game.engine.GameState.designWidth;
        game.engine.GameState.sprites.height[ringSprite] = game.engine.GameState.designHeight;
        game.engine.GameState.sprites.updateMatrix(ringSprite);

        // Only the title is redrawn after clearing, so the surface shows string 163 with no
        // subtitle.
        titleLabel.setText(GameState.strings.getString(163));
        pulseSprite.clear();
        titleLabel.draw();
        pulseSprite.upload();

        // Requires GameState.audio to have been set, since it is called without a null check.
        GameState.audio.playSound(R.raw.trophy);
        // A zero step sets the first frame's values without using up any of the 3 s.
        animatePulse(0.0f);
    }

    /**
     * progress runs from 0 to 1 over the 3 s. phase reaches 1 at one third of it. scale is
     * (3-2·phase)·(1+0.3·sin(2π·phase)), so it goes from 3 to 3.25 at phase 0.25 and settles at 1.
     * trophyAlpha stays 1 until the last fifth and then falls linearly to 0. Example: 1.5 s left
     * gives progress 0.5, phase 1, decay 0.5 and trophyAlpha 1.
     */
    private void animatePulse(float dt) {
        if(iconSprite == -1) {
            return;
        }

        if(blinkTimer <= 0.0f) {
            return;
        }

        blinkTimer -= dt;

        // Clamping makes the last frame land exactly on progress 1 and alpha 0. Later calls then
        // return early.
        if(blinkTimer < 0.0f) {
            blinkTimer = 0;
        }

        float progress = (float)(1.0f - (float)(blinkTimer / 3.0f));
        float phase = (float)Math.min(1.0f, progress * 3.0f);
        double angle = (double)(phase * 6.283185307179586);

        float scale = (2.0f * (1.0f - phase) + 1.0f) * ((float)Math.sin(angle) * 0.3f + 1.0f);

        float decay = (float)(1.0f - progress);
        float trophyAlpha = Math.min(1.0f, 5.0f * decay);

        game.engine.GameState.sprites.alpha[iconSprite] = phase * trophyAlpha;

        game.engine.GameState.sprites.scaleX[iconSprite] = scale;
        game.engine.GameState.sprites.scaleY[iconSprite] = scale;

        // The glow brightness flickers between 0.06 and 0.1 times trophyAlpha.
        game.engine.GameState.sprites.blue[duplicateSprite] =
                game.engine.GameState.sprites.green[duplicateSprite] =
                game.engine.GameState.sprites.red[duplicateSprite] =
                        (float)(trophyAlpha * 0.1f * ((0.2f * Math.cos(123f * progress)) + 0.8f));

        game.engine.GameState.sprites.scaleX[duplicateSprite] =
                game.engine.GameState.sprites.scaleY[duplicateSprite] =
                        (float)((scale * 1.3f) + (0.1f * Math.sin(70f * progress)));

        game.engine.GameState.sprites.updateMatrix(iconSprite);
        game.engine.GameState.sprites.updateMatrix(duplicateSprite);

        game.engine.GameState.sprites.alpha[spriteIds[9]] = trophyAlpha * progress;

        game.engine.GameState.sprites.scaleX[spriteIds[9]] =
                game.engine.GameState.sprites.scaleY[spriteIds[9]] = (float)(1.0f + decay);

        game.engine.GameState.sprites.updateMatrix(spriteIds[9]);

        game.engine.GameState.sprites.alpha[pulseSprite.getSpriteId()] = Math.min(1.0f, 1.2f * trophyAlpha * progress);
        // The dimming peaks mid-animation; at progress 0.5 it is 3.5·0.5·0.5·1 = 0.875.
        game.engine.GameState.sprites.alpha[ringSprite] = (float)(trophyAlpha * (3.5f * progress * decay * (progress + 0.5f)));
    }

    /**
     * Moves the marker and starts it looping. introTimer is not reset, so the pulse carries on
     * from its current phase.
     */
    public void setTouchPoint(float x, float y) {
        introDone = true;
        game.engine.GameState.sprites.posX[spriteIds[0]] = x;
        game.engine.GameState.sprites.posY[spriteIds[0]] = y;
    }

    @Override
    public void initialize() {
    }

    /**
     * During the 1.3 s pulse, the text alpha swings between 0.6 and 1.0 by cos(50·t); after that
     * it holds at 1.
     */
    @Override
    public void onUpdate(float dt) {
        if(trophyShown) {
            trophyTimer -= dt;

            if(trophyTimer > 0) {
                game.engine.GameState.sprites.alpha[pulseSprite.getSpriteId()] = (float)(0.8f + 0.2f * Math.cos((double)trophyTimer * 50.0));
            }
            else {
                game.engine.GameState.sprites.alpha[pulseSprite.getSpriteId()] = 1.0f;
            }
        }

        animatePulse(dt);

        if(introDone == false) {
            return;
        }

        introTimer += dt;
        // A loop rather than a single subtraction keeps introTimer within 0 to 1 even when dt is
        // longer than a second.
        while(introTimer > 1.0f) {
            introTimer -= 1.0f;
        }
    }

    /**
     * Never consumes input.
     */
    @Override
    public boolean handleEvent(InputEvent info) {
        return false;
    }
}
