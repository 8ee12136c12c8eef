/*
 * Drives the game's screen flow on top of the shared GameState. startGame registers scenes with
 * the renderer and picks a first screen, and the slot and exit methods load or save slot data
 * before pushing or replacing scenes. The only state held here is the started flag and the
 * throttle timestamp; everything else is read from and written to GameState's saveData, renderer
 * and scheduler. exitLevel, called directly or scheduled 1.5 after the loading scene appears,
 * chooses between resuming the profile's saved view through enterMapView and returning to the
 * menu.
 */
package app.game;

import game.engine.AdCache;
import game.engine.ByteCodec;

public class GameFlow {
    /**
     * Every branch of startGame sets this to true, and it is read only through isStarted.
     */
    private boolean started = false;
    /**
     * Time of the last throttle call in milliseconds. It starts at 0, so on the first call the
     * elapsed time is very large and no sleep happens.
     */
    private long lastFrameTime = 0;

    /**
     * Passes the same font path as both arguments to InfoScene's init; filterForLanguage returns
     * the path unchanged.
     */
    private void loadFonts() {
        String fontName = GameState.strings.filterForLanguage("fonts/coopbla.ttf");
        InfoScene.instance.init(fontName, fontName);
    }

    /**
     * Keeps calls at least delayMs apart by sleeping for the rest of the interval: with delayMs 33
     * and 20 ms since the last call, it sleeps 13 ms. It does not sleep when the elapsed time is
     * zero, negative, or already at least delayMs, and an interrupt ends the sleep early without
     * an error.
     */
    public void throttle(int delayMs) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;
        if (elapsed > 0 && elapsed < delayMs) {
            try {
                Thread.sleep(delayMs - elapsed);
            } catch (InterruptedException ex) {
            }
        }
        // Reads the clock again after sleeping, so the next interval is measured from the end of
        // this call rather than from before the sleep.
        lastFrameTime = System.currentTimeMillis();
    }

    public boolean playSlot(int slot) {
        return tryStartSlot(slot, 0);
    }

    public void showCardinal() {
        GameState.saveData.onPause();
        GameState.saveData.verifySlot();
        showScreen("cardinal");
    }

    public boolean playCurrentSlot() {
        return tryStartSlot(GameState.saveData.getSaveData().currentSlot, 0);
    }

    /**
     * Mode 1 only sets gameMode and shows the cardinal screen; it neither changes currentSlot nor
     * loads the slot.
     */
    public boolean playCurrentSlotMode() {
        return tryStartSlot(GameState.saveData.getSaveData().currentSlot, 1);
    }

    public void showMap() {
        GameState.saveData.verifySlot();
        showScreen("map");
    }

    /**
     * Only slots 0 to 4 are loaded, so a slot of -1 or 7 goes straight to the menu path. A user
     * exit or muted sound loads the slot with false and leaves userExit set; otherwise the slot is
     * loaded with true.
     */
    public void exitLevel() {
        if (GameState.saveData.getSaveData().currentSlot >= 0 && GameState.saveData.getSaveData().currentSlot < 5) {
            if (GameState.saveData.getSaveData().userExit) {
                GameState.saveData.loadSlot(GameState.saveData.getSaveData().currentSlot, false);
            } else if (GameState.soundMuted) {
                GameState.saveData.getSaveData().userExit = true;
                GameState.saveData.loadSlot(GameState.saveData.getSaveData().currentSlot, false);
            } else {
                GameState.saveData.loadSlot(GameState.saveData.getSaveData().currentSlot, true);
            }
        }
        // Resumes the profile's saved view only when there was no user exit, the slot is valid and
        // the view is a real scene name. A muted exit always lands in the menu, because userExit
        // was set just above.
        if (!GameState.saveData.getSaveData().userExit && GameState.saveData.getSaveData().currentSlot >= 0 && GameState.saveData.getSaveData().currentSlot < 5 && GameState.saveData.getProfile().view.length() > 0 && !GameState.saveData.getProfile().view.equals("menu") && !GameState.saveData.getProfile().view.equals("loading")) {
            enterMapView(true);
        } else {
            // Menu path: clears userExit, resets the menu's page and loads its data now, then
            // swaps to the menu scene 2.0 later through the scheduler.
            GameState.saveData.getSaveData().userExit = false;
            ((MenuLevel) GameState.renderer.getLevel("menu")).resetPage();
            GameState.renderer.loadLevelData("menu");
            GameState.scheduler.schedule(this, new Runnable() {
                public void run() {
                    GameState.renderer.replaceScene("menu");
                }
            }, 2.0F);
        }
    }

    /**
     * Queues the news request before any scene is built, then takes one of three start paths; each
     * path sets started.
     */
    public void startGame() {
        GameState.loaderTask = new TrialBanner();
        int code = ByteCodec.fileCode("news_code.dat");
        GameState.gameThread.queueNewsRequest(code, (byte) 0, (byte) 5);
        setup();
        loadFonts();
        if (GameState.exitPending) {
            // This path registers only the cardinal and map scenes and sets a fixed profile: score
            // 1000, level 39, mode 0.
            started = true;
            GameState.saveData.getProfile().total_score = 1000;
            GameState.saveData.getProfile().level = 39;
            GameState.saveData.getSaveData().gameMode = 0;
            GameState.renderer.addScene("cardinal", new CardinalGame());
            GameState.renderer.addScene("map", new MapLevel());
            showScreen("map");
        } else {
            started = true;
            // With network, only the menu scene is registered and shown, with a score of 10000.
            if (GameState.hasNetwork) {
                GameState.saveData.getProfile().total_score = 10000;
                GameState.renderer.addScene("menu", new MenuLevel());
                showScreen("menu");
            } else {
                // Otherwise all four scenes are registered before the loading scene replaces the
                // current one, so exitLevel, run 1.5 later, can reach menu, map or the saved view.
                GameState.renderer.addScene("loading", new SplashScene());
                GameState.renderer.addScene("menu", new MenuLevel());
                GameState.renderer.addScene("cardinal", new CardinalGame());
                GameState.renderer.addScene("map", new MapLevel());
                GameState.renderer.replaceScene("loading");
                GameState.scheduler.schedule(this, new Runnable() {
                    public void run() {
                        exitLevel();
                    }
                }, 1.5F);
            }
        }
    }

    /**
     * Runs the same save steps as resetData, then sets lastState to 1 and pushes the menu on top.
     */
    public void resetToMenu() {
        GameState.saveData.onPause();
        GameState.saveData.verifySlot();
        GameState.lastState = 1;
        showScreen("menu");
    }

    private void setup() {
    }

    public void resetData() {
        GameState.saveData.onPause();
        GameState.saveData.verifySlot();
    }

    /**
     * Every screen change made through here is a push; replacements are made directly on the
     * renderer.
     */
    public void showScreen(String name) {
        GameState.renderer.pushScene(name);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Picks the next scene in one of three ways. With network, it overwrites the profile with
     * level 2, both totals 6500 and slot 0, then pushes map.
     */
    public void enterMapView(boolean waitVideo) {
        if (GameState.hasNetwork) {
            GameState.saveData.getProfile().level = 2;
            GameState.saveData.getProfile().total_score = 6500;
            GameState.saveData.getProfile().total_goldeggs = 6500;
            GameState.saveData.getSaveData().currentSlot = 0;
            showScreen("map");
        } else if (waitVideo && GameState.saveData.getProfile().view.length() > 0 && !GameState.saveData.getProfile().view.equals("menu")) {
            // When asked to wait for video and the profile holds a view other than menu, it
            // requests a video, passing a flag from AdCache's byte for the current level, and
            // opens the saved view.
            AdCache.getInstance().requestVideo(AdCache.getInstance().readByte(GameState.saveData.getProfile().level) == 0);
            // The loading scene is replaced rather than pushed over, while any other scene gets
            // the new one pushed on top; the map branch below follows the same rule.
            if (GameState.renderer.getCurrentLevelName().equals("loading")) {
                GameState.renderer.replaceScene(GameState.saveData.getProfile().view);
            } else {
                GameState.renderer.pushScene(GameState.saveData.getProfile().view);
            }
        } else if (GameState.renderer.getCurrentLevelName().equals("loading")) {
            GameState.renderer.replaceScene("map");
        } else {
            GameState.renderer.pushScene("map");
        }
    }

    /**
     * Returns false when the slot does not exist or its load fails.
     */
    private boolean tryStartSlot(int slot, int mode) {
        if (GameState.saveData.slotExists(slot)) {
            // Mode 1 returns before the slot is made current, so currentSlot keeps its old value.
            if (mode == 1) {
                GameState.saveData.getSaveData().gameMode = mode;
                showScreen("cardinal");
                return true;
            }
            GameState.saveData.getSaveData().currentSlot = slot;
            GameState.saveData.getSaveData().gameMode = mode;
            GameState.saveData.getSaveData().userExit = false;
            // Main save data is written before the slot load, so the chosen slot and mode persist
            // even when loadSlot returns false.
            GameState.saveData.saveMain();
            if (GameState.saveData.loadSlot(GameState.saveData.getSaveData().currentSlot, false)) {
                // Passing false means no video wait, so the saved view is skipped and map opens
                // unless there is network.
                enterMapView(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current slot only for the cardinal, map and menu names; any other name is ignored,
     * and a null name throws.
     */
    public void saveSlot(String name) {
        if (name.equals("cardinal") || name.equals("map") || name.equals("menu")) {
            GameState.saveData.saveSlot(GameState.saveData.getSaveData().currentSlot);
        }
    }
}
