/*
 * Checks that confirming the exit page writes the save record, stops the main loop and destroys
 * the MIDlet. A 4-byte record is seeded first; then page 5 is opened with the right soft key and
 * the second choice is taken with Up and Fire. MIDlet's private destroyed flag is read by
 * reflection.
 */
package main;

import static main.StartTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {
    @Test
    public void yesOnTheExitPageSavesStopsTheLoopAndDestroysTheMidlet() throws Exception {
        title();
        // The tiny record is written between frames, so the 112-byte record read at the end must
        // have been written by the exit.
        Game.between(() -> Game.record(new byte[4]));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(5, screen("menuPage"));
        Game.tap(Game.UP, Game.FIRE);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Object midlet = Game.field(Main.class, "midlet");
        Game.until(() -> {
            try {
                return destroyed.getBoolean(midlet);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 4);
        assertEquals(true, Game.field(Main.class, "stopped"));
        assertEquals(112, Game.record(null).length);
        int frames = Main.frameCount;
        // An unchanged frame count after 300 ms shows the game loop has stopped.
        Thread.sleep(300);
        assertEquals(frames, Main.frameCount);
    }
}
