/*
 * Checks that the news panel shows on the menu with news.dat stored, that a tap at (375, 60)
 * changes the sampled menu pixel and removes the file, and that a second start brings back
 * neither.
 */
package app.game;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class NewsTest extends GameTest {

    @Test
    public void newsShowOnTheMenuUntilClosedAndASecondStartGetsNothingNew() throws Exception {
        File news = new File(RuntimeEnvironment.getApplication().getFilesDir(), "news.dat");
        startToMenu();
        closeSafeModeInfo();
        Play.waitSeconds(1.5);
        assertTrue(news.exists());
        int withPanel = Play.screen.shot().getPixel(100, 150);
        Play.tap(375, 60);
        int menu = Play.screen.shot().getPixel(100, 150);
        assertNotEquals(withPanel, menu);
        assertFalse(news.exists());

        // Game and servers stop first, so the next start reads only the files this run left.
        Play.stop();
        Play.stopServers();
        startToMenu();
        Play.waitSeconds(1.5);
        assertFalse(news.exists());
        assertEquals(menu, Play.screen.shot().getPixel(100, 150));
    }
}
