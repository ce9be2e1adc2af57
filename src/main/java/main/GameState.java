package main;

/**
 * Key state as bit masks (see GameScreen.keyPressed). Key events set and clear the live bits;
 * once a frame pollKeys takes a snapshot and updateKeyStates finds the keys that went down since
 * the last frame. A key pressed and released between two frames still counts as pressed once.
 */
final class GameState {
    private static int liveKeys;
    private static int tappedKeys;
    private static int heldKeys;
    private static int previousKeys;
    private static int pressedKeys;

    public static void press(int bit) {
        liveKeys |= bit;
        // The tapped bit keeps a press visible to the next poll, even if the key was released
        // first.
        tappedKeys |= bit;
    }

    public static void release(int bit) {
        liveKeys &= ~bit;
    }

    public static void pollKeys() {
        // Must run before updateKeyStates each frame; previousKeys keeps the last snapshot for the
        // edge test.
        previousKeys = heldKeys;
        heldKeys = liveKeys | tappedKeys;
        tappedKeys = 0;
    }

    public static void updateKeyStates() {
        // A key counts as pressed when it is down now but was not in the last snapshot.
        pressedKeys = heldKeys & ~previousKeys;
    }

    /** True when a key of the mask went down this frame. */
    public static boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** True while a key of the mask is down. */
    public static boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** Drops every key, held or pressed. */
    public static void clearKeys() {
        // Clearing the live bits too means a key still down is not seen again until it is pressed
        // anew.
        liveKeys = 0;
        tappedKeys = 0;
        heldKeys = 0;
        previousKeys = 0;
        pressedKeys = 0;
    }
}
