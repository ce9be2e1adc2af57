package main;

/**
 * A short animation on the stage (a spark, dust), or an item lying on the ground. Effects play
 * their animation once from the effect sprite; items fall to the ground and stay until picked up.
 */
final class Effect {
    final MotionState position;
    private final boolean item;
    private final Camera camera;
    private final int animation;
    private int tick;
    private int fallSpeed;

    public Effect(int x, int y, int z, int animation) {
        this(x, y, z, animation, false);
    }

    Effect(int x, int y, int z, int animation, boolean item) {
        position = new MotionState(x, y, z);
        this.animation = animation;
        this.item = item;
        camera = new Camera(0, GameUtil.sprites[item ? GameUtil.ITEM_SPRITE : GameUtil.EFFECT_SPRITE]);
    }

    /** One frame; false once an effect has played out. */
    final boolean update() {
        if (item) {
            if (position.z > 0) {
                // An item falls half a unit a frame faster each frame and stops at the ground.
                // update never drops an item.
                fallSpeed += 2048;
                position.z = Math.max(0, position.z - fallSpeed);
            }
            return true;
        }
        // Placed before the count, which reads the animation placed here. Each frame shows once;
        // an animation with no frames is dropped after one update.
        GameUtil.place(camera, position, animation, tick, 0);
        return ++tick < camera.frameCount();
    }

    public final void prepare() {
        // An item always shows its first frame.
        GameUtil.place(camera, position, animation, item ? 0 : tick, 0);
        Renderer.add(camera);
    }
}
