/*
 * Plays stage 1 and checks the start banner, the entry from above, and the camera stopping at each
 * wave until its enemies die. It also checks the walking speeds, the ground and left-edge limits,
 * and that a sprite record keeps x and y apart. Positions use 12 fraction bits, so one unit is
 * 4096.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagePlayTest {
    /** Past the sound prompt once, then a new game of stage 1 up to play (state 14). */
    static Player play() {
        Game.pastPrompt();
        Game.between(() -> GameScreen.setState(10));
        Game.state(13, 10);
        Game.state(14, 100);
        return GameUtil.players[0];
    }

    private static int banner() {
        // Counts banner-coloured pixels in a 128 by 13 strip; zero means the banner is gone.
        return Game.count(Game.pixels(56, 150, 128, 13), 0x5A5A78);
    }

    @Test
    public void newGameShowsTheBannerOverPlayThenScrollsUpToEachWave() {
        StageRun.menu();
        Game.tap(Game.FIRE);
        Game.state(13, 40);
        Player p = GameUtil.players[0];
        int x = p.position.x;
        // While z is above 0, holding RIGHT does not move the player; walking starts only once z
        // reaches 0.
        assertTrue(p.position.z > 0);
        Game.hold(Game.RIGHT, 6);
        assertEquals(x, p.position.x);
        Game.until(() -> p.position.z == 0, 40);
        Game.hold(Game.RIGHT, 4);
        assertTrue(p.position.x > x);
        assertEquals(13, GameScreen.state);
        assertTrue(banner() > 0);
        Game.state(14, 60);
        assertEquals(0, banner());
        // From x 700 the camera stops at 720 with two enemies present. Setting the top flag bit on
        // both lets it scroll on, and the timer is running by then.
        Game.between(() -> p.position.x = 700 << 12);
        Game.hold(Game.RIGHT, 20);
        assertEquals(720 << 12, GameUtil.cameraX);
        assertEquals(2, GameUtil.enemies.size());
        Game.hold(Game.RIGHT, 10);
        assertEquals(720 << 12, GameUtil.cameraX);
        Game.between(() -> GameUtil.enemies.forEach(e -> ((Actor) e).flags |= 0x80000000));
        Game.hold(Game.RIGHT, 10);
        assertTrue(GameUtil.cameraX > 720 << 12);
        assertTrue(Game.intField(GameUtil.class, "timeLeft") < 99);
    }

    @Test
    public void walksTwoUnitsAcrossAndOneDeepAFrameWithinTheGroundAndTheView() {
        Player p = play();
        // Each row gives a keypad digit code ('6', '4', '2', '8', '3', '1', '9', '7') and the
        // expected sign of the x and y change.
        int[][] moves = {{54, 1, 0}, {52, -1, 0}, {50, 0, -1}, {56, 0, 1}, {51, 1, -1}, {49, -1, -1}, {57, 1, 1}, {55, -1, 1}};
        for (int[] m : moves) {
            int x = p.position.x, y = p.position.y;
            Game.hold(m[0], 3);
            // n counts the frames spent moving. x moves 8192 (2 << 12) and y moves 4096 per frame,
            // so three frames of '6' give 24576 and n = 3.
            int n = Math.max(Math.abs(p.position.x - x) / 8192, Math.abs(p.position.y - y) / 4096);
            assertTrue(n > 0);
            assertEquals(m[1] * 8192 * n, p.position.x - x);
            assertEquals(m[2] * 4096 * n, p.position.y - y);
        }
        // The player starts 229 units behind the camera and one unit below GROUND_TOP. Four frames
        // of '1' stop x at 232 behind and y at GROUND_TOP.
        Game.between(() -> p.position.set(GameUtil.cameraX - (229 << 12), GameUtil.GROUND_TOP + 4096, 0));
        Game.hold(49, 4);
        assertEquals(GameUtil.cameraX - (232 << 12), p.position.x);
        assertEquals(GameUtil.GROUND_TOP, p.position.y);
        Game.between(() -> p.position.y = GameUtil.GROUND_BOTTOM - 4096);
        Game.hold(56, 4);
        assertEquals(GameUtil.GROUND_BOTTOM, p.position.y);
    }

    @Test
    public void aSpritePieceMovedReadsBackItsNewPlace() {
        // setY and setX must not overwrite each other, even with negative values.
        SpriteRecord r = new SpriteRecord(null);
        r.setY(7);
        r.setX(-3);
        assertEquals(-3, r.getX());
        assertEquals(7, r.getY());
        r.setY(-2);
        assertEquals(-3, r.getX());
        assertEquals(-2, r.getY());
    }
}
