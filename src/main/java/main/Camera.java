package main;

/**
 * One placed sprite in the draw queue. Positions are stage units in 12-bit fixed point, relative
 * to the view; flags holds the draw attributes (65536 mirrors the sprite).
 */
final class Camera {
    public int flags;
    private final Sprite sprite;
    int depth;
    private int x;
    private int y;
    private int animation;
    private int tick;

    public Camera(int flags, Sprite sprite) {
        this.flags = flags;
        this.sprite = sprite;
    }

    public final void place(int depth, int x, int y, int animation, int tick, int attributes) {
        // depth is the key for the draw order.
        this.depth = depth;
        this.x = x;
        this.y = y;
        this.animation = animation;
        this.tick = tick;
        // The attributes replace the old flags, so a mirrored sprite stays mirrored only if 65536
        // is given again.
        flags = attributes;
    }

    /** Frames in the placed animation. */
    public final int frameCount() {
        // One sprite can serve several cameras, so the animation is picked again before each
        // count.
        sprite.setAnimation(animation);
        return sprite.getFrameCount();
    }

    /** True on the last frame of the placed animation, or past it. */
    public final boolean isAnimationEnd() {
        // An animation with no frames counts as ended at once.
        return tick >= frameCount() - 1;
    }

    final void draw() {
        int count = frameCount();
        if (count > 0)
            sprite.draw(x >> 12, y >> 12, Math.min(tick, count - 1), flags);
    }
}
