package app.game;

import android.graphics.Bitmap;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;

/** The player's way from the menu to the farm map with a profile the game stored itself, and the player's eyes. */
public abstract class ProfileTest extends GameTest {

    /** Menu; profile "Bob" in slot 0, prepared and stored with the game's saveSlot; Profiles, slot 0, Yes: the map. */
    protected void toMap(Consumer<DataHolder.SaveDataProfile> prepare) throws Exception {
        startToMenu();
        // Closes the Safe Mode info dialog.
        Play.press("neutral");
        GameState.saveData.claimSlot(0, "Bob");
        GameState.saveData.loadSlot(0, false);
        prepare.accept(GameState.saveData.getProfile());
        // Stored with the game's own saveSlot so the Profiles page reads the profile from its
        // file.
        GameState.saveData.saveSlot(0);
        // Each round closes the news, opens Profiles and taps slot 0. Taps made during animations
        // are lost, so this repeats, at most 20 times, until the dialog is logged.
        for (int i = 0; i < 20 && !said("Play with this profile"); i++) {
            Play.tap(375, 60);
            Play.tap(240, 116);
            Play.waitSeconds(0.5);
            Play.tap(174, 93);
        }
        Play.press("positive");
        waitForScene("map", 20);
        Play.waitSeconds(1.5);
    }

    /** Fresh profile: mission 1 (the first nest of the map), Play: the level. */
    protected void toFirstMission() throws Exception {
        toMap(p -> { });
        Play.tap(320, 141);
        tapUntil(150, 295, () -> Play.scene.equals("cardinal"));
    }

    protected static int px(int x, int y) {
        // Drops the alpha byte so pixels compare as 0xRRGGBB.
        return Play.screen.shot().getPixel(x, y) & 0xFFFFFF;
    }

    /** The level's ground is dimmed (pause overlay). */
    protected static boolean dimmed() {
        // A red channel below 0x70 counts as dimmed.
        return (px(460, 290) & 0xFF0000) < 0x700000;
    }

    /** A hint's dark panel covers the level's sky. */
    protected static boolean hint() {
        // Zero after masking 0x808080 means every channel is below 0x80.
        return (px(145, 130) & 0x808080) == 0;
    }

    protected void waitUntil(BooleanSupplier done, double seconds) {
        // Polls every 0.1 s, seconds * 10 times: 0.5 gives 5 polls.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Play.waitSeconds(0.1);
        }
        assertTrue("log: " + Play.log, done.getAsBoolean());
    }

    /** Taps until the condition holds (the game takes taps only once its animations allow). */
    protected void tapUntil(float x, float y, BooleanSupplier done) {
        // At most 30 taps, then up to half a second for the last one to take effect.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            Play.tap(x, y);
        }
        waitUntil(done, 0.5);
    }

    private static boolean white(Bitmap s, int x, int y) {
        // White here means every channel is at least 0xF0.
        return (s.getPixel(x, y) & 0xF0F0F0) == 0xF0F0F0;
    }

    /** Like a player: chooses the nest of the egg nearest the end of its roll (a small white spot), by touch or by key. */
    protected boolean chooseNestOfNextEgg(boolean byKey) {
        Bitmap s = Play.screen.shot();
        // Columns are checked in pairs at distance d left and right of x 240, nearest pair first,
        // so the first spot found wins.
        for (int d = 76; d < 146; d += 2) {
            for (int y = 78; y < 250; y += 2) {
                for (int x : new int[] {240 - d, 240 + d}) {
                    // A spot is a white pixel whose neighbours 12 px to the sides and 13 px up and
                    // down are not white, so larger white areas don't count.
                    if (white(s, x, y) && !white(s, x - 12, y) && !white(s, x + 12, y) && !white(s, x, y - 13) && !white(s, x, y + 13)) {
                        if (byKey) {
                            Play.key(x < 240 ? "Z" : "SLASH");
                        } else {
                            // Three nests per side. Rows split at y 135 and 205, and the taps go
                            // to x 87 on the left or 393 on the right.
                            Play.tap(x < 240 ? 87 : 393, y < 135 ? 63 : y < 205 ? 153 : 224);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
