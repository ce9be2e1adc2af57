package main;

/**
 * A point or a vector in stage units, 12-bit fixed point: x along the stage, y into the ground
 * plane, z height above the ground.
 */
final class MotionState {
    /**
     * 4096 is one stage unit, so 65536 is 16 units. Fields change in place, and every holder of
     * the instance sees each change.
     */
    public int x;
    public int y;
    public int z;

    public MotionState() {
    }

    public MotionState(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
