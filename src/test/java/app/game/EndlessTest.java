/*
 * Plays endless mode from the map with missions 0 to 4 done and farm progress 4. The red spot
 * opens the level, the keys drive it to its end, and the menu's scores page must show its colours.
 * The slot saved to disk must then hold a score of at least 90.
 */
package app.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndlessTest extends ProfileTest {

    @Test
    public void bigCoopOpensEndlessModeWhoseRecordShowsOnTheScoresPage() throws Exception {
        toMap(p -> { p.missions = 0x1F; p.farm_progress = 4; });
        // The spot must already be red before it is tapped.
        assertEquals(0xe53935, px(140, 18));
        tapUntil(140, 18, () -> Play.scene.equals("cardinal"));
        waitUntil(ProfileTest::hint, 10);
        tapUntil(87, 63, () -> !hint());
        Play.key("M");
        Play.key("Q");
        waitUntil(ProfileTest::hint, 15);
        Play.key("1");
        tapUntil(240, 100, () -> Play.scene.equals("menu"));
        waitUntil(() -> said("[" + GameState.strings.getString(189) + "]"), 5);
        Play.press("negative");
        waitUntil(() -> px(28, 40) == 0xf5f5f5 && px(28, 80) == 0xb8860b, 10);
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        // Polls the file on disk, since the save may land after the scores page appears.
        waitUntil(() -> GameState.saveData.loadSlotProfile(0, saved) && saved.total_score >= 90, 5);
    }
}
