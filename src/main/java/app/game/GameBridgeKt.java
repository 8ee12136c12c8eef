/*
 * Static entry points that create engine objects and hand them to GameState, or start and stop the
 * game through objects already stored there. None of the methods keeps state of its own; each one
 * forwards a single call.
 */
package app.game;

import android.content.Context;

import game.engine.ActionScheduler;
import game.engine.GameSurfaceView2;
import game.engine.SoundPoolManager;
import game.engine.Updatable;

public class GameBridgeKt {
    public static DataHolder newDataHolder() { return new DataHolder(); }

    public static void setAudio(Updatable s) { GameState.setAudio(s); }

    public static void setDataHolder(DataHolder h) { GameState.setDataHolder(h); }

    /**
     * Loads the main save through GameState.saveData, which GameFlow later reads for the current
     * slot, mode and exit flag.
     */
    public static void loadMainData() { GameState.saveData.loadMain(); }

    public static void startGameThread() { GameState.gameThread.start(); }

    public static ActionScheduler newScheduler() { return new ActionScheduler(); }

    public static void setGameFlow(GameFlow g) { GameState.setGameFlow(g); }

    public static Updatable newSoundManager() { return SoundPoolManager.create(); }

    public static GameFlow newGameFlow() { return new GameFlow(); }

    public static void setScheduler(ActionScheduler e) { GameState.setScheduler(e); }

    /**
     * Calls GameState.gameEngine, the object that setGameView passes to GameState.setGameEngine.
     */
    public static void startGameLoop() { GameState.gameEngine.startGameLoop(); }

    public static GameSurfaceView2 newGameView(Context c) { return new GameSurfaceView2(c); }

    public static void stopGame() { GameState.mainActivity.stop(); }

    /**
     * Returns the same activity that stopGame stops.
     */
    public static Context getActivity() { return GameState.mainActivity; }

    public static void setGameView(GameSurfaceView2 v) { GameState.setGameEngine(v); }
}
