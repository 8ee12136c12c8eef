/*
 * Plays the first mission through the activity. One test catches an egg by choosing its nest and
 * checks the catch sound on the engine's SoundPool. It then runs until the end screen and checks
 * that the win is saved. The other test restarts a level and compares the Tweener entries in use
 * before and after, reading private fields by reflection.
 */
package app.game;

import android.media.SoundPool;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import smpxg.egggzlite.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LevelTest extends ProfileTest {

    @Test
    public void eggsRollAreCaughtOrBreakAndAWinIsSavedOnTheMap() throws Exception {
        toFirstMission();
        waitUntil(ProfileTest::hint, 10);
        tapUntil(87, 63, () -> !hint());
        waitUntil(() -> px(239, 305) != 0xe53935, 20);
        // Each loop is capped at 20 s of wall time and waits 0.1 s whenever no nest was chosen.
        long t = System.currentTimeMillis();
        DataHolder.SaveDataProfile profile = GameState.saveData.getProfile();
        while (profile.total_eggs == 0 && System.currentTimeMillis() - t < 20000) {
            if (!chooseNestOfNextEgg(true)) Play.waitSeconds(0.1);
        }
        assertEquals(1, profile.total_eggs);
        // soundPool is private, so reflection reaches the pool the audio plays through, and
        // Robolectric's shadow records the resources played.
        java.lang.reflect.Field pool = game.engine.SoundPoolManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(GameState.audio));
        assertTrue("the catch played its nest's cg_egg sound", sounds.wasResourcePlayed(R.raw.cg_egg0) || sounds.wasResourcePlayed(R.raw.cg_egg1)
            || sounds.wasResourcePlayed(R.raw.cg_egg2) || sounds.wasResourcePlayed(R.raw.cg_egg3));
        Play.key("M");
        t = System.currentTimeMillis();
        while (px(240, 160) != 0xb8860b && System.currentTimeMillis() - t < 20000) {
            if (!chooseNestOfNextEgg(false)) Play.waitSeconds(0.1);
        }
        tapUntil(240, 160, () -> Play.scene.equals("map"));
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        waitUntil(() -> GameState.saveData.loadSlotProfile(0, saved) && saved.missions == 1, 5);
        // The saved total must reach 51 eggs.
        assertEquals(51, saved.total_eggs);
    }

    @Test
    public void aLevelStartedAgainKeepsNoEmittersOfTheLastStart() throws Exception {
        toFirstMission();
        Play.waitSeconds(2);
        // The count before leaving is the baseline. A restart that kept the last start's 48 tweens
        // would pass the margin of 24.
        int inUse = tweensInUse();
        BackKeyTest.back();
        Play.press("positive");
        waitForScene("menu", 20);
        PlayButtonTest.pressPlay(() -> Play.scene.equals("map"));
        Play.waitSeconds(1.5);
        Play.tap(320, 141);
        tapUntil(150, 295, () -> Play.scene.equals("cardinal"));
        Play.waitSeconds(2);
        assertTrue("a start's 12 emitters hold 48 tweens", tweensInUse() < inUse + 24);
    }

    private static int tweensInUse() throws Exception {
        // Reads Tweener's private count on the shared pool instance.
        java.lang.reflect.Field count = game.engine.Tweener.class.getDeclaredField("count");
        count.setAccessible(true);
        return count.getInt(game.engine.GameState.pool);
    }
}
