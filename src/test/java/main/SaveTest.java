/*
 * Checks the saved record, which holds settings and two five-entry high-score rows. A game over
 * ranks its score, and addHighScore inserts by score with ties below the existing entry. The menu
 * cycles difficulty and bit 0 of the flags, vibrating as that bit turns on. A full 112-byte record
 * survives a load and a save, while a shorter one leaves every default. The helpers read rows and
 * settings by reflection, call addHighScore between frames, and restart the game over given record
 * bytes.
 */
package main;

import static main.StartTest.*;
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.*;

public class SaveTest {
    private static int[] row(int i) {
        return ((int[][]) Game.field(GameScreen.class, "highScores"))[i];
    }

    /**
     * The first five follow the record's leading ints in order, as the defaults 2, 3, 1, 1, 10000
     * show; savedStage comes from further on.
     */
    private static int[] settings() {
        return new int[] {screen("volumeIndex"), GameScreen.settingsFlags, screen("difficultySetting"), screen("maxStage"), screen("highScore"), screen("savedStage")};
    }

    /**
     * The arguments are the score, a character byte, a stage byte of 3 and a zero byte. In these
     * checks character 1 fills row 0, character 2 fills row 1, and character 0 changes only
     * highScore.
     */
    private static void add(int score, int character) throws Exception {
        Method add = GameScreen.class.getDeclaredMethod("addHighScore", int.class, byte.class, byte.class, byte.class);
        add.setAccessible(true);
        Game.between(() -> {
            try {
                add.invoke(null, score, (byte) character, (byte) 3, (byte) 0);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void restart(byte[] data) {
        // Both steps run between frames, so the given bytes are in the store when startGame runs.
        Game.between(() -> {
            Game.record(data);
            Main.canvas.startGame();
        });
    }

    @Test
    public void aGameOverEntersTheScoreInTheRankingInOrder() throws Exception {
        Game.start();
        // An empty record starts from the default rows, 10000, 8000, 5000, 3000 and 1000.
        restart(new byte[0]);
        Game.between(() -> {
            Game.set(GameScreen.class, "stage", 2);
            GameScreen.setState(12);
        });
        Game.state(14, 200);
        Game.between(() -> {
            GameScreen.scores[0] = 6000;
            GameScreen.setState(19);
        });
        Game.state(19, 3);
        Game.tap(Game.FIRE);
        Game.until(() -> GameScreen.state == 6 && screen("menuPage") == 8, 5);
        assertArrayEquals(new int[] {10000, 8000, 6000, 5000, 3000}, row(0));
        // Byte 60 is int 15, and the rows start at int 13, so this is the third entry of row 0:
        // the new 6000.
        assertEquals(6000, java.nio.ByteBuffer.wrap(Game.record(null)).getInt(60));

        add(8000, 1);
        add(5000, 1);
        // The new 8000 lands below the old one at index 2, with stage byte 3. The 5000 would rank
        // sixth, behind the existing 5000, so it drops out.
        assertArrayEquals(new int[] {10000, 8000, 8000, 6000, 5000}, row(0));
        assertArrayEquals(new byte[] {1, 1, 3, 2, 1}, ((byte[][]) Game.field(GameScreen.class, "highScoreStages"))[0]);
        add(20000, 2);
        assertArrayEquals(new int[] {20000, 10000, 8000, 5000, 3000}, row(1));
        add(50000, 0);
        assertEquals(50000, screen("highScore"));
        assertTrue(row(0)[0] < 50000 && row(1)[0] < 50000);
    }

    @Test
    public void difficultyAndVibrationCycleAndAreReadBackOnTheNextStart() {
        title();
        int[] vibrated = {0};
        Device device = DeviceFactory.getDevice();
        // A proxy over the emulated device adds every vibrate duration to vibrated[0] and passes
        // each call on.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate"))
                vibrated[0] += (Integer) args[0];
            return method.invoke(device, args);
        }));
        Game.tap(Game.FIRE, Game.UP, Game.UP, Game.UP, Game.FIRE);
        assertEquals(3, screen("menuPage"));
        // Difficulty starts at 1 here: RIGHT gives 2, RIGHT again wraps to 0, and LEFT wraps back
        // to 2.
        for (int i = 0; i < 3; i++) {
            Game.tap(i < 2 ? Game.RIGHT : Game.LEFT);
            assertEquals(new int[] {2, 0, 2}[i], screen("difficultySetting"));
        }
        // Clearing bit 0 does not vibrate; setting it again vibrates for 300 in total.
        Game.tap(Game.DOWN, Game.RIGHT);
        assertEquals(2, GameScreen.settingsFlags);
        assertEquals(0, vibrated[0]);
        Game.tap(Game.LEFT);
        assertEquals(3, GameScreen.settingsFlags);
        assertEquals(300, vibrated[0]);
        Game.tap(Game.RIGHT, Game.RIGHT_SOFT);
        assertEquals(2, screen("menuPage"));
        Game.frames(5);
        // Bytes 4 to 11 are the second and third ints: flags 2 and difficulty 2.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 0, 0, 2}, Arrays.copyOfRange(Game.record(null), 4, 12));
        restart(null);
        assertEquals(2, GameScreen.settingsFlags);
        assertEquals(2, screen("difficultySetting"));
    }

    @Test
    public void theRecordRoundTripsAndAShortRecordLeavesEveryDefault() throws IOException {
        Game.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 23 ints plus 20 bytes make 112 bytes. The ten ints from index 13 are the rows, 30000 -
        // 13 * 1000 = 17000 down to 8000.
        for (int i = 0; i < 23; i++)
            out.writeInt(i < 13 ? new int[] {3, 0, 0, 4, 20000, 1, 2, 2, 5, 1, 3, 0, 4321}[i] : 30000 - i * 1000);
        for (int i = 0; i < 20; i++)
            out.writeByte(i < 10 ? 7 : 2);
        byte[] saved = bytes.toByteArray();
        restart(saved);
        assertArrayEquals(new int[] {3, 0, 0, 4, 20000, 5}, settings());
        assertEquals(17000, row(0)[0]);
        Game.frames(2);
        // After two frames the record written back equals the loaded bytes exactly.
        assertArrayEquals(saved, Game.record(null));

        // With one byte short of 112, every setting and both rows read as the defaults.
        restart(Arrays.copyOf(saved, 111));
        assertArrayEquals(new int[] {2, 3, 1, 1, 10000, 0}, settings());
        assertArrayEquals(new int[] {10000, 8000, 5000, 3000, 1000}, row(1));
    }
}
