package app.game;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** Starts the game through its Activity with the run example's screen and stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {

    @After
    public void stopGame() {
        if (Play.activity != null) {
            Play.stop();
        }
        Play.activity = null;
        Play.stopServers();
    }

    /** The player's start in Safe Mode behind the licence check, on to the main menu. */
    protected main startToMenu() throws Exception {
        Play.startServers(false);
        Play.storeSafeMode();
        main activity = Play.start(true);
        waitForScene("menu", 20);
        return activity;
    }

    protected void waitForScene(String name, double seconds) {
        for (int i = 0; i < seconds * 10 && !Play.scene.equals(name); i++) {
            Play.waitSeconds(0.1);
        }
        assertTrue("scene " + name + " reached, log: " + Play.log, Play.scene.equals(name));
    }

    protected boolean said(String text) {
        for (String line : Play.log) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
