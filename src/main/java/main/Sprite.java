package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations read from a sprite file and drawn from its images. The file holds a short count of
 * animations; each animation a byte count of frames; each frame a byte count of SpriteRecords,
 * whose x and y place one of the images (index: the record's flags) from the anchor. Coordinates
 * are stage units, which draw at half size on screen.
 */
final class Sprite {
    /**
     * Shared by every sprite; setGraphics must run before draw.
     */
    static Graphics graphics;
    private Image[] images;
    private SpriteRecord[][][] frames;
    private int animation;

    public Sprite(DataInputStream is, Image[] images) throws IOException {
        this.images = images;
        // Counts are read signed, so a file must keep frames per animation and records per frame
        // under 128.
        frames = new SpriteRecord[is.readShort()][][];
        for (int a = 0; a < frames.length; a++) {
            frames[a] = new SpriteRecord[is.readByte()][];
            for (int f = 0; f < frames[a].length; f++) {
                frames[a][f] = new SpriteRecord[is.readByte()];
                for (int r = 0; r < frames[a][f].length; r++) {
                    frames[a][f][r] = new SpriteRecord(this);
                    frames[a][f][r].read(is);
                }
            }
        }
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public final void setAnimation(int n) {
        animation = n;
    }

    /** Frames in the current animation; 0 for an animation the file does not hold. */
    public final int getFrameCount() {
        // An out-of-range animation gives 0, so draw then draws nothing.
        return animation < frames.length ? frames[animation].length : 0;
    }

    /** Draws a frame of the current animation with its anchor at (x, y); flags 65536 mirrors it. */
    public final void draw(int x, int y, int frame, int flags) {
        if (frame >= getFrameCount())
            return;
        SpriteRecord[] records = frames[animation][frame];
        boolean mirrored = (flags & 65536) != 0;
        for (int i = 0; i < records.length; i++) {
            Image image = images[records[i].getFlags()];
            int left = records[i].getX();
            if (mirrored)
                left = -left - image.getWidth() * 2;
            // The sum is halved from stage units to screen pixels.
            GameScreen.drawImageRegionMapped(graphics, image, x + left >> 1, y + records[i].getY() >> 1, 0, 0, image.getWidth(), image.getHeight(), mirrored ? 1 : 0);
        }
    }

    public final void dispose() {
        frames = null;
        images = null;
    }
}
