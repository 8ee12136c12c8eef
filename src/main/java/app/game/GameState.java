/*
 * Holds the app's process-wide state in static fields, along with the lifecycle calls that act on
 * it. setup resets the fields for a new activity and builds the locale strings and the shared
 * singletons. The setters then store the engine, renderer, audio, scheduler, save data and flow
 * objects as each is built. pauseGame, resumeGame, exitGame and stopThread drive the game loop and
 * the worker thread through those references. forceExit clears everything and halts the process,
 * while checkLicense and checkOutOfMemory read the stored references during startup and may change
 * loadMode or the save data.
 */
package app.game;

import android.app.ProgressDialog;
import android.widget.Toast;

import game.engine.SpriteScene;
import game.engine.ByteCodec;
import game.engine.ActionScheduler;
import game.engine.GameSurfaceView2;
import game.engine.LevelManager;
import game.engine.Updatable;

/**
 * Static game state shared across all components.
 */
public class GameState {

    /**
     * Worker thread stored by setGameThread; stopThread joins it and then nulls this field.
     */
    public static LicenseChecker gameThread;
    public static LevelManager renderer;
    public static GameSurfaceView2 gameEngine;
    public static GameFlow resourceManager;
    public static DataHolder saveData;
    public static LocaleStrings strings;
    public static Updatable audio;
    public static ActionScheduler scheduler;
    public static main mainActivity;

    public static boolean running = false;
    public static long startTime = 0;
    public static long lastTime = 0;
    public static float frameTime = 0;
    /**
     * The initializer value only holds until setup, which sets 0.2; forceExit sets 0.9.
     */
    public static float fadeSpeed = 0.3f;
    public static int frameCounter = 0;
    public static boolean soundMuted = false;
    public static int lastState = 0;
    public static boolean buyDialogShown = false;
    public static boolean levelFlag = false;
    public static boolean paused = false;
    public static int targetFps = 30;
    /**
     * Starts true, but setup and forceExit both set it to false.
     */
    public static boolean independentMono = true;
    public static boolean initialized = false;
    /**
     * checkOutOfMemory acts only when this is 4 and may lower it to 2, the same two values
     * chooseQuality returns.
     */
    public static int loadMode = 1;
    /**
     * Compared against 340 in checkOutOfMemory to decide whether a non-premium session turns HD
     * off.
     */
    public static int elapsedTime = 0;
    public static String cacheDir = "";
    public static int heapLimitMb = 0;
    /**
     * Private and cleared by setup; forceExit releases it if set before clearing.
     */
    private static SpriteScene shutdownTask = null;
    public static TrialBanner loaderTask;
    public static boolean threadAlive = false;
    public static boolean toastsEnabled = false;
    public static boolean hasNetwork = false;
    public static boolean adsShown = false;
    public static boolean rateShown = false;
    public static boolean premiumChecked = false;
    public static int touchMode = 0;

    // License verification key
    private static byte[] licenseKey = {0, 0, 0, 0, 0, 0, 0, 0};
    public static ProgressDialog progressDialog;
    public static String packageTag = "";
    /**
     * When set, forceExit reinstalls it as the default uncaught-exception handler before halting.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    public static boolean exitPending = false;

    /**
     * Must run before anything reads strings or InfoScene.instance, since both are created here.
     * It leaves gameThread, loadMode, elapsedTime, touchMode, cacheDir, heapLimitMb and packageTag
     * untouched, so their values carry over from an earlier activity in the same process.
     */
    public static void setup(main activity) {
        loaderTask = null;
        mainActivity = activity;
        progressDialog = null;
        defaultExceptionHandler = null;
        running = true;
        threadAlive = true;
        resourceManager = null;
        audio = null;
        renderer = null;
        scheduler = null;
        gameEngine = null;
        frameTime = 0;
        fadeSpeed = 0.2f;
        startTime = 0;
        lastTime = 0;
        frameCounter = 0;
        saveData = null;
        buyDialogShown = false;
        levelFlag = false;
        paused = false;
        targetFps = 30;
        initialized = false;
        shutdownTask = null;
        strings = new LocaleStrings();
        // Loads the locale data right after the LocaleStrings object is constructed, before any
        // string lookup.
        LocaleStrings.loadLocale(1, activity);
        Ggen.createInstance();
        InfoScene.create();
        exitPending = false;
        soundMuted = false;
        hasNetwork = false;
        toastsEnabled = false;
        independentMono = false;
        adsShown = false;
        rateShown = false;
        premiumChecked = false;
    }

    /**
     * Stops rendering, then blocks until the worker thread ends, and only then finishes the
     * activity. This keeps the activity alive while the thread is still running.
     */
    public static void exitGame() {
        if(resourceManager != null) {
            saveData.getSaveData().userExit = true;
        }

        if(gameEngine != null) {
            gameEngine.stopRendering();
        }

        stopThread();

        if(mainActivity != null) {
            mainActivity.finish();
        }
    }

    /**
     * Audio is paused only when a game loop exists; with no loop, nothing is paused.
     */
    public static void pauseGame() {
        if(gameEngine != null && gameEngine.getGameLoop() != null) {
            gameEngine.getGameLoop().pause();

            if(audio != null) {
                audio.pause();
            }
        }
    }

    /**
     * Sets start and last time to the same instant and clears frameTime, so the next frame delta
     * is measured from this call.
     */
    public static void resetTimer() {
        startTime = (long)(System.currentTimeMillis() + 0);
        long now = startTime;
        lastTime = now;
        frameTime = 0;
    }

    public static void resumeGame() {
        if(gameEngine != null && gameEngine.getGameLoop() != null) {
            gameEngine.getGameLoop().resume();

            if(audio != null) {
                audio.resume();
            }
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void onIdle() {

    }

    /**
     * Clears threadAlive before joining. An InterruptedException keeps the loop retrying the join.
     * Any other exception is logged and ends the wait early. The reference is nulled in both
     * cases.
     */
    public static void stopThread() {
        int tries;
        if(gameThread == null) {
            return;
        }

        threadAlive = false;
        tries = 1;

        // Keep waiting for the thread to end, even when interrupted
        while(tries != 0) {
            try {
                gameThread.join();
                tries = 0;
            }
            catch(InterruptedException interrupt) {
            }
            catch(Exception ce) {
            	logError(ce);
            	
                break;
            }
        }

        gameThread = null;
    }
    
    /**
     * Does nothing when toasts are disabled, the activity is gone or the message is null.
     * Otherwise it posts to the UI thread, because Android toasts must be created on a looper
     * thread.
     */
    public static void showToast(String message) {
        if(toastsEnabled == false) {
            return;
        }

        if(mainActivity == null) {
            return;
        }

        if(message == null) {
            return;
        }

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(mainActivity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Mode 70 only prepares the codec, and runs its check only when no engine exists yet. Any
     * other mode checks the license with the activity; on failure with no engine, it dismisses the
     * progress dialog and verifies with the key. On a failed verify, or a non-zero check result,
     * it shows an error-exit message from string 16.
     */
    public static void checkLicense(int mode) {
        if(mode == 70) {
            // Stays 0 in the branch where an engine already exists, so no error is raised there.
            int result = 0;

            if(gameEngine == null) {
                ByteCodec.prepare(licenseKey);
                result = ByteCodec.check();
            }
            else {
                if(ByteCodec.isPrepared() == false) {
                    ByteCodec.prepare(licenseKey);
                }
            }

            if(result != 0) {
                logInfo("lvl run err:\n" + result);
                ByteCodec.showErrorExit(StringTable.decodeString(16));
            }
        }
        else {
            if(ByteCodec.isLicensed(mainActivity) == false) {
                if(gameEngine == null) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if(ByteCodec.verify(licenseKey) == false) {
                        logInfo("gplvl run err:\n");
                        ByteCodec.showErrorExit(StringTable.decodeString(16));
                    }
                }

                // Reached whenever the activity check fails, whether or not an engine exists.
                renderer.onResize(120);
            }
        }
    }

    /**
     * Releases the shutdown task, restores the saved exception handler (ignoring any failure) and
     * resets the shared fields before halting.
     */
    public static void forceExit() {
        if(shutdownTask != null) {
            shutdownTask.release();
        }
        shutdownTask = null;

        if(defaultExceptionHandler != null) {
            try {
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }
            catch(Exception e2) {
            }
        }
        progressDialog = null;
        defaultExceptionHandler = null;
        soundMuted = false;
        running = false;
        threadAlive = false;
        resourceManager = null;
        audio = null;
        renderer = null;
        scheduler = null;
        mainActivity = null;
        gameEngine = null;
        saveData = null;
        frameTime = 0;
        fadeSpeed = 0.9f;
        startTime = 0;
        lastTime = 0;
        frameCounter = 0;
        toastsEnabled = false;
        independentMono = false;
        exitPending = false;
        levelFlag = false;
        buyDialogShown = false;
        paused = false;
        initialized = false;
        hasNetwork = false;
        loaderTask = null;
        // halt ends the process at once with status 0, without running shutdown hooks, so nothing
        // after this call runs.
        Runtime.getRuntime().halt(0);
    }

    public static void setAudio(Updatable audioInterface) {
        audio = audioInterface;
    }

    public static void setScheduler(ActionScheduler settings) {
        scheduler = settings;
    }

    public static void setDataHolder(DataHolder holder) {
        saveData = holder;
    }

    public static void setGameFlow(GameFlow flow) {
        resourceManager = flow;
    }

    public static void setRenderer(LevelManager r) {
        renderer = r;
    }

    public static void setGameEngine(GameSurfaceView2 game) {
        gameEngine = game;
    }

    public static void setGameThread(LicenseChecker game) {
        gameThread = game;
    }

    /**
     * Only acts when loadMode is 4. SD graphics lower it to 2. With HD on, an "_oom_.mem" marker
     * file is deleted, loadMode drops to 2, and HD is switched off and saved. With no marker, a
     * non-premium session with elapsedTime above 340 turns HD off and saves, but loadMode stays 4
     * for this run.
     */
    public static void checkOutOfMemory(boolean isPremium) {
        if(loadMode == 4) {
            if(saveData.getSaveData().HDOn == false) {
                logInfo("Main data setup: SD gfx, load x2 instead of x4...");
                loadMode = 2;
            }
            else {
                if(ByteCodec.openFile("_oom_.mem") != null) {
                    mainActivity.deleteFile("_oom_.mem");
                    logInfo("We had OOM previously, load x2 instead of x4...");
                    loadMode = 2;

                    if(saveData != null) {
                        saveData.getSaveData().HDOn = false;

                        saveData.saveGame();
                    }
                }
                else {
                    if((isPremium == false) && (elapsedTime > 340)) {
                        saveData.getSaveData().HDOn = false;

                        saveData.saveGame();
                    }
                }
            }
        }
    }

    /**
     * Picks 4 only when the design width is strictly above 2.5 times the base width, truncated to
     * int. Example: with a base of 480 the threshold is 1200, so 1280 gives 4 and 1200 gives 2.
     */
    public static int chooseQuality(int designWidth) {
        if(designWidth > (int)(GameSurfaceView2.baseWidth * 2.5)) {
            return 4;
        }
        else {
            return 2;
        }
    }
    
    /**
     * Empty body, so every info, error and debug message passed to these three methods is
     * discarded.
     */
    public static void logInfo(String msg) {
    }

    public static void logError(Throwable e) {
    }

    public static void logDebug(String msg) {
    }
}
