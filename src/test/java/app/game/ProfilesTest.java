/*
 * Drives the profiles page like a player, judging each step by pixel colours and the dialog lines
 * Play logs. until repeats a step and fails with the whole log if the answer never comes;
 * tapUntil, waitUntil and forDialog are built on it, and PlayButtonTest reuses them. The test
 * creates, refuses, plays and deletes profiles and checks the slot files 0.dat and 1.dat.
 */
package app.game;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfilesTest extends GameTest {

    static final int RED = 0xe53935, WOOD = 0xd2a86a;

    static boolean shows(int x, int y, int rgb) {
        int p = Play.screen.shot().getPixel(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            // Blue, green and red may each differ by at most 6 and alpha is ignored: 0xE83935
            // still shows RED, 0xEC3935 does not.
            if (Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 6) {
                return false;
            }
        }
        return true;
    }

    /** Runs the step until the player sees the answer: a tap on a button not yet enabled is tried again. */
    static void until(Runnable step, BooleanSupplier seen) {
        // At most 8 steps, each followed by up to 30 waits of 0.1 s, so about 24 s in all; the
        // step is not repeated while the answer may still come within its 3 s.
        for (int i = 0; i < 8 && !seen.getAsBoolean(); i++) {
            step.run();
            for (int j = 0; j < 30 && !seen.getAsBoolean(); j++) {
                Play.waitSeconds(0.1);
            }
        }
        assertTrue("seen, log: " + Play.log, seen.getAsBoolean());
    }

    static void waitUntil(BooleanSupplier seen) {
        until(() -> { }, seen);
    }

    static void tapUntil(int x, int y, BooleanSupplier seen) {
        until(() -> Play.tap(x, y), seen);
    }

    /** Runs the step (a tap, a key, a button) until a new dialog shows; returns the dialog's line. */
    static String forDialog(Runnable step) {
        // n marks the log's length before the step, so only dialogs logged after it count, and the
        // first such line is returned.
        int n = Play.log.size();
        until(step, () -> Play.log.stream().skip(n).anyMatch(line -> line.startsWith("dialog:")));
        return Play.log.stream().skip(n).filter(line -> line.startsWith("dialog:")).findFirst().get();
    }

    /** After startToMenu: closes the Safe Mode info and the news panel, if any, until the menu shows. */
    static void menuReady() {
        Play.press("neutral");
        tapUntil(375, 60, () -> shows(240, 116, RED));
    }

    /** On the profiles page: a new profile in the slot. */
    static void create(int slot, String name) {
        // Slot rows are 41 pixels apart, so slot 1 is tapped at (174, 134); red at x=332 on the
        // same row is what create waits for.
        forDialog(() -> Play.tap(174, 93 + 41 * slot));
        Play.type(name);
        Play.press("positive");
        waitUntil(() -> shows(332, 93 + 41 * slot, RED));
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void aSlotCreatesAProfileRefusesEmptyAndUsedNamesAndPlaysOrDeletesIt() throws Exception {
        startToMenu();
        menuReady();
        tapUntil(240, 116, () -> shows(60, 93, WOOD));
        create(0, "bob_1");
        assertTrue(said("dialog: Enter the profile name: [OK] [Cancel]") && file("0.dat").exists());

        forDialog(() -> Play.tap(174, 134));
        assertEquals("dialog: You can't use a profile with an empty name. [OK]", forDialog(() -> Play.press("positive")));
        Play.press("neutral");
        forDialog(() -> Play.tap(174, 134));
        Play.type("bob_1");
        assertEquals("dialog: Profile \"bob_1\" already exists. [OK]", forDialog(() -> Play.press("positive")));
        Play.press("neutral");
        forDialog(() -> Play.tap(174, 134));
        Play.type("cat");
        Play.press("negative");
        Play.waitSeconds(2);
        // Cancel on the name dialog stores nothing, so 1.dat is still absent after 2 s.
        assertFalse(file("1.dat").exists());

        create(1, "a b!c_2");
        DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
        assertTrue(GameState.saveData.loadSlotProfile(1, profile));
        // The name is stored filtered: "a b!c_2" reads back from slot 1 as "abc_2".
        assertEquals("abc_2", profile.name);

        assertEquals("dialog: Play with this profile? [Yes] [No]", forDialog(() -> Play.tap(174, 93)));
        Play.press("negative");
        assertEquals("dialog: Delete this profile? [Yes] [No]", forDialog(() -> Play.tap(332, 134)));
        Play.press("negative");
        Play.waitSeconds(2);
        // No on the delete question keeps 1.dat; Yes removes it and leaves slot 0's file.
        assertTrue(file("1.dat").exists());
        forDialog(() -> Play.tap(332, 134));
        Play.press("positive");
        waitUntil(() -> !file("1.dat").exists());
        assertTrue(file("0.dat").exists());
    }
}
