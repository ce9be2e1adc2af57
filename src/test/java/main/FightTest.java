/*
 * Sets one or three enemies at fixed distances from the player in a running stage and checks what
 * each attack does: the damage state, health, score, lives and HUD pixels. place() and strike()
 * both use the static p, so each test must first set p from StagePlayTest.play(). strike() calls
 * place() again after every blow, so each blow starts from the same layout. The last test calls
 * Actor.addScore directly to check the extra-life steps and the score cap.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    /**
     * Offsets in stage units, one per enemy slot. They are shifted left by 12 into fixed-point
     * positions, and the sign flips when the player faces the other way.
     */
    private static final int[] DX = {40, -30, 70};
    private static Player p;

    /** Stops the enemies; once the player stands, stands them DX stage units in front of it (behind when negative). */
    private static void place(Actor[] e) {
        // Two passes: the second sets the positions again after the first wait for player state 3,
        // during which the actors may have moved.
        for (int k = 0; k < 2; k++) {
            Game.between(() -> {
                for (int i = 0; i < e.length; i++) {
                    if (e[i] == null)
                        e[i] = GameUtil.spawn(10, 0, 0, 0, GameUtil.difficulty, 0, 0);
                    // Example: with facing 0 and DX 40, the enemy goes to p.position.x + (40 <<
                    // 12) = + 163840; with the other facing it goes to - 163840.
                    e[i].position.set(p.position.x + ((p.facing == 0 ? DX[i] : -DX[i]) << 12), p.position.y, 0);
                    e[i].setState(4);
                    e[i].hurtTimer = 0;
                }
            });
            Game.until(() -> p.state == 3, 90);
        }
    }

    /** Presses the key; each enemy takes the damage state given for it, or is untouched (0). */
    private static void strike(int key, Actor[] e, int... states) {
        int[] hp = new int[e.length];
        for (int i = 0; i < e.length; i++)
            hp[i] = e[i].health;
        Game.tap(key);
        // Waits up to 8 frames until each enemy that has an expected state shows it. Enemies
        // marked 0 are checked only by their health afterwards.
        Game.until(() -> {
            for (int i = 0; i < e.length; i++)
                if (states[i] > 0 && e[i].state != states[i])
                    return false;
            return true;
        }, 8);
        place(e);
        for (int i = 0; i < e.length; i++)
            assertEquals(states[i] > 0, e[i].health < hp[i]);
    }

    private static int count(int x, int width, int colour) {
        return Game.count(Game.pixels(x, 100, width, 30), colour);
    }

    @Test
    public void blowsScoreAndKnockOutTheEnemyWhichHitsBackAndTheHudShowsIt() {
        p = StagePlayTest.play();
        Actor[] e = new Actor[1];
        place(e);
        // Before any exchange of blows neither HUD colour shows. The white count on the left is
        // the baseline for the score digits.
        assertEquals(0, count(0, 240, 0x802020));
        assertEquals(0, count(120, 120, 0xF0D040));
        int score = count(0, 60, 0xFFFFFF);
        Game.between(() -> {
            // The blow's 100 points take 199950 to 200050, and it takes 700 health off, from 1000
            // to 300.
            GameScreen.scores[0] = 199950;
            e[0].health = 1000;
        });
        Game.tap(Game.FIRE);
        Game.until(() -> e[0].state == 12, 6);
        assertEquals(300, e[0].health);
        assertEquals(200050, GameScreen.scores[0]);
        assertEquals(3, GameScreen.lives[0]);
        // The enemy hits back; then the HUD must show the 0x802020 colour on both halves and more
        // white score pixels.
        Game.until(() -> p.health < p.maxHealth, 200);
        assertTrue(count(0, 120, 0x802020) > 0);
        assertTrue(count(120, 120, 0x802020) > 0 && count(120, 120, 0xF0D040) > 0);
        assertTrue(count(0, 60, 0xFFFFFF) > score);
        place(e);
        Game.tap(Game.FIRE);
        // The second blow moves the enemy to state 15, then 10, then out of the list, and the
        // score rises by 1100 to 201150.
        Game.until(() -> e[0].state == 15, 6);
        Game.until(() -> e[0].state == 10, 40);
        Game.until(() -> GameUtil.enemies.isEmpty(), 30);
        assertEquals(201150, GameScreen.scores[0]);
    }

    @Test
    public void eachMoveLandsWithinItsReachAndChoosesTheDamageState() {
        p = StagePlayTest.play();
        Actor[] e = new Actor[3];
        place(e);
        // FIRE hits only enemy 0 at +40 with state 12; key 35 hits only the one behind at -30 with
        // state 13; key 42 hits both near ones with state 8. The enemy at +70 is out of reach each
        // time.
        strike(Game.FIRE, e, 12, 0, 0);
        strike(35, e, 0, 13, 0);
        strike(42, e, 8, 8, 0);
        assertEquals(2, GameScreen.stockCounts[0]);
        // Its hurt time lets only the third blow of the chain land.
        Game.between(() -> e[0].hurtTimer = 99);
        Game.press(Game.FIRE);
        for (int blow : new int[] {2, 3}) {
            Game.until(() -> p.animation == blow, 10);
            Game.release(Game.FIRE);
            Game.frames(2);
            Game.press(Game.FIRE);
        }
        Game.until(() -> p.animation == 5, 10);
        Game.release(Game.FIRE);
        // The timer is cleared once animation 5 begins, so that blow lands and gives state 9.
        Game.between(() -> e[0].hurtTimer = 0);
        Game.until(() -> e[0].state == 9, 8);
        place(e);
        // With the enemy raised to z = 24 stage units, the FIRE blow gives state 15 instead of 12.
        Game.between(() -> e[0].position.z = 24 << 12);
        strike(Game.FIRE, e, 15, 0, 0);
    }

    @Test
    public void extraLivesComeAtEach100000OnEasyAnd200000AboveUpToNine() {
        Game.start();
        Game.between(() -> {
            GameScreen.lives[0] = 2;
            GameScreen.scores[0] = 99900;
            GameUtil.difficulty = 1;
            // On difficulty 1, 99900 + 200 = 100100 passes 100000, but lives stay 2.
            Actor.addScore(200, 0);
        });
        assertEquals(2, GameScreen.lives[0]);
        Game.between(() -> {
            GameUtil.difficulty = 0;
            GameScreen.scores[0] = 99900;
            Actor.addScore(200, 0);
            // On difficulty 0 the two calls take the score from 99900 to 300100 and lives from 2
            // to 4. The 500 goes to player index 1 and leaves scores[0] unchanged.
            Actor.addScore(200000, 0);
            Actor.addScore(500, 1);
        });
        assertEquals(4, GameScreen.lives[0]);
        assertEquals(300100, GameScreen.scores[0]);
        Game.between(() -> {
            GameScreen.lives[0] = 9;
            GameScreen.scores[0] = 9899900;
            // 9899900 + 200000 would be 10099900; the score stops at 9999999 and lives stay at 9.
            Actor.addScore(200000, 0);
        });
        assertEquals(9, GameScreen.lives[0]);
        assertEquals(9999999, GameScreen.scores[0]);
    }
}
