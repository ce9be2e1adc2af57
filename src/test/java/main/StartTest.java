/*
 * Checks the first run: the default record, the sound prompt, loading, the credits and the title,
 * plus the loading picture drawn on a hidden canvas. Other test classes share the screen and title
 * helpers through static import.
 */
package main;

import static org.junit.Assert.*;

import java.io.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import unnamed.Menu;

public class StartTest {
    /**
     * Reads a named int field of GameScreen by reflection.
     */
    static int screen(String name) {
        return Game.intField(GameScreen.class, name);
    }

    /** Brings the game to the title, ready for keys. */
    static void title() {
        Game.start();
        Game.between(() -> {
            GameScreen.setState(6);
            Game.set(GameScreen.class, "menuTicks", 0);
        });
        // menuTicks is zeroed first, so the wait covers a full run past 12 on the title.
        Game.until(() -> GameScreen.state == 6 && screen("menuTicks") > 12, 30);
        Game.frames(1);
    }

    @Test
    public void firstStartWritesDefaultsAndThePromptLeadsThroughLoadingAndCreditsToTheTitle() throws IOException {
        Game.start();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record(null)));
        // 112 bytes are 23 ints plus 20 bytes. The 32 skipped bytes are the eight ints between the
        // first five and the two score rows.
        assertEquals(112, in.available());
        assertArrayEquals(new int[] {2, 3, 1, 1, 10000}, new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        in.skipBytes(32);
        for (int i = 0; i < 10; i++)
            assertEquals(new int[] {10000, 8000, 5000, 3000, 1000}[i % 5], in.readInt());
        for (int i = 0; i < 20; i++)
            assertEquals(1, in.readByte());
        assertTrue(Game.count(Game.pixels(0, 130, 240, 30), 0xFFFFFF) > 0);
        // Sprite 1 is loaded only once the prompt is answered.
        assertNull(GameUtil.sprites[1]);

        // FIRE answers the prompt with sound at level 75; the right soft key, later, answers it
        // with volume index 0 and no player.
        Game.tap(Game.FIRE);
        Game.state(1, 5);
        Game.frames(1);
        assertEquals(75, Game.intField(SoundPlayer.class, "volume"));
        assertNotNull(Game.field(SoundPlayer.class, "player"));
        assertNotNull(GameUtil.sprites[1]);
        assertEquals(2, screen("loadingTicks"));
        Game.tap(Game.RIGHT_SOFT);
        Game.state(6, 5);

        Game.between(() -> {
            new Menu();
            GameScreen.setState(2);
        });
        Game.state(2, 3);
        Game.tap(Game.RIGHT_SOFT);
        Game.state(1, 5);
        Game.frames(1);
        assertEquals(0, screen("volumeIndex"));
        assertNull(Game.field(SoundPlayer.class, "player"));
        // The credits end when creditsY, which has 8 fraction bits, passes minus the total height:
        // each line is the font height plus 10, with 10 more added. For 30 lines of height 16 that
        // is -(30 * 26 + 10) << 8 = -202240.
        int end = -(Strings.credits.length * (Font.getFont(0, 0, 8).getHeight() + 10) + 10) << 8;
        // Starting 1000 above that end lets the credits finish within a few frames.
        Game.between(() -> Game.set(GameScreen.class, "creditsY", end + 1000));
        Game.state(6, 8);

        // The loading screen, kept on a hidden canvas: sprite 1 in its body colour.
        Main.canvas.hideNotify();
        Game.between(() -> {
            Game.set(GameScreen.class, "loadingVisible", true);
            GameScreen.renderLoading();
        });
        assertTrue(Game.count(Game.pixels(90, 140, 60, 60), 0x285AC8) > 0);
        // loadingTicks reads 3 after this render, one past the 2 seen earlier.
        assertEquals(3, screen("loadingTicks"));
        Main.canvas.showNotify();
    }
}
