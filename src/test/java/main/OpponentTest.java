/*
 * Checks Opponent behaviour with the game's random source fixed. It covers the stage 0 wave and
 * its knockout scoring, the move updateState picks from a roll and an offset, and the sidestep
 * target. It also covers the approach step against speedScale and the points receiveAttack pays
 * per state. dice() swaps GameUtil.random for a Random whose nextInt returns the case's roll,
 * capped at bound - 1. It runs every case between the same two frames and then puts the original
 * back.
 */
package main;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.IntConsumer;

import org.junit.Test;

public class OpponentTest {
    @Test
    public void waveEnemiesComeAtThePlayerAndAreKnockedOut() {
        StageRun.start(0);
        Player p = GameUtil.getPlayer();
        // Moving the player to x = 720 stage units brings the wave of two enemies within 5 frames.
        Game.between(() -> p.position.x = 720 << 12);
        Game.until(() -> GameUtil.enemies.size() == 2, 5);
        Opponent a = (Opponent) GameUtil.enemies.elementAt(0), b = (Opponent) GameUtil.enemies.elementAt(1);
        assertTrue(a.level == GameUtil.difficulty && b.level == GameUtil.difficulty);
        Game.until(() -> Math.min(a.distanceX(p), b.distanceX(p)) < 160 << 12, 120);
        assertTrue(Game.count(Game.pixels(0, 100, 240, 120), 0xC03030) > 0);
        int score = GameScreen.scores[0];
        StageRun.punch(a, 40);
        // One punch takes 700 health.
        assertEquals(a.maxHealth - 700, a.health);
        for (Opponent e : new Opponent[] {a, b}) {
            Game.between(() -> e.health = 1);
            StageRun.punch(e, 40);
            Game.until(() -> !GameUtil.enemies.contains(e), 60);
        }
        // Score gain: 100 for the first punch plus 1100 for each of the two knockouts, so 2300.
        assertEquals(score + 100 + 2 * 1100, GameScreen.scores[0]);
        // Once both enemies are gone, scrollLimit becomes 1320 within two frames.
        Game.frames(2);
        assertEquals(1320, GameUtil.scrollLimit);
    }

    @Test
    public void choosesItsMoveByRollAndDistance() {
        StageRun.play();
        // state, roll, dx, dy (stage units from the player), the state chosen at level 1
        int[][] cases = {{23, 14, 150, 0, 35}, {23, 15, 150, 0, 36}, {23, 44, 150, 0, 36}, {23, 45, 150, 0, 28}, {23, 75, 30, 10, 26},
            {23, 75, 30, 0, 24}, {24, 29, 60, 0, 37}, {24, 29, 60, 12, 24}, {24, 19, 120, 0, 31}, {24, 20, 120, 0, 24},
            {24, 99, 30, 8, 26}, {5, 69, 100, 20, 37}, {5, 70, 100, 20, 3}, {5, 0, 60, 20, 3}, {40, 14, 30, 0, 41},
            {40, 15, 30, 0, 3}, {41, 29, 30, 0, 42}};
        Opponent o = StageRun.standalone(0, 0, 0);
        int[] chosen = new int[cases.length];
        dice(cases, i -> {
            Player p = GameUtil.getPlayer();
            o.position.set(p.position.x + (cases[i][2] << 12), p.position.y + (cases[i][3] << 12), 0);
            o.setState(cases[i][0]);
            // A long state time and a finished animation let this single updateState call pick a
            // new state.
            o.stateTime = 99;
            o.animationDone = true;
            o.updateState();
            chosen[i] = o.state;
        });
        for (int i = 0; i < cases.length; i++)
            assertEquals("case " + i, cases[i][4], chosen[i]);
    }

    @Test
    public void sidestepHeadsBesideThePlayerOnItsOwnSide() {
        StageRun.play();
        Opponent o = StageRun.standalone(30, 0, 0);
        int[] offset = new int[2];
        Game.between(() -> {
            Player p = GameUtil.getPlayer();
            o.setState(26);
            o.updateState();
            offset[0] = o.target.x - p.position.x;
            offset[1] = o.target.y - p.position.y;
        });
        // An opponent 30 units right of the player gets a target 50 units right of it, within 25
        // units up or down.
        assertEquals(50 << 12, offset[0]);
        assertTrue(Math.abs(offset[1]) <= 25 << 12);
    }

    @Test
    public void approachStepFollowsTheSpeedScale() {
        StageRun.play();
        Opponent o = StageRun.standalone(0, 0, 0);
        int[] steps = new int[2];
        int scale = GameUtil.speedScale;
        dice(new int[2][2], i -> {
            // The scale is 4096, then 8192. Both cases roll 0, and the step must double with the
            // scale.
            GameUtil.speedScale = 4096 << i;
            o.position.x = GameUtil.getPlayer().position.x + (150 << 12);
            o.setState(24);
            int x = o.position.x;
            o.updateState();
            steps[i] = x - o.position.x;
            GameUtil.speedScale = scale;
        });
        assertTrue(steps[0] > 0);
        assertEquals(2 * steps[0], steps[1]);
    }

    @Test
    public void lethalBlowPaysTheRewardOfTheEnemyState() {
        StageRun.play();
        // state, health before the blow, points
        int[][] cases = {{3, 5000, 0}, {3, 1, 1000}, {37, 1, 1000}, {38, 1, 1800}, {40, 1, 800}, {42, 1, 1500}, {44, 1, 2300}};
        Opponent o = StageRun.standalone(0, 0, 0);
        int[] points = new int[cases.length];
        Game.between(() -> {
            for (int i = 0; i < cases.length; i++) {
                o.state = cases[i][0];
                o.health = cases[i][1];
                int score = GameScreen.scores[0];
                o.receiveAttack(GameUtil.getPlayer(), 0, 1, 0, 0);
                points[i] = GameScreen.scores[0] - score;
            }
            // Cleared after the loop so the blows leave no foe set in GameUtil.
            GameUtil.foe = null;
        });
        for (int i = 0; i < cases.length; i++)
            assertEquals("case " + i, cases[i][2], points[i]);
    }

    /** Each case between two frames, the dice fixed to its roll (second value). */
    private static void dice(int[][] cases, IntConsumer step) {
        Object dice = Game.field(GameUtil.class, "random");
        Game.between(() -> {
            for (int i = 0; i < cases.length; i++) {
                int roll = cases[i][1];
                Game.set(GameUtil.class, "random", new Random() {
                    public int nextInt(int bound) {
                        // Capping at bound - 1 keeps the result in range, e.g. roll 99 with bound
                        // 50 gives 49.
                        return Math.min(roll, bound - 1);
                    }
                });
                step.accept(i);
            }
            Game.set(GameUtil.class, "random", dice);
        });
    }
}
