/*
 * Pauses a level through the activity controller, then compares screenshots: a tap leaves the
 * frame unchanged, and after BACK and a tap the overlay goes and frames move again.
 */
package app.game;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest extends ProfileTest {

    @Test
    public void pausedLevelShowsTheOverlayStandsStillAndBackResumesIt() throws Exception {
        toFirstMission();
        waitUntil(ProfileTest::hint, 10);
        tapUntil(87, 63, () -> !hint());
        Play.controller.pause();
        waitUntil(ProfileTest::dimmed, 5);
        android.graphics.Bitmap still = Play.screen.shot();
        Play.tap(393, 153);
        Play.waitSeconds(1);
        assertTrue(still.sameAs(Play.screen.shot()));
        Play.key("BACK");
        tapUntil(393, 153, () -> !dimmed());
        still = Play.screen.shot();
        Play.waitSeconds(1);
        assertFalse(still.sameAs(Play.screen.shot()));
        // An empty message followed by a button logs as "dialog:  [", so no such dialog may have
        // appeared.
        assertFalse(said("dialog:  ["));
        Play.controller.resume();
    }
}
