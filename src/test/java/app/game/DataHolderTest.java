/*
 * Each test builds a fresh DataHolder and sets it as the game's save data, writes through it, and
 * reads back through a second holder the way a new start would. The helpers give every int field
 * its own value, so a swapped or dropped field shows up. Raw bytes are written straight into the
 * save files to play damaged or older files.
 */
package app.game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DataHolder's rules for the saved files: backups, checksum, reset of a bad profile, the profile codec. */
@RunWith(RobolectricTestRunner.class)
public class DataHolderTest {

    DataHolder data;

    @Before
    public void files() {
        // Sets the activity and clears the audio before building the holder, so each test starts
        // from the same global state.
        GameState.mainActivity = Robolectric.buildActivity(main.class).get();
        GameState.audio = null;
        data = new DataHolder();
        GameState.saveData = data;
    }

    void write(String name, byte[] bytes) throws Exception {
        // Writes the named save file directly, bypassing DataHolder.
        Files.write(ProfilesTest.file(name).toPath(), bytes);
    }

    /** The slot as the next start reads it. */
    DataHolder.SaveDataProfile load(int slot) {
        // A separate holder keeps the test's in-memory profile out of the read, and loadSlot must
        // report success.
        DataHolder other = new DataHolder();
        assertTrue(other.loadSlot(slot, false));
        return other.getProfile();
    }

    /** A new slot's profile with its own value in each field (level 7, score 0x12345), saved. */
    DataHolder.SaveDataProfile saved(int slot, String name) throws Exception {
        data.createSlot(slot, name);
        data.loadSlot(slot, false);
        DataHolder.SaveDataProfile p = data.getProfile();
        // The values climb by 0x1001 from 0x1000 (0x1000, 0x2001, 0x3002, …), so no two int fields
        // match. timestamp is left as the save sets it.
        int value = -1;
        for (Field f : DataHolder.SaveDataProfile.class.getFields()) {
            if (f.getType() == int.class && !f.getName().equals("timestamp")) {
                f.setInt(p, value += 0x1001);
            }
        }
        // Known values are put on top of the sequence because the later tests search the file for
        // them.
        p.level = 7;
        p.total_score = 0x12345;
        // A non-zero byte inside the imei array shows that array contents survive too.
        p.imei[17] = 9;
        assertEquals(0, data.saveSlot(slot));
        return p;
    }

    @Test
    public void aProfileWrittenAndReadBackKeepsEveryField() throws Exception {
        // The name mixes Cyrillic letters and an underscore, so text beyond ASCII goes through the
        // codec.
        DataHolder.SaveDataProfile p = saved(0, "Пётр_1");
        assertEquals("the level offset is taken off again", 7, p.level);
        DataHolder.SaveDataProfile back = load(0);
        for (Field f : DataHolder.SaveDataProfile.class.getFields()) {
            // Wrapping each value in a one-element array lets deepEquals compare arrays by content
            // and every other value by equals.
            assertTrue(f.getName(), Arrays.deepEquals(new Object[] {f.get(p)}, new Object[] {f.get(back)}));
        }
    }

    @Test
    public void eachSaveKeepsThePreviousFileAsABackupThatABrokenFileLoadsFrom() throws Exception {
        // The file from saved() holds 0x12345, and this second save turns it into 0.bk0 while
        // 0.dat gets 200.
        saved(0, "bob").total_score = 200;
        data.saveSlot(0);
        assertEquals(200, load(0).total_score);
        // Both a garbage file and an empty file fall back to the backup.
        for (String broken : new String[] {"broken", ""}) {
            write("0.dat", broken.getBytes());
            assertEquals("from 0.bk0", 0x12345, load(0).total_score);
        }

        // Two main saves with different slots leave 3 in main.bk0 and 0 in main.dat, so a broken
        // main.dat reads 3.
        data.getSaveData().currentSlot = 3;
        data.saveMain();
        data.getSaveData().currentSlot = 0;
        data.saveMain();
        write("main.dat", "broken".getBytes());
        data = new DataHolder();
        assertTrue(data.loadMain());
        assertEquals("from main.bk0", 3, data.getSaveData().currentSlot);
        write("main.bk0", "broken".getBytes());
        // This failed load writes the defaults, which is why the very next load succeeds.
        assertFalse("nothing readable", new DataHolder().loadMain());
        assertTrue("the defaults are written", new DataHolder().loadMain());

        // Deleting the current slot removes both its files and resets currentSlot to -1.
        data.getSaveData().currentSlot = 0;
        data.deleteSlot(0);
        assertFalse(ProfilesTest.file("0.dat").exists() || ProfilesTest.file("0.bk0").exists() || data.slotExists(0));
        assertEquals(-1, data.getSaveData().currentSlot);
    }

    @Test
    public void aProfileFailingItsChecksumOrLimitsLoadsResetKeepingNameAndTimestamp() throws Exception {
        DataHolder.SaveDataProfile p = saved(1, "ann");
        byte[] good = Files.readAllBytes(ProfilesTest.file("1.dat").toPath());
        byte[] changed = good.clone();
        // Finds the big-endian bytes of 0x12345 and bumps the last one to 0x46, changing the
        // stored score while the checksum bytes stay as they were.
        for (int i = 0; i + 4 <= good.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(good, i, i + 4), new byte[] {0, 1, 0x23, 0x45})) {
                changed[i + 3]++;
            }
        }
        byte[] badSum = good.clone();
        // Flips the lowest bit of the last byte in the file.
        badSum[good.length - 1] ^= 1;
        // The three bad files are a changed score, a changed last byte, and a file four bytes
        // short. Writing good afterwards proves the resets came from the bytes alone.
        for (byte[] bytes : new byte[][] {changed, badSum, Arrays.copyOf(good, good.length - 4)}) {
            write("1.dat", bytes);
            DataHolder.SaveDataProfile back = load(1);
            assertEquals("ann", back.name);
            assertEquals(p.timestamp, back.timestamp);
            assertEquals(0, back.total_score | back.total_eggs | back.farm_progress | back.trophy | back.level | back.reserved1);
        }
        write("1.dat", good);
        assertEquals(0x12345, load(1).total_score);

        // the older format, the profile as a serialized object, is held to the score limit
        for (int score : new int[] {250000, 250001}) {
            p.total_score = score;
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ProfilesTest.file("1.dat")))) {
                out.writeObject(p);
            }
            assertEquals(score == 250000 ? score : 0, load(1).total_score);
        }
    }

    @Test
    public void aSaveFileOnSharedStorageHoldingAnotherClassIsNotRead() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file has the slot's name but holds a list, not a profile. readObject with true as
        // its second argument must return null for it.
        File shared = new File(Environment.getExternalStorageDirectory(), "ExampleStudio/saves/EgggzFree/2.dat");
        shared.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(shared))) {
            out.writeObject(new ArrayList<>(Arrays.asList("a", "b")));
        }
        assertNull(data.readObject("2.dat", true));
    }
}
