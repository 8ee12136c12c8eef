/*
 * Writes 1 into the start-report file, then checks that the next start asks about Safe Mode, that
 * choosing Safe Mode halts the game, and that the start after it runs with renderMode 2 and says
 * so.
 */
package app.game;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SafeModeTest extends GameTest {

    @Test
    public void aGlStartThatNeverFinishedOffersSafeModeAndTheNextStartDrawsOnCanvas() throws Exception {
        // what a GL start that never finished its splash leaves
        Application app = RuntimeEnvironment.getApplication();
        FileOutputStream out = app.openFileOutput("_startrep" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, 0);
        out.write(1);
        out.close();
        Play.startServers(false);
        Play.start(true);
        waitForSaid("dialog: It seems the game doesn't drawing properly?", 10);
        assertTrue(said("[Normal Mode] [Safe Mode] [Cancel]"));
        Play.press("neutral");
        // Safe Mode is the neutral button; choosing it ends the game through the exit trap.
        assertTrue(Play.halted);

        Play.stop();
        Play.start(true);
        assertEquals(2, game.engine.GameState.renderMode);
        waitForSaid("The game now runs in Safe Mode", 10);
    }
}
