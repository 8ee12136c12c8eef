/*
 * Checks where the menu's outward links lead. Special missions ask to buy and send a market
 * intent, a banner reached with the button at (400, 294) sends the same intent, and the scores
 * button opens its web page. Each test first reaches the menu through the shared helper, which
 * also closes the news. The results are read from the logged intents and dialogs through said and
 * tapUntilSaid.
 */
package app.game;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrialAndLinksTest extends GameTest {

    static final String MARKET = "intent: android.intent.action.VIEW market://details?id=smpxg.egggz";

    /**
     * Taps the news close spot until news.dat is gone from the app's files directory, at most 20
     * times, then waits for the screen to settle.
     */
    private void menuWithNewsClosed() throws Exception {
        startToMenu();
        closeSafeModeInfo();
        File news = new File(RuntimeEnvironment.getApplication().getFilesDir(), "news.dat");
        for (int i = 0; i < 20 && news.exists(); i++) {
            Play.tap(375, 60);
        }
        Play.waitSeconds(1.5);
    }

    @Test
    public void specialMissionsAskToBuyAndTheBuyButtonsBannerOpensTheFullGamesMarketPage() throws Exception {
        menuWithNewsClosed();
        Play.tap(240, 116);
        Play.waitSeconds(2);
        tapUntilSaid(170, 93, "dialog: Enter the profile name");
        Play.type("Bob");
        Play.press("positive");
        Play.waitSeconds(2);
        tapUntilSaid(170, 93, "dialog: Play with this profile?");
        Play.press("positive");
        waitForScene("map", 20);
        Play.waitSeconds(3);
        GameState.saveData.getProfile().trophy |= 1; // all stars collected: special missions 50/51 can be played
        // Twelve drags from y 5 down to y 315 scroll the map before the mission tap at (430, 40).
        for (int i = 0; i < 12; i++) {
            Play.drag(460, 5, 460, 315);
        }
        Play.tap(430, 40);
        tapUntilSaid(154, 295, "dialog: The special missions are in the full version of Egggz. Get it now? [Get the full version] [Cancel]");
        Play.press("positive");
        assertTrue(said(MARKET));

        // Clearing the log lets the later assertFalse show that the market intent is not sent
        // again before the banner itself is tapped.
        Play.log.clear();
        Play.key("BACK");
        Play.press("positive");
        waitForScene("menu", 20);
        Play.waitSeconds(2);
        // The corner pixel's colour marks the menu; taps at (400, 294) repeat, up to 20 times,
        // until that pixel changes and another screen covers the menu.
        int menu = Play.screen.shot().getPixel(20, 20);
        for (int i = 0; i < 20 && Play.screen.shot().getPixel(20, 20) == menu; i++) {
            Play.tap(400, 294);
            Play.waitSeconds(1.5);
        }
        // The two opposite corners must share one colour, so the new screen covers the whole
        // frame.
        assertEquals(Play.screen.shot().getPixel(20, 20), Play.screen.shot().getPixel(460, 300));
        assertFalse(said(MARKET));
        tapUntilSaid(240, 160, MARKET);
    }

    @Test
    public void onlineScoresOpenTheirWebPageAndTheMainPageHasNoMoreGamesButton() throws Exception {
        menuWithNewsClosed();
        tapUntilSaid(240, 216, "intent: android.intent.action.VIEW http://games.example/_egggz/scores.php?t=1");
        // Five taps where a more-games button would sit; none may log an index_ad.php entry.
        for (int i = 0; i < 5; i++) {
            Play.tap(80, 294);
            Play.waitSeconds(0.5);
        }
        assertFalse(said("index_ad.php"));
    }
}
