/*
 * Drives the game from a cold start through the loading scene to the menu, then checks two pixels
 * of the rendered menu and the logged scene change; a second test checks that the menu is still
 * reached with toasts enabled.
 */
package app.game;

import android.graphics.Bitmap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SplashToMenuTest extends GameTest {

    @Test
    public void splashThenTheMenuDrawnFromItsXml() throws Exception {
        Play.startServers(false);
        Play.storeSafeMode();
        Play.start(true);
        waitForScene("loading", 10);
        waitForScene("menu", 20);
        Play.waitSeconds(2);
        Bitmap frame = Play.screen.shot();
        // menu.xml: the sky background, the yellow title at 140,8 (200x76)
        assertEquals(0xFF87CEEB, frame.getPixel(20, 150));
        // The probe lies inside the title rectangle, which spans x 140 to 340 and y 8 to 84.
        assertEquals(0xFFFDD835, frame.getPixel(240, 20));
        assertTrue(said("scene: loading"));
    }

    @Test
    public void theGameLoopRunsOnWithToastsOn() throws Exception {
        Play.startServers(false);
        Play.storeSafeMode();
        Play.start(true);
        GameState.toastsEnabled = true;
        waitForScene("menu", 20);
    }
}
