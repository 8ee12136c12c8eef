/*
 * Builds and wires the engine when the Activity is created, starts the game thread and loop, and
 * shows the game view. The managers, view, scheduler, audio, data, locale, renderer, ads and game
 * flow are all set through GameState and GameBridgeKt. After that, licensePoll checks the game
 * thread's licence state every 200 ms on the UI thread until GameState.initialized is set, which
 * only startApp does here. Pause and resume go to both the game and the ad cache.
 */
package app.game;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import game.engine.AdCache;
import game.engine.GameSurfaceView2;
import game.engine.LevelManager;

/**
 * The game's Activity: creates the parts of the program, wires them and shows the game view.
 */
public class main extends Activity {

    /**
     * Created with the Activity on the main thread, so the posted poll runs on the UI thread.
     */
    private Handler licenseHandler = new Handler();

    // Polls the licence state of the game thread on the UI thread until the game is let run
    private Runnable licensePoll = new Runnable() {
        public void run() {
            // Any of these ends the polling, because the poll is then not posted again.
            if(GameState.initialized || GameState.gameThread == null || isFinishing()) {
                return;
            }

            int state = GameState.gameThread.getLicenseState();

            // The result is shown for these states, but polling goes on, so showLicenseResult runs
            // on each poll while the state stays in this set.
            if(state == 2 || state == 90 || state == 91) {
                GameState.gameThread.showLicenseResult();
            }

            licenseHandler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameState.setup(this);
        game.engine.GameState.initManagers();

        int startRep = GameSurfaceView2.getStartRep();
        // Start mode 3 selects renderMode 2 and any other value selects 1; GLSurfaceView's render
        // thread reads this once when it starts.
        game.engine.GameState.renderMode = (startRep == 3) ? 2 : 1;

        GameSurfaceView2 view = GameBridgeKt.newGameView(this);
        GameBridgeKt.setGameView(view);
        GameBridgeKt.setScheduler(GameBridgeKt.newScheduler());
        GameBridgeKt.setAudio(GameBridgeKt.newSoundManager());
        GameBridgeKt.setDataHolder(GameBridgeKt.newDataHolder());
        GameBridgeKt.loadMainData();

        if(game.engine.GameState.renderMode == 1) {
            if(startRep == 1) {
                GameSurfaceView2.DialogRequest request = new GameSurfaceView2.DialogRequest();
                request.type = 5;
                // Only in renderMode 1 with a stored start mode of 1: a type 5 dialog request is
                // posted with arg1 1000, the same arg1 ByteCodec uses for dialogs.
                view.messageHandler.sendMessage(view.messageHandler.obtainMessage(0, 1000, 0, request));
            }
            // Stores start mode 1 for the next launch; in renderMode 2 the stored 3 is kept.
            GameSurfaceView2.setStartRep((byte)1);
        }

        int lang = GameState.saveData.getSaveData().Lang;
        // A saved Lang of 0 falls back to the device's locale index.
        LocaleStrings.loadLocale(lang == 0 ? LocaleStrings.getLocaleIndex() : lang, this);

        if(game.engine.GameState.renderMode == 1) {
            GameState.loadMode = GameState.chooseQuality(getResources().getDisplayMetrics().widthPixels);
            GameState.checkOutOfMemory(false);
        }

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID gives an empty string; otherwise at most its first 18 chars are kept.
        GameState.cacheDir = deviceId == null ? "" : deviceId.substring(0, Math.min(18, deviceId.length()));
        GameState.packageTag = getPackageName();

        GameState.setRenderer(LevelManager.getInstance());
        AdCache.init(this);
        GameBridgeKt.setGameFlow(GameBridgeKt.newGameFlow());
        // The game thread must be set before it is started and before licensePoll runs, since the
        // poll returns early while gameThread is null.
        GameState.setGameThread(new LicenseChecker());
        GameBridgeKt.startGameThread();
        GameBridgeKt.startGameLoop();

        setContentView(view);

        GameState.gameThread.submitSerial("");
        licenseHandler.post(licensePoll);
    }

    // The licence check has passed: the only place that lets the game run
    public void startApp() {
        GameState.initialized = true;
    }

    public void stop() {
        if(GameState.gameEngine != null) {
            GameState.gameEngine.stopRendering();
        }
        GameState.stopThread();
    }

    public boolean isAdReady() {
        return AdCache.getInstance().isAnyReady();
    }

    public boolean isAdLoaded() {
        return GameState.adsShown;
    }

    public void showAd() {
        if(AdCache.getInstance().playUnit(1)) {
            GameState.adsShown = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameState.pauseGame();
        AdCache.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameState.resumeGame();
        AdCache.getInstance().onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Removed first so no poll runs against a stopped game.
        licenseHandler.removeCallbacks(licensePoll);
        GameBridgeKt.stopGame();
        super.onDestroy();
    }
}
