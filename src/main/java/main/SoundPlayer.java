package main;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: one track at a time, track n read from the MIDI resource "/snd" + n +
 * ".mid". At volume 0 nothing plays.
 */
final class SoundPlayer {
    private static Player player;
    private static int volume = 100;
    private static boolean paused;

    public static void play(int track, boolean loop) {
        // Stopping first keeps only one player alive.
        stop();
        // At volume 0 the old track is still stopped, but nothing new loads.
        if (volume == 0)
            return;
        try {
            InputStream is = SoundPlayer.class.getResourceAsStream("/snd" + track + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();
            // -1 loops forever.
            player.setLoopCount(loop ? -1 : 1);
            applyVolume();
            // While paused, the track stays prefetched; resume starts it.
            if (!paused)
                player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure there is no track, so update, pause and resume do nothing.
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Stops the music and forgets a pause, so that nothing starts again on resume. */
    public static void stopAll() {
        stop();
        paused = false;
    }

    /** Sets the volume, 0 to 100; 0 stops the music. */
    public static void setVolume(int level) {
        volume = level;
        if (volume == 0)
            stop();
        else
            applyVolume();
    }

    private static void applyVolume() {
        if (player == null)
            return;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null)
            control.setLevel(volume);
    }

    /** Once a frame: a track that has played to its end is closed. */
    public static void update() {
        // MMAPI returns a player to PREFETCHED at the end of the media. The paused test keeps a
        // paused track, which is also PREFETCHED, from being closed.
        if (player != null && !paused && player.getState() == Player.PREFETCHED)
            stop();
    }

    public static void pause() {
        // A second pause does nothing.
        if (paused)
            return;
        paused = true;
        try {
            if (player != null)
                player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resume() {
        paused = false;
        try {
            if (player != null)
                player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
