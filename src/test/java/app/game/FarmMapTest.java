/*
 * Walks the farm map. The hint is dismissed and the view is dragged down. A build takes 50 of the
 * 100 gold eggs. Choosing the first mission saves farm progress 1, with the gold spent and level
 * 1.
 */
package app.game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FarmMapTest extends ProfileTest {

    @Test
    public void hintDragBuildAndChooseAMission() throws Exception {
        toMap(p -> { p.missions = 1; p.gold_eggs = 100; });
        // Waits until the pixel has no channel at 0x80 or above, then taps until it turns that
        // green.
        waitUntil(() -> (px(460, 230) & 0x808080) == 0, 5);
        tapUntil(100, 100, () -> px(460, 230) == 0xc0ca33);
        assertEquals(0xf5f5f5, px(397, 75));
        // A 150 px drag moves the white marker from y 75 to y 225.
        Play.drag(380, 100, 380, 250);
        assertEquals(0xf5f5f5, px(397, 225));
        assertTrue(px(397, 75) != 0xf5f5f5);
        Play.tap(334, 300);
        Play.tap(435, 56);
        Play.tap(234, 295);
        waitUntil(() -> px(228, 143) == 0x8d5a2b, 5);
        DataHolder.SaveDataProfile profile = GameState.saveData.getProfile();
        // 100 gold eggs minus the build's 50.
        assertEquals(50, profile.gold_eggs);
        Play.tap(334, 300);
        Play.tap(414, 92);
        tapUntil(154, 295, () -> Play.scene.equals("cardinal"));
        DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
        waitUntil(() -> GameState.saveData.loadSlotProfile(0, saved) && saved.farm_progress == 1, 5);
        assertEquals(50, saved.gold_eggs);
        // Only the level's last three digits are checked.
        assertEquals(1, saved.level % 1000);
    }
}
