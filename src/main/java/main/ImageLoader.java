package main;

import javax.microedition.lcdui.Image;

/**
 * Image loading and the easing helper. An instance is an actor's body box: a size (x wide, y
 * deep, z high) standing on the actor's position, in stage units, 12-bit fixed point.
 */
final class ImageLoader {
    private final MotionState position;
    private final MotionState size;

    public ImageLoader(MotionState position, MotionState size) {
        this.position = position;
        this.size = size;
    }

    /** True when this box, stretched by reach toward the facing side (0 right), meets the other. */
    final boolean overlaps(ImageLoader other, int reach, int facing) {
        // Reach stretches only the facing side: facing 1 widens the left edge, facing 0 the right.
        // Comparisons are strict, so boxes that only touch do not meet.
        int left = position.x - size.x / 2 - (facing == 1 ? reach : 0);
        int right = position.x + size.x / 2 + (facing == 0 ? reach : 0);
        // x and y test centred half sizes; z tests from the feet up, since a box stands on
        // position.z and rises size.z.
        return left < other.position.x + other.size.x / 2 && other.position.x - other.size.x / 2 < right
                && Math.abs(position.y - other.position.y) < (size.y + other.size.y) / 2
                && position.z < other.position.z + other.size.z && other.position.z < position.z + size.z;
    }

    public static Image load(String name) {
        try {
            // Names are taken from the resource root. A failing image comes back null after its
            // trace is printed.
            return Image.createImage("/" + name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image[] load(String[] names) {
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; i++)
            images[i] = load(names[i]);
        return images;
    }

    /** Loads the images with colours swapped: swaps holds pairs of 0xRRGGBB, from and to. */
    public static Image[] loadVariant(String[] names, int[] swaps) {
        Image[] images = load(names);
        for (int i = 0; i < images.length; i++) {
            int w = images[i].getWidth();
            int h = images[i].getHeight();
            int[] pixels = new int[w * h];
            images[i].getRGB(pixels, 0, w, 0, 0, w, h);
            for (int p = 0; p < pixels.length; p++)
                for (int s = 0; s < swaps.length; s += 2)
                    if ((pixels[p] & 0xFFFFFF) == swaps[s]) {
                        pixels[p] = pixels[p] & 0xFF000000 | swaps[s + 1];
                        break;
                    }
            // The true argument keeps the alpha channel, so transparent pixels stay transparent.
            images[i] = Image.createRGBImage(pixels, w, h, true);
        }
        return images;
    }

    public static void release(Image[] images) {
        for (int i = 0; i < images.length; i++)
            images[i] = null;
    }

    /**
     * Moves value toward target by (target - value) >> shift, at most maxStep, and at least one
     * unit so that it always arrives.
     */
    public static int ease(int value, int target, int shift, int maxStep) {
        // The shift applies to the whole difference. For example, value 0, target 100, shift 2 and
        // maxStep 16 give 25, clipped to 16. When a small positive gap shifts to 0, the value
        // snaps to target.
        int step = target - value >> shift;
        if (step > maxStep)
            step = maxStep;
        else if (step < -maxStep)
            step = -maxStep;
        if (step == 0)
            return target;
        return value + step;
    }
}
