/*
 * Plays a stage and knocks the player out by zeroing health with a chosen lives count. It then
 * follows the sequence: a spent life, then the continue label, then state 19 with a ranking entry,
 * then the menu. The second test checks that the right soft key does nothing outside the continue
 * window and that an unused continue lapses. It also checks that a run flagged by stageSelectMode
 * leaves the ranking unchanged. label() counts white pixels in the 100x30 corner at (140, 290),
 * and ranking() copies row 0 of the private highScores table.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.IntSummaryStatistics;

import org.junit.Test;

public class GameOverTest {
    /** Knocks the player out with the given lives left. */
    private static void knockOut(Player p, int lives) {
        Game.between(() -> {
            GameScreen.lives[0] = lives;
            p.health = 0;
        });
        // Either lives change, showing a life was spent, or the player is removed once none are
        // left.
        Game.until(() -> GameScreen.lives[0] != lives || p.isGone(), 80);
    }

    private static int label() {
        return Game.count(Game.pixels(140, 290, 100, 30), 0xFFFFFF);
    }

    private static int[] ranking() {
        return ((int[][]) Game.field(GameScreen.class, "highScores"))[0].clone();
    }

    @Test
    public void aKnockedOutPlayerSpendsALifeThenTheContinueThenTheGameIsOverAndRanked() {
        Player p = StagePlayTest.play();
        Game.between(() -> GameScreen.scores[0] = 54321);
        knockOut(p, 2);
        assertFalse(p.isGone());
        assertEquals(1, GameScreen.lives[0]);
        // After a spent life the player is back with full health at a positive z.
        assertEquals(p.maxHealth, p.health);
        assertTrue(p.position.z > 0);
        assertEquals(0, label());
        knockOut(p, 0);
        // With lives at 0 the continue window opens within 3 frames and the corner label appears.
        Game.until(() -> GameUtil.canContinue, 3);
        assertTrue(label() > 0);
        Game.tap(Game.RIGHT_SOFT);
        // Taking the continue leaves 0 continues and 2 lives.
        assertEquals(0, GameScreen.continueCounts[0]);
        assertEquals(2, GameScreen.lives[0]);
        assertFalse(p.isGone());
        assertEquals(0, label());
        knockOut(p, 0);
        Game.state(19, 3);
        Game.frames(2);
        // The first ranking slot holds the score set at the start.
        assertEquals(54321, ranking()[0]);
        Game.tap(Game.FIRE);
        Game.state(6, 5);
        Game.frames(2);
        IntSummaryStatistics row0 = new IntSummaryStatistics(), row1 = new IntSummaryStatistics();
        // Twelve samples of two 12-pixel text rows. The upper row must be blank at least once and
        // drawn at least once, while the lower row shows in every sample.
        for (int i = 0; i < 12; i++) {
            row0.accept(Game.count(Game.pixels(60, 133, 120, 12), 0xFFFFFF));
            row1.accept(Game.count(Game.pixels(60, 145, 120, 12), 0xFFFFFF));
        }
        assertTrue(row0.getMin() == 0 && row0.getMax() > 0 && row1.getMin() > 0);
    }

    @Test
    public void anUnusedContinueLapsesAfter160FramesAndAStageSelectRunIsNotRanked() throws Exception {
        Player p = StagePlayTest.play();
        int continues = GameScreen.continueCounts[0];
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(continues, GameScreen.continueCounts[0]);
        Field select = GameScreen.class.getDeclaredField("stageSelectMode");
        select.setAccessible(true);
        int[] before = ranking();
        Game.between(() -> GameScreen.scores[0] = 99999);
        knockOut(p, 0);
        Game.until(() -> GameUtil.canContinue, 3);
        // The flag is set after the continue window opens, so this run counts as stage select when
        // the ranking would be updated.
        select.setBoolean(null, true);
        // 150 frames on, the game is still in state 14. It must reach state 19 within 20 more,
        // stay there for 40 frames, and then reach state 6.
        Game.frames(150);
        assertEquals(14, GameScreen.state);
        Game.state(19, 20);
        Game.frames(40);
        assertEquals(19, GameScreen.state);
        Game.state(6, 20);
        select.setBoolean(null, false);
        assertArrayEquals(before, ranking());
    }
}
