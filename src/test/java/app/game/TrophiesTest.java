/*
 * Probes the trophies page by colour. With 30000 eggs on the profile, the egg trophy's spot is
 * white and another trophy's spot is navy. Tapping a trophy turns the probe at (300, 300) from
 * purple to dark as its detail opens. Screenshots are then compared in two bands of the panel:
 * rows 258 to 277 hold the trophy's text, and rows 280 to 299 hold a count taken from the profile.
 */
package app.game;

import android.graphics.Bitmap;

import org.junit.Test;

import static app.game.ProfilesTest.shows;
import static app.game.ProfilesTest.tapUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrophiesTest extends GameTest {

    static final int NAVY = 0x1a237e, WHITE = 0xf5f5f5, DARK = 0x37474f, PURPLE = 0x8e24aa;

    /** Whether two shots differ in the rows of the trophy panel from y0 to y1. */
    static boolean differ(Bitmap a, Bitmap b, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 226; x < 476; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theTrophiesPageShowsEarnedTrophiesAndEachTrophysTextAndCount() throws Exception {
        startToMenu();
        ProfilesTest.menuReady();
        GameState.saveData.getProfile().total_eggs = 30000;
        tapUntil(240, 166, () -> shows(105, 176, ProfilesTest.RED));
        assertTrue("the egg collector's trophy shows", shows(267, 61, WHITE));
        assertTrue("the master farmer's does not", shows(343, 184, NAVY));
        assertTrue(shows(300, 300, PURPLE));

        // Each shot is taken only after the dark probe confirms that the detail is open.
        tapUntil(267, 61, () -> shows(300, 300, DARK));
        Bitmap eggs = Play.screen.shot();
        tapUntil(100, 20, () -> shows(300, 300, PURPLE));
        tapUntil(343, 184, () -> shows(300, 300, DARK));
        Bitmap farmer = Play.screen.shot();
        assertTrue("each trophy has its own text", differ(eggs, farmer, 258, 278));

        // The egg total is lowered before the egg trophy is reopened, so its count must be redrawn
        // from the profile.
        GameState.saveData.getProfile().total_eggs = 123;
        // The wait ends once the text rows no longer match the farmer's shot, that is, once the
        // egg trophy's detail is back.
        tapUntil(267, 61, () -> differ(farmer, Play.screen.shot(), 258, 278));
        Play.waitSeconds(0.5);
        Bitmap fewerEggs = Play.screen.shot();
        assertFalse("the same trophy's name", differ(eggs, fewerEggs, 258, 278));
        assertTrue("the count follows the profile", differ(eggs, fewerEggs, 280, 300));
    }
}
