/*
 * Drives a stage in play into the left-soft-key state 21 and checks that it freezes the player and
 * timeLeft. Its settings page flips bit 0 of settingsFlags and steps the volume, and both reach
 * the saved record only some frames later. Its other entries resume play where it stopped, or end
 * the game at state 6 with the player slot cleared.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {
    /** The saved volume (0) or settings (1). */
    private static int saved(int field) throws Exception {
        RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(field * 4);
        return in.readInt();
    }

    private static int page() {
        return Game.intField(GameScreen.class, "pauseMenuPage");
    }

    @Test
    public void pauseHoldsPlaySetsVibrationAndVolumeThenResumesOrQuits() throws Exception {
        Player p = StagePlayTest.play();
        int x = p.position.x, time = Game.intField(GameUtil.class, "timeLeft");
        Game.tap(Game.LEFT_SOFT);
        Game.state(21, 3);
        // Holding RIGHT for 20 frames in state 21 must change neither the player's x nor timeLeft.
        Game.hold(Game.RIGHT, 20);
        assertEquals(x, p.position.x);
        assertEquals(time, Game.intField(GameUtil.class, "timeLeft"));
        Game.tap(Game.DOWN);
        Game.frames(1);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals(2, page());
        // The right soft key toggles bit 0 of settingsFlags and the left soft key steps
        // volumeIndex modulo 4, so an index of 3 wraps to 0.
        int flags = GameScreen.settingsFlags, volume = Game.intField(GameScreen.class, "volumeIndex");
        Game.tap(Game.RIGHT_SOFT);
        Game.tap(Game.LEFT_SOFT);
        assertEquals(flags ^ 1, GameScreen.settingsFlags);
        assertEquals((volume + 1) % 4, Game.intField(GameScreen.class, "volumeIndex"));
        // Right after the change the record still holds the old flags; only after 8 more frames do
        // both new values appear in it.
        assertEquals(flags, saved(1));
        Game.frames(8);
        assertEquals(flags ^ 1, saved(1));
        assertEquals((volume + 1) % 4, saved(0));
        Game.tap(Game.FIRE);
        assertEquals(0, page());
        Game.tap(Game.UP);
        Game.frames(1);
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        // Resuming returns to state 14 with the same x the pause froze; only the next held keys
        // move the player.
        Game.state(14, 3);
        assertEquals(x, p.position.x);
        Game.hold(Game.RIGHT, 4);
        assertTrue(p.position.x > x);
        Game.tap(Game.LEFT_SOFT);
        Game.state(21, 3);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals(1, page());
        Game.frames(1);
        Game.tap(Game.FIRE);
        assertEquals(0, page());
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        // This entry leaves play for state 6 and empties the first player slot.
        Game.state(6, 3);
        assertNull(GameUtil.players[0]);
    }
}
