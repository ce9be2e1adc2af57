/*
 * Checks sound from the title screen. The left soft key steps the volume index together with the
 * player's level and saves it. Hiding the canvas freezes the menu and pauses sound, and showing it
 * again resumes both and drops held keys. Touches at the bottom of the screen act as the soft
 * keys.
 */
package main;

import static main.StartTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    private static Object player() {
        return Game.field(SoundPlayer.class, "player");
    }

    @Test
    public void titleMusicPlaysAndTheLeftSoftKeyCyclesAndSavesTheVolume() {
        Game.start();
        Game.between(() -> {
            Game.set(GameScreen.class, "volumeIndex", 2);
            SoundPlayer.setVolume(75);
        });
        title();
        assertNotNull(player());
        // Starting from index 2 at level 75, the taps give index 3, 0 and 1 with levels 100, 0 and
        // 50; only level 0 leaves no player.
        int[] volumes = {100, 0, 50};
        for (int i = 0; i < 3; i++) {
            Game.tap(Game.LEFT_SOFT);
            assertEquals((3 + i) % 4, screen("volumeIndex"));
            assertEquals(volumes[i], Game.intField(SoundPlayer.class, "volume"));
            assertEquals(i != 1, player() != null);
        }
        Game.frames(8);
        // Byte 3 is the low byte of the first big-endian int, so it holds volumeIndex 1.
        assertEquals(1, Game.record(null)[3]);
    }

    @Test
    public void hidingHoldsTheLoopAndSoundAndShowingDropsHeldKeys() {
        title();
        Game.tap(Game.FIRE);
        Game.press(Game.DOWN);
        Game.frames(2);
        Main.canvas.hideNotify();
        Game.frames(2);
        // The ticks are sampled after the hide, so the next three frames must leave them
        // unchanged.
        int ticks = screen("menuTicks");
        Game.frames(3);
        assertEquals(ticks, screen("menuTicks"));
        assertEquals(true, Game.field(SoundPlayer.class, "paused"));
        assertTrue(GameState.isHeld(32768));
        Main.canvas.showNotify();
        Game.frames(2);
        assertEquals(false, Game.field(SoundPlayer.class, "paused"));
        assertFalse(GameState.isHeld(32768));
        assertTrue(screen("menuTicks") > ticks);
        // One cursor step comes from the DOWN press made before hiding.
        assertEquals(1, screen("menuCursor"));
        Game.release(Game.DOWN);
    }

    @Test
    public void touchesInTheBottomCornersActAsSoftKeys() {
        title();
        int volume = screen("volumeIndex");
        // Centre, left and right of the bottom edge; all three touches together must give exactly
        // one volume step and menu page 5.
        int[][] touches = {{120, 310}, {10, 310}, {225, 310}};
        for (int[] touch : touches) {
            Game.between(() -> Main.canvas.pointerPressed(touch[0], touch[1]));
            Game.frames(1);
            Main.canvas.pointerReleased(touch[0], touch[1]);
            Game.frames(1);
        }
        assertEquals((volume + 1) % 4, screen("volumeIndex"));
        assertEquals(5, screen("menuPage"));
        Game.tap(Game.FIRE);
        assertEquals(1, screen("menuPage"));
    }
}
