/*
 * Runs the game's menu scene as a page state machine kept in saveData.page: page 1 shows the main
 * buttons with the sound, HD and language toggles, page 2 lists five profile slots, and page 4
 * shows totals and trophies, while pages 0 and 3 matter only when leaving them. Each transition
 * disables the buttons, schedules staggered scale and fade animations on the shared scheduler, and
 * re-enables the buttons when they end. handleEvent routes four kinds of event: type 8 events
 * whose values are button ids, type 7 events whose values match the codes handed to
 * ByteCodec.showDialog, type 4 touches on the trophy page, and type 2 keys. Profile data lives in
 * app.game.GameState.saveData, and changed text is painted into BitmapLayer surfaces and uploaded.
 */
package app.game;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;

import java.io.Serializable;

import smpxg.egggzlite.R;
import game.engine.ActionScheduler;
import game.engine.AdCache;
import game.engine.BitmapLayer;
import game.engine.ByteCodec;
import game.engine.GameLoop;
import game.engine.GameState;
import game.engine.SpriteScene;
import game.engine.TextPainter;

/**
 * Unqualified GameState in this class is the imported game.engine.GameState, which supplies
 * sprites, textures and designWidth, because a single-type import shadows a same-package class
 * with the same simple name. For that reason app.game.GameState, which supplies saveData, audio,
 * scheduler, strings and the activity, is written out in full.
 */
public class MenuLevel extends SpriteScene
{
    /**
     * Per-scene menu state holding only the current page, kept apart from
     * app.game.GameState.saveData, which holds profiles and settings. It starts at 0, which
     * navigateBack treats as the first entry.
     */
    private SaveData saveData = new SaveData();
    /**
     * One single-bit mask per trophy, tested against profile.trophy. Index i drives the sprite
     * flags 13+i, 19+i and 25+i and the buttonPoints entries i, 6+i and 12+i.
     */
    public static final int[] levelFlags = new int[] { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20 };


    /**
     * A 256x64 surface created in initialize, onto which titleText and descriptionText draw the
     * selected trophy's name and description on page 4.
     */
    private BitmapLayer titleSprite = new BitmapLayer();
    /**
     * One 256x32 name label per profile slot, stacked 41 pixels apart; refreshSlots points
     * slotText at each one in turn.
     */
    private BitmapLayer[] slotSprites = new BitmapLayer[] { new BitmapLayer(), new BitmapLayer(), new BitmapLayer(),new BitmapLayer(), new BitmapLayer() };
    private TextPainter descriptionText = null;
    private TextPainter titleText = null;
    private TextPainter slotText = null;
    /**
     * The slot index, 0 to 4, picked by a slot button and kept until the confirming dialog's
     * result arrives as a type 7 event.
     */
    private int selectedSlot = 0;

    /**
     * Set when the slot page was opened through button 17, so that a confirmed profile then starts
     * with playCurrentSlotMode instead of playProfile.
     */
    private boolean resumeAfterDialog = false;
    /**
     * skipThemeOnResume clears this so the next default resume skips the menu theme once; onResume
     * then sets it back to true.
     */
    boolean themePending = true;

    /**
     * Removes the slot's save and reruns animateSlotsIn, so the emptied slot's label shows "..."
     * and its delete button is no longer enabled.
     */
    private void deleteProfile(int index)
    {
        String text = "Profile " + index + " about to be deleted!";

        app.game.GameState.saveData.deleteSlot(index);

        animateSlotsIn();
    }

    private void playProfile(int index)
    {
        String text = "Profile " + index + " about to be played!";

        app.game.GameState.resourceManager.playSlot(index);
    }

    private void showPage(int page)
    {
        // The page is stored first so that the switch below, and later calls such as flushQueue
        // and navigateBack, all see the new page.
        saveData.page = page;
        // Every layout starts from setAllVisible(false). The five slot labels are then made
        // visible on every page, although flushQueue renders them only on page 2, and the title
        // surface is hidden everywhere but page 4. Pages 0 and 3 fall to default and keep only
        // this base state.
        setAllVisible(false);

        for (int i = 0; i < 5; i++)
        {
            GameState.sprites.visible[slotSprites[i].getSpriteId()] = true;
        }

        GameState.sprites.visible[titleSprite.getSpriteId()] = false;

        switch (saveData.page)
        {
        default:
            break;
        case 1:
            setFlag(0x01, true);

            setSpriteEnabled(0x02, true);
            setSpriteEnabled(0x04, true);
            setSpriteEnabled(0x01, true);

            setSpriteEnabled(0x00, false);

            setSpriteEnabled(19, true);
            setSpriteEnabled(3, true);

            setFlag(0x08, true);
            setFlag(0x07, true);
            setFlag(0x04, true);
            setFlag(0x02, false);

            setFlag(35, true);
            setFlag(9, true);

            setFlag(36, true);

            break;
        // Enables the select buttons 11-15, the delete buttons 6-10 and button 5. refreshSlots
        // later disables the delete button of each empty slot.
        case 2:
            setFlag(0x00, true);

            for (int i = 0; i < 5; i++)
            {
                setSpriteEnabled(i + 11, true);
                setSpriteEnabled(i + 6, true);
            }

            setSpriteEnabled(5, true);

            setSpriteEnabled(20, false);

            break;
        // Turns on all three sprite flags for every trophy; showScores then clears 13+i and 19+i
        // for trophies that are not yet earned.
        case 4:
            setFlag(10, true);
            setFlag(11, true);
            setFlag(12, true);

            setFlag(31, true);
            setFlag(32, true);

            GameState.sprites.visible[titleSprite.getSpriteId()] = true;

            for (int i = 0; i < 6; i++)
            {
                if ((levelFlags[i] & 0x3F) != 0)
                {
                    setFlag(13 + i, true);
                    setFlag(19 + i, true);
                    setFlag(25 + i, true);
                }
            }

            setSpriteEnabled(16, true);
            setSpriteEnabled(17, true);
            setSpriteEnabled(18, true);

            setFlag(33, false);
            setFlag(34, false);

            // texts 0 to 2 show the totals that showScores fills in; texts[3], the bonus label,
            // stays off until a trophy is tapped.
            texts[0].enabled = true;
            texts[1].enabled = true;
            texts[2].enabled = true;
            texts[3].enabled = false;
            break;
        }
    }

    /**
     * Shows the trophy whose title is string id index and whose description is index+1, or clears
     * the panel when index is -1. Flags 31 and 32 swap between the filled and the empty panel, 33
     * and 34 pick one of two badge sprites, and texts[3] shows the bonus percent. Example: index
     * 20 reads strings 20 and 21, formats 21 with total_goldeggs, sets flag 34 and shows "+10%".
     * Any other index leaves the badge and bonus off and redraws the current text.
     */
    private void showResult(int index)
    {
        // The badge flags and bonus label are reset first, so each case turns on only its own.
        setFlag(33, false);
        setFlag(34, false);

        texts[3].enabled = false;

        // -1 is the silent reset sent before every hit test, so only a real selection plays the
        // button sound.
        if (index != -1)
        {
            app.game.GameState.audio.playSound(R.raw.btn_press);
        }

        switch (index)
        {
        default:
            break;
        case (-1):
            setFlag(32, true);
            setFlag(31, false);

            titleText.setText("");
            descriptionText.setText("");
            break;
        case (16):
            setFlag(32, false);
            setFlag(31, true);

            titleText.setText(app.game.GameState.strings.getString(index));
            descriptionText.setText(app.game.GameState.strings.getString(index + 1));

            setFlag(34, true);

            texts[3].enabled = true;
            texts[3].setText("+5%");

            break;
        case (18):
            setFlag(32, false);
            setFlag(31, true);

            // text is declared in this case and reused by cases 20, 24 and 26. A switch body is
            // one scope, so this compiles, but wrapping this case in braces or moving it after
            // those cases stops them compiling.
            String text = String.format(app.game.GameState.strings.getString(index + 1), app.game.GameState.saveData.getProfile().total_eggs);
            titleText.setText(app.game.GameState.strings.getString(index));

            descriptionText.setText(text);

            setFlag(33, true);

            texts[3].enabled = true;
            texts[3].setText("+5%");

            break;
        case (20):
            setFlag(32, false);
            setFlag(31, true);

            text = String.format(app.game.GameState.strings.getString(index + 1), app.game.GameState.saveData.getProfile().total_goldeggs);
            titleText.setText(app.game.GameState.strings.getString(index));
            descriptionText.setText(text);

            setFlag(34, true);

            texts[3].enabled = true;
            texts[3].setText("+10%");

            break;
        case (22):
            setFlag(32, false);
            setFlag(31, true);

            titleText.setText(app.game.GameState.strings.getString(index));
            descriptionText.setText(app.game.GameState.strings.getString(index + 1));

            setFlag(33, true);

            texts[3].enabled = true;
            texts[3].setText("+5%");

            break;
        case (24):
            setFlag(32, false);
            setFlag(31, true);

            text = String.format(app.game.GameState.strings.getString(index + 1), app.game.GameState.saveData.getProfile().total_coon);
            titleText.setText(app.game.GameState.strings.getString(index));

            descriptionText.setText(text);

            setFlag(33, true);

            texts[3].enabled = true;
            texts[3].setText("+10%");

            break;
        case (26):
            setFlag(32, false);
            setFlag(31, true);
            text = String.format(app.game.GameState.strings.getString(index + 1), app.game.GameState.saveData.getProfile().total_rooster);
            titleText.setText(app.game.GameState.strings.getString(index));

            descriptionText.setText(text);

            setFlag(34, true);
            texts[3].enabled = true;
            texts[3].setText("+5%");

            break;
        }

        // Clear, draw and upload run in that order, so the title surface starts blank and the
        // upload carries the fully redrawn bitmap.
        titleSprite.clear();

        titleText.draw();
        descriptionText.draw();

        titleSprite.upload();
    }

    /**
     * Redraws the five slot labels and shrinks their buttons to scale zero, ready for
     * animateSlotsIn. For each slot, delete button 6+i is disabled first and re-enabled only when
     * the slot exists and its profile loads, so a slot that fails to load looks empty. The current
     * slot's name is drawn in red, the others in white, and empty slots show "...".
     */
    private void refreshSlots()
    {
        for (int i = 0; i < 5; i++)
        {
            int index = 6 + i;
            setSpriteEnabled(index, false);

            DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();

            if (app.game.GameState.saveData.slotExists(i) && app.game.GameState.saveData.loadSlotProfile(i, profile))
            {
                String unequal = profile.name;

                if (i == app.game.GameState.saveData.getSaveData().currentSlot)
                {
                    slotText.setDefaultColor(Color.RED);
                }
                else
                {
                    slotText.setDefaultColor(Color.WHITE);
                }

                slotText.setText(unequal);
                // slotText is one painter shared by all slots, so its colour and surface must be
                // set before every draw, followed by clear, draw and upload in that order.
                slotText.setSurface(slotSprites[i]);
                slotSprites[i].clear();
                slotText.draw();
                slotSprites[i].upload();

                setSpriteEnabled(index, true);
            }
            else
            {
                slotText.setDefaultColor(Color.WHITE);
                slotText.setText("...");
                slotText.setSurface(slotSprites[i]);
                slotSprites[i].clear();
                slotText.draw();
                slotSprites[i].upload();
            }

            // Both buttons start invisible at scale zero and animateSlotsIn grows them back, which
            // is why refreshSlots must run before it animates.
            scaleButton(i + 11, 0.0f, 0.0f);
            scaleButton(i + 6, 0.0f, 0.0f);
        }
    }

    /**
     * Rebuilds the slot page and pops it in. The labels hide, refreshSlots redraws them, and
     * button 5 fades from alpha 0 to 1 over 0.5 s. Slot i then grows to scale 1.2 at 0.3 + 0.1·i
     * s, settles to 1.0 0.3 s later, and shows its label at 0.9 + 0.1·i s. Example: slot 4 pops at
     * 0.7 s, settles at 1.0 s and shows its label at 1.3 s, the same moment the buttons are
     * re-enabled.
     */
    private void animateSlotsIn()
    {
        for (int i = 0; i < 5; i++)
        {
            GameState.sprites.visible[slotSprites[i].getSpriteId()] = false;
        }

        refreshSlots();

        colorButton(5, 1.0f, 1.0f, 1.0f, 0.0f);
        colorButton(5, 1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 2);

        for (int i = 0; i < 5; i++)
        {
            ActionScheduler scheduler = app.game.GameState.scheduler;

            // isSpriteEnabled(6+i) reads the state refreshSlots just set. Empty slots animate only
            // their select button and play the menu_btn sound; filled slots animate the select and
            // delete buttons together, without the sound.
            if (!isSpriteEnabled(6 + i))
            {
                // A fresh final copy of i is needed because an anonymous Runnable can capture only
                // final or effectively final locals.
                final int slot = i;
                scheduler.schedule(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        app.game.GameState.audio.playSound(R.raw.menu_btn);
                        scaleButton(slot + 11, 1.2f, 1.2f, 0.3f, 2);
                    }
                }, 0.3f + i * 0.1f);

                scheduler.schedule(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scaleButton(slot + 11, 1.0f, 1.0f, 0.3f, 2);
                    }
                }, 0.3f + i * 0.1f + 0.3f);
            } else {
                final int slot = i;
                scheduler.schedule(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scaleButton(slot + 11, 1.2f, 1.2f, 0.3f, 2);
                        scaleButton(slot + 6, 1.2f, 1.2f, 0.3f, 2);
                    }
                }, 0.3f + i * 0.1f);



                scheduler.schedule(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scaleButton(slot + 11, 1.0f, 1.0f, 0.3f, 2);
                        scaleButton(slot + 6, 1.0f, 1.0f, 0.3f, 2);
                    }
                }, 0.3f + i * 0.1f + 0.3f);
            }

            final int slot = i;
            scheduler.schedule(this, new Runnable()
            {
                @Override
                public void run()
                {
                    GameState.sprites.visible[slotSprites[slot].getSpriteId()] = true;
                }
            }, 0.3f + i * 0.1f + 0.6f);
        }

        app.game.GameState.scheduler.schedule(this, new Runnable()
        {
            @Override
            public void run()
            {
                MenuLevel.this.setButtonsEnabled(true);
            }
        }, 1.3f);
    }

    /**
     * The sprite ids that fadeOutPageOne shrinks away; the first entry differs from pageOneIds,
     * which holds 35 in that position.
     */
    private static int[] appearIds = new int[] { 0x02, 0x07, 0x08, 0x09, 0x04 };
    /**
     * The sprite ids that showMainMenu grows in, one every 0.1 s.
     */
    private static int[] pageOneIds = new int[] { 35, 0x07, 0x08, 0x09, 0x04 };

    /**
     * Leaves the main page, and does nothing unless page 1 is showing. It hides the six toggle
     * sprites 21-26 at once, disables the buttons, and shrinks and fades each appearIds sprite to
     * zero over 0.3 s, starting one every 0.1 s, so the last one finishes at 0.7 s.
     */
    public void fadeOutPageOne()
    {
        if (saveData.page != 1)
        {
            return;
        }

        setSpriteEnabled(21, false);
        setSpriteEnabled(22, false);
        setSpriteEnabled(23, false);
        setSpriteEnabled(24, false);
        setSpriteEnabled(26, false);
        setSpriteEnabled(25, false);

        setButtonsEnabled(false);

        for (int i = 0; i < 5; i++)
        {
            final int id = appearIds[i];
            app.game.GameState.scheduler.schedule(this, new Runnable()
            {
                @Override
                public void run()
                {
                    app.game.GameState.audio.playSound(R.raw.menu_btn_appear);
                    scaleSprite(id, 0.0f, 0.0f, 0.3f, 2);
                    colorSprite(id, 1.0f, 1.0f, 1.0f, 0.0f, 0.3f, 2);
                }
            }, i * 0.1f);
        }
    }

    /**
     * The reverse of animateSlotsIn. The labels hide at once, button 5 fades out over 0.3 s, and
     * slot i shrinks over 0.4 s starting at 0.7 − 0.1·i s, so slot 4 goes first at 0.3 s and slot
     * 0 finishes last at 1.1 s. Whether the delete button shrinks too depends on whether sprite
     * 6+i is currently visible.
     */
    public void fadeOutSlots()
    {
        for (int i = 0; i < 5; i++)
        {
            GameState.sprites.visible[slotSprites[i].getSpriteId()] = false;
        }

        colorButton(5, 1.0f, 1.0f, 1.0f, 0.0f, 0.3f);

        for (int i = 0; i < 5; i++)
        {
            if (!GameState.sprites.visible[sprites[6 + i].getId()])
            {
                final int slot = i;
                app.game.GameState.scheduler.schedule(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scaleButton(slot + 11, 0.0f, 0.0f, 0.4f, 2);
                    }
                }, 0.7f - i * 0.1f);
            } else {
                final int slot = i;
                app.game.GameState.scheduler.schedule(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scaleButton(slot + 11, 0.0f, 0.0f, 0.4f, 2);
                        scaleButton(slot + 6, 0.0f, 0.0f, 0.4f, 2);
                    }
                }, 0.7f - i * 0.1f);
            }
        }
    }

    /**
     * Restores the current page's layout, then continues according to
     * app.game.GameState.lastState: 1 reopens the scores, 2 reopens the slot page, and anything
     * else returns to the main menu and plays the theme unless skipThemeOnResume was called.
     * lastState is reset to 0 afterwards, so a later resume takes the default path.
     */
    public void onResume()
    {
        showPage(saveData.page);

        switch (app.game.GameState.lastState)
        {
        default:
            navigateBack();

            if (themePending)
            {
                app.game.GameState.audio.playSound(R.raw.menu_theme);
            }
            else
            {
                themePending = true;
            }

            break;
        case 1:
            showScores();
            break;
        case 2:
            showSubPage();
            break;
        }

        app.game.GameState.lastState = 0;
    }

    /**
     * Makes the next onResume lay out page 1, and makes navigateBack call showMainMenu directly.
     */
    public void resetPage()
    {
        saveData.page = 1;
    }

    /**
     * Returns to the main page with the buttons disabled. From page 0 the main menu appears after
     * 1.0 s, and from page 1 it appears at once. From page 2 the slots fade out and page 1 follows
     * after 1.2 s, just after the last slot finishes shrinking at 1.1 s. Pages 3 and 4 run their
     * hooks and switch with no delay.
     */
    public void navigateBack()
    {
        setButtonsEnabled(false);

        if (saveData.page != 0)
        {
            float delay = 1.2f;

            if (saveData.page == 2)
            {
                fadeOutSlots();
            }

            if (saveData.page == 3)
            {
                clearQueue();
                delay = 0.0f;
            }

            if (saveData.page == 4)
            {
                onScorePageShown();
                delay = 0.0f;
            }

            if (saveData.page != 1)
            {
                runAfterShow(1, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MenuLevel.this.showMainMenu();
                    }
                }, delay);
            } else {
                showMainMenu();
            }
        }
        else {
            app.game.GameState.scheduler.schedule(this, new Runnable()
            {
                @Override
                public void run()
                {
                    MenuLevel.this.showMainMenu();
                }
            }, 1.0f);
        }
    }

    /**
     * Shows page 1 and animates the pageOneIds sprites in. All five start at scale and alpha zero;
     * from 0.2 s, one sprite every 0.1 s grows to 1.2 while fading in over 0.3 s, then settles to
     * 1.0 0.35 s later. Example: the fifth sprite pops at 0.6 s and starts settling at 0.95 s. The
     * buttons come back at 1.1 s.
     */
    public void showMainMenu()
    {
        final int[] ids = pageOneIds;

        showPage(1);

        for (int i = 0; i < 5; i++)
        {
            scaleSprite(ids[i], 0.0f, 0.0f);
            colorSprite(ids[i], 1.0f, 1.0f, 1.0f, 0.0f);
        }

        setButtonsEnabled(false);

        app.game.GameState.scheduler.schedule(this, new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < 5; i++)
                {
                    final int id = ids[i];

                    app.game.GameState.scheduler.schedule(MenuLevel.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            app.game.GameState.audio.playSound(R.raw.menu_btn_appear);
                            scaleSprite(id, 1.2f, 1.2f, 0.3f, 2);
                            colorSprite(id, 1.0f, 1.0f, 1.0f, 1.0f, 0.3f, 2);
                        }
                    }, i * 0.1f);

                    app.game.GameState.scheduler.schedule(MenuLevel.this, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scaleSprite(id, 1.0f, 1.0f, 0.3f, 2);
                        }
                    }, i * 0.1f + 0.35f);
                }
            }
        }, 0.2f);

        // Exactly one sprite of each toggle pair is enabled: 21 while sound is on and 22 while
        // muted, and 26 when Lang is not 2 and 25 when it is. 23 and 24 follow HDOn only when
        // chooseQuality returns 4; otherwise both stay hidden.
        setSpriteEnabled(21, !app.game.GameState.audio.isMuted());
        setSpriteEnabled(22, app.game.GameState.audio.isMuted());

        int quality = app.game.GameState.chooseQuality(GameState.designWidth);

        if (quality == 4)
        {
            setSpriteEnabled(23, app.game.GameState.saveData.getSaveData().HDOn);
            setSpriteEnabled(24, !app.game.GameState.saveData.getSaveData().HDOn);
        }
        else {
            setSpriteEnabled(23, false);
            setSpriteEnabled(24, false);
        }

        setSpriteEnabled(26, app.game.GameState.saveData.getSaveData().Lang != 2);
        setSpriteEnabled(25, app.game.GameState.saveData.getSaveData().Lang == 2);

        app.game.GameState.scheduler.schedule(this, new Runnable()
        {
            @Override
            public void run()
            {
                MenuLevel.this.setButtonsEnabled(true);
            }
        }, 1.1f);
    }

    /**
     * Opens the slot page from page 1 or page 4, with the buttons disabled. After 1.0 s, which
     * gives fadeOutPageOne's last sprite time to finish at 0.7 s, page 2 is laid out and
     * animateSlotsIn runs; animateSlotsIn re-enables the buttons when it ends.
     */
    public void showSubPage()
    {
        setButtonsEnabled(false);

        if (saveData.page == 1)
        {
            fadeOutPageOne();
        }

        if (saveData.page == 4)
        {
            onScorePageShown();
        }

        runAfterShow(2, new Runnable()
        {
            @Override
            public void run()
            {
                MenuLevel.this.animateSlotsIn();
            }
        }, 1.0f);
    }

    /**
     * Fills the shared info box with strings 186 and 187 at a fixed rectangle; one of
     * handleDebugKey's keys calls this.
     */
    public void showMessageBox()
    {
        InfoScene.instance.reloadLabels(app.game.GameState.strings.getString(186), app.game.GameState.strings.getString(187));
        InfoScene.instance.layout(112.0f, 40.0f, 256.0f, 240.0f);
    }

    /**
     * Opens page 4 with the totals and trophies. showPage(4) turns every trophy flag on; the loop
     * below keeps 13+i and 19+i only for trophies whose bit is set in profile.trophy, while 25+i
     * is set either way. Example: with trophy equal to 0x04, only i = 2 keeps flags 15 and 21,
     * which move to buttonPoints[2] (390,18) and buttonPoints[8] (393,25), and flag 27 moves to
     * buttonPoints[14] (394,112).
     */
    public void showScores()
    {
        showPage(4);
        texts[2].setPivot(0.0f, 22.0f);
        texts[2].setText("" + app.game.GameState.saveData.getProfile().total_score);

        texts[0].setPivot(0.0f, 22.0f);
        texts[0].setText("" + app.game.GameState.saveData.getProfile().total_eggs);

        texts[1].setPivot(0.0f, 22.0f);
        texts[1].setText("" + app.game.GameState.saveData.getProfile().total_goldeggs);

        Ggen.instance.applyTrophyBonuses();

        for (int i = 0; i < 6; i++)
        {
            if (((levelFlags[i] & 0x3F) != 0) && (((app.game.GameState.saveData.getProfile().trophy & levelFlags[i])) != 0))
            {
                setFlag(13 + i, true);
                setFlag(19 + i, true);
                setFlag(25 + i, true);
            }
            else {
                setFlag(13 + i, false);
                setFlag(19 + i, false);

                if ((levelFlags[i] & 0x3F) != 0)
                {
                    setFlag(25 + i, true);
                }
            }
        }

        for (int i = 0; i < 6; i++)
        {
            if ((levelFlags[i] & 0x3F) != 0)
            {
                moveSprite(13 + i, buttonPoints[i].x, buttonPoints[i].y);
                moveSprite(19 + i, buttonPoints[6 + i].x, buttonPoints[6 + i].y);
                moveSprite(25 + i, buttonPoints[12 + i].x, buttonPoints[12 + i].y);
            }
        }
    }

    public void skipThemeOnResume()
    {
        themePending = false;
    }

    /**
     * Empty hook: navigateBack calls it when leaving page 3.
     */
    public void clearQueue() { }

    /**
     * Empty hook: navigateBack and showSubPage call it when leaving page 4.
     */
    public void onScorePageShown() { }

    /**
     * Empty hook: runs after the type 7 results 13 and 14.
     */
    public void onSettingsChanged() { }

    /**
     * Loads the texture, creates the title and slot surfaces at fixed positions, and builds three
     * text painters with the font path filtered for the current language. Example: slot i sits at
     * x 46, y 77 + 41·i, so slot 4 is at y 241.
     */
    @Override
    public void initialize()
    {
        GameState.textures.load("img/cardinal/anim2.png", false);

        titleSprite.create(256, 64, true);
        GameState.sprites.posX[titleSprite.getSpriteId()] = 220.0f;
        GameState.sprites.posY[titleSprite.getSpriteId()] = 254.0f;
        GameState.sprites.refresh(titleSprite.getSpriteId());

        for (int i = 0; i < 5; i++)
        {
            slotSprites[i].create(256, 32, true);
            GameState.sprites.posX[slotSprites[i].getSpriteId()] = 46.0f;
            GameState.sprites.posY[slotSprites[i].getSpriteId()] = 77 + i * 41;
            GameState.sprites.refresh(slotSprites[i].getSpriteId());
        }

        String typeface = app.game.GameState.strings.filterForLanguage("fonts/coopbla.ttf");

        descriptionText = new TextPainter();
        descriptionText.loadFont(typeface, app.game.GameState.mainActivity.getAssets());
        descriptionText.setOutline(-1610612736, 2, 1.0f);
        descriptionText.setDefaultColor(-1);
        descriptionText.setTextScale(12.0f);
        // Centre alignment makes offsetX the horizontal centre of the text. The title and
        // description share offsetX 155 on the 256-wide title surface, with the title at y 21
        // above the description at y 38.
        descriptionText.getPaint().setTextAlign(Paint.Align.CENTER);
        descriptionText.setSurface(titleSprite);
        descriptionText.offsetX = 155;
        descriptionText.offsetY = 38;

        titleText = new TextPainter();
        titleText.loadFont(typeface, app.game.GameState.mainActivity.getAssets());
        titleText.setOutline(-1610612736, 2, 1.0f);
        titleText.setDefaultColor(-1024);
        titleText.setTextScale(15.0f);
        titleText.getPaint().setTextAlign(Paint.Align.CENTER);
        titleText.setSurface(titleSprite);
        titleText.offsetX = 155;
        titleText.offsetY = 21;

        slotText = new TextPainter();
        slotText.loadFont(typeface, app.game.GameState.mainActivity.getAssets());
        slotText.setOutline(-1610612736, 2, 1.0f);
        slotText.setDefaultColor(-1);
        slotText.setTextScale(15.0f);
        slotText.getPaint().setTextAlign(Paint.Align.CENTER);
        // Slot 0 is only a starting surface, since refreshSlots points slotText at each slot in
        // turn. offsetX 128 is half the 256-pixel slot width, so names are centred.
        slotText.setSurface(slotSprites[0]);
        slotText.offsetX = 128;
        slotText.offsetY = 23;
    }

    /**
     * Renders the base sprites first, then the slot labels (only on page 2), then the title
     * surface on every page (its visibility set by showPage), and finally the info box, after all
     * the menu's own sprites.
     */
    @Override
    public void flushQueue()
    {
        super.flushQueue();

        if (saveData.page == 2)
        {
            for (int i = 0; i < 5; i++)
            {
                GameState.sprites.render(slotSprites[i].getSpriteId());
            }
        }

        GameState.sprites.render(titleSprite.getSpriteId());

        InfoScene.instance.flushQueue();
    }

    /**
     * Eighteen trophy positions in three rows of six. showScores reads entry i for flag 13+i,
     * entry 6+i for flag 19+i and entry 12+i for flag 25+i.
     */
    private static final Point[] buttonPoints;
    static
    {
        // only the last layout is used
        Point[] defaultPoints = new Point[] {
            new Point(310, 140), new Point(265, 14), new Point(355, 14),
            new Point(390, 130), new Point(230, 130),new Point(66, 18),
            new Point(311, 142), new Point(270, 15), new Point(358, 21),
            new Point(397, 135), new Point(233, 135),new Point(70, 24),
            new Point(304, 234), new Point(259, 108), new Point(359, 108),
            new Point(393, 224), new Point(219, 224),new Point(70, 5)
        };
        Point[] widePoints = new Point[] {
            new Point(310, 135), new Point(226, 72), new Point(394, 72),
            new Point(310, 10), new Point(99, 30),new Point(40, 31),
            new Point(311, 137), new Point(231, 73), new Point(397, 79),
            new Point(317, 15), new Point(102, 35),new Point(44, 37),
            new Point(304, 229), new Point(220, 166), new Point(398, 166),
            new Point(313, 104), new Point(37, 24),new Point(44, 11)
        };
        buttonPoints = new Point[] {
            new Point(310, 140), new Point(230, 18), new Point(390, 18),
            new Point(390, 130), new Point(230, 130),new Point(310, 8),
            new Point(311, 142), new Point(235, 19), new Point(393, 25),
            new Point(397, 135), new Point(233, 135),new Point(314, 14),
            new Point(304, 234), new Point(223, 112), new Point(394, 112),
            new Point(393, 224), new Point(219, 224),new Point(310, 102)
        };
    }

    /**
     * Releases the base scene, force-dismisses the shared info box, and frees every surface made
     * in initialize.
     */
    @Override
    public void release()
    {
        super.release();
        InfoScene.instance.tryDismiss(true);
        titleSprite.release();

        for (int i = 0; i < 5; i++)
        {
            slotSprites[i].release();
        }
    }

    /**
     * Tries to claim the slot under the given name. On failure the buttons are disabled and a
     * name-exists dialog opens with code 9, whose type 7 result re-enables them; the caller gets
     * false and does not play.
     */
    private boolean createProfile(int slot, String name)
    {
        String text = "Profile " + slot + " about to be created!";

        if (app.game.GameState.saveData.claimSlot(slot, name))
        {
            return true;
        }

        setButtonsEnabled(false);

        ByteCodec.showDialog(LocaleStrings.getString("profile.with.this.name.already.exists"), 9);
        return false;
    }

    /**
     * Active only while the game is running, and only for type 2 events. The listed keys set one
     * trophy bit, set total_score to a fixed value, open the message box, or play ad unit 1. Every
     * listed key, the last two included, leaves modifyed true and saves the current slot; unlisted
     * keys save nothing.
     */
    private void handleDebugKey(GameLoop.InputEvent event)
    {

        if (!app.game.GameState.running)
        {
            return;
        }

        if (event.type == 2)
        {
            DataHolder.SaveDataProfile profile = app.game.GameState.saveData.getProfile();
            boolean modifyed = true;

            switch (event.value)
            {
            case 29:
                profile.trophy |= 0x01;
                break;
            case 47:
                profile.trophy |= 0x02;
                break;
            case 32:
                profile.trophy |= 0x04;
                break;
            case 34:
                profile.trophy |= 0x08;
                break;
            case 35:
                profile.trophy |= 0x10;
                break;
            case 36:
                profile.trophy |= 0x20;
                break;
            case 45:
                profile.total_score = 100;
                break;
            case 51:
                profile.total_score = 500;
                break;
            case 33:
                profile.total_score = 1000;
                break;
            case 52:
                showMessageBox();
                break;
            case 53:
                AdCache.getInstance().playUnit(1);
                break;
            default:
                modifyed = false;
                break;
            }

            if (modifyed)
            {
                app.game.GameState.saveData.saveSlot(app.game.GameState.saveData.getSaveData().currentSlot);
            }
        }
    }

    /**
     * Returns true only when saveData reports dirty after the type 7 slot-change call, and in that
     * case touches, buttons, dialog results and keys are all skipped. Otherwise every branch is
     * tested in turn, since one event's value is checked against many ids, and the method returns
     * false.
     */
    @Override
    public boolean handleEvent(GameLoop.InputEvent event)
    {
        if (event.type == 7)
        {
            // Every type 7 event reaches onSlotChange first, before the dirty check can stop
            // further handling.
            app.game.GameState.saveData.onSlotChange(event.value);
        }

        if (app.game.GameState.saveData.isDirty())
        {
            return true;
        }

        // A touch on page 4 first clears the panel, then tests the six trophy hit areas
        // spriteIds[19] to spriteIds[24] in order, so the last area that contains the point
        // decides what is shown. Example: a touch inside spriteIds[21] calls showResult(20).
        if (event.type == 4)
        {
            if (InfoScene.instance.isVisible())
            {
                InfoScene.instance.tryDismiss(false);
            }

            if (saveData.page == 4)
            {
                showResult(-1);

                if (GameState.sprites.containsPoint(spriteIds[19], event.value, event.extra))
                {
                    showResult(16);
                }

                if (GameState.sprites.containsPoint(spriteIds[20], event.value, event.extra))
                {
                    showResult(18);
                }

                if (GameState.sprites.containsPoint(spriteIds[21], event.value, event.extra))
                {
                    showResult(20);
                }

                if (GameState.sprites.containsPoint(spriteIds[22], event.value, event.extra))
                {
                    showResult(22);
                }

                if (GameState.sprites.containsPoint(spriteIds[23], event.value, event.extra))
                {
                    showResult(24);
                }

                if (GameState.sprites.containsPoint(spriteIds[24], event.value, event.extra))
                {
                    showResult(26);
                }
            }
        }

        // Button ids: 23/24 and 25/26 ask to confirm a restart (codes 17/18 and 15/16), 21/22 mute
        // or unmute and save, 4 asks to exit, 16 and 17 play, 2 shows the scores, 3 opens the
        // slots, 5 and 18 go back, 6-10 delete a slot and 11-15 select one.
        if (event.type == 8)
        {
            app.game.GameState.audio.playSound(R.raw.btn_press);

            // The HD buttons respond only when chooseQuality returns 4, the same case in which
            // showMainMenu shows them.
            if ((event.value == 24) && (app.game.GameState.chooseQuality(GameState.designWidth)) == 4)
            {
                if ((app.game.GameState.saveData != null))
                {
                    setButtonsEnabled(false);
                    ByteCodec.showDialog(LocaleStrings.getString("please.restart.application.to.apply.settings.hd"), 17, 18);
                }
            }

            if ((event.value == 23) && (app.game.GameState.chooseQuality(GameState.designWidth)) == 4)
            {
                if ((app.game.GameState.saveData != null))
                {
                    setButtonsEnabled(false);
                    ByteCodec.showDialog(LocaleStrings.getString("please.restart.application.to.apply.settings.nohd"), 17, 18);
                }
            }

            if ((event.value == 25))
            {
                if (app.game.GameState.saveData != null)
                {
                    setButtonsEnabled(false);
                    ByteCodec.showDialog(LocaleStrings.getString("please.restart.application.to.apply.settings.lang.eng"), 15, 16);
                }
            }

            if ((event.value == 26))
            {
                if (app.game.GameState.saveData != null)
                {
                    setButtonsEnabled(false);
                    ByteCodec.showDialog(LocaleStrings.getString("please.restart.application.to.apply.settings.lang.rus"), 15, 16);
                }
            }

            if (event.value == 21)
            {
                if (app.game.GameState.audio != null)
                {
                    app.game.GameState.audio.setMuted(true);
                }

                // Both toggle sprites are recomputed from isMuted so that exactly one stays
                // enabled, and saveMain stores the choice.
                setSpriteEnabled(21, !app.game.GameState.audio.isMuted());
                setSpriteEnabled(22, app.game.GameState.audio.isMuted());

                if (app.game.GameState.saveData != null)
                {
                    app.game.GameState.saveData.saveMain();
                }
            }

            if (event.value == 22)
            {
                if (app.game.GameState.audio != null)
                {
                    app.game.GameState.audio.setMuted(false);
                }

                setSpriteEnabled(21, !app.game.GameState.audio.isMuted());
                setSpriteEnabled(22, app.game.GameState.audio.isMuted());

                if (app.game.GameState.saveData != null)
                {
                    app.game.GameState.saveData.saveMain();
                }
            }

            if (event.value == 4)
            {
                // Exit confirmation: result 1 saves and exits, and result 2 re-enables the
                // buttons.
                ByteCodec.showDialog(app.game.GameState.strings.getString(185), 1, 2);
                setButtonsEnabled(false);
            }

            // Plays the current slot directly when its index is between 0 and 6 and its profile
            // loads; a failed load resets currentSlot to -1. With no playable slot, the slot page
            // opens so the player can pick one, with resumeAfterDialog cleared so the normal play
            // path is taken.
            if (event.value == 16)
            {
                boolean playedDirect = false;

                if ((app.game.GameState.saveData.getSaveData().currentSlot >= 0) && (app.game.GameState.saveData.getSaveData().currentSlot < 7))
                {
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();

                    if (app.game.GameState.saveData.loadSlotProfile(app.game.GameState.saveData.getSaveData().currentSlot, profile))
                    {
                        app.game.GameState.resourceManager.playCurrentSlot();
                        playedDirect = true;
                    } else {
                        app.game.GameState.saveData.getSaveData().currentSlot = -1;
                    }
                }

                if (!playedDirect)
                {
                    resumeAfterDialog = false;
                    showSubPage();
                }
            }

            // Mode play needs bit 0x4 of farm_progress; without it, the info box shows strings 41
            // and 42 instead. Otherwise it follows button 16's path, but calls playCurrentSlotMode
            // and sets resumeAfterDialog.
            if (event.value == 17)
            {
                if ((app.game.GameState.saveData.getProfile().farm_progress & 0x4) == 0)
                {
                    InfoScene.instance.reloadLabels(app.game.GameState.strings.getString(41), app.game.GameState.strings.getString(42));
                    InfoScene.instance.layout(117.0f, 16.0f, 247.0f, 143.0f);
                }
                else
                {
                    boolean playedDirect = false;

                    if ((app.game.GameState.saveData.getSaveData().currentSlot >= 0) && (app.game.GameState.saveData.getSaveData().currentSlot < 7))
                    {

                        DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();

                        if (app.game.GameState.saveData.loadSlotProfile(app.game.GameState.saveData.getSaveData().currentSlot, profile))
                        {
                            app.game.GameState.resourceManager.playCurrentSlotMode();
                            playedDirect = true;
                        }
                        else
                        {
                            app.game.GameState.saveData.getSaveData().currentSlot = -1;
                        }
                    }

                    if (!playedDirect)
                    {
                        resumeAfterDialog = true;
                        showSubPage();
                    }
                }
            }

            if (event.value == 3)
            {
                resumeAfterDialog = false;
                showSubPage();
            }

            if (event.value == 19)
            {
                app.game.GameState.loaderTask.show(1);
            }

            if (event.value == 2)
            {
                showScores();
            }

            if (event.value == 0)
            {
                // Opens the page in an external viewer through an ACTION_VIEW intent started from
                // the main activity.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.example/index_ad.php"));
                app.game.GameState.mainActivity.startActivity(myIntent);
            }

            if (event.value == 1)
            {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.example/_egggz/scores.php?t=1"));
                app.game.GameState.mainActivity.startActivity(myIntent);
            }

            if (event.value == 5)
            {
                navigateBack();
            }

            if (event.value == 18)
            {
                navigateBack();
            }

            // For slot i, button 6+i asks to delete it (codes 3/4), and button 11+i either asks to
            // play an existing profile (codes 5/6) or asks for a name for an empty slot (codes
            // 7/8). selectedSlot carries i to the dialog's result.
            for (int i = 0; i < 5; i++)
            {
                if (event.value == 6 + i)
                {
                    selectedSlot = i;
                    setButtonsEnabled(false);

                    ByteCodec.showDialog(LocaleStrings.getString("delete.profile"), 3, 4);
                }

                if (event.value == 11 + i)
                {
                    selectedSlot = i;
                    setButtonsEnabled(false);

                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();

                    if ((app.game.GameState.saveData.slotExists(i)) && (app.game.GameState.saveData.loadSlotProfile(i, profile)))
                    {
                        ByteCodec.showDialog(LocaleStrings.getString("play.with.this.profile"), 5, 6);
                    }
                    else
                    {
                        ByteCodec.showDialog(LocaleStrings.getString("enter.profile.name"), "", 7, 8);
                    }
                }
            }
        }

        // Dialog results, whose values match the codes given to showDialog. Each one resets the
        // timer, and most re-enable the buttons disabled when the dialog opened. 1 exits, 3
        // deletes selectedSlot, 5 plays it, 7 and 12 create a profile from the typed text, and 15
        // and 17 flip the language or HD setting, then save and exit.
        if (event.type == 7)
        {
            app.game.GameState.resetTimer();

            if (event.value == 1)
            {
                ByteCodec.saveAndExit();
            }

            if (event.value == 2)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 3)
            {
                setButtonsEnabled(true);
                deleteProfile(selectedSlot);
            }

            if (event.value == 4)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 5)
            {
                setButtonsEnabled(true);

                // Reached through button 17: the slot is made current and loaded, then mode play
                // starts. The flag is cleared so that a later plain confirmation uses playProfile.
                if (resumeAfterDialog)
                {
                    resumeAfterDialog = false;
                    app.game.GameState.saveData.getSaveData().currentSlot = selectedSlot;
                    app.game.GameState.saveData.loadSlot(selectedSlot, false);
                    app.game.GameState.resourceManager.playCurrentSlotMode();
                }
                else
                {
                    playProfile(selectedSlot);
                }
            }

            if (event.value == 6)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 9)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 12)
            {
                setButtonsEnabled(true);

                if (createProfile(selectedSlot, app.game.GameState.gameEngine.getGameLoop().getText()))
                {
                    playProfile(selectedSlot);
                }
            }

            // Name entry confirmed. An empty name opens an error dialog with code 8; otherwise all
            // five slots are scanned, and any profile with the same name blocks creation. On
            // success the new slot becomes current, is verified if its load succeeds, and
            // animateSlotsIn redraws the slot page.
            if (event.value == 7)
            {
                setButtonsEnabled(true);

                if (app.game.GameState.gameEngine.getGameLoop().getText().length() == 0)
                {
                    setButtonsEnabled(false);

                    ByteCodec.showDialog(LocaleStrings.getString("you.can.t.use.profile.with.empty.name"), 8);
                }
                else

                {
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();

                    boolean unequal = false;

                    // The scan does not stop on a match, and the flag only ever changes from false
                    // to true. Slots whose profile fails to load are skipped.
                    for (int i = 0; i < 5; i++)
                    {
                        if (app.game.GameState.saveData.loadSlotProfile(i, profile) && profile.name.equals(app.game.GameState.gameEngine.getGameLoop().getText()))
                        {
                            unequal = true;
                        }
                    }

                    if (unequal)
                    {
                        setButtonsEnabled(false);

                        ByteCodec.showDialog(LocaleStrings.getString("profile.with.name") + app.game.GameState.gameEngine.getGameLoop().getText() + LocaleStrings.getString("already.exists"), 8);
                    }
                    else if (createProfile(selectedSlot, app.game.GameState.gameEngine.getGameLoop().getText()))
                    {
                        app.game.GameState.saveData.getSaveData().currentSlot = selectedSlot;

                        if (app.game.GameState.saveData.loadSlot(app.game.GameState.saveData.getSaveData().currentSlot, false))
                        {
                            app.game.GameState.saveData.verifySlot();
                        }

                        animateSlotsIn();
                    }
                }
            }

            if (event.value == 8)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 13)
            {
                setButtonsEnabled(true);

                app.game.GameState.gameThread.resetLicenseState();
                onSettingsChanged();
            }

            if (event.value == 14)
            {
                setButtonsEnabled(true);

                onSettingsChanged();
            }

            if (event.value == 18)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 17)
            {
                // HDOn flips and is saved before saveAndExit runs, matching the restart request in
                // the confirmation dialog.
                app.game.GameState.saveData.getSaveData().HDOn = !app.game.GameState.saveData.getSaveData().HDOn;

                app.game.GameState.saveData.saveMain();
                ByteCodec.saveAndExit();
            }

            if (event.value == 16)
            {
                setButtonsEnabled(true);
            }

            if (event.value == 15)
            {
                // Any Lang other than 2 becomes 2, and 2 becomes 1. Example: Lang 1 becomes 2,
                // then the setting is saved and saveAndExit runs.
                app.game.GameState.saveData.getSaveData().Lang = (app.game.GameState.saveData.getSaveData().Lang == 2 ? 1 : 2);
                app.game.GameState.saveData.saveMain();
                ByteCodec.saveAndExit();
            }
        }

        // Keys are handled last, and only when the dirty check has not already returned.
        handleDebugKey(event);

        return false;
    }

    /**
     * Entry point after loading. It lays out and resumes the menu, verifies the slot, resets
     * gameMode to 0 and the ad cache, and after 1.0 s either shows an ad (when isAdReady is true
     * but isAdLoaded is false) or ticks the ad cache.
     */
    @Override
    public void waitForLoad()
    {
        onResume();
        app.game.GameState.saveData.verifySlot();

        app.game.GameState.saveData.getSaveData().gameMode = 0;

        AdCache.getInstance().reset();

        if ((!app.game.GameState.mainActivity.isAdLoaded()) && app.game.GameState.mainActivity.isAdReady())
        {
            app.game.GameState.scheduler.schedule(this, new Runnable()
            {
                @Override
                public void run()
                {
                    app.game.GameState.mainActivity.showAd();
                }
            }, 1.0f);
        }
        else
        {
            app.game.GameState.scheduler.schedule(this, new Runnable()
            {
                @Override
                public void run()
                {
                    AdCache.getInstance().tick();
                }
            }, 1.0f);
        }
    }

    /**
     * Called each frame: passes dt to setAlphaAll and the info box, and calls saveData.onPause and
     * throttle(34) on every frame.
     */
    @Override
    public void onUpdate(float dt)
    {
        setAlphaAll(dt);
        app.game.GameState.saveData.onPause();
        InfoScene.instance.onUpdate(dt);
        app.game.GameState.resourceManager.throttle(34);
    }

    /**
     * Schedules, dt seconds from now, a layout of the given page followed by action, which may be
     * null. navigateBack and showSubPage use it so the new page replaces the old one only after
     * the exit animation has run.
     */
    public void runAfterShow(final int page, final Runnable action, float dt)
    {
        app.game.GameState.scheduler.schedule(this, new Runnable()
        {
            @Override
            public void run()
            {
                MenuLevel.this.showPage(page);

                if (action != null)
                {
                    action.run();
                }
            }
        }, dt);
    }

    /**
     * Serializable holder of the page number. The fixed serialVersionUID of 1 keeps its serialized
     * form compatible for as long as its fields stay the same.
     */
    private static class SaveData implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public int page = 0;
    }
}
