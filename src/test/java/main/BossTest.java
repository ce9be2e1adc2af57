/*
 * Tests the boss through the StageRun and Game helpers: its starting health, gauge pixels and
 * music, its exit when knocked out at the stage's end, the stage-clear tally with the saved resume
 * record, and the music track chosen from its health.
 */
package main;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.*;

import org.junit.Test;

public class BossTest {
    @Test
    public void bossComesWithItsHealthOnTheGaugeAndItsMusic() {
        StageRun.start(0);
        Opponent boss = StageRun.boss();
        assertEquals(20000, boss.health);
        Game.frames(2);
        assertEquals(3, Game.intField(GameUtil.class, "currentTrack"));
        StageRun.punch(boss, 40);
        int[] gauge = Game.pixels(120, 100, 120, 20);
        // Four pixels of each colour per percent: at 15000 health, full is 75, so 300 gold pixels
        // and 100 dark red ones.
        int full = 100 * boss.health / 20000;
        assertEquals(4 * full, Game.count(gauge, 0xF0D040));
        assertEquals(4 * (100 - full), Game.count(gauge, 0x802020));
    }

    @Test
    public void bossKnockedOutAgainstTheStageEndLeaves() {
        StageRun.play();
        Opponent boss = StageRun.boss();
        Game.between(() -> {
            boss.health = 1;
            // Puts the player 232 units right of the camera.
            GameUtil.getPlayer().position.x = GameUtil.cameraX + (232 << 12);
        });
        StageRun.punch(boss, 54);
        Game.frames(60);
        assertFalse("knocked-out boss still on the stage", GameUtil.enemies.contains(boss));
        Game.state(15, 5);
    }

    @Test
    public void clearedStageTalliesSavesTheResumePointAndStartsTheNext() throws Exception {
        StageRun.start(2);
        StageRun.beatBoss();
        int[] bonuses = {GameUtil.timeBonus, GameUtil.lifeBonus, GameUtil.extraBonus};
        assertArrayEquals(new int[] {Game.intField(GameUtil.class, "timeLeft") * 100, GameUtil.getPlayer().health, (GameUtil.difficulty + 1) * 5000}, bonuses);
        List<Integer> expected = new ArrayList<>(), counted = new ArrayList<>();
        // The time bonus arrives in steps of 1000: 2500 counts as 1000, 1000 and 500.
        for (int time = bonuses[0]; time > 0; time -= 1000)
            expected.add(Math.min(1000, time));
        // confirm as the life bonus starts: the rest comes at once
        expected.add(Math.min(1000, bonuses[1]));
        // The rest of the life bonus and the whole extra bonus arrive together as one step.
        expected.add(bonuses[1] + bonuses[2] - Math.min(1000, bonuses[1]));
        int[] score = {GameScreen.scores[0]};
        Game.until(() -> {
            if (GameScreen.scores[0] != score[0])
                counted.add(GameScreen.scores[0] - score[0]);
            score[0] = GameScreen.scores[0];
            if (Game.intField(GameScreen.class, "bannerStep") == 6)
                Game.press(Game.FIRE);
            return GameScreen.state != 15;
        }, 200);
        Game.release(Game.FIRE);
        assertEquals(expected, counted);
        Game.state(13, 5);
        assertEquals(3, GameUtil.stage);
        ByteBuffer record = ByteBuffer.wrap(Game.record(null));
        // maxStage, then the resume point: stock, difficulty, stage, player, lives, continues, score
        int[] kept = new int[8];
        for (int i = 0; i < 8; i++)
            kept[i] = record.getInt(i == 0 ? 12 : 20 + 4 * i);
        assertArrayEquals(new int[] {2, GameScreen.stockCounts[0], GameUtil.difficulty, 3, 1, GameScreen.lives[0], GameScreen.continueCounts[0], score[0]}, kept);
        Game.state(14, 100);
    }

    @Test
    public void musicFollowsTheBossHealthMilestones() {
        StageRun.play();
        // Each boss is seen at full health twice, then at 15000 and at 10000.
        int[] healths = {20000, 20000, 15000, 10000};
        int[] tracks = new int[8];
        Game.between(() -> {
            int stage = GameUtil.stage;
            Opponent boss = null;
            for (int i = 0; i < 8; i++) {
                if (i % 4 == 0) {
                    // The first four checks run at stage 1, the last four at stage 7.
                    GameUtil.stage = i == 0 ? 1 : 7;
                    boss = StageRun.standalone(150, 20, 0x400);
                    boss.resetHealth();
                }
                boss.health = healths[i % 4];
                boss.updateState();
                tracks[i] = Game.intField(GameUtil.class, "currentTrack");
            }
            // Restores the stage so the running game continues unchanged.
            GameUtil.stage = stage;
        });
        assertArrayEquals(new int[] {4, 3, 3, 7, 2, 2, 2, 2}, tracks);
    }
}
