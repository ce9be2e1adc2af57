/*
 * Drives the game into its state 4 roll and checks it through pixel colours and the private
 * LevelPlayer counters subStep and levelIndex. The first test waits for given steps and groups,
 * compares colour counts and the lowest row of one colour, then jumps to group 9 and waits for
 * state 6. The second test checks that the right soft key skips the roll. Each test calls
 * startRoll first, because it waits out the sound prompt and state 6 before switching to state 4.
 * All captures come from view(), a 240x120 band that starts at screen row 100.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CastRollTest {
    private static final int LABEL = 0xC8B43C;
    private static final int BLUE = 0x285AC8;
    /**
     * A pixel threshold: 12 * 28 = 336. At step 4 the blue count must exceed it.
     */
    private static final int BODY = 12 * 28;

    private static void startRoll() {
        Game.pastPrompt();
        // The switch to state 4 is made only after state 6 is reached, and it runs between frames
        // so it does not race the game thread.
        Game.state(6, 200);
        Game.between(() -> GameScreen.setState(4));
        Game.state(4, 3);
    }

    private static int step() {
        return Game.intField(LevelPlayer.class, "subStep");
    }

    private static int group() {
        return Game.intField(LevelPlayer.class, "levelIndex");
    }

    private static int[] view() {
        return Game.pixels(0, 100, 240, 120);
    }

    /** The lowest row of the view that shows the colour, -1 if none. */
    private static int bottom(int[] view, int colour) {
        // The scan runs backwards, so the first hit lies in the lowest row. Dividing by the
        // 240-pixel row width turns the flat index into a row, e.g. 240 * 50 + 7 gives row 50.
        for (int i = view.length - 1; i >= 0; i--)
            if (view[i] == colour)
                return i / 240;
        return -1;
    }

    @Test
    public void castRollShowsEachGroupAndReturnsToTheMenu() {
        startRoll();
        Game.until(() -> step() == 2, 50);
        int[] view = view();
        assertTrue(Game.count(view, 0x3C3C46) > 0);
        assertEquals(0, Game.count(view, LABEL));
        // Row at step 2; a greater row at step 4 shows the blue shape moved down the band.
        int falling = bottom(view, BLUE);
        Game.until(() -> step() == 4, 20);
        view = view();
        assertTrue(bottom(view, BLUE) > falling);
        assertTrue(Game.count(view, BLUE) > BODY);
        assertTrue(Game.count(view, LABEL) > 0);
        Game.until(() -> group() == 1, 150);
        view = view();
        // Once levelIndex reaches 1, neither the blue colour nor the label colour may be left in
        // the band.
        assertEquals(0, Game.count(view, BLUE) + Game.count(view, LABEL));
        Game.until(() -> step() == 4, 60);
        view = view();
        for (int colour : new int[] {0xC03030, 0x30A040, 0xD0D040})
            assertTrue(Game.count(view, colour) > 0);
        Game.until(() -> group() == 2, 150);
        // the whole roll takes a minute: on to the last group
        Game.between(() -> Game.set(LevelPlayer.class, "levelIndex", 9));
        Game.until(() -> step() == 9, 100);
        assertTrue(Game.count(view(), 0x9628A0) > 0);
        Game.state(6, 130);
    }

    @Test
    public void rightSoftKeySkipsTheRollOnlyAfter32Frames() {
        startRoll();
        // The key is held for 25 frames right after the roll starts, and the roll still reaches
        // step 2. A later tap then clears the colour within 2 frames.
        Game.hold(Game.RIGHT_SOFT, 25);
        Game.until(() -> step() == 2, 20);
        Game.tap(Game.RIGHT_SOFT);
        Game.frames(2);
        assertEquals(0, Game.count(view(), 0x3C3C46));
        Game.state(6, 45);
    }
}
