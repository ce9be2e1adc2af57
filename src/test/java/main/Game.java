package main;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode inside the test's JVM (one game a JVM; each
 * test class gets a JVM of its own) and drives it as a player does: keys and frames.
 */
final class Game {
    /**
     * Negative key codes as passed to the canvas's keyPressed and keyReleased.
     */
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    /**
     * One game a JVM: later calls to start() return at once.
     */
    private static boolean started;

    private Game() {
    }

    /** Starts the MIDlet once and waits for the sound prompt. */
    static synchronized void start() {
        if (started)
            return;
        started = true;
        // A 240 by 320 device with records held in memory. The system class loader makes the
        // game's statics the ones the tests read.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "main.Main"}));
        // A daemon thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        until(() -> Main.canvas != null && GameScreen.state == 2, 400);
    }

    /** Starts the game and, the first time, turns sound on and skips the credits. */
    static void pastPrompt() {
        start();
        // Still at the prompt only the first time; later calls skip this.
        if (GameScreen.state == 2) {
            tap(FIRE);
            state(1, 5);
            tap(RIGHT_SOFT);
        }
    }

    /** Waits until the condition holds, at most the given number of frames; fails past them. */
    static void until(BooleanSupplier condition, int maxFrames) {
        // Wall-clock backstop in case frames stall: 20 s plus 300 ms a frame, e.g. 50 frames -> 35
        // s.
        long deadline = System.currentTimeMillis() + 20000 + maxFrames * 300L;
        int end = Main.frameCount + maxFrames;
        while (!condition.getAsBoolean()) {
            // The frame limit counts only once the canvas exists; before that only the clock
            // applies.
            assertTrue("timed out", System.currentTimeMillis() < deadline && (Main.canvas == null || Main.frameCount < end));
            pause(5);
        }
    }

    static void frames(int n) {
        int end = Main.frameCount + n;
        // One frame of slack for the frame already under way.
        until(() -> Main.frameCount >= end, n + 1);
    }

    /** Runs the action between two frames, so that it does not race the game's own thread. */
    static void between(Runnable action) {
        int now = Main.frameCount;
        // frameCount has just changed, so a frame has ended and the next has not yet begun.
        until(() -> Main.frameCount != now, 2);
        action.run();
    }

    static void press(int keyCode) {
        Main.canvas.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        Main.canvas.keyReleased(keyCode);
    }

    /** Each key pressed between two frames and let go after one: it goes down once. */
    static void tap(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Pressed between frames, released after one frame, then one more frame so the release
            // is seen.
            between(() -> press(keyCode));
            frames(1);
            release(keyCode);
            frames(1);
        }
    }

    static void hold(int keyCode, int n) {
        // Pressed at once, not between frames.
        press(keyCode);
        frames(n);
        release(keyCode);
        frames(1);
    }

    static void state(int state, int maxFrames) {
        until(() -> GameScreen.state == state, maxFrames);
    }

    /** A private static of the game's, read as the game left it. */
    static Object field(Class owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads the save record, or with data writes it first. */
    static byte[] record(byte[] data) {
        try {
            // false: the store must already exist; only record 1 is used.
            RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
            if (data != null)
                store.setRecord(1, data, 0, data.length);
            // Read back after writing, so the result is what the store holds.
            data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Class owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    /** The colours of a screen rectangle as the last frame left it (0xRRGGBB). */
    static int[] pixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        between(() -> {
            try {
                // GameCanvas draws into this private buffer; it is read between frames so no frame
                // is half drawn.
                Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
                buffer.setAccessible(true);
                ((Image) buffer.get(Main.canvas)).getRGB(rgb, 0, width, x, y, width, height);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** How many pixels of the rectangle have the colour. */
    static int count(int[] pixels, int colour) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
            if (pixels[i] == colour)
                n++;
        return n;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
