/*
 * Opens a mission from the map, accepts the offered video while none is loaded, and declines the
 * retry. The test then checks that play returns to the menu, no intent was logged, and exactly
 * four dialogs were shown.
 */
package app.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AdsTest extends ProfileTest {

    @Test
    public void lockedMissionOffersAVideoThatIsNotLoadedAndNoAdShows() throws Exception {
        toMap(p -> { p.missions = 0x7F; });
        Play.tap(321, 71);
        tapUntil(154, 295, () -> Play.scene.equals("cardinal"));
        waitUntil(() -> said(GameState.strings.getString(43)), 10);
        Play.press("positive");
        waitUntil(() -> said(LocaleStrings.getString("video.is.not.loaded.please.try.later")), 5);
        Play.press("negative");
        waitForScene("menu", 10);
        // The pause gives a late intent time to reach the log before it is checked.
        Play.waitSeconds(2);
        assertFalse(said("intent:"));
        assertEquals(4, Play.log.stream().filter(line -> line.startsWith("dialog:")).count());
    }
}
