/*
 * Checks the scheduler's rules. An action runs once, when the summed update time reaches its
 * delay. A null action is refused, and an action with a null target never runs. cancel drops only
 * its own target's actions, and clear drops them all. Past thirty pending actions, the oldest one
 * is dropped.
 */
package game.engine;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules of the scheduler that runs the scenes' delayed actions. */
public class ActionSchedulerTest {
    private final ActionScheduler scheduler = new ActionScheduler();
    private final List<String> ran = new ArrayList<String>();

    private Runnable note(String name) {
        return () -> ran.add(name);
    }

    @Test
    public void actionsRunOnceWhenTheirTimeIsUpAndRefusedOnesNever() {
        Object scene = new Object();
        scheduler.schedule(scene, note("late"), 1.0f);
        scheduler.schedule(scene, note("now"), 0);
        assertFalse(scheduler.schedule(scene, null, 0.1f));
        scheduler.schedule(null, note("no target"), 0.1f);
        // After 0.01 + 0.98 = 0.99 s only the zero-delay action has run; the 1.0 s action needs
        // the next 0.02 s step, which brings the total to 1.01 s.
        scheduler.update(0.01f);
        scheduler.update(0.98f);
        assertEquals("[now]", ran.toString());
        scheduler.update(0.02f);
        scheduler.update(5);
        assertEquals("[now, late]", ran.toString());
    }

    @Test
    public void cancelTakesOnlyItsTargetsActionsAndTheOldestGivesWayPastThirty() {
        Object menu = new Object(), map = new Object();
        scheduler.schedule(menu, note("menu 1"), 0.5f);
        scheduler.schedule(map, note("map"), 0.5f);
        scheduler.schedule(menu, note("menu 2"), 0.2f);
        scheduler.cancel(menu);
        scheduler.update(1);
        assertEquals("[map]", ran.toString());
        for (int i = 0; i < 31; i++) {
            scheduler.schedule(map, note("" + i), 0.1f);
        }
        scheduler.update(1);
        // One "map" action plus 30 of the 31 new ones: "0", the oldest, was dropped, so index 1
        // holds "1".
        assertEquals(31, ran.size());
        assertEquals("1", ran.get(1));
        scheduler.schedule(map, note("cleared"), 0.1f);
        scheduler.clear();
        scheduler.update(1);
        assertEquals(31, ran.size());
    }
}
