/*
 * Runs a start that asks for a serial. The Safe Mode notice is closed first and the typed serial
 * is refused. The activity finishes only when the refusal's OK is pressed, and the game is never
 * initialized.
 */
package app.game;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LicenceTest extends GameTest {

    @Test
    public void theStartAsksForASerialAndATypedSerialIsRefusedAndTheGameExits() throws Exception {
        Play.startServers(true);
        Play.storeSafeMode();
        main activity = Play.start(false);
        waitForSaid("dialog: Please enter your serial without spaces: [OK]", 20);
        closeSafeModeInfo();
        Play.type("ABCDEFGH12345678");
        Play.press("positive");
        waitForSaid("dialog: This serial is not valid. The application will now exit. [OK]", 20);
        assertFalse(activity.isFinishing());
        Play.press("neutral");
        assertTrue(activity.isFinishing());
        assertFalse(GameState.initialized);
    }
}
