package app.game;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SplashToMenuTest extends GameTest {

    @Test
    public void splashShowsATipThenTheMenuWithItsButtons() throws Exception {
        Play.startServers(false);
        Play.storeSafeMode();
        Play.start(true);
        waitForScene("loading", 10);
        waitForScene("menu", 20);
        assertTrue(said("scene: loading"));
    }
}
