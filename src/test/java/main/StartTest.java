package main;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartWritesTheDefaultRecordAndShowsTheSoundPrompt() throws Exception {
        Game.start();
        RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
        assertEquals(112, store.getRecord(1).length);
        store.closeRecordStore();
        Game.tap(Game.FIRE);
        Game.state(1, 5);
        Game.tap(Game.RIGHT_SOFT);
        Game.state(6, 5);
    }
}
