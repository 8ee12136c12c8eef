/*
 * Drives the Back key through the menu and the map. On the map, Back offers return, save-and-exit
 * or cancel. After a save-and-exit, a fresh start opens straight on the map, and Back there must
 * return to the menu before it can quit.
 */
package app.game;

import org.junit.Test;

import static app.game.ProfilesTest.RED;
import static app.game.ProfilesTest.forDialog;
import static app.game.ProfilesTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BackKeyTest extends GameTest {

    /**
     * Presses Back and returns the dialog line that forDialog reports for it.
     */
    static String back() {
        return forDialog(() -> Play.key("BACK"));
    }

    @Test
    public void backAsksOnTheMenuAndInALevelAndASavedExitResumesThere() throws Exception {
        startToMenu();
        ProfilesTest.menuReady();
        assertEquals("dialog: Quit the application? [Yes] [No]", back());
        Play.press("negative");
        ProfilesTest.tapUntil(240, 116, () -> shows(60, 93, ProfilesTest.WOOD));
        ProfilesTest.create(0, "bob");
        ProfilesTest.tapUntil(415, 292, () -> shows(240, 116, RED));
        PlayButtonTest.pressPlay(() -> Play.scene.equals("map"));
        // The map's dialog has an empty text, which leaves two spaces before the buttons.
        assertEquals("dialog:  [Return to menu] [Save and exit] [Cancel]", back());
        Play.press("negative");
        Play.waitSeconds(1);
        assertEquals("map", Play.scene);
        back();
        Play.press("positive");
        waitForScene("menu", 20);
        PlayButtonTest.pressPlay(() -> Play.scene.equals("map"));
        back();
        // Neutral is the Save and exit button, and it finishes the activity.
        Play.press("neutral");
        assertTrue(Play.activity.isFinishing());
        Play.stop();

        // The restart must land on the map without the menu scene ever being logged.
        Play.start(true);
        waitForScene("map", 30);
        assertFalse(said("scene: menu"));
        back();
        Play.press("positive");
        ProfilesTest.waitUntil(() -> shows(240, 116, RED));
        back();
        Play.press("positive");
        assertTrue(Play.activity.isFinishing());
    }
}
