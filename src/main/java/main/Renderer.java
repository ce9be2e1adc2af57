package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The draw queue: each frame the stage map and the placed Cameras are queued, then drawn back to
 * front (lowest depth first). An instance is a stage map: a row of tiles, each drawn from one of
 * its images, seen from a view point.
 */
final class Renderer {
    private static Vector queue = new Vector();
    private static Renderer map;
    private final Image[] tiles;
    private final byte[] layout;
    private int viewX;
    private int viewY;

    public Renderer(Image[] tiles, byte[] layout) {
        this.tiles = tiles;
        this.layout = layout;
    }

    public static void beginFrame() {
        queue.removeAllElements();
        // Only a map whose prepare ran this frame is drawn.
        map = null;
    }

    /** Queues a camera, keeping the queue sorted by depth; equal depths keep their order. */
    public static void add(Camera camera) {
        int i = queue.size();
        // The strict > puts a new camera after others of equal depth, which keeps their order.
        while (i > 0 && ((Camera) queue.elementAt(i - 1)).depth > camera.depth)
            i--;
        queue.insertElementAt(camera, i);
    }

    public static void flush(Graphics g) {
        // The map is drawn first, so it lies under every camera.
        if (map != null)
            map.drawMap(g);
        for (int i = 0; i < queue.size(); i++)
            ((Camera) queue.elementAt(i)).draw();
    }

    /** The view's centre in stage units, 12-bit fixed point. */
    public final void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** Queues this map as the background of the frame. */
    public final void prepare() {
        map = this;
    }

    private void drawMap(Graphics g) {
        int tileWidth = tiles[0].getWidth();
        // Shifting by 13 removes the 12 fraction bits and halves for the screen: 40960 becomes 5
        // pixels.
        int left = GameScreen.centerX - (viewX >> 13);
        int top = GameScreen.viewHeight / 2 - (viewY >> 13);
        // Tiles wholly left of the screen are skipped. With left -50 and tileWidth 16, tile 3 is
        // the first drawn, at x -2. Every tile is placed at the width of tiles[0].
        int first = Math.max(0, -left / tileWidth);
        for (int i = first; i < layout.length && left + i * tileWidth < GameScreen.viewWidth; i++)
            GameScreen.drawImageRegionMapped(g, tiles[layout[i]], left + i * tileWidth, top, 0, 0, tileWidth, tiles[layout[i]].getHeight(), 0);
    }
}
