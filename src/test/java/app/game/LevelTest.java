package app.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelTest extends ProfileTest {

    @Test
    public void eggsRollAreCaughtOrBreakAndAWinIsSavedOnTheMap() throws Exception {
        toFirstMission();
        waitUntil(ProfileTest::hint, 10);
        tapUntil(87, 63, () -> !hint());
        waitUntil(() -> px(239, 305) != 0xe53935, 20);
        long t = System.currentTimeMillis();
        DataHolder.SaveDataProfile profile = GameState.saveData.getProfile();
        while (profile.total_eggs == 0 && System.currentTimeMillis() - t < 20000) {
            if (!chooseNestOfNextEgg(true)) Play.waitSeconds(0.1);
        }
        assertEquals(1, profile.total_eggs);
        Play.key("M");
        t = System.currentTimeMillis();
        while (px(240, 160) != 0xb8860b && System.currentTimeMillis() - t < 20000) {
            if (!chooseNestOfNextEgg(false)) Play.waitSeconds(0.1);
        }
        tapUntil(240, 160, () -> Play.scene.equals("map"));
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        waitUntil(() -> GameState.saveData.loadSlotProfile(0, saved) && saved.missions == 1, 5);
        assertEquals(51, saved.total_eggs);
    }
}
