/*
 * Checks the tween pool, where values[id * 4] holds a slot's current value. A zero-duration start
 * jumps straight to its target, and each of the easings 0 to 5 gives a known value halfway through
 * a 2 s tween from 10 to 20. A finished tween turns inactive, and a restart begins from the
 * current value. Released slots come back lowest first.
 */
package game.engine;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules of the tween pool behind the sprites' keys and the scene fades. */
public class TweenerTest {
    private final Tweener pool = new Tweener();

    private float tween(int id, int easing, float duration, float to, float time) {
        pool.setEasing(id, easing);
        pool.start(id, duration, to, 0, 0, 0);
        pool.update(id, time);
        return pool.values[id * 4];
    }

    @Test
    public void tweensRunFromTheLastJumpToTheirEndAlongTheirEasing() {
        int id = pool.allocate();
        // The zero-duration tween sets 10 as the starting point for every easing.
        tween(id, 0, 0, 10, 0);
        float[] halfway = {15, 15, 12.5f, 17.5f, 20, 10};
        for (int easing = 0; easing < 6; easing++) {
            tween(id, easing, 0, 10, 0);
            assertEquals(halfway[easing], tween(id, easing, 2, 20, 1), 1e-4f);
        }
        // Easing 4 ends back at 10 after the full 2 s, although its halfway value is 20.
        assertEquals(10f, tween(id, 4, 2, 20, 2), 1e-4f);
        assertEquals(20f, tween(id, 0, 2, 20, 5), 1e-4f);
        assertFalse(pool.isActive(id));
        assertEquals(21f, tween(id, 0, 1, 30, 0.1f), 1e-4f);
        // From 20 toward 30 over 1 s, 0.1 s gives 21; restarting toward 31 from that 21, 0.5 s
        // gives 21 + 0.5 × 10 = 26.
        assertEquals(26f, tween(id, 0, 1, 31, 0.5f), 1e-4f);
    }

    @Test
    public void releasedSlotsAreHandedOutAgainLowestFirst() {
        int a = pool.allocate(), b = pool.allocate(), c = pool.allocate();
        assertEquals(a + 1, b);
        pool.release(a);
        // A repeated release does not hand the slot out twice: the allocations give a, then b,
        // then c + 1.
        pool.release(a);
        assertEquals(a, pool.allocate());
        pool.release(b);
        assertEquals(b, pool.allocate());
        assertEquals(c + 1, pool.allocate());
    }
}
