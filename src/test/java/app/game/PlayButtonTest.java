/*
 * Checks where Play leads from the main menu: to the profiles page without a current profile, to
 * the current profile's farm map with one, and, after the current profile is deleted, to the
 * profile chosen on the profiles page. pressPlay does the two taps each case needs, retrying each
 * until the screen answers.
 */
package app.game;

import org.junit.Test;

import java.util.function.BooleanSupplier;

import static app.game.ProfilesTest.RED;
import static app.game.ProfilesTest.forDialog;
import static app.game.ProfilesTest.shows;
import static app.game.ProfilesTest.tapUntil;
import static org.junit.Assert.assertEquals;

public class PlayButtonTest extends GameTest {

    /** From the main menu: the page with the Play button, then Play until the player sees the answer. */
    static void pressPlay(BooleanSupplier seen) {
        // The first tap is retried until red shows at (105, 176), and only then is that spot
        // tapped.
        tapUntil(240, 166, () -> shows(105, 176, RED));
        tapUntil(105, 176, seen);
    }

    @Test
    public void playOpensTheProfilesWithoutAProfileAndTheCurrentProfilesFarmMapWithOne() throws Exception {
        startToMenu();
        ProfilesTest.menuReady();
        pressPlay(() -> shows(60, 93, ProfilesTest.WOOD));
        ProfilesTest.create(0, "ann");
        ProfilesTest.create(1, "bob");
        tapUntil(415, 292, () -> shows(240, 116, RED));
        pressPlay(() -> Play.scene.equals("map"));
        assertEquals("bob", GameState.saveData.getProfile().name);
    }

    @Test
    public void theModeButtonWithoutACurrentProfilePlaysTheProfileChosenOnTheProfilesPage() throws Exception {
        startToMenu();
        ProfilesTest.menuReady();
        pressPlay(() -> shows(60, 93, ProfilesTest.WOOD));
        ProfilesTest.create(0, "ann");
        ProfilesTest.create(1, "bob");
        GameState.saveData.getProfile().farm_progress = 4;
        forDialog(() -> Play.tap(332, 134));
        Play.press("positive");
        // Deleting bob in slot 1, the current profile, removes 1.dat; the test waits for that
        // before leaving the page.
        ProfilesTest.waitUntil(() -> !ProfilesTest.file("1.dat").exists());
        tapUntil(415, 292, () -> shows(240, 116, RED));
        tapUntil(240, 166, () -> shows(105, 176, RED));
        tapUntil(105, 226, () -> shows(60, 93, ProfilesTest.WOOD));
        assertEquals("dialog: Play with this profile? [Yes] [No]", forDialog(() -> Play.tap(174, 93)));
        Play.press("positive");
        ProfilesTest.waitUntil(() -> Play.scene.equals("cardinal"));
        // Choosing slot 0 on the page and answering Yes makes ann in slot 0 the profile that
        // plays.
        assertEquals(0, GameState.saveData.getSaveData().currentSlot);
        assertEquals("ann", GameState.saveData.getProfile().name);
    }
}
