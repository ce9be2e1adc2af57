/*
 * Reaches stage 7 through Continue with a saved score of 50000 and runs to the boss's state 16. It
 * then checks the dialog in state 17. Refusing with two Fire taps returns to play in state 14.
 * Accepting with Down, Up and Fire steps through the panels to state 19. Beating the boss leads to
 * state 18, then the state 15 tally, then the save record. panel() captures a 120x45 area so
 * successive pages can be compared. choiceBox() counts one colour in the area below it.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class LastStageTest {
    /** Stage 7 through Continue, up to its boss's dialog. */
    private static Opponent dialog(boolean henchman) {
        Game.start();
        Game.between(() -> Game.set(GameScreen.class, "savedScore", 50000));
        StageRun.start(7);
        assertEquals(7, GameUtil.stage);
        Opponent boss = StageRun.boss();
        Game.state(16, 3);
        if (henchman)
            Game.between(() -> GameUtil.spawn(10, GameUtil.cameraX + (60 << 12), 200 << 12, 0, 0, 0, 0));
        return boss;
    }

    private static int[] panel() {
        return Game.pixels(60, 100, 120, 45);
    }

    private static int choiceBox() {
        return Game.count(Game.pixels(96, 180, 48, 40), 0x5A5A78);
    }

    @Test
    public void lastBossWalksInAndTheDialogResumesTheFightOnRefusal() {
        Opponent boss = dialog(true);
        Actor henchman = (Actor) GameUtil.enemies.lastElement();
        Player player = GameUtil.getPlayer();
        int bossX = boss.position.x;
        int playerX = player.position.x;
        // Right stays pressed through the walk-in. The boss still moves left while the henchman
        // stays in state 4.
        Game.press(Game.RIGHT);
        Game.frames(10);
        assertTrue(boss.position.x < bossX);
        assertEquals(4, henchman.state);
        Game.state(17, 80);
        // In state 17 the player has not moved, and the boss stands exactly 120 stage units right
        // of the camera.
        assertEquals(playerX, player.position.x);
        assertEquals(GameUtil.cameraX + (120 << 12), boss.position.x);
        Game.tap(Game.FIRE); // too early: ignored
        Game.frames(6);
        assertEquals(4, henchman.state);
        assertEquals(4, boss.state);
        assertTrue(choiceBox() > 0);
        int[] prompt = panel();
        // The first Fire hides the choice box and changes the panel while the game stays in state
        // 17. The second ends the dialog.
        Game.tap(Game.FIRE);
        assertEquals(0, choiceBox());
        assertFalse(Arrays.equals(prompt, panel()));
        assertEquals(17, GameScreen.state);
        Game.tap(Game.FIRE);
        Game.state(14, 3);
        playerX = player.position.x;
        Game.hold(Game.RIGHT, 4);
        // Play resumes: holding Right now moves the player.
        assertTrue(player.position.x > playerX);
    }

    @Test
    public void acceptingTheOfferShowsTheEndingPanelsThenGameOver() {
        dialog(false);
        Game.state(17, 80);
        Game.frames(6);
        // Down, then Up, leaves the cursor on the choice that the Fire taps take here.
        Game.tap(Game.DOWN);
        Game.tap(Game.UP);
        int[] shown = panel();
        // Four Fire taps each show a different panel without leaving state 17. The player then
        // plays animation 27, and a fifth Fire leads to state 19.
        for (int i = 0; i < 4; i++) {
            Game.tap(Game.FIRE);
            int[] next = panel();
            assertFalse(Arrays.equals(shown, next));
            assertEquals(17, GameScreen.state);
            shown = next;
        }
        assertEquals(27, GameUtil.players[0].animation);
        Game.tap(Game.FIRE);
        Game.state(19, 3);
    }

    @Test
    public void beatingTheLastBossPlaysTheEndingThenTheTallySavesTheClear() throws Exception {
        Opponent boss = dialog(false);
        Game.state(17, 80);
        Game.frames(6);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.state(14, 3);
        // Health 1 lets StageRun.punch finish the boss and start state 18.
        Game.between(() -> boss.health = 1);
        StageRun.punch(boss, 40);
        Game.state(18, 60);
        Player player = GameUtil.getPlayer();
        int playerX = player.position.x;
        Game.frames(30);
        assertTrue(player.position.x > playerX);
        // Every pixel of the 240x25 strip at row 100 is 0 during the ending.
        assertEquals(240 * 25, Game.count(Game.pixels(0, 100, 240, 25), 0));
        int score = GameScreen.scores[0];
        Game.state(15, 80);
        // Each check of the condition also taps Fire, until state 4 is reached or 200 frames pass.
        Game.until(() -> {
            Game.tap(Game.FIRE); // hurries the tally
            return GameScreen.state == 4;
        }, 200);
        assertTrue(GameScreen.scores[0] > score);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record(null)));
        // The record is read as 14 big-endian ints. Int 3 holds stage 7, ints 4 and 13 the final
        // score, and int 5 is 1.
        int[] ints = new int[14];
        for (int i = 0; i < ints.length; i++)
            ints[i] = in.readInt();
        assertEquals(7, ints[3]);
        assertEquals(GameScreen.scores[0], ints[4]);
        assertEquals(1, ints[5]);
        assertEquals(GameScreen.scores[0], ints[13]);
    }
}
