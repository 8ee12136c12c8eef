package app.game;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** Starts the game through its Activity with the run example's screen and stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.ScreenShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {

    /**
     * Runs after every test, including one that failed before Play.start, so activity can be null.
     */
    @After
    @SuppressWarnings("removal")
    public void stopGame() {
        if (Play.activity != null) {
            Play.stop();
        }
        Play.activity = null;
        Play.stopServers();
        // Clears ExitTrap so no later test runs with it installed.
        System.setSecurityManager(null);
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
        // Polls every 0.1 s, so 20 seconds means at most 200 polls.
        for (int i = 0; i < seconds * 10 && !Play.scene.equals(name); i++) {
            Play.waitSeconds(0.1);
        }
        // The log in the message shows which scenes were reached instead.
        assertTrue("scene " + name + " reached, log: " + Play.log, Play.scene.equals(name));
    }

    protected void waitForSaid(String text, double seconds) {
        for (int i = 0; i < seconds * 10 && !said(text); i++) {
            Play.waitSeconds(0.1);
        }
        assertTrue("\"" + text + "\" seen, log: " + Play.log, said(text));
    }

    /** Taps until the log shows the text (a tap can come before the game takes taps). */
    protected void tapUntilSaid(float x, float y, String text) {
        // Each pass takes about 0.9 s (0.4 s in tap, 0.5 s here), so 20 taps last about 18 s.
        for (int i = 0; i < 20 && !said(text); i++) {
            Play.tap(x, y);
            Play.waitSeconds(0.5);
        }
        assertTrue("\"" + text + "\" seen, log: " + Play.log, said(text));
    }

    /** Closes the info dialog of the first start in Safe Mode, whichever dialog came last. */
    protected void closeSafeModeInfo() {
        waitForSaid("Safe Mode with simple graphics", 20);
        // Every shown dialog is checked, since another dialog can open after the Safe Mode one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Play.describe(dialog).contains("Safe Mode with simple graphics")) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            }
        }
        // Lets the click's effects run on the main looper.
        Play.waitSeconds(0.2);
    }

    /**
     * Matches a part of any log line, not a whole line.
     */
    protected boolean said(String text) {
        for (String line : Play.log) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
