/*
 * Checks across three starts that the sound, HD and language choices are stored in main.dat and
 * read back, with the device's language as the first default. The first start runs in Russian on a
 * 960x640 surface and turns HD off; the second, at the default 480x320, turns the sound off and
 * switches to Russian; the third shows its text in Russian.
 */
package app.game;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Locale;

import static app.game.ProfilesTest.RED;
import static app.game.ProfilesTest.forDialog;
import static app.game.ProfilesTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends GameTest {

    static final int GREY = 0x9e9e9e, SKY = 0x87ceeb;

    static DataHolder.SaveData savedMain() throws Exception {
        // Reads main.dat as one serialized SaveData object; try-with-resources closes the stream.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ProfilesTest.file("main.dat")))) {
            return (DataHolder.SaveData) in.readObject();
        }
    }

    @Test
    public void soundHdAndLanguageAreSavedAndTheDevicesLanguageIsTheDefault() throws Exception {
        Locale device = Locale.getDefault();
        // Russian is the device language for the first start only; finally restores the real one
        // even when an assertion fails.
        Locale.setDefault(new Locale("ru"));
        try {
            // no news: on this wide screen the news panel's close mark is out of reach
            System.setProperty("egggz.licence.url", "http://127.0.0.1:9/licence");
            System.setProperty("egggz.news.url", "http://127.0.0.1:9/news");
            Play.storeSafeMode();
            Play.start(true);
            // Resizing the surface after start gives the game a 960x640 screen, where the HD
            // choice is offered, while the Screen's bitmaps stay 480x320.
            Play.screen.emitSurfaceChanged(1, 960, 640);
            waitForScene("menu", 30);
            assertTrue(said("dialog: Игра запущена в безопасном режиме"));
            Play.press("neutral");
            ProfilesTest.waitUntil(() -> shows(240, 116, RED));
            assertEquals("dialog: Перезапустите приложение, чтобы выключить HD-графику. [Да] [Нет]", forDialog(() -> Play.tap(60, 156)));
            Play.press("positive");
            // Yes on the restart question finishes the activity, and main.dat already holds HDOn
            // false.
            assertTrue(Play.activity.isFinishing());
            assertFalse(savedMain().HDOn);
            Play.stop();
        } finally {
            Locale.setDefault(device);
        }

        Play.start(true);
        waitForScene("menu", 30);
        ProfilesTest.waitUntil(() -> shows(240, 116, RED));
        // The second start keeps 480x320, so sky colour shows where the HD choice was.
        assertTrue("no HD choice on a small screen", shows(30, 78, SKY));
        ProfilesTest.tapUntil(30, 30, () -> shows(30, 30, GREY));
        assertFalse(savedMain().AudioOn);
        assertEquals("dialog: Please restart the application to switch to Russian. [Yes] [No]", forDialog(() -> Play.tap(450, 30)));
        Play.press("negative");
        Play.waitSeconds(1);
        assertFalse(Play.activity.isFinishing());
        forDialog(() -> Play.tap(450, 30));
        Play.press("positive");
        assertTrue(Play.activity.isFinishing());
        Play.stop();

        Play.start(true);
        waitForScene("menu", 30);
        ProfilesTest.waitUntil(() -> shows(240, 116, RED));
        assertTrue("the sound stays off", shows(30, 30, GREY));
        // The third start asks in Russian about switching to English, so the Russian chosen before
        // the restart was stored.
        assertEquals("dialog: Перезапустите приложение, чтобы перейти на английский язык. [Да] [Нет]", forDialog(() -> Play.tap(450, 30)));
    }
}
