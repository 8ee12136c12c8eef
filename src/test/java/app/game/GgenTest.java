/*
 * Each test starts from a new DataHolder and a new Ggen instance whose calls change that holder's
 * profile. Fields set on the profile therefore reach Ggen, and Ggen's results show up on the
 * profile. The tests set Ggen's fields and the profile directly instead of playing. They check the
 * numbers from setLevel, update, the mission and egg calls, and the trophy checks.
 */
package app.game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Ggen's rules: the levels' eggs, the missions' bits and rewards, the trophies and the farm's bonuses. */
@RunWith(RobolectricTestRunner.class)
public class GgenTest {
    private Ggen g;
    private DataHolder.SaveDataProfile profile;

    @Before
    public void freshProfile() {
        GameState.saveData = new DataHolder();
        profile = GameState.saveData.getProfile();
        // The instance is created after the holder is set, so it works on this profile.
        Ggen.createInstance();
        g = Ggen.instance;
    }

    @Test
    public void levelsSetLivesAndGoldenRateAndLayEggsInTurnAtTheirDelay() {
        g.bonusRate = 25;
        g.setLevel(6, true);
        assertEquals(5, g.hatchLimit);
        assertEquals(160, g.getStartBonus());
        assertEquals(6.4f, g.goldenThreshold, 1e-4f);
        g.setLevel(6, false);
        assertEquals(3, g.hatchLimit);
        assertEquals("no level without trophy boosts, no start bonus", 0, g.getStartBonus());
        assertEquals(4.8f, g.goldenThreshold, 1e-4f);

        g.bonusRate = 0;
        g.setLevel(4, true);
        // With chStates 0x10 the eggDelay is still computed, but no egg is handed out in either
        // step.
        g.save.chStates = 0x10;
        g.update(0.5f);
        assertEquals(-1, g.takeGenEgg());
        assertEquals(1.01f / 1.4f, g.eggDelay, 1e-4f);
        g.update(0.75f);
        assertEquals(-1, g.takeGenEgg());
        g.save.chStates = 0;
        // Each 0.75 s step is longer than the delay of 1.01 / 1.4 ≈ 0.721 s, so each step lays one
        // egg.
        int[] eggs = new int[12];
        for (int i = 0; i < eggs.length; i++) {
            g.update(0.75f);
            eggs[i] = g.takeGenEgg();
        }
        assertEquals("[2, 3, 0, 1, 2, 103, 0, 1, 2, 3, 0]", Arrays.toString(Arrays.copyOf(eggs, 11)));
        // Only the twelfth egg may take any of three values.
        assertTrue(eggs[11] == 201 || eggs[11] == 301 || eggs[11] == 401);
    }

    @Test
    public void missionBitsSpanBothProfileWordsAndWinsPayOnlyInTheirMode() {
        // Bits 0 to 31 go to missions and bits from 32 go to reserved1 at m - 32. Bit 31 gives
        // 0x80000000, bit 32 gives 0x1 and bit 49 gives 0x20000, so reserved1 is 0x20001.
        for (int m : new int[] {0, 31, 32, 49}) {
            g.setMissionBit(m);
        }
        assertEquals(0x80000001, profile.missions);
        assertEquals(0x20001, profile.reserved1);
        assertFalse(g.isMissionDone(48));
        g.clearMissionBit(31);
        assertTrue(g.isMissionDone(32) && g.isMissionDone(49) && profile.missions == 1);

        // Outside mode 1 the gold counts add up to 7 + 2 + 1 = 10.
        g.onEggCollected(5, 80, 7);
        g.onEggCollected(50, 300, 2);
        g.onEggCollected(51, 300, 1);
        assertEquals(10, profile.gold_eggs);
        assertEquals(101, profile.missionsSpecial);
        // In mode 1 the scores 50 + 40 give 90, no gold is added, and bit 5 joins bit 0 in
        // missions.
        GameState.saveData.getSaveData().gameMode = 1;
        g.onEggCollected(0, 50, 8);
        g.onEggCollected(0, 40, 2);
        assertEquals(90, profile.total_score);
        assertEquals(10, profile.gold_eggs);
        assertEquals(0x21, profile.missions);
    }

    @Test
    public void trophiesComeOneAtATimeAndFarmAndTrophiesAddCappedBonuses() {
        profile.total_eggs = 30000;
        profile.total_goldeggs = 10000;
        // One trophy per call: 2, then 4, then 0 once none is left.
        assertEquals(2, g.checkTrophies(false));
        assertEquals(4, g.checkTrophies(false));
        assertEquals(0, g.checkTrophies(false));
        profile.total_eggs = 0;
        profile.farm_progress = 0xFF;
        profile.extraRatesSpecial = 205;
        profile.missionsSpecial = 102;
        // Each applyTrophyBonuses call is checked after changing only the profile fields just
        // above it.
        g.applyTrophyBonuses();
        assertEquals(5, profile.trophy);
        assertEquals(6, g.chickenCount);
        assertEquals(52f, g.bonusRate, 0);
        assertEquals(70, g.farmBonus);
        // The table has 14 entries per level, so 51 * 14 + 1 is entry 1 of row 51.
        assertEquals(540f, Ggen.levelTable[51 * 14 + 1], 0);
        profile.extraRatesSpecial = 99;
        g.applyTrophyBonuses();
        assertEquals(100, g.farmBonus);
        profile.farm_progress = 0x02;
        g.applyTrophyBonuses();
        assertEquals(5, g.chickenCount);
        assertEquals(99, g.farmBonus);
    }
}
