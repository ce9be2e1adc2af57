/*
 * On a fresh record, the first Start runs the tutorial (state 5). Its end clears bit 1 of
 * settingsFlags, both in memory and in the record's second int. After that, Start goes straight to
 * state 10.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TutorialFirstStartTest {
    @Test
    public void firstStartRunsTheTutorialOnceThenTheGame() throws Exception {
        Game.start();
        Game.tap(Game.FIRE);
        Game.state(1, 5);
        Game.tap(Game.RIGHT_SOFT);
        pressStart();
        Game.state(5, 30);
        // The jump waits until a dialog line is showing (step 3), so the new section and step take
        // effect from a settled point.
        Game.until(() -> step() == 3, 30);
        // skip to the script's last section: two lines, then its end
        Game.between(() -> {
            try {
                Field section = GameScreen.class.getDeclaredField("tutorialSection");
                section.setAccessible(true);
                section.setInt(null, 3);
                Field step = GameScreen.class.getDeclaredField("tutorialStep");
                step.setAccessible(true);
                step.setInt(null, 2);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // Each of the two lines waits for step 3 before FIRE confirms it.
        for (int i = 0; i < 2; i++) {
            Game.until(() -> step() == 3, 5);
            Game.tap(Game.FIRE);
        }
        Game.state(10, 5);
        assertEquals(0, GameScreen.settingsFlags & 2);
        // The record's first int is skipped; bit 1 of the second must be cleared as well.
        RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readInt();
        assertEquals(0, in.readInt() & 2);
        Game.frames(5);
        Game.between(() -> GameScreen.setState(6));
        pressStart();
        assertEquals(10, GameScreen.state);
    }

    private static void pressStart() {
        // Waits for the title, lets 15 frames pass, confirms twice with FIRE, then waits up to 30
        // frames for the state to change.
        Game.state(6, 5);
        Game.frames(15);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.until(() -> GameScreen.state != 6, 30);
    }

    private static int step() {
        return Game.intField(GameScreen.class, "tutorialStep");
    }
}
