/*
 * Checks the Continue entry and the stage-select run against the save record in the "BareKunckle"
 * record store. The first test writes a resume point into record 1 at byte offset 24. It then
 * restarts the game through Main.canvas.startGame so the game reads the point back, and compares
 * the game's statics with it. The other two tests go through selectStage, which unlocks three
 * stages and picks one with the arrow keys. They check that clearing that stage leaves savedStage
 * unchanged and that losing it leaves the record byte for byte the same.
 */
package main;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueStartsTheRunSavedInTheRecord() throws Exception {
        Game.start();
        ByteBuffer record = ByteBuffer.wrap(Game.record(null));
        // the resume point (record ints 6 to 12): stock, difficulty, stage, player, lives, continues, score
        int[] saved = {1, 2, 5, 1, 4, 0, 123456};
        for (int i = 0; i < saved.length; i++)
            record.putInt(24 + 4 * i, saved[i]);
        // With createIfNecessary false the open fails unless the running game already created the
        // store.
        RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
        store.setRecord(1, record.array(), 0, record.capacity());
        store.closeRecordStore();
        // the game starts again and reads the record
        Game.between(() -> Main.canvas.startGame());
        // The restart sets state back to 0; leaving it shows the game has started again.
        Game.until(() -> GameScreen.state != 0, 5);
        StageRun.menu();
        Game.tap(Game.FIRE);
        // The first Fire on the menu opens page 6, and the second starts the saved run, which must
        // reach state 13.
        assertEquals(6, Game.intField(GameScreen.class, "menuPage"));
        Game.tap(Game.FIRE);
        Game.state(13, 30);
        // The expected order is not the record order: stage 5, difficulty 2, stock 1, lives 4,
        // continues 0, score 123456.
        assertArrayEquals(new int[] {5, 2, 1, 4, 0, 123456},
            new int[] {GameUtil.stage, GameUtil.difficulty, GameScreen.stockCounts[0], GameScreen.lives[0], GameScreen.continueCounts[0], GameScreen.scores[0]});
    }

    @Test
    public void stageSelectRunReturnsToTheMenuWithoutASavedPoint() {
        // The cursor starts on stage 1. Right goes 2, 3, then wraps past the unlocked maximum 3
        // back to 1; Left wraps from 1 to 3, then goes to 2.
        assertArrayEquals(new int[] {2, 3, 1, 3, 2}, selectStage(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.LEFT));
        assertEquals(2, GameUtil.stage);
        int saved = Game.intField(GameScreen.class, "savedStage");
        StageRun.beatBoss();
        // After bannerStep 5 and one more frame, the two Fire taps are taken and lead to state 6.
        Game.until(() -> Game.intField(GameScreen.class, "bannerStep") == 5, 100);
        Game.frames(1);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.state(6, 5);
        Game.frames(2);
        // Back on the menu the cursor rests on row 1, the stage-select row, and maxStage is still
        // 3.
        assertEquals(1, Game.intField(GameScreen.class, "menuCursor"));
        assertEquals(3, Game.intField(GameScreen.class, "maxStage"));
        assertEquals(saved, Game.intField(GameScreen.class, "savedStage"));
    }

    @Test
    public void stageSelectGameOverEntersNoScore() throws Exception {
        selectStage();
        byte[] record = Game.record(null);
        Game.between(() -> {
            // Lives, continues and health are all zeroed in one step between frames, so the run
            // ends in state 19 with a score of 500000.
            GameScreen.scores[0] = 500000;
            GameScreen.lives[0] = 0;
            GameScreen.continueCounts[0] = 0;
            GameUtil.getPlayer().health = 0;
        });
        Game.state(19, 60);
        Game.state(6, 60);
        // The record is unchanged byte for byte, so the stage-select loss wrote nothing.
        assertArrayEquals(record, Game.record(null));
    }

    /** With stages up to 3 unlocked: the menu's second row, the keys, then a run. */
    private static int[] selectStage(int... keys) {
        StageRun.menu();
        // maxStage is set between frames, before Down, so that row 1 of the menu offers stages up
        // to 3.
        Game.between(() -> Game.set(GameScreen.class, "maxStage", 3));
        Game.tap(Game.DOWN);
        int[] picked = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Game.tap(keys[i]);
            picked[i] = Game.intField(GameScreen.class, "selectedStage");
        }
        Game.tap(Game.FIRE);
        Game.state(14, 150);
        return picked;
    }
}
