package app.game;

import android.content.Context;

import game.engine.ActionScheduler;
import game.engine.GameSurfaceView2;
import game.engine.SoundPoolManager;
import game.engine.Updatable;

public class GameBridgeKt {
    public static DataHolder aa() { return new DataHolder(); }

    public static void bd(Updatable s) { GameState.setAudio(s); }

    public static void bh(DataHolder h) { GameState.setDataHolder(h); }

    public static void bl() { GameState.saveData.loadMain(); }

    public static void bm() { GameState.gameThread.start(); }

    public static ActionScheduler cd() { return new ActionScheduler(); }

    public static void de(GameFlow g) { GameState.setMenu(g); }

    public static Updatable ef() { return SoundPoolManager.create(); }

    public static GameFlow fg() { return new GameFlow(); }

    public static void hg(ActionScheduler e) { GameState.setEngineSettings(e); }

    public static void km() { GameState.gameEngine.pause(); }

    public static GameSurfaceView2 lt(Context c) { return new GameSurfaceView2(c); }

    public static void mj() { GameState.mainActivity.stop(); }

    public static Context sa() { return GameState.mainActivity; }

    public static void tt(GameSurfaceView2 v) { GameState.setGameEngine(v); }
}
