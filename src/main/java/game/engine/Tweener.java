/*
 * Animates up to 3072 independent slots, each interpolating four floats stored at values[id*4] to
 * values[id*4+3], which callers read directly. A slot is claimed with allocate, optionally given
 * an easing, set going with start, and advanced by calling update with the frame delta until
 * isActive turns false. release returns the slot to the pool. All state lives in parallel arrays
 * indexed by slot id, or by id*4 for the float values.
 */
package game.engine;

public class Tweener {
    public float[] values;
    private int count, limit;
    private boolean[] inUse;
    private boolean[] active;
    private int[] easing;
    private float[] duration;
    private float[] remaining;
    private float[] startValues;
    private float[] endValues;
    private float[] deltas;

    public Tweener() {
        values = new float[1024 * 12];
        count = 0;
        limit = 0;
        inUse = new boolean[1024 * 3];
        active = new boolean[1024 * 3];
        easing  = new int[1024 * 3];
        duration  = new float[1024 * 3];
        remaining  = new float[1024 * 3];
        startValues  = new float[1024 * 12];
        endValues  = new float[1024 * 12];
        deltas  = new float[4];

        for (int i = 0; i < 1024 * 3; i++) {
            this.inUse[i] = false;
        }
    }

    /**
     * Claims the first free slot by linear scan. If all 3072 are taken, i ends at 3072 and the
     * writes below throw ArrayIndexOutOfBoundsException. limit becomes one past the highest slot
     * ever handed out.
     */
    public int allocate() {
        int i = 0;
        while ((i < 1024 * 3) && this.inUse[i])
            i++;
        if (i + 1 > this.limit)
            this.limit = (i + 1);
        this.count += 1;
        this.duration[i] = 0.0F;
        this.active[i] = false;
        this.inUse[i] = true;
        return i;
    }

    /**
     * Releasing a free slot is ignored, so count is not decremented twice. limit shrinks only when
     * the topmost slot is released: with slots 0–4 in use, releasing 4 gives limit 4, but
     * releasing 2 leaves it at 5.
     */
    public void release(int id) {
        if (!this.inUse[id])
            return;
        this.inUse[id] = false;
        if (this.limit == id + 1)
            this.limit -= 1;
        this.count -= 1;
        this.duration[id] = 0.0F;
    }

    public void setEasing(int id, int easingName) {
        this.easing[id] = easingName;
    }

    public boolean isActive(int id) {
        return this.active[id];
    }

    /**
     * With a positive duration, the current values become the start, so restarting mid-tween
     * continues from wherever the slot had reached. The new targets are then moved to endValues,
     * and values are reset to the start. Example: values at 0, then start(id, 2, 10, …) gives
     * start 0, end 10, and values still 0 until update runs.
     */
    public void start(int id, float duration, float v1, float v2, float v3, float v4) {
        this.duration[id] = duration;
        this.remaining[id] = duration;

        int base = id * 4;
        if (duration > 0.0F)
            for (int i = base; i < base + 4; i++)
                this.startValues[i] = this.values[i];
        this.values[base + 0] = v1;
        this.values[base + 1] = v2;
        this.values[base + 2] = v3;
        this.values[base + 3] = v4;

        this.active[id] = true;

        // zero duration jumps straight to the new values; otherwise tween from the values reached so far
        if (this.duration[id] <= 0.0F) {
            for (int i = base; i < base + 4; i++)
                this.startValues[i] = this.values[i];
        } else {
            for (int i = base; i < base + 4; i++) {
                this.endValues[i] = this.values[i];
                this.values[i] = this.startValues[i];
            }
        }
    }

    public void update(int id, float delta) {
        boolean[] activeFlags = this.active;
        // A zero or negative duration clears active here, so a jump set by start never
        // interpolates.
        activeFlags[id] &= this.duration[id] > 0.0F;
        if (!this.active[id])
            return;

        this.remaining[id] -= delta;
        if (this.remaining[id] < 0.0F)
            this.remaining[id] = 0.0F;
        // Example: duration 2 and delta 0.5 leave remaining 1.5, giving progress 0.25. Linear
        // yields 0.25, ease in 0.0625, ease out 0.25×1.75 = 0.4375, and the parabola 1 − 4×0.0625
        // = 0.75.
        float progress = 1.0F - this.remaining[id] / this.duration[id];

        int base = id * 4;
        // deltas is a four-element scratch array shared by all slots and refilled on every call.
        for (int i = 0; i < 4; i++)
            this.deltas[i] = (this.endValues[(base + i)] - this.startValues[(base + i)]);

        // 0 linear, 1 cosine, 2 ease in, 3 ease out, 4 parabola peaking at the middle
        switch (this.easing[id]) {
        case 0:
            break;
        case 1:
            progress = 0.5F - 0.5F * (float)Math.cos(progress * Math.PI);
            break;
        case 2:
            progress *= progress;
            break;
        case 3:
            progress *= (2.0F - progress);
            break;
        case 4:
            float offset = progress - 0.5F;
            progress = 1.0F + -4.0F * (offset * offset);
            break;
        // An unknown easing code pins the slot at its start values.
        default:
            progress = 0.0F;
        }
        for (int i = 0; i < 4; i++)
            this.values[(base + i)] = (this.deltas[i] * progress + this.startValues[(base + i)]);

        // The final values are written before deactivating. With easing 4, progress 1 maps to 0,
        // so the slot ends back at its start values.
        if (this.remaining[id] == 0.0F)
            this.active[id] = false;
    }
}
