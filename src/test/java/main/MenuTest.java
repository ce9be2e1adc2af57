/*
 * Walks the title and menu with StartTest's title() and screen() helpers, which read the private
 * GameScreen fields menuPage, menuCursor, helpPage, aboutScroll and menuTicks. It covers the title
 * slide-in by pixel counts and the idle timeouts, reached by setting menuTicks and blinkTimer. It
 * also covers cursor wrap, the page each entry opens, the bounds of help and about, and a press
 * and release inside one frame. Each list test calls list() first, which opens page 2 from the
 * title.
 */
package main;

import static main.StartTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    private static void list() {
        title();
        Game.tap(Game.FIRE);
        assertEquals(2, screen("menuPage"));
    }

    @Test
    public void titleSlidesInAndIdleShowsTheRankingThenTheCredits() {
        Game.start();
        Game.between(() -> GameScreen.setState(6));
        // On the first ticks the halves are still off their places.
        int early = Game.count(Game.pixels(0, 110, 140, 40), 0xB42828);
        assertTrue(early > 0 && early < 4000);
        Game.until(() -> screen("menuTicks") > 41, 50);
        assertEquals(4000, Game.count(Game.pixels(0, 110, 140, 40), 0xB42828));

        // Setting menuTicks to 318 leads to page 8 within 6 frames. The next frame shows five rows
        // of text, each 12 pixels apart.
        Game.between(() -> Game.set(GameScreen.class, "menuTicks", 318));
        Game.until(() -> screen("menuPage") == 8, 6);
        Game.frames(1);
        for (int row = 0; row < 5; row++)
            assertTrue(Game.count(Game.pixels(64, 135 + row * 12, 112, 10), 0xFFFFFF) > 0);
        // A blinkTimer of 125 leads to state 1 within 6 frames.
        Game.between(() -> Game.set(GameScreen.class, "blinkTimer", 125));
        Game.state(1, 6);
    }

    @Test
    public void theListWrapsAndEachEntryOpensItsPage() {
        list();
        assertTrue(Game.count(Game.pixels(142, 104, 40, 8), 0xFFFFFF) > 0);
        Game.tap(Game.UP);
        // Up from the first entry wraps to the last, row 6.
        assertEquals(6, screen("menuCursor"));
        // Down wraps to Start; Stage select stays inert with one stage; on to Tutorial.
        Game.tap(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN);
        assertEquals(2, screen("menuPage"));
        assertEquals(2, screen("menuCursor"));
        // Entries 3 to 6 open pages 8, 3, 4 and 13; the right soft key returns to page 2 with the
        // cursor unchanged.
        int[] pages = {8, 3, 4, 13};
        for (int entry = 3; entry <= 6; entry++) {
            Game.tap(Game.DOWN, Game.FIRE);
            assertEquals(pages[entry - 3], screen("menuPage"));
            Game.tap(Game.RIGHT_SOFT);
            assertEquals(2, screen("menuPage"));
            assertEquals(entry, screen("menuCursor"));
        }
        // Entry 7 opens page 10, which leads to state 5.
        Game.tap(Game.DOWN, Game.FIRE);
        assertEquals(10, screen("menuPage"));
        Game.state(5, 40);
    }

    @Test
    public void helpStopsAtBothEndsAndAboutScrollsWhileDownIsHeld() {
        list();
        // Up twice from row 0 reaches row 5, page 4. Left on help page 0 stays at 0.
        Game.tap(Game.UP, Game.UP, Game.FIRE, Game.LEFT);
        assertEquals(4, screen("menuPage"));
        assertEquals(0, screen("helpPage"));
        // As many Right taps as there are pages stop at the last page.
        for (int i = 0; i < Strings.helpPages.length; i++)
            Game.tap(Game.RIGHT);
        assertEquals(Strings.helpPages.length - 1, screen("helpPage"));
        Game.tap(Game.LEFT);
        assertEquals(Strings.helpPages.length - 2, screen("helpPage"));

        Game.tap(Game.RIGHT_SOFT, Game.DOWN, Game.FIRE);
        assertEquals(13, screen("menuPage"));
        // Holding Down for 3 frames scrolls at least 2 lines, and the scroll stops once the key is
        // let go. Twelve more frames stop at aboutLines.length - 6, and 12 frames of Up return to
        // 0.
        Game.hold(Game.DOWN, 3);
        int scroll = screen("aboutScroll");
        assertTrue(scroll >= 2);
        Game.frames(2);
        assertEquals(scroll, screen("aboutScroll"));
        Game.hold(Game.DOWN, 12);
        assertEquals(Strings.aboutLines.length - 6, screen("aboutScroll"));
        Game.hold(Game.UP, 12);
        assertEquals(0, screen("aboutScroll"));
    }

    @Test
    public void aKeyCountsOncePerPressEvenWhenTappedBetweenFrames() {
        list();
        // A 4-frame hold moves the cursor just one row.
        Game.hold(Game.DOWN, 4);
        assertEquals(1, screen("menuCursor"));
        Game.between(() -> {
            Game.press(Game.DOWN);
            Game.release(Game.DOWN);
        });
        Game.frames(2);
        assertEquals(2, screen("menuCursor"));
        // Character codes act as keys: two '8' taps and one '2' move the cursor from 2 to 3, a net
        // step of one.
        Game.tap('8', '8', '2');
        assertEquals(3, screen("menuCursor"));
    }
}
