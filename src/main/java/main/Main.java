package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
    /** This midlet. */
    private static Main midlet = null;
    /** Frame delay in milliseconds. */
    private static int frameDelay = 62;
    /** Elapsed frame count. */
    public static int frameCount;
    /** Slow ticks left. */
    public static int slowTicks;
    /** Display to be shown on screen. */
    public static GameScreen canvas;
    public static int startCount = 0;
    private static boolean stopped = false;

    /** Loop method. */
    @Override
    public void run() {
        stopped = false;
        // Creating new game
        canvas.startGame();
        try {
            // Loop
            do {
                // The stop flag is only checked at the top of each frame, so a stop requested
                // during updateGame takes effect after that frame and its sleep.
                if (stopped)
                    break;
                // Check slow tick duration
                if (slowTicks > 0) {
                    // While slow ticks remain, each frame lasts four times as long, 248 ms instead
                    // of 62 ms. The counter drops by one per frame, so N slow ticks take about N *
                    // 248 ms.
                    frameDelay = 248;
                } else {
                    frameDelay = 62;
                }
                // Setting time
                long frameStart = System.currentTimeMillis();
                // Update game
                canvas.updateGame();
                // Count down slow ticks
                if (slowTicks > 0)
                    slowTicks--;
                // Update frame count
                frameCount++;
                // Sleeping in order to respect frame duration
                long elapsed;
                // Frames that finish early sleep off the rest of their budget. At 62 ms with 20 ms
                // of work the thread sleeps 42 ms; when a frame meets or overruns the budget, the
                // thread still sleeps 10 ms.
                if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay)
                    Thread.sleep(frameDelay - elapsed);
                else {
                    // Yield briefly when the frame overran
                    Thread.sleep(10L);
                }
            } while (true);
            // Sounds are stopped before the midlet tells the platform it is destroyed. This runs
            // only when the loop breaks on the stop flag, not when an exception ends the thread.
            SoundPlayer.stopAll();
            destroyApp(true);
            notifyDestroyed();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Short vibrates device if vibration is enabled in settings.*/
    public static void vibrateShort() {
        // Bit 0 of the settings flags enables vibration.
        if (midlet != null && (GameScreen.settingsFlags & 1) > 0)
            Display.getDisplay(midlet).vibrate(100);
    }

    /** Long vibrates device if vibration is enabled in settings.*/
    public static void vibrateLong() {
        if (midlet != null && (GameScreen.settingsFlags & 1) > 0)
            Display.getDisplay(midlet).vibrate(300);
    }

    protected void startApp()
    {
        // The first start launches GameUtil instead of building the screen here. Any later
        // startApp call, such as a return from pause, goes through resumeGame.
        if (startCount == 0) {
            new GameUtil(this).start();
            startCount += 1;
            return;
        }
        resumeGame();
    }

    public static void requestStop() {
        stopped = true;
    }

    /**
     * pauseApp reads the canvas without a null check, so it relies on resumeGame having created it
     * first.
     */
    protected void pauseApp()
    {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void pauseGame()
    {
    }

    public void resumeGame()
    {
        // Once a canvas exists, resuming only re-shows it. The game thread is never started twice.
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        canvas = new GameScreen();
        // The midlet reference has to be set before the game thread starts, because the vibrate
        // helpers do nothing while it is null.
        midlet = this;
        frameCount = 0;
        slowTicks = 0;
        GameState.clearKeys();
        Display.getDisplay(this).setCurrent(canvas);
        Thread thread = new Thread(this);
        thread.start();
    }

    public void pauseApp2()
    {
        pauseGame();
    }

    public void restartGame()
    {
        resumeGame();
    }
}
