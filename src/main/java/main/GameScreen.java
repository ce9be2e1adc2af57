/*
 * Runs the game's screen as a per-frame state machine on a MIDP GameCanvas. updateGame applies any
 * state queued by setState, polls keys, and runs the current state's logic and drawing. It then
 * draws the soft-key labels, flushes the screen and handles a delayed save. Menus, the tutorial,
 * the stage intro and bonus-tally banner, the outro dialog and the loading screen are sub-machines
 * driven from that loop through static fields shared by every call. Settings, a progress snapshot
 * and two five-entry score tables live in one RMS record that startGame loads and saveRecord
 * rewrites whole, while this class's own drawing adds offsetX and offsetY so the 120-pixel-high
 * view sits centred on taller screens.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Menu;

/**
 * Static game screen: drawing state, asset handling, menu flow and state transitions.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, updateGame pauses sound and
     * returns before touching any state.
     */
    private static boolean paused = false;
    /**
     * Set together with paused. The first updateGame after showNotify consumes it to resume sound
     * and clear keys, and in gameplay states 13 to 19 it also calls GameUtil.onResume.
     */
    private static boolean resumePending = false;
    /**
     * Colours are packed as 0xRRGGBB by packRgb, the form Graphics.setColor takes; the red below
     * works out to 0xFC1E1C.
     */
    private static final int COLOR_WHITE = packRgb(255, 255, 255);
    private static final int COLOR_BLACK = packRgb(0, 0, 0);
    private static final int COLOR_RED = packRgb(252, 30, 28);
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Font.getFont(0, 0, 16) and (0, 0, 8) give the system face in plain style at large and small
     * size; setFontIndex switches the screen between them.
     */
    private static Font fontLarge = Font.getFont(0, 0, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    /**
     * Graphics of this GameCanvas, taken once in startGame and shared with Sprite and every draw
     * helper, so startGame must run before the first updateGame.
     */
    private static Graphics screenGraphics;
    /**
     * The logical view is the full screen width and 120 pixels high; centerX and centerY are its
     * middle in view coordinates.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    private static int centerY;
    /**
     * Added to every coordinate by the draw helpers so the view sits centred on the physical
     * screen. Because viewWidth equals screenWidth, offsetX works out to 0; offsetY is
     * screenHeight / 2 - 60, clamped at 0, e.g. 100 on a 320-pixel screen.
     */
    private static int offsetX;
    private static int offsetY;
    private static int frameCounter;
    private static long fpsTimer;
    /**
     * Frames left before a deferred saveRecord. Settings changes set it to 5 or 8 so repeated
     * toggles cost one write, made when it counts down to zero at the end of updateGame.
     */
    private static int saveDelay;
    public static Image statusImage;
    static Image addImage;
    /**
     * Loaded on demand by loadMenuAssets and dropped by releaseImages.
     */
    private static Image openingImage;
    private static Image titleImage;
    /**
     * Indexes into Strings.softKeys for the left (0) and right (1) labels, drawn at the bottom
     * corners at the end of every frame.
     */
    private static int[] softKeyLabels = new int[2];
    /**
     * Volume percentages chosen by volumeIndex 0 to 3; index 0 mutes, and handleSound cycles
     * through all four.
     */
    private static final int[] VOLUME_LEVELS = {0, 50, 75, 100};
    /**
     * state runs this frame. nextState is -1 or a state queued by setState, applied at the top of
     * the next updateGame so that each state's isNewState branch sees exactly one entry frame.
     */
    public static int state;
    public static int nextState;
    /**
     * Stage picked on the menu's stage-select row, kept between 1 and maxStage by left and right
     * presses, and used when stageSelectMode starts a run.
     */
    private static int selectedStage = 1;
    private static int stage;
    private static int gameDifficulty;
    private static int spareValue;
    /**
     * True for runs started from stage select; such runs skip the high-score entry in state 19 and
     * go back to the menu after each cleared stage instead of advancing.
     */
    private static boolean stageSelectMode;
    /**
     * Two-slot arrays; this class reads and writes slot 0 of each.
     */
    public static int[] playerTypes = new int[2];
    public static int[] stockCounts = new int[2];
    public static int[] lives = new int[2];
    public static int[] continueCounts = new int[2];
    public static int[] scores = new int[2];
    /**
     * The persisted fields from volumeIndex through savedScore are written as thirteen ints in
     * exactly this order by saveRecord and read back in the same order by startGame, so adding or
     * moving one means changing both.
     */
    private static int volumeIndex;
    /**
     * Bit 0 is toggled in the options page and the pause menu, and Main.vibrateLong is called when
     * it turns on. Bit 1 is set by default and makes Start run the tutorial first; the tutorial
     * clears it when it ends that way.
     */
    public static int settingsFlags;
    private static int difficultySetting;
    private static int maxStage;
    private static int highScore;
    private static int clearCount;
    /**
     * Snapshot written after each cleared stage 1 to 6 and restored by state 11; a savedStage
     * above 0 is what makes Start offer the continue choice.
     */
    private static int savedStock;
    private static int savedDifficulty;
    private static int savedStage;
    private static int savedPlayer;
    private static int savedLives;
    private static int savedContinues;
    private static int savedScore;
    /**
     * Two tables of five entries each, highest first, with matching stage and difficulty bytes per
     * entry; addHighScore uses row 0 for character code 1 and row 1 for code 2.
     */
    private static int[][] highScores = new int[2][5];
    private static byte[][] highScoreStages = new byte[2][5];
    private static byte[][] highScoreDifficulties = new byte[2][5];
    private Menu menu;
    /**
     * Loading-screen state: loadingTicks drives the growing dots, loadingVisible gates
     * renderLoading, and the animation fields cycle the loader sprite through LOADING_ANIMATIONS.
     */
    private static int loadingTicks;
    private static boolean loadingVisible;
    private static int loadingOutlineColor = packRgb(80, 80, 190);
    private static int loadingTextColor = packRgb(220, 220, 240);
    private static int loadingAnimation = 0;
    private static int loadingFrame = 0;
    private static int loadingAnimIndex = 0;
    private static final int[] LOADING_ANIMATIONS = {2, 2, 3, 4, 5};
    /**
     * Banner and tally offsets for transitionFrame, held in fixed point and drawn shifted right by
     * 12 bits; they are eased toward 0 to slide each piece into place.
     */
    private static int bannerX1;
    private static int bannerY2;
    private static int bannerX3;
    private static int tallyX1;
    private static int tallyX2;
    private static int tallyX3;
    /**
     * bannerStep is transitionFrame's current step and bannerTicks the frames spent in it; both
     * persist between frames.
     */
    private static int bannerStep;
    private static int bannerTicks;
    private static int creditsMode;
    /**
     * scrollX wraps the looping opening background. creditsY is the credits' top with 8 fractional
     * bits, so 48640 starts them at row 190 and each frame's 220 moves them about 0.86 pixels up.
     */
    private static int scrollX;
    private static int creditsY;
    /**
     * menuPage is the active updateMenu page; a page stored in nextMenuPage is applied at the
     * start of the next updateMenu call, which then runs that page's init branch.
     */
    private static int menuPage;
    private static int nextMenuPage;
    /**
     * State entered by menu page 10 once its blink countdown reaches zero.
     */
    private static int pendingState;
    /**
     * Shared counter: counts down the chosen row's blink on page 10, and counts up the title
     * prompt blink and the ranking page's auto-advance timer.
     */
    private static int blinkTimer;
    private static int menuTicks;
    private static int menuCursor;
    private static int menuScroll;
    /**
     * Chooses which layout state 6 draws; updateMenu sets it every frame from the active page.
     */
    private static int menuView;
    /**
     * Which entry started the next step: 1 Start, 2 stage select, 3 tutorial, 4 options, 5 and 6
     * the two continue-choice rows. Page 10 blinks the matching row, and updateTutorial uses 1 and
     * 3 to pick where to go when it ends.
     */
    private static int gameMode;
    /**
     * autoAdvance lets the ranking page leave by itself after 128 frames. showRanking marks a
     * ranking opened after a run, which highlights the player's score and returns to the title.
     */
    public static boolean autoAdvance;
    public static boolean fullRedraw;
    public static boolean redrawPending;
    public static boolean showRanking;
    /**
     * Make menu page 0 reopen the main list on the stage-select or tutorial row after such a run
     * ends.
     */
    private static boolean resumeStageSelect;
    private static boolean resumeTutorial;
    private static int optionCursor;
    private static int helpPage;
    private static int confirmCursor;
    private static int aboutScroll;
    /**
     * Rows of Strings.aboutLines shown at once; aboutScroll is kept between 0 and the line count
     * minus this.
     */
    private static int aboutVisibleLines = 6;
    private static int endStep;
    private static int endTicks;
    /**
     * Source x and y in statusImage of the 4x4 frame tiles used by drawBox: entries 1 to 3 form
     * the bottom row, 4 to 6 the middle rows and 7 to 9 the top row, each left to right.
     */
    private static final short[][] FRAME_TILES = {new short[2], {49, 189}, {53, 189}, {57, 189}, {61, 189}, {65, 189}, {69, 189}, {49, 185}, {53, 185}, {57, 185}};
    private static int choiceBlink;
    /**
     * Pause menu page (0 main, 1 quit confirmation, 2 help), its cursor, and the state to return
     * to, recorded by setState(21).
     */
    private static int pauseMenuPage;
    private static int pauseCursor;
    private static int pausedFromState;
    /**
     * Outro dialog step, highlighted choice and frames since the dialog opened, driven by
     * updateOutro in state 17.
     */
    private static int outroStep;
    private static int outroChoice;
    private static int outroTicks;
    /**
     * Tutorial script position: tutorialStep is the machine step, tutorialSection and tutorialLine
     * index Strings.tutorialDialogs, and tutorialLesson picks the goal checked and the spawns
     * made.
     */
    private static int tutorialStep;
    private static int tutorialDelay;
    private static int tutorialSpawns;
    private static boolean tutorialTalking;
    private static int tutorialSection;
    private static int tutorialLine;
    /**
     * Frames left of the small jitter applied to a newly shown tutorial line.
     */
    private static int shakeTicks;
    private static String[] tutorialText = new String[2];
    private static int tutorialLesson;
    /**
     * Transform passed to drawRegion by drawImageRegion and drawImageBottom; the helpers that
     * change it reset it to 0, no transform, when done.
     */
    private static int drawTransform;

    /**
     * Returns record 1 of the store, or null when there is none. If the store does not exist it is
     * created with one empty record, which becomes record 1 so later setRecord(1, ...) calls
     * succeed. An empty MIDP record reads back as null, so startGame writes the defaults in both
     * first-run cases.
     */
    private static byte[] loadRecord() {
        byte[] data = null;
        try {
            // Opening without create throws RecordStoreNotFoundException on first run, handled by
            // the branch below.
            RecordStore store = RecordStore.openRecordStore("BareKunckle", false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException notFound) {
            try {
                RecordStore store = RecordStore.openRecordStore("BareKunckle", true);
                store.addRecord(null, 0, 0);
                store.closeRecordStore();
            } catch (Exception error) {
                error.printStackTrace();
                return null;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return data;
    }

    /**
     * Serialises the thirteen settings ints, then the ten score ints, ten stage bytes and ten
     * difficulty bytes, row 0 first: 112 bytes in all, overwriting record 1. It opens without
     * create, so it relies on loadRecord having made the store; errors are printed and the save is
     * dropped.
     */
    private static void saveRecord() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream oDos = new DataOutputStream(os);
            oDos.writeInt(volumeIndex);
            oDos.writeInt(settingsFlags);
            oDos.writeInt(difficultySetting);
            oDos.writeInt(maxStage);
            oDos.writeInt(highScore);
            oDos.writeInt(clearCount);
            oDos.writeInt(savedStock);
            oDos.writeInt(savedDifficulty);
            oDos.writeInt(savedStage);
            oDos.writeInt(savedPlayer);
            oDos.writeInt(savedLives);
            oDos.writeInt(savedContinues);
            oDos.writeInt(savedScore);
            for(int i = 0; i < highScores.length;i++)
                for(int j = 0; j < highScores[i].length;j++)
                    oDos.writeInt(highScores[i][j]);
            for(int i = 0; i < highScoreStages.length;i++)
                for(int j = 0; j < highScoreStages[i].length;j++)
                    oDos.writeByte(highScoreStages[i][j]);
            for(int i = 0; i < highScoreDifficulties.length;i++)
                for(int j = 0; j < highScoreDifficulties[i].length;j++)
                    oDos.writeByte(highScoreDifficulties[i][j]);
            byte[] oRecordData = os.toByteArray();
            oDos.close();
            if(oRecordData != null) {
                try {
                    RecordStore oStore = RecordStore.openRecordStore("BareKunckle", false);
                    try {
                        oStore.setRecord(1, oRecordData, 0, oRecordData.length);
                    } finally {
                        oStore.closeRecordStore();
                    }
                } catch (Exception oError) {
                    oError.printStackTrace();
                }
            }
        } catch (Exception oE) {
            oE.printStackTrace();
        }
    }

    /**
     * Raises highScore if needed, then inserts the entry into the table for character code 1 or 2
     * and saves. Any other code only updates highScore and returns without saving. The merge
     * copies old entries in order and puts the new one at the first slot whose score is strictly
     * lower, so the fifth entry falls off and an equal score lands below the existing one. E.g.
     * {10000, 8000, 5000, 3000, 1000} plus 6000 gives {10000, 8000, 6000, 5000, 3000}.
     */
    private static void addHighScore(int score, byte character, byte reached, byte difficulty) {
        if (highScore < score) {
            highScore = score;
        }
        int index = -1;
        if(character == 1)
            index = 0;
        else if(character == 2)
            index = 1;
        if(index < 0) return;
        int amt = score;
        int[] temp = new int[5];
        byte[] tempLvl = new byte[5];
        byte[] tempDiff = new byte[5];
        // src advances only on copied slots; once the new entry is placed amt is 0, so for
        // non-negative scores the remaining slots all take old entries shifted down by one.
        for(int src = 0,n = 0; n < temp.length;n++)
            if(highScores[index][src] < amt) {
                temp[n] = amt;
                tempLvl[n] = reached;
                tempDiff[n] = difficulty;
                amt = 0;
            } else {
                temp[n] = highScores[index][src];
                tempLvl[n] = highScoreStages[index][src];
                tempDiff[n] = highScoreDifficulties[index][src];
                src++;
            }
        highScores[index] = temp;
        highScoreStages[index] = tempLvl;
        highScoreDifficulties[index] = tempDiff;
        saveRecord();
    }

    /**
     * Drops the title and opening images so they can be collected; loadMenuAssets loads them again
     * when the menu next needs them.
     */
    public static void releaseImages() {
        if (titleImage != null) {
            titleImage = null;
        }
        if (openingImage != null) {
            openingImage = null;
        }
        System.gc();
    }

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which feed
     * GameState; full-screen mode lets the view cover the whole display.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Sets every persisted field to its default, overwrites them from the saved record when one
     * exists, sets up the view geometry and paints a black frame. state is set to 0 so the next
     * updateGame saves and opens the menu. Exceptions are printed and leave whatever was set up to
     * that point.
     */
    public final void startGame() {
        try {
            paused = false;
            System.gc();
            state = 0;
            nextState = -1;
            frameCounter = 0;
            fpsTimer = GameUtil.currentTime();
            saveDelay = 0;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // The canvas Graphics is shared with Sprite here, so sprites draw into the same
            // off-screen buffer that flushGraphics shows.
            Sprite.setGraphics(screenGraphics = getGraphics());
            // statusImage holds the UI cells drawn through drawImageRegion throughout this class;
            // it is loaded once and kept.
            if (statusImage == null) statusImage = ImageLoader.load("status_all");
            if (addImage == null) addImage = ImageLoader.load("add0.png");
            // Defaults used on first run, or when the saved record cannot be read in full.
            volumeIndex = 2;
            SoundPlayer.setVolume(VOLUME_LEVELS[volumeIndex]);
            settingsFlags = 3;
            difficultySetting = 1;
            maxStage = 1;
            clearCount = 0;
            savedStage = 0;
            savedDifficulty = 0;
            savedStock = 3;
            savedPlayer = 1;
            savedLives = 2;
            savedContinues = 1;
            savedScore = 0;
            highScore = 10000;
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = new int[]{10000, 8000, 5000, 3000, 1000};
                for (int j = 0; j < highScores[i].length; j++) {
                    highScoreStages[i][j] = 1;
                    highScoreDifficulties[i][j] = 1;
                }
            }
            stage = 1;
            selectedStage = 1;
            gameDifficulty = 0;
            spareValue = 0;
            setSoftKeys(0, 0);
            byte[] data;
            // A null result means a new or empty store; writing the defaults at once gives it a
            // complete record.
            if ((data = loadRecord()) == null) {
                saveRecord();
            } else {
                // Everything is read into temporaries first, so a short or damaged record throws
                // before any field changes and the defaults stay in place.
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    int[] temp = new int[13];
                    int[][] tempScore = new int[2][5];
                    byte[][] tempStage = new byte[2][5];
                    byte[][] tempMode = new byte[2][5];
                    for (int i = 0; i < temp.length; i++) {
                        temp[i] = dis.readInt();
                    }
                    for (int i = 0; i < tempScore.length; i++)
                        for (int j = 0; j < tempScore[i].length; j++)
                            tempScore[i][j] = dis.readInt();
                    for (int i = 0; i < tempStage.length; i++)
                        for (int j = 0; j < tempStage[i].length; j++)
                            tempStage[i][j] = dis.readByte();
                    for (int i = 0; i < tempMode.length; i++)
                        for (int j = 0; j < tempMode[i].length; j++)
                            tempMode[i][j] = dis.readByte();

                    volumeIndex = temp[0];
                    settingsFlags = temp[1];
                    difficultySetting = temp[2];
                    maxStage = temp[3];
                    highScore = temp[4];
                    clearCount = temp[5];
                    savedStock = temp[6];
                    savedDifficulty = temp[7];
                    savedStage = temp[8];
                    savedPlayer = temp[9];
                    savedLives = temp[10];
                    savedContinues = temp[11];
                    savedScore = temp[12];

                    highScores = tempScore;
                    highScoreStages = tempStage;
                    highScoreDifficulties = tempMode;

                    dis.close();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            // The view is full width and 120 high; the offsets centre it vertically, e.g. a
            // 240-pixel screen gives offsetY 60, and screens under 120 high clamp it to 0.
            viewWidth = screenWidth;
            viewHeight = 120;
            centerX = viewWidth / 2;
            centerY = viewHeight / 2;
            offsetX = screenWidth / 2 - centerX;
            offsetY = screenHeight / 2 - centerY;
            if (offsetX < 0) offsetX = 0;
            if (offsetY < 0) offsetY = 0;
            GameState.clearKeys();
            renderFrame();
            return;
        } catch (Exception error) {
            error.printStackTrace();
            return;
        }
    }

    /**
     * Resets the transition banner and queues state 15, which plays it in tally mode and moves to
     * state 20 when it returns -1.
     */
    public static void showTitle() {
        transitionFrame(null, true, false);
        setState(15);
    }

    /**
     * Clears the whole physical screen to black: the clip and fill start at minus the offsets
     * because the helpers add them back. It also resets drawTransform, so each frame starts
     * untransformed.
     */
    public static void renderFrame() {
        drawTransform = transformForIndex(0);
        setClipRect(screenGraphics, -offsetX, -offsetY, screenWidth, screenHeight);
        screenGraphics.setColor(COLOR_BLACK);
        fillRect(screenGraphics, -offsetX, -offsetY, screenWidth, screenHeight);
    }

    /**
     * Entering the pause state 21 records the current state so the pause menu's first row can
     * return to it; the change itself waits for the next updateGame.
     */
    public static void setState(int newState) {
        if(newState == 21)
            pausedFromState = state;
        nextState = newState;
    }

    /**
     * One frame: handles pause and resume, clears the screen, polls keys, applies a queued state,
     * runs that state's logic and drawing, then draws the soft-key labels, flushes, and advances
     * sound, the frame counter and the deferred save. isNewState is true only on the first frame
     * after a change, and each state's setup hangs on it.
     */
    public final void updateGame() {
        if (paused) {
            SoundPlayer.pause();
            return;
        }
        // First frame after showNotify: keys are cleared so presses made while hidden do not act.
        if (resumePending) {
            resumePending = false;
            SoundPlayer.resume();
            GameState.clearKeys();
            if(state >= 13 && state <= 19)
                GameUtil.onResume();
        }
        renderFrame();
        try {
            GameState.pollKeys();
            GameState.updateKeyStates();
            boolean isNewState;
            if (nextState != -1) {
                state = nextState;
                nextState = -1;
                isNewState = true;
            } else {
                isNewState = false;
            }
            switch (state) {
                // Start-up state: saves the record (defaults or loaded values), builds the Menu
                // once and moves on to state 2.
                case 0: {
                    GameState.clearKeys();
                    loadingVisible = false;
                    saveRecord();
                    if (menu == null) {
                        menu = new Menu();
                    }
                    setState(2);
                    break;
                }
                // Credits roll over the scrolling opening image; they end in state 6 when the last
                // line leaves the top or the right soft key is pressed.
                case 1: {
                    if(isNewState) {
                        creditsMode = 0;
                        loadMenuAssets();
                        scrollX = 0;
                        creditsY = 48640;
                        SoundPlayer.play(0, false);
                    }
                    // Runs 0, -1, ... -(width - 1) and back to 0; the image is drawn at scrollX
                    // and one width further right so the seam never shows.
                    scrollX = (scrollX - 1) % openingImage.getWidth();
                    // Ends once the top, in whole pixels, is above minus the total height of all
                    // lines (font height plus 10 each) minus another 10.
                    if ((creditsY -= 220) >> 8 < -Strings.credits.length * (fontSmall.getHeight() + 10) - 10)
                        setState(6);
                    setSoftKeyLabel(0, 0);
                    setSoftKeyLabel(1, 17);
                    // 262144 is the bit keyPressed sets for key code -7 and pointerPressed sets
                    // for the bottom-right touch area.
                    if (GameState.isPressed(262144))
                        setState(6);
                    Graphics g = screenGraphics;
                    if (openingImage != null) {
                        setClipRect(g, 0, 0, viewWidth, viewHeight);
                        drawImageAt(g, openingImage, scrollX, 0, 0);
                        drawImageAt(g, openingImage, scrollX + openingImage.getWidth(), 0, 0);
                        g.setFont(fontSmall);
                        g.setColor(COLOR_WHITE);
                        int indent = fontSmall.stringWidth(Strings.softKeys[17]);
                        for(int i = 0; i < Strings.credits.length; i++) {
                            int lineY;
                            if ((lineY = i * (fontSmall.getHeight() + 10) + (creditsY >> 8)) + fontSmall.getHeight() + 10 > 0 && lineY < viewHeight) {
                                if(Strings.credits[i].startsWith("\u3010"))
                                    drawText(g, Strings.credits[i].substring(1), indent, lineY, 0);
                                else
                                    drawText(g, Strings.credits[i], 0, lineY, 0);
                            }
                        }
                        g.setColor(COLOR_BLACK);
                        fillRect(g, 0, viewHeight - 10, viewWidth, 10);
                    }
                    break;
                }
                // Sound-choice screen driven by Menu: choice 1 turns sound on, restoring index 2
                // if it was muted, choice 2 mutes, and choice 3 starts the credits in state 1.
                case 2: {
                    if (GameState.isPressed(196640)) {
                        Menu.select();
                    }
                    else if (GameState.isPressed(262144)) {
                        Menu.back();
                    }
                    int choice;
                    if ((choice = Menu.getSelection()) == 1) {
                        if (volumeIndex == 0) {
                            volumeIndex = 2;
                        }
                        SoundPlayer.setVolume(VOLUME_LEVELS[volumeIndex]);
                    }
                    else if (choice == 2) {
                        volumeIndex = 0;
                        SoundPlayer.setVolume(VOLUME_LEVELS[volumeIndex]);
                    }
                    else if (choice == 3) {
                        setState(1);
                    }
                    Menu.draw(screenGraphics, screenWidth, screenHeight);
                    break;
                }
                // Passes keys to Menu and asks Main to stop on every frame spent here.
                case 3: {
                    if (GameState.isPressed(196640)) {
                        Menu.select();
                    }
                    else if (GameState.isPressed(262144)) {
                        Menu.back();
                    }
                    Main.requestStop();
                    break;
                }
                // Entered after stage 7 is cleared in state 20; LevelPlayer is reset once on
                // entry, then updated and drawn each frame.
                case 4: {
                    if(isNewState) {
                        LevelPlayer.reset();
                    }
                    handleSound();
                    setSoftKeyLabel(1, 17);
                    LevelPlayer.update();
                    LevelPlayer.render(screenGraphics);
                    break;
                }
                // Tutorial: the stage 0 world is built behind the loading screen on entry.
                // updateTutorial runs the script, and while a dialog line is up (tutorialTalking)
                // actors, input and effects stop and the HUD is hidden.
                case 5: {
                    if (isNewState) {
                        showLoading();
                        playerTypes[0] = 1;
                        GameUtil.startStage(0, 0, true, 0);
                        loadingVisible = false;
                        tutorialStep = 0;
                        tutorialTalking = false;
                    }
                    handleSound();
                    // The right label depends on how the tutorial was reached: gameMode 1 from
                    // Start, 3 from the tutorial row.
                    if(gameMode == 1)
                        setSoftKeyLabel(1, 17);
                    else if(gameMode == 3)
                        setSoftKeyLabel(1, 9);
                    // updateTutorial returns true once it has released the stage and queued the
                    // next state, so nothing is updated or drawn on that frame.
                    if(!updateTutorial()) {
                        GameUtil.tutorialMode = true;
                        GameUtil.updateWorld();
                        if(!tutorialTalking) {
                            GameUtil.updateActors();
                            GameUtil.handleInput();
                            GameUtil.updateEffects();
                        }
                        renderTutorial(screenGraphics);
                        if(!tutorialTalking)
                            GameUtil.drawHud();
                    }
                    break;
                }
                // Main menu: on entry resets the page machine and loads the menu images; then each
                // frame updateMenu handles input and the menuView switch below draws.
                case 6: {
                    if(isNewState) {
                        menuPage = 0;
                        nextMenuPage = -1;
                        pendingState = -1;
                        menuCursor = 0;
                        menuTicks = 0;
                        menuView = 0;
                        autoAdvance = false;
                        loadMenuAssets();
                        GameState.clearKeys();
                    }
                    updateMenu();
                    Graphics g = screenGraphics;
                    int midX = centerX;
                    int midY = centerY;
                    boolean showStart = true;
                    boolean showStageSelect = true;
                    boolean showTutorial = true;
                    int cursorOffset = 0;
                    setClipRect(g, 0, 0, viewWidth, viewHeight);
                    g.setColor(COLOR_BLACK);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                    if (openingImage != null) {
                        drawImageAt(g, openingImage, scrollX, 0, 0);
                        drawImageAt(g, openingImage, scrollX + openingImage.getWidth(), 0, 0);
                    }
                    switch (menuView) {
                        case 2: {
                            if (titleImage != null) {
                                drawImageBottom(g, titleImage, midX - titleImage.getWidth() / 2, 10);
                            }
                            GameUtil.drawScore(g, centerX + 22, 4, highScore);
                            // While page 10 counts down, the chosen row blinks: it is hidden when
                            // bit 1 of blinkTimer is set, so 12 shows, 11 and 10 hide, 9 and 8
                            // show.
                            if (menuPage == 10) {
                                if(gameMode == 1) {
                                    showStart = (blinkTimer & 2) == 0;
                                }
                                else if(gameMode == 2) {
                                    showStageSelect = (blinkTimer & 2) == 0;
                                }
                                else if(gameMode == 3) {
                                    showTutorial = (blinkTimer & 2) == 0;
                                }
                            }
                            // Keeps the cursor inside the visible rows, moving at most one step
                            // per frame; e.g. cursor 5 from scroll 0 goes to scroll 1, then 2. For
                            // cursors 0 to 6 menuScroll stays between 0 and 2, each step being one
                            // 12-pixel row.
                            if (menuCursor < menuScroll) {
                                menuScroll = menuCursor;
                            }
                            else if (menuCursor - 1 < menuScroll && menuScroll > 0) {
                                menuScroll = menuCursor - 1;
                            }
                            if (menuCursor - 4 > menuScroll) {
                                menuScroll = menuCursor - 4;
                            }
                            else if (menuCursor - 3 > menuScroll && menuScroll < 2) {
                                menuScroll = menuCursor - 3;
                            }
                            // Rows sit at 60 + index * 12 minus 12 per scroll step; the range
                            // checks skip rows scrolled out of view.
                            if (showStart && menuScroll < 1) {
                                drawImageRegion(g, statusImage, midX - 22, 60, 88, 136, 22, 11);
                                drawImageRegion(g, statusImage, midX, 60, 44, 147, 22, 11);
                            }
                            if (showStageSelect && menuScroll < 2) {
                                // With more than one stage unlocked the row shows the stage digit,
                                // taken from the 5-pixel cell at 5 + (selectedStage mod 10) * 5,
                                // e.g. 20 for stage 3.
                                if (maxStage > 1) {
                                    drawImageRegion(g, statusImage, midX - 22, 72 - menuScroll * 12, 22, 136, 22, 11);
                                    drawImageRegion(g, statusImage, midX, 72 - menuScroll * 12, 44, 136, 22, 11);
                                    drawImageRegion(g, statusImage, midX + 22, 72 - menuScroll * 12 + 2, 5 + selectedStage % 10 * 5, 4, 5, 7);
                                }
                                else
                                    drawImageRegion(g, statusImage, midX - 22, 72 - menuScroll * 12, 66, 147, 44, 11);
                            }
                            if (showTutorial && menuScroll < 4) {
                                drawImageRegion(g, statusImage, midX - 11, 84 - menuScroll * 12, 55, 158, 22, 11);
                            }
                            if (menuScroll < 5) {
                                drawImageRegion(g, statusImage, midX - 16, 96 - menuScroll * 12, 11, 158, 33, 11);
                            }
                            if (menuScroll < 6) {
                                drawImageRegion(g, statusImage, midX - 11, 108 - menuScroll * 12, 0, 114, 22, 11);
                            }
                            if (menuScroll < 7 && menuScroll > 0) {
                                drawImageRegion(g, statusImage, midX - 11, 120 - menuScroll * 12, 0, 136, 22, 11);
                            }
                            if (menuScroll < 8 && menuScroll > 1) {
                                drawImageRegion(g, statusImage, midX - 11, 132 - menuScroll * 12, 77, 158, 22, 11);
                            }
                            // Each listed cursor value uses offset 28; any other value keeps 0.
                            int cursorY = 60 + (menuCursor - menuScroll) * 12;
                            switch (menuCursor) {
                                case -20:
                                case 0: {
                                    cursorOffset = 28;
                                    break;
                                }
                                case 1: {
                                    cursorOffset = 28;
                                    break;
                                }
                                case 2:
                                case 4: {
                                    cursorOffset = 28;
                                    break;
                                }
                                case 3:
                                case 5:
                                case 6: {
                                    cursorOffset = 28;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // On the stage row with stages to choose, two arrows bracket it
                            // instead of one; they blink 8 of every 12 frames on page 2 and follow
                            // the row's own blink on page 10.
                            if (menuCursor == 1 && maxStage > 1) {
                                boolean visible;
                                if (menuPage == 2) {
                                    visible = Main.frameCount % 12 < 8;
                                } else {
                                    visible = showStageSelect;
                                }
                                if (visible) {
                                    drawArrow(g, midX - 30, cursorY, false);
                                    drawArrow(g, midX + 30, cursorY, true);
                                }
                                break;
                            }
                            drawArrow(g, midX - cursorOffset, cursorY, true);
                            break;
                        }
                        // Options: a 29x29-tile box, the difficulty value (0, 1 or anything else)
                        // and the on/off cell for bit 0 of settingsFlags.
                        case 3: {
                            drawBox(g, midX, midY, 29, 29);
                            drawImageRegion(g, statusImage, midX - 11, 30, 0, 114, 22, 11);
                            drawImageRegion(g, statusImage, midX - 30, 50, 66, 114, 22, 11);
                            if (difficultySetting == 0) {
                                drawImageRegion(g, statusImage, midX + 10, 50, 88, 114, 22, 11);
                            }
                            else if (difficultySetting == 1) {
                                drawImageRegion(g, statusImage, midX + 10, 50, 0, 125, 22, 11);
                            }
                            else {
                                drawImageRegion(g, statusImage, midX + 16, 50, 110, 114, 11, 11);
                            }
                            drawImageRegion(g, statusImage, midX - 30, 70, 66, 125, 22, 11);
                            if ((settingsFlags & 1) == 0) {
                                drawImageRegion(g, statusImage, midX + 16, 70, 110, 147, 11, 11);
                            }
                            else {
                                drawImageRegion(g, statusImage, midX + 16, 70, 110, 136, 11, 11);
                            }
                            int arrowOffset;
                            int arrowY;
                            switch (optionCursor) {
                                case 0: {
                                    arrowOffset = 40;
                                    arrowY = 52;
                                    break;
                                }
                                case 1: {
                                    arrowOffset = 40;
                                    arrowY = 72;
                                    break;
                                }
                                default: {
                                    arrowOffset = 32;
                                    arrowY = 177;
                                    break;
                                }
                            }
                            // On a value row the arrows point both ways and show for 10 of every
                            // 12 frames.
                            if (optionCursor < 2) {
                                if (Main.frameCount % 12 < 10) {
                                    drawArrow(g, midX - arrowOffset, arrowY, false);
                                    drawArrow(g, midX + arrowOffset, arrowY, true);
                                }
                                break;
                            }
                            drawArrow(g, midX - arrowOffset, arrowY, true);
                            break;
                        }
                        // Help: the box is drawn 5 pixels higher and the clip widened 10 rows
                        // above the view so the tall panel fits.
                        case 4: {
                            setClipRect(g, 0, -10, viewWidth, viewHeight + 10);
                            drawBox(g, midX, midY - 5, 31, 29);
                            drawHelpPage(g, midX, midY - 3, helpPage);
                            break;
                        }
                        // Continue choice: row 0 leads to state 10, row 1 to state 11; on row 1 a
                        // line built from messages[3], savedStage and messages[5] is shown below.
                        case 5: {
                            if (titleImage != null) {
                                drawImageBottom(g, titleImage, midX - titleImage.getWidth() / 2, 10);
                            }
                            GameUtil.drawScore(g, centerX + 22, 4, highScore);
                            if (menuPage == 10) {
                                if (gameMode == 5) {
                                    showStart = (blinkTimer & 2) == 0;
                                }
                                else if(gameMode == 6) {
                                    showStageSelect = (blinkTimer & 2) == 0;
                                }
                            }
                            if (showStart) {
                                drawImageRegion(g, statusImage, midX - 16, 60, 0, 158, 11, 11);
                                drawImageRegion(g, statusImage, midX - 5, 60, 88, 136, 22, 11);
                            }
                            if (showStageSelect) {
                                drawImageRegion(g, statusImage, midX - 11, 72, 0, 169, 22, 11);
                            }
                            if (menuCursor == 1) {
                                String desc = new StringBuffer(String.valueOf(Strings.messages[3])).append(savedStage).append(Strings.messages[5]).toString();
                                g.setFont(fontSmall);
                                g.setColor(packRgb(190, 190, 230));
                                drawText(g, desc, midX, 84, 17);
                            }
                            int cursorY = 60 + menuCursor * 12;
                            drawArrow(g, midX - 35, cursorY, true);
                            break;
                        }
                        case 6: {
                            drawRanking(g, midX, midY, 0);
                            break;
                        }
                        case 7: {
                            setClipRect(g, 0, -10, viewWidth, viewHeight + 10);
                            drawBox(g, midX, midY - 5, 31, 29);
                            drawAboutList(g, midX, midY - 3, aboutScroll);
                            break;
                        }
                        // Quit confirmation: the arrow sits beside messages[8] for cursor 0 and
                        // messages[9] for cursor 1, matching menu page 5, where 0 quits and 1
                        // returns.
                        case 8: {
                            drawBox(g, midX, midY, 26, 17);
                            g.setFont(fontSmall);
                            g.setColor(COLOR_WHITE);
                            drawText(g, Strings.messages[6], midX, midY - 32 + 1 + 1, 17);
                            drawText(g, Strings.messages[7], midX, midY - 19 + 1 + 1, 17);
                            drawText(g, Strings.messages[8], midX, midY - 2 + 1 + 1, 17);
                            drawText(g, Strings.messages[9], midX, midY + 13 + 1 + 1, 17);
                            int cursorY = midY + 5 + confirmCursor * 15;
                            drawArrow(g, midX - 15, cursorY, true);
                            break;
                        }
                        // Title: the logo's halves slide in 40 pixels per tick from both sides, a
                        // white flash covers ticks 8 and 9, then the whole logo, a line at row 100
                        // and a prompt shown 14 of every 16 frames appear.
                        default: {
                            if (menuTicks > 5 && titleImage != null) {
                                drawImageBottom(g, titleImage, midX - titleImage.getWidth() / 2, 10);
                            }
                            if (menuTicks < 10) {
                                if (titleImage != null) {
                                    drawImageRegion(g, titleImage, -titleImage.getWidth() / 2 + menuTicks * 40, 10, 0, 0, titleImage.getWidth() / 2, titleImage.getHeight());
                                    drawImageRegion(g, titleImage, viewWidth - menuTicks * 40, 10, titleImage.getWidth() / 2, 0, titleImage.getWidth() / 2, titleImage.getHeight());
                                }
                                if (menuTicks > 7) {
                                    g.setColor(COLOR_WHITE);
                                    setClipRect(g, 0, 0, viewWidth, viewHeight);
                                    fillRect(g, 0, 0, viewWidth, viewHeight);
                                }
                            }
                            if (menuTicks > 11) {
                                drawImageRegion(g, statusImage, midX - 20, 100, 66, 169, 40, 11);
                                if (++blinkTimer % 16 < 14) {
                                    drawImageRegion(g, statusImage, midX - 26, 70, 22, 147, 22, 11);
                                    drawImageRegion(g, statusImage, midX - 4, 70, 99, 158, 22, 11);
                                    drawImageRegion(g, statusImage, midX + 18, 70, 44, 158, 11, 11);
                                }
                                if (menuTicks < 40) {
                                    // white overlay fading out over the title
                                    int fadeColor = 0xffffff | Math.max(255 - (menuTicks - 11) * 10, 0) << 24;
                                    int[] pixels = new int[viewWidth * viewHeight];
                                    for (int i = 0; i < pixels.length; i++) {
                                        pixels[i] = fadeColor;
                                    }
                                    setClipRect(g, 0, 0, viewWidth, viewHeight);
                                    // drawRGB takes screen coordinates directly, so the offsets
                                    // are added by hand here.
                                    g.drawRGB(pixels, 0, viewWidth, 0 + offsetX, 0 + offsetY, viewWidth, viewHeight, true);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // 10 starts a new run (stage 1, or selectedStage from stage select) and 11
                // restores the saved snapshot; both fall through into 12, which builds the stage.
                case 10:
                case 11: {
                    setSoftKeys(0, 0);
                    if (state == 10) {
                        stockCounts[0] = 3;
                        gameDifficulty = difficultySetting;
                        if(stageSelectMode) stage = selectedStage;
                        else stage = 1;
                        lives[0] = 2;
                        // Continues: 2 on difficulty 0, otherwise 1.
                        continueCounts[0] = gameDifficulty == 0 ? 2 : 1;
                        scores[0] = 0;
                    }
                    else {
                        stockCounts[0] = savedStock;
                        gameDifficulty = savedDifficulty;
                        stage = savedStage;
                        playerTypes[0] = savedPlayer;
                        lives[0] = savedLives;
                        continueCounts[0] = savedContinues;
                        scores[0] = savedScore;
                    }
                    playerTypes[0] = 1;
                }
                // Builds the stage behind the loading screen, resets the transition banner and
                // moves to 13; it is also entered directly after each cleared stage 1 to 6.
                case 12: {
                    showLoading();
                    GameUtil.startStage(stage, gameDifficulty, true, 0);
                    loadingVisible = false;
                    renderFrame();
                    transitionFrame(null, true, true);
                    setState(13);
                    break;
                }
                // Play: 13 runs the stage intro banner over the world, with the screen blacked out
                // while the pieces slide in, until transitionFrame returns -1; 14 is normal play
                // with pause on the left soft key.
                case 13:
                case 14: {
                    GameUtil.updateWorld();
                    GameUtil.updateActors();
                    GameUtil.handleInput();
                    GameUtil.updateEffects();
                    GameUtil.draw(screenGraphics);
                    GameUtil.drawHud();
                    if (state == 13 && transitionFrame(screenGraphics, false, true) < 0) {
                        setState(14);
                    }
                    if (state == 13) {
                        setSoftKeys(0, 0);
                        break;
                    }
                    setSoftKeyLabel(0, 7);
                    // 131072 is the bit for key code -6 and the bottom-left touch area; here it
                    // opens the pause menu.
                    if (GameState.isPressed(131072)) {
                        setState(21);
                        break;
                    }
                    // The right label shows 16 while GameUtil allows a continue and some remain,
                    // otherwise 15.
                    if (GameUtil.canContinue && continueCounts[0] > 0)
                        setSoftKeyLabel(1, 16);
                    else
                        setSoftKeyLabel(1, 15);
                    break;
                }
                // Stage clear: gameplayMode 3 is set first, and transitionFrame, unless frozen,
                // sets it to 2 while it runs the banner and bonus tally, going to 20 when it
                // returns -1.
                case 15: {
                    setSoftKeys(0, 0);
                    GameUtil.gameplayMode = 3;
                    GameUtil.updateWorld();
                    GameUtil.updateActors();
                    GameUtil.draw(screenGraphics);
                    if (transitionFrame(screenGraphics, false, false) < 0) {
                        setState(20);
                        break;
                    }
                    GameUtil.drawHud();
                    break;
                }
                // 17 clears keys on entry and falls into 16's body; only 16 updates enemies and
                // effects, and only 17 runs the outro dialog.
                case 17: {
                    if(isNewState)
                        GameState.clearKeys();
                }
                case 16: {
                    setSoftKeys(0, 0);
                    GameUtil.updateWorld();
                    if(state == 16)
                        GameUtil.updateEnemies();
                    GameUtil.updateActors();
                    if(state == 16)
                        GameUtil.updateEffects();
                    GameUtil.draw(screenGraphics);
                    GameUtil.drawHud();
                    if(state == 17)
                        updateOutro();
                    break;
                }
                // Ending scene: beginEnding runs once on entry, then the world scrolls by 1536
                // each frame while GameUtil updates and draws the ending.
                case 18: {
                    if (isNewState)
                        GameUtil.beginEnding();
                    setSoftKeys(0, 0);
                    GameUtil.updateWorld();
                    GameUtil.scroll(1536);
                    GameUtil.updateActors();
                    GameUtil.draw(screenGraphics);
                    GameUtil.drawHud();
                    GameUtil.updateEnding();
                    GameUtil.drawEnding(screenGraphics, centerX);
                    break;
                }
                // Run-end screen: the first frame records the score (unless from stage select) and
                // plays sound 11; then it waits for the 66913 mask to be held or for 50 frames,
                // and finally releases the stage and opens the ranking with autoAdvance.
                case 19: {
                    if(isNewState) {
                        endStep = 0;
                    }
                    setSoftKeys(0, 0);
                    GameUtil.updateWorld();
                    GameUtil.scroll(1536);
                    GameUtil.updateActors();
                    GameUtil.draw(screenGraphics);
                    drawImageRegion(screenGraphics, statusImage, centerX - 30, 60, 88, 136, 22, 11);
                    drawImageRegion(screenGraphics, statusImage, centerX + 6, 60, 0, 147, 22, 11);
                    GameUtil.drawHud();
                    switch (endStep) {
                        case 0: {
                            if (!stageSelectMode) {
                                addHighScore(scores[0], (byte) GameUtil.characterCode(playerTypes[0]), (byte) GameUtil.stage, (byte) GameUtil.difficulty);
                            }
                            SoundPlayer.play(11, false);
                            endTicks = 0;
                            endStep++;
                            break;
                        }
                        case 1: {
                            // isHeld is tested first, so holding the key skips the count;
                            // otherwise endTicks reaches 51 before the step advances.
                            if (!GameState.isHeld(66913) && ++endTicks <= 50) {
                                break;
                            }
                            endStep++;
                            break;
                        }
                        case 2: {
                            GameUtil.releaseStage();
                            showRanking = true;
                            autoAdvance = true;
                            setState(6);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // After the tally: releases the stage, then returns to the stage-select menu, or
                // for stages 1 to 6 advances with a saved snapshot, or after stage 7 counts a
                // clear, records the score and goes to state 4.
                case 20: {
                    setSoftKeys(0, 0);
                    GameUtil.gameplayMode = 2;
                    GameUtil.updateWorld();
                    GameUtil.updateActors();
                    GameUtil.draw(screenGraphics);
                    renderFrame();
                    GameUtil.releaseStage();
                    if(stageSelectMode) {
                        showRanking = false;
                        resumeStageSelect = true;
                        setState(6);
                    }
                    else if (stage > 0 && stage < 7) {
                        // maxStage takes the stage just cleared, before stage is incremented:
                        // clearing stage 3 makes maxStage at least 3 and saves stage 4 as the
                        // continue point.
                        if(maxStage < stage) {
                            maxStage = stage;
                            saveRecord();
                        }
                        stage++;
                        savedStock = stockCounts[0];
                        savedDifficulty = GameUtil.difficulty;
                        savedStage = stage;
                        savedPlayer = playerTypes[0];
                        savedLives = lives[0];
                        savedContinues = continueCounts[0];
                        savedScore = scores[0];
                        // The snapshot is written before state 12 builds the next stage, so
                        // quitting during it can continue from here through state 11.
                        saveRecord();
                        setState(12);
                    }
                    else if (stage == 7) {
                        if(maxStage < 7) maxStage = 7;
                        clearCount++;
                        addHighScore(scores[0], (byte) GameUtil.characterCode(playerTypes[0]), (byte) GameUtil.stage, (byte) GameUtil.difficulty);
                        saveRecord();
                        setState(4);
                    }
                    else {
                        showRanking = false;
                        setState(6);
                    }
                    break;
                }
                // Pause menu, entered through setState(21), which records the state to return to.
                case 21: {
                    if(isNewState) {
                        pauseMenuPage = 0;
                        pauseCursor = 0;
                        SoundPlayer.stop();
                    }
                    setSoftKeys(0, 0);
                    handleSound();
                    // The right soft key toggles bit 0 of settingsFlags here with a save 8 frames
                    // later; the right label shows 18 while the bit is set and 19 while it is
                    // clear.
                    if(GameState.isPressed(262144)) {
                        if((settingsFlags & 1) == 0) {
                            settingsFlags |= 1;
                            Main.vibrateLong();
                        } else settingsFlags &= ~1;
                        saveDelay = 8;
                    }
                    setSoftKeyLabel(1, 18 + ((settingsFlags & 1) > 0 ? 0 : 1));
                    switch (pauseMenuPage) {
                        case 0: {
                            // 8192 and 32768 are the bits for key codes 50/-1 and 56/-2; they move
                            // the cursor over three rows with wrap-around.
                            if (GameState.isPressed(8192)) {
                                if(--pauseCursor < 0)
                                    pauseCursor = 2;
                            }
                            else if (GameState.isPressed(32768) && ++pauseCursor > 2) {
                                pauseCursor = 0;
                            }
                            // Row 0 restarts track 6 and returns to pausedFromState, row 1 opens
                            // the quit confirmation with its cursor on row 1, and row 2 opens help
                            // at page 0.
                            if (GameState.isPressed(66913)) {
                                switch (pauseCursor) {
                                    case 0: {
                                        SoundPlayer.play(6, true);
                                        setState(pausedFromState);
                                        break;
                                    }
                                    case 1: {
                                        pauseMenuPage = 1;
                                        pauseCursor = 1;
                                        break;
                                    }
                                    case 2: {
                                        pauseMenuPage = 2;
                                        pauseCursor = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (GameState.isPressed(8192)) {
                                if(--pauseCursor < 0)
                                    pauseCursor = 1;
                            }
                            else if (GameState.isPressed(32768) && ++pauseCursor > 1) {
                                pauseCursor = 0;
                            }
                            if (GameState.isPressed(66913)) {
                                switch (pauseCursor) {
                                    // Quit: the stage is released and the resume flags cleared, so
                                    // the menu opens on its title page.
                                    case 0: {
                                        GameUtil.releaseStage();
                                        showRanking = false;
                                        resumeStageSelect = false;
                                        resumeTutorial = false;
                                        setState(6);
                                        break;
                                    }
                                    case 1: {
                                        pauseMenuPage = 0;
                                        pauseCursor = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Help pages: 4096 (keys 52/-3) and 16384 (keys 54/-4) step between 0 and
                        // the last page without wrapping; confirm returns to the main page on its
                        // help row.
                        case 2: {
                            if(GameState.isPressed(4096)) {
                                if (--pauseCursor < 0) {
                                    pauseCursor = 0;
                                }
                                break;
                            }
                            if(GameState.isPressed(16384)) {
                                if (++pauseCursor > Strings.helpPages.length - 1) {
                                    pauseCursor = Strings.helpPages.length - 1;
                                }
                                break;
                            }
                            if(GameState.isPressed(66913)) {
                                pauseMenuPage = 0;
                                pauseCursor = 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // state is still 21 within this frame; the nextState check skips drawing the
                    // world when quit has just released the stage and queued state 6.
                    if (state == 21 && nextState != 6) {
                        Graphics g = screenGraphics;
                        int midX = centerX;
                        int midY = centerY;
                        int cursor = pauseCursor;
                        GameUtil.draw(g);
                        g.setFont(fontSmall);
                        g.setColor(COLOR_WHITE);
                        switch (pauseMenuPage) {
                            case 0: {
                                drawBox(g, midX, midY, 16, 13);
                                drawText(g, Strings.messages[12], midX - 22, midY - 22 + 1, 0);
                                drawText(g, Strings.messages[13], midX - 22, midY - 8 + 1, 0);
                                drawText(g, Strings.messages[14], midX - 22, midY + 6 + 1, 0);
                                int cursorY = midY - 18 + cursor * 14;
                                drawArrow(g, midX - 28, cursorY, true);
                                break;
                            }
                            case 1: {
                                drawBox(g, midX, midY, 26, 13);
                                drawText(g, Strings.messages[15], midX, midY - 22 + 1, 17);
                                drawText(g, Strings.messages[8], midX, midY - 8 + 1, 17);
                                drawText(g, Strings.messages[9], midX, midY + 6 + 1, 17);
                                int cursorY = midY - 4 + cursor * 14;
                                drawArrow(g, midX - 15, cursorY, true);
                                break;
                            }
                            case 2: {
                                setClipRect(g, 0, -10, viewWidth, viewHeight + 10);
                                drawBox(g, midX, midY - 5, 31, 29);
                                drawHelpPage(g, midX, midY - 3, cursor);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Soft-key labels go to the physical bottom corners: the helper adds the offsets back,
            // and anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
            Graphics g = screenGraphics;
            g.setColor(COLOR_WHITE);
            g.setFont(fontSmall);
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            drawText(g, Strings.softKeys[softKeyLabels[0]], 0, screenHeight - offsetY, 36);
            drawText(g, Strings.softKeys[softKeyLabels[1]], screenWidth - offsetX, screenHeight - offsetY, 40);
            flushGraphics();
            SoundPlayer.update();
            // frameCounter counts frames and restarts every second of GameUtil time.
            frameCounter++;
            if(GameUtil.currentTime() - fpsTimer >= 1000L) {
                frameCounter = 0;
                fpsTimer = GameUtil.currentTime();
            }
            // Writes on the frame the countdown hits 0; a saveDelay of 8 set during this frame's
            // state code is written at the end of the eighth frame, counting this one.
            if (saveDelay > 0 && --saveDelay == 0) {
                saveRecord();
            }
            return;
        } catch (Exception error) {
            error.printStackTrace();
            return;
        }
    }

    /**
     * Resets the loading animation and turns on the loading screen that renderLoading draws.
     */
    private static void showLoading() {
        loadingFrame = 0;
        loadingAnimIndex = 0;
        loadingAnimation = LOADING_ANIMATIONS[loadingAnimIndex];
        loadingVisible = true;
    }

    /**
     * Draws one loading frame and flushes it at once, so it shows while long loads block the main
     * loop. It does nothing unless showLoading has turned it on.
     */
    public static void renderLoading() {
        if (!loadingVisible) {
            return;
        }
        // Sound is stopped and both soft labels blanked before each loading frame is drawn.
        SoundPlayer.stopAll();
        Graphics g = screenGraphics;
        String title = Strings.messages[0];
        setSoftKeyLabel(0,0);
        setSoftKeyLabel(1,0);
        g.setColor(COLOR_BLACK);
        fillRect(g, 0, 0, screenWidth, screenHeight);
        g.setFont(fontSmall);
        int textX = centerX - fontSmall.stringWidth(Strings.messages[0]) / 2;
        // Appends (loadingTicks / 2) mod 5 dots, so 0 to 4 dots, each count lasting two calls.
        for(int i = 0; i < loadingTicks / 2 % 5; i++)
            title = new StringBuffer(String.valueOf(title)).append(".").toString();
        // Four one-pixel offsets in the outline colour, then the text in its own colour on top,
        // give an outlined title.
        g.setColor(loadingOutlineColor);
        drawText(g, title, textX + 1, 95, 0);
        drawText(g, title, textX - 1, 95, 0);
        drawText(g, title, textX, 96, 0);
        drawText(g, title, textX, 94, 0);
        g.setColor(loadingTextColor);
        drawText(g, title, textX, 95, 0);
        if(GameUtil.sprites[1] == null) {
            // The flag is off during the load, so any call to renderLoading made while loading
            // returns early.
            loadingVisible = false;
            GameUtil.loadSprite(1, 0, true);
            loadingVisible = true;
        }
        Sprite sprite = GameUtil.sprites[1];
        // Advances one frame; at or past the second-to-last frame, or when the sprite reports no
        // frames, it returns to 0 and picks the next entry of LOADING_ANIMATIONS, wrapping to the
        // start. With 6 frames the calls show frames 1, 2, 3, 4, then 0 with the next animation.
        loadingFrame++;
        int frames;
        if ((frames = sprite.getFrameCount()) < 1 || loadingFrame >= frames - 1) {
            loadingFrame = 0;
            if(++loadingAnimIndex > LOADING_ANIMATIONS.length - 1)
                loadingAnimIndex = 0;
            loadingAnimation = LOADING_ANIMATIONS[loadingAnimIndex];
        }
        sprite = GameUtil.sprites[1];
        // The sprite's x works out to twice centerX; it is drawn at y 180 and flushed through
        // Main.canvas at once.
        int spriteX = centerX << 12;
        Sprite.setGraphics(g);
        sprite.setAnimation(loadingAnimation);
        sprite.draw(spriteX >> 12 << 1, 180, loadingFrame, 0);
        Main.canvas.flushGraphics();
        loadingTicks++;
    }

    /**
     * The left soft key cycles volumeIndex 0, 1, 2, 3, 0 and schedules a save; the left label
     * shows 3 + volumeIndex and the volume is reapplied on every call. Leaving mute restarts the
     * current state's track: 13 in state 4, 6 in state 5, 0 with false in state 1 and 0 with true
     * in state 6.
     */
    private static void handleSound() {
        int previous = volumeIndex;
        if (GameState.isPressed(131072)) {
            if (++volumeIndex > 3) {
                volumeIndex = 0;
            }
            saveDelay = 8;
        }
        setSoftKeyLabel(0, 3 + volumeIndex);
        SoundPlayer.setVolume(VOLUME_LEVELS[volumeIndex]);
        if(previous == 0 && volumeIndex > 0) {
            if(state == 4)
                SoundPlayer.play(13, true);
            else if(state == 5)
                SoundPlayer.play(6, true);
            else if(state == 1)
                SoundPlayer.play(0, false);
            else if(state == 6)
                SoundPlayer.play(0, true);
        }
    }

    /**
     * Ignored during the tutorial (state 5). Adds to score slot 0, capped at 9999999, and grants
     * one life (up to 9) whenever the score enters a new multiple of lifeStep: 100000 on
     * difficulty 0, else 200000. E.g. 95000 + 10000 on difficulty 0 moves the quotient from 0 to 1
     * and gives a life; crossing several multiples in one call still gives one.
     */
    public static void addScore(int amount) {
        if(state == 5) return;
        int lifeStep = GameUtil.difficulty == 0 ? 100000 : 200000;
        int oldScore = scores[0] / lifeStep;
        scores[0] += amount;
        if(scores[0] > 9999999)
            scores[0] = 9999999;
        if(scores[0] / lifeStep != oldScore && lives[0] < 9)
            lives[0]++;
    }

    /**
     * Runs one frame of the stage banner and returns its step, or -1 when it is over; reset only
     * zeroes the step. With skip true it is the stage intro (pieces slide in over black, hold,
     * slide out); with skip false it is the clear banner followed by the bonus tally. Steps 0 and
     * 1 share a body, and drawing happens after the switch on every frame that does not return
     * early.
     */
    private static int transitionFrame(Graphics g, boolean reset, boolean skip) {
        // Centres a 128-pixel-wide layout in the view.
        int left = (viewWidth - 128) / 2;
        if(reset) {
            bannerStep = 0;
            return 0;
        }
        // While Main.slowTicks is positive the banner freezes: no step, tick or drawing happens.
        if(Main.slowTicks > 0) {
            return 0;
        }
        if(!skip)
            GameUtil.gameplayMode = 2;
        switch (bannerStep) {
            case 0: {
                GameUtil.gameplayMode = 2;
                // Start offsets: 20 << 16 drawn shifted right 12 is 320 pixels to the side and -15
                // << 16 is 240 up, so the pieces begin off-screen.
                bannerX1 = 20 << 16;
                bannerY2 = -15 << 16;
                bannerX3 = -20 << 16;
                tallyX1 = 20 << 16;
                tallyX2 = -20 << 16;
                tallyX3 = 20 << 16;
                bannerTicks = 0;
                bannerStep = 1;
            }
            case 1: {
                GameUtil.gameplayMode = 2;
                if (skip) {
                    g.setColor(COLOR_BLACK);
                    fillRect(g, 0, 0, screenWidth, screenHeight);
                }
                // Eased toward 0 by ImageLoader.ease; once bannerTicks passes 18 the pieces hold
                // in step 2.
                bannerX1 = ImageLoader.ease(bannerX1, 0, 3, 40 << 12);
                bannerY2 = ImageLoader.ease(bannerY2, 0, 3, 40 << 12);
                bannerX3 = ImageLoader.ease(bannerX3, 0, 3, 40 << 12);
                if (bannerTicks > 18) {
                    if (!skip) {
                        SoundPlayer.play(10, false);
                    }
                    bannerTicks = 0;
                    bannerStep++;
                }
                break;
            }
            case 2: {
                Actor player;
                int playerState;
                if (!skip && (player = GameUtil.getPlayer()) != null && (playerState = player.state) != 3 && playerState != 4) {
                    GameUtil.gameplayMode = 2;
                }
                // After 36 more frames the intro moves to its slide-out (step 3) and the clear
                // banner to the tally (step 4).
                if (bannerTicks > 36) {
                    bannerTicks = 0;
                    if (skip) {
                        bannerStep++;
                        break;
                    }
                    bannerStep += 2;
                }
                break;
            }
            case 3: {
                // Slides the three pieces apart by 32 pixels a frame and ends after 8 frames.
                bannerX1 += 2 << 16;
                bannerY2 -= 2 << 16;
                bannerX3 -= 2 << 16;
                if (bannerTicks > 8) {
                    return -1;
                }
                break;
            }
            case 4: {
                tallyX1 = ImageLoader.ease(tallyX1, 0, 3, 40 << 12);
                tallyX2 = ImageLoader.ease(tallyX2, 0, 3, 40 << 12);
                tallyX3 = ImageLoader.ease(tallyX3, 0, 3, 40 << 12);
                if (bannerTicks > 20) {
                    bannerTicks = 0;
                    bannerStep++;
                }
                break;
            }
            case 5: {
                // Steps 5 to 7 drain one bonus each into the score, 1000 per frame and the
                // remainder on the last frame; e.g. 2500 takes three frames, 1000, 1000 and 500.
                // The 66913 mask jumps to step 8, which adds everything left at once.
                if (GameUtil.timeBonus > 1000) {
                    addScore(1000);
                    GameUtil.timeBonus -= 1000;
                }
                else {
                    addScore(GameUtil.timeBonus);
                    GameUtil.timeBonus = 0;
                    bannerStep++;
                }
                if (GameState.isPressed(66913)) {
                    bannerStep = 8;
                }
                break;
            }
            case 6: {
                if(GameUtil.lifeBonus > 1000) {
                    addScore(1000);
                    GameUtil.lifeBonus -= 1000;
                }
                else {
                    addScore(GameUtil.lifeBonus);
                    GameUtil.lifeBonus = 0;
                    bannerStep++;
                }
                if (GameState.isPressed(66913)) {
                    bannerStep = 8;
                }
                break;
            }
            case 7: {
                if (GameUtil.extraBonus > 1000) {
                    addScore(1000);
                    GameUtil.extraBonus -= 1000;
                }
                else {
                    addScore(GameUtil.extraBonus);
                    GameUtil.extraBonus = 0;
                    bannerStep++;
                }
                if (GameState.isPressed(66913)) {
                    bannerStep = 8;
                }
                break;
            }
            case 8: {
                addScore(GameUtil.timeBonus);
                GameUtil.timeBonus = 0;
                addScore(GameUtil.lifeBonus);
                GameUtil.lifeBonus = 0;
                addScore(GameUtil.extraBonus);
                SoundPlayer.stop();
                GameUtil.extraBonus = 0;
                bannerTicks = 0;
                bannerStep++;
                break;
            }
            case 9: {
                // Holds the result for 33 frames or until the 66913 mask is pressed.
                if (bannerTicks <= 32 && !GameState.isPressed(66913)) {
                    break;
                }
                bannerStep++;
                break;
            }
            // Returns before drawing, so the final frame shows no banner.
            case 10: {
                return -1;
            }
            default:
                break;
        }
        // Pieces are drawn at their fixed-point offsets shifted right 12; the middle cell is
        // picked by stage at 26 + (stage - 1) * 13, e.g. 52 for stage 3, and the third piece's
        // cell depends on skip.
        drawImageRegion(screenGraphics, statusImage, left + (bannerX1 >> 12) + 20, 50, 0, 101, 26, 13);
        drawImageRegion(screenGraphics, statusImage, left + 55, (bannerY2 >> 12) + 50, 26 + (stage - 1) * 13, 88, 13, 13);
        drawImageRegion(screenGraphics, statusImage, left + (bannerX3 >> 12) + 80, 50, skip ? 26 : 0, skip ? 101 : 88, 26, 13);
        // The tally values are drawn only in clear mode, through g, which state 15 passes as
        // screenGraphics.
        if(!skip) {
            GameUtil.drawTimeBonus(g, left + (tallyX1 >> 12) + 115, 70, GameUtil.timeBonus);
            GameUtil.drawLifeBonus(g, left + (tallyX2 >> 12) + 115, 85, GameUtil.lifeBonus);
            GameUtil.drawExtraBonus(g, left + (tallyX3 >> 12) + 115, 100, GameUtil.extraBonus);
        }
        bannerTicks++;
        return bannerStep;
    }

    /**
     * Loads the title and opening images only if missing, drawing a loading frame before each load
     * so the wait is visible.
     */
    private static void loadMenuAssets() {
        showLoading();
        if (titleImage == null) {
            renderLoading();
            titleImage = ImageLoader.load("bk_title");
        }
        if (openingImage == null) {
            renderLoading();
            openingImage = ImageLoader.load("opening");
        }
        loadingVisible = false;
    }

    /**
     * Jumps the menu straight to the main list (page 2) with the cursor on the given row and
     * starts track 0; page 0 uses it when returning from a stage-select run or the tutorial.
     */
    private static void openMenuPanel(int cursor) {
        nextMenuPage = 2;
        resumeTutorial = false;
        resumeStageSelect = false;
        menuView = 2;
        menuCursor = cursor;
        SoundPlayer.play(0, true);
    }

    /**
     * One frame of the menu page machine. A queued nextMenuPage becomes menuPage first and marks
     * init, so each page sets itself up on its first frame. Pages set menuView for drawing, read
     * input through GameState, and leave by queuing another page or, through pendingState and page
     * 10, a game state.
     */
    private void updateMenu() {
        boolean init = false;
        if (nextMenuPage != -1) {
            menuPage = nextMenuPage;
            nextMenuPage = -1;
            init = true;
        }
        switch(menuPage) {
            // Entry page: decides where the menu opens. resumeStageSelect and resumeTutorial take
            // priority over showRanking; with none set it falls through to the title page in the
            // same frame.
            case 0:
                menuCursor = 0;
                menuView = 1;
                nextMenuPage = -1;
                pendingState = -1;
                autoAdvance = false;
                init = true;
                if (resumeStageSelect) {
                    openMenuPanel(1);
                    return;
                }
                if (resumeTutorial) {
                    openMenuPanel(2);
                    return;
                }
                if (showRanking) {
                    autoAdvance = true;
                    SoundPlayer.play(10, false);
                    nextMenuPage = 8;
                    // Calls itself once so page 8 is applied on this frame rather than the next.
                    updateMenu();
                    return;
                }
                menuPage = 1;
            // Title page: after 320 ticks it goes to page 12 and from there to the ranking with
            // autoAdvance; keys are ignored for the first 11 ticks while the logo animates in.
            case 1: {
                if(init) {
                    menuCursor = 0;
                    menuTicks = 0;
                    setSoftKeyLabel(0, 0);
                    setSoftKeyLabel(1, 0);
                    SoundPlayer.play(0, true);
                }
                scrollX = (scrollX - 1) % openingImage.getWidth();
                menuView = 1;
                if (++menuTicks > 320) {
                    blinkTimer = 0;
                    autoAdvance = true;
                    nextMenuPage = 12;
                    return;
                }
                if (menuTicks == 45) {
                    System.gc();
                }
                if (menuTicks > 11) {
                    handleSound();
                    setSoftKeyLabel(1, 14);
                    // The right soft key opens the quit confirmation (page 5); the 66913 mask
                    // opens the main list.
                    if (GameState.isPressed(262144)) {
                        nextMenuPage = 5;
                        System.gc();
                        return;
                    }
                    if (GameState.isPressed(66913)) {
                        blinkTimer = 0;
                        nextMenuPage = 2;
                        gameMode = 0;
                        System.gc();
                        return;
                    }
                }
                break;
            }
            // Main list: seven rows, 0 to 6, with up and down wrapping around; left and right
            // change selectedStage on row 1, wrapping within 1 to maxStage.
            case 2: {
                menuTicks++;
                menuView = 2;
                handleSound();
                setSoftKeyLabel(1, 11);
                if(GameState.isPressed(262144)) {
                    nextMenuPage = 1;
                    return;
                }
                if(GameState.isPressed(8192)) {
                    if (--menuCursor < 0) {
                        menuCursor = 6;
                        return;
                    }
                    break;
                }
                if(GameState.isPressed(32768)) {
                    if (++menuCursor > 6) {
                        menuCursor = 0;
                        return;
                    }
                    break;
                }
                if(GameState.isPressed(16384)) {
                    if(menuCursor == 1 && maxStage > 1) {
                        if (++selectedStage > maxStage) {
                            selectedStage = 1;
                        }
                        return;
                    }
                    break;
                }
                if(GameState.isPressed(4096)) {
                    if(menuCursor == 1 && maxStage > 1) {
                        if (--selectedStage < 1) {
                            selectedStage = maxStage;
                        }
                        return;
                    }
                    break;
                }
                if(GameState.isPressed(66913)) {
                    resumeStageSelect = false;
                    resumeTutorial = false;
                    switch (menuCursor) {
                        case -20: {
                            nextMenuPage = 14;
                            return;
                        }
                        case 0: {
                            // Start: with bit 1 of settingsFlags set, as by default, the tutorial
                            // runs first and updateTutorial then starts the game. With a saved
                            // stage the continue choice (page 6) comes first; otherwise page 10
                            // blinks the row and then enters pendingState.
                            if ((settingsFlags & 2) != 0) {
                                pendingState = 5;
                            } else {
                                pendingState = 10;
                            }
                            gameMode = 1;
                            blinkTimer = 12;
                            if (savedStage > 0) {
                                nextMenuPage = 6;
                            } else {
                                selectedStage = 1;
                                nextMenuPage = 10;
                            }
                            stageSelectMode = false;
                            return;
                        }
                        case 1: {
                            // Stage select works only once maxStage exceeds 1; resumeStageSelect
                            // brings the menu back to this row after the run.
                            if (maxStage > 1) {
                                stageSelectMode = true;
                                resumeStageSelect = true;
                                pendingState = 10;
                                gameMode = 2;
                                blinkTimer = 12;
                                nextMenuPage = 10;
                                return;
                            }
                            return;
                        }
                        case 2: {
                            resumeTutorial = true;
                            pendingState = 5;
                            gameMode = 3;
                            blinkTimer = 12;
                            nextMenuPage = 10;
                            return;
                        }
                        case 3: {
                            nextMenuPage = 8;
                            autoAdvance = false;
                            return;
                        }
                        case 4: {
                            nextMenuPage = 3;
                            gameMode = 4;
                            return;
                        }
                        case 5: {
                            nextMenuPage = 4;
                            return;
                        }
                        case 6: {
                            nextMenuPage = 13;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            // Options: up and down switch between the two rows; left or right (20480 is the sum of
            // the 16384 and 4096 bits) cycles difficulty 0 to 2 or toggles bit 0 of settingsFlags.
            // The right soft key leaves with a save 5 frames later and the cursor back on row 4.
            case 3: {
                if(init) {
                    menuCursor = 0;
                }
                menuView = 3;
                setSoftKeyLabel(0, 0);
                setSoftKeyLabel(1, 9);
                if(GameState.isPressed(8192)) {
                    if (--optionCursor < 0) {
                        optionCursor = 1;
                        return;
                    }
                    break;
                }
                if(GameState.isPressed(32768)) {
                    if (++optionCursor > 1) {
                        optionCursor = 0;
                        return;
                    }
                    break;
                }
                if(GameState.isPressed(20480)) {
                    switch (optionCursor) {
                        case 0: {
                            if(GameState.isPressed(16384)) {
                                if (++difficultySetting > 2) {
                                    difficultySetting = 0;
                                }
                                return;
                            }
                            if(GameState.isPressed(4096) && --difficultySetting < 0) {
                                difficultySetting = 2;
                            }
                            return;
                        }
                        case 1: {
                            if((settingsFlags & 1) == 0) {
                                settingsFlags |= 1;
                                Main.vibrateLong();
                                return;
                            }
                            settingsFlags &= ~1;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if(GameState.isPressed(262144)) {
                    saveDelay = 5;
                    showRanking = false;
                    menuCursor = 4;
                    nextMenuPage = 2;
                    return;
                }
                return;
            }
            // Help: left and right step through Strings.helpPages without wrapping; 329057, the
            // 66913 mask plus the 262144 bit, returns to the list on row 5.
            case 4: {
                if(init) {
                    helpPage = 0;
                }
                setSoftKeys(0, 9);
                menuView = 4;
                if(GameState.isPressed(16384)) {
                    if (++helpPage > Strings.helpPages.length - 1) {
                        helpPage = Strings.helpPages.length - 1;
                    }
                    return;
                }
                if(GameState.isPressed(4096)) {
                    if (--helpPage < 0) {
                        helpPage = 0;
                    }
                    return;
                }
                if(GameState.isPressed(329057)) {
                    menuCursor = 5;
                    nextMenuPage = 2;
                    return;
                }
                break;
            }
            // Quit confirmation, starting on row 1: row 1 returns to the title, row 0 saves,
            // sleeps 750 ms and enters state 3, which asks Main to stop.
            case 5: {
                if(init) {
                    confirmCursor = 1;
                }
                setSoftKeys(0, 0);
                menuView = 8;
                if (GameState.isPressed(8192)) {
                    if (confirmCursor != 0) {
                        confirmCursor = 0;
                        return;
                    }
                    break;
                }
                if (GameState.isPressed(32768)) {
                    if (confirmCursor != 1) {
                        confirmCursor = 1;
                        return;
                    }
                    break;
                }
                if (GameState.isPressed(66913)) {
                    switch (confirmCursor) {
                        case 1:
                            nextMenuPage = 1;
                            return;
                        default:
                            saveRecord();
                            try {
                                Thread.sleep(750L);
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                            setState(3);
                            return;
                    }
                }
                break;
            }
            // Continue choice shown when a snapshot exists, starting on row 1: row 0 queues state
            // 10 and row 1 state 11, each through page 10's blink; back returns to row 0 of the
            // list.
            case 6: {
                if(init) {
                    menuCursor = 1;
                }
                setSoftKeys(0, 9);
                menuView = 5;
                menuTicks++;
                if (GameState.isPressed(8192)) {
                    if (--menuCursor < 0) {
                        menuCursor = 1;
                        return;
                    }
                    break;
                }
                if (GameState.isPressed(32768)) {
                    if (++menuCursor > 1) {
                        menuCursor = 0;
                        return;
                    }
                    break;
                }
                if (GameState.isPressed(262144)) {
                    nextMenuPage = 2;
                    menuCursor = 0;
                    menuView = 2;
                    return;
                }
                if (GameState.isPressed(66913)) {
                    switch (menuCursor) {
                        case 0: {
                            pendingState = 10;
                            gameMode = 5;
                            break;
                        }
                        default: {
                            pendingState = 11;
                            gameMode = 6;
                            break;
                        }
                    }
                    blinkTimer = 12;
                    nextMenuPage = 10;
                    return;
                }
                break;
            }
            // Ranking: after a run (showRanking) any exit goes to the title; otherwise it returns
            // to the list on row 3. With autoAdvance it leaves by itself after 128 frames, to the
            // title after a run or to the credits in state 1 when it came from the title timeout.
            case 8:
            case 9: {
                if (init) {
                    menuCursor = 0;
                    blinkTimer = 0;
                }
                menuView = 6;
                setSoftKeyLabel(0, 0);
                if(showRanking) {
                    setSoftKeyLabel(1, 11);
                    if (GameState.isPressed(329057)) {
                        showRanking = false;
                        nextMenuPage = 1;
                        return;
                    }
                }
                else {
                    setSoftKeyLabel(1, 9);
                    if(GameState.isPressed(329057)) {
                        menuCursor = 3;
                        nextMenuPage = 2;
                        return;
                    }
                }
                if(autoAdvance && ++blinkTimer > 128) {
                    if(showRanking) {
                        nextMenuPage = 1;
                        showRanking = false;
                        return;
                    }
                    setState(1);
                    return;
                }
                break;
            }
            // Blink countdown: blinkTimer was set to 12, so the chosen row blinks for 11 frames
            // and the state is entered when it reaches 0. gameMode 5 and 6 come from the continue
            // layout, so that one stays on screen.
            case 10: {
                setSoftKeys(0, 0);
                if(gameMode < 5)
                    menuView = 2;
                else
                    menuView = 5;
                if(--blinkTimer <= 0) {
                    setState(pendingState);
                    return;
                }
                break;
            }
            // Reached after the title times out; goes straight on to the ranking.
            case 12: {
                nextMenuPage = 8;
                blinkTimer = 0;
                break;
            }
            // About list: holding down or up scrolls one line per frame, kept between 0 and the
            // line count minus aboutVisibleLines.
            case 13: {
                if (init) {
                    aboutScroll = 0;
                }
                setSoftKeys(0, 9);
                menuView = 7;
                if (GameState.isHeld(32768)) {
                    if (++aboutScroll > Strings.aboutLines.length - aboutVisibleLines) {
                        aboutScroll = Strings.aboutLines.length - aboutVisibleLines;
                    }
                }
                else if (GameState.isHeld(8192) && --aboutScroll < 0) {
                    aboutScroll = 0;
                }
                if (GameState.isPressed(329057)) {
                    menuCursor = 6;
                    nextMenuPage = 2;
                    return;
                }
                break;
            }
            case 14: {
                Main.requestStop();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the heading, the five rows of table 0 with their stage and difficulty, red rules and a
     * footer cell. Rows are drawn from fifth to first, so with showRanking set the lowest row
     * equal to scores[0] blinks 8 of every 12 frames; since addHighScore places an equal score
     * below older ones, that row is the newly added entry.
     */
    private static void drawRanking(Graphics gg, int x, int y, int mode) {
        boolean hi = showRanking;
        gg.setFont(fontSmall);
        gg.setColor(COLOR_WHITE);
        drawText(gg, Strings.messages[10], x, y - 60, 17);
        drawText(gg, Strings.messages[11], x, y - 60 + 16, 17);
        for (int row = 4; row >= 0; --row) {
            boolean onOff = true;
            if (hi && highScores[0][row] == scores[0]) {
                onOff = (Main.frameCount % 12 < 8);
                hi = false;
            }
            if (onOff) {
                GameUtil.drawScoreRow(gg, centerX, y - 60 + 30 + 5 + row * 12, row + 1, highScores[0][row], highScoreStages[0][row], highScoreDifficulties[0][row], 1);
            }
        }
        gg.setColor(COLOR_RED);
        drawLine(gg, x - 40, y - 60 + 15, x + 40, y - 60 + 15);
        drawLine(gg, x - 60, y - 60 + 30 + 62, x + 60, y - 60 + 30 + 62);
        drawImageRegion(gg, statusImage, x - 26, y + 35, 52, 101, 52, 13);
    }

    /**
     * Draws the 4x3 arrow cell; a left-pointing arrow is mirrored through index 1, which maps to
     * Sprite.TRANS_MIRROR. The transform is always reset to none afterwards, which discards any
     * transform set before the call.
     */
    private static void drawArrow(Graphics g, int xPos, int yPos, boolean pointRight) {
        if (!pointRight) drawTransform = transformForIndex(1);
        drawImageRegion(g, statusImage, xPos, yPos + 2, 44, 180, 4, 3);
        drawTransform = transformForIndex(0);
    }

    public static void drawDefaultArrow(Graphics g, int x, int y) {
        drawArrow(g, x, y, true);
    }

    /**
     * Draws frame tile number tile at (x, y) and returns the x just past it, so calls chain along
     * a row.
     */
    private static int drawTile(Graphics g, int x, int y, int tile) {
        drawImageRegion(g, statusImage, x, y, FRAME_TILES[tile][0], FRAME_TILES[tile][1], 4, 4);
        return x + 4;
    }

    /**
     * Draws a frame w by h tiles of 4 pixels centred on (x, y): a top row of tiles 7, 8, 9, then h
     * - 2 middle rows of 4, 5, 6, then a bottom row of 1, 2, 3. E.g. w 29, h 29 is 116 by 116
     * pixels with its left edge at x - 58. Sizes under 2 still draw both corner tiles of each row.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        int left = x - (w << 2) / 2;
        int rowY = y - (h << 2) / 2;
        int tileX = drawTile(g, left, rowY, 7);
        for (int i = 0; i < w - 2; ++i) tileX = drawTile(g, tileX, rowY, 8);
        drawTile(g, tileX, rowY, 9);
        rowY += 4;
        for (int j = 0; j < h - 2; ++j) {
            tileX = drawTile(g, left, rowY, 4);
            for (int k = 0; k < w - 2; ++k) tileX = drawTile(g, tileX, rowY, 5);
            drawTile(g, tileX, rowY, 6);
            rowY += 4;
        }
        tileX = drawTile(g, left, rowY, 1);
        for (int i = 0; i < w - 2; ++i) tileX = drawTile(g, tileX, rowY, 2);
        drawTile(g, tileX, rowY, 3);
    }

    private static void drawTextPanel(Graphics g, int x, int y, int panelW, String[] txt, boolean centered) {
        drawBox(g, x, y, panelW, txt.length * 15 / 6 + 4);
        g.setFont(fontSmall);
        g.setColor(COLOR_WHITE);
        int textX = x - panelW * 4 / 2 + 10;
        int textY = y - txt.length * 15 / 2 + 1;
        for (int i = 0; i < txt.length; ++i) {
            if (txt[i] != null) {
                if (centered) textX = x - fontSmall.stringWidth(txt[i]) / 2;
                drawText(g, txt[i], textX, textY, 0);
            }
            textY += 15;
        }
    }

    /**
     * Draws one outro panel on screenGraphics. Panels 0 and 1 show the prompt and the choice list
     * with the arrow on that row; 2, 3, 5 and 6 show fixed texts; 4 builds a line from the
     * player's name (messages[1] for character 1, [2] for 2, else [16]) plus messages[17], over
     * messages[18].
     */
    private static void drawOutroPanel(Graphics unusedGraphics, int x, int y, int panel) {
        Graphics g2 = screenGraphics;
        switch (panel) {
            case 0:
            case 1: {
                drawTextPanel(g2, x, y - 40, 29, Strings.endingPrompt, false);
                String[] temp = Strings.endingChoices;
                int selected = panel == 0 ? 0 : 1;
                int temY = y + 40;
                boolean visible = true;
                drawBox(g2, x, temY, 10, temp.length * 15 / 6 + 4);
                g2.setFont(fontSmall);
                g2.setColor(COLOR_WHITE);
                int linY;
                int linY2 = (linY = temY - temp.length * 15 / 2 + 1) - 1;
                for (int i = 0; i < temp.length; ++i) {
                    drawText(g2, temp[i], x - 30 + 25, linY, 0);
                    linY += 15;
                }
                if (selected < 0) {
                    visible = (++choiceBlink & 2) != 0;
                    selected = -selected;
                } else choiceBlink = 0;
                if (visible) {
                    drawArrow(g2, x - 30 + 18, linY2 + selected * 15 + 4, true);
                }
                return;
            }
            case 2: {
                drawTextPanel(g2, x, y - 40, 29, Strings.continueText, false);
                return;
            }
            case 3: {
                drawTextPanel(g2, x, y - 40, 29, Strings.endingIntro, false);
                return;
            }
            case 4: {
                Actor player = GameUtil.getPlayer();
                String name = Strings.messages[16];
                if (player != null) {
                    if (player.characterId == 1) name = Strings.messages[1];
                    else if (player.characterId == 2) name = Strings.messages[2];
                }
                drawTextPanel(g2, x, y - 40, 30, new String[] {new StringBuffer(String.valueOf(name)).append(Strings.messages[17]).toString(), Strings.messages[18]}, false);
                return;
            }
            case 5: {
                drawTextPanel(g2, x, y - 40, 29, Strings.endingMiddle, false);
                return;
            }
            case 6: {
                drawTextPanel(g2, x, y - 40, 29, Strings.endingClosing, false);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Starts the outro dialog from its first step in state 17.
     */
    public static void startOutro() {
        outroStep = 0;
        setState(17);
    }

    /**
     * One frame of the outro dialog over the running world. Each frame it sets gameplayMode 2 and
     * gives command 16 to live actors with any of bits 0x700 set and the top bit clear. Step 1
     * offers two choices: choice 1 leads to step 2, whose confirm clears bit 0x08000000 on party
     * members and goes back to play in state 14; choice 0 walks text steps 3 to 6 and then enters
     * state 19.
     */
    private static void updateOutro() {
        GameUtil.gameplayMode = 2;
        Actor player = GameUtil.players[0];
        for (int i = 0; i < GameUtil.actors.size(); i++) {
            Actor actor;
            if (((actor = (Actor) GameUtil.actors.elementAt(i)).flags & 0x700) != 0 && actor.health > 0 && (actor.flags & 0x80000000) == 0) {
                actor.command = 16;
            }
        }
        // From step 4 on, the player is held in animation 27 (character 1) or 28 (character 2) at
        // frame 0 on every frame.
        if (outroStep >= 4 && player != null) {
            if (player.characterId == 1) {
                player.animation = 27;
                player.animFrame = 0;
            }
            else if (player.characterId == 2) {
                player.animation = 28;
                player.animFrame = 0;
            }
        }
        switch (outroStep) {
            case 0: {
                outroChoice = 1;
                outroTicks = 0;
                outroStep++;
                GameState.clearKeys();
            }
            case 1: {
                drawOutroPanel(null, centerX, centerY, outroChoice);
                // Input waits 6 frames after the dialog opens so a press still held from before
                // does not pick at once; moving the cursor or confirming ends the frame.
                if (++outroTicks >= 6) {
                    if (GameState.isPressed(8192)) {
                        if (outroChoice != 0) {
                            outroChoice = 0;
                            return;
                        }
                    } else if (GameState.isPressed(32768)) {
                        if (outroChoice != 1) {
                            outroChoice = 1;
                            return;
                        }
                    } else if (GameState.isPressed(66913)) {
                        if (outroChoice == 1) {
                            outroStep++;
                            SoundPlayer.play(9, true);
                            return;
                        }
                        outroStep += 2;
                        return;
                    }
                }
                break;
            }
            case 2: {
                drawOutroPanel(null, centerX, centerY, 2);
                if (GameState.isPressed(66913)) {
                    for (int i = 0; i < GameUtil.partyMembers.size(); i++) {
                        Actor member;
                        if ((member = (Actor) GameUtil.partyMembers.elementAt(i)) != null) {
                            member.flags &= 0xf7ffffff;
                        }
                    }
                    setState(14);
                    return;
                }
                break;
            }
            case 3: {
                drawOutroPanel(null, centerX, centerY, 3);
                if (GameState.isPressed(66913)) {
                    outroStep++;
                    return;
                }
                break;
            }
            case 4: {
                drawOutroPanel(null, centerX, centerY, 4);
                if (GameState.isPressed(66913)) {
                    outroStep++;
                    return;
                }
                break;
            }
            case 5: {
                drawOutroPanel(null, centerX, centerY, 5);
                if (GameState.isPressed(66913)) {
                    outroStep++;
                    return;
                }
                break;
            }
            case 6: {
                drawOutroPanel(null, centerX, centerY, 6);
                if (GameState.isPressed(66913)) {
                    outroStep++;
                    return;
                }
                break;
            }
            case 7: {
                renderFrame();
                setState(19);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * One frame of the tutorial script; returns true only on the frame it ends. Step 0 sets up, 1
     * waits 10 frames, 2 shows the next dialog line or, at the end of a section, moves to the next
     * lesson and step 4, 3 waits for the 66913 mask, and 4 waits for the lesson goal and goes back
     * to 2. Any negative step ends it. Each running frame also keeps the player topped up and
     * spawns what the lesson needs.
     */
    private static boolean updateTutorial() {
        switch (tutorialStep) {
            case 0: {
                renderFrame();
                continueCounts[0] = 0;
                stockCounts[0] = 0;
                scores[0] = 0;
                // Camera set in fixed point, the x with 16 fractional bits and the y with 12.
                GameUtil.cameraX = 0x1E << 16;
                GameUtil.cameraY = 0x78 << 12;
                tutorialDelay = 0;
                tutorialSpawns = 0;
                tutorialSection = 0;
                tutorialLine = 0;
                shakeTicks = 0;
                tutorialText[0] = null;
                tutorialText[1] = null;
                tutorialLesson = 0;
                // Sets player flag bits 0x600000; lesson 3 clears 0x400000 again.
                GameUtil.players[0].flags |= 0x600000;
                tutorialStep++;
                break;
            }
            case 1: {
                if (++tutorialDelay >= 10) {
                    tutorialDelay = 0;
                    tutorialStep++;
                }
                break;
            }
            case 2: {
                String[] temp;
                // A null line ends the section; if the next section is null as well, step -1 ends
                // the script.
                if ((temp = Strings.tutorialDialogs[tutorialSection][tutorialLine]) != null) {
                    shakeTicks = 13;
                    tutorialText[0] = temp[0];
                    tutorialText[1] = temp[1];
                    tutorialStep++;
                    break;
                }
                tutorialText[0] = null;
                tutorialText[1] = null;
                tutorialSection++;
                tutorialLine = 0;
                tutorialLesson++;
                tutorialStep += 2;
                if (Strings.tutorialDialogs[tutorialSection] == null) {
                    tutorialStep = -1;
                }
                break;
            }
            case 3: {
                tutorialTalking = true;
                if(GameState.isPressed(66913)) {
                    tutorialLine++;
                    tutorialStep--;
                }
                break;
            }
            case 4: {
                tutorialTalking = false;
                Actor player;
                if((player = GameUtil.getPlayer()) != null) {
                    tutorialTalking = false;
                    switch (tutorialLesson) {
                        case 1: {
                            // Lesson 1 goal: more than 3 spawns and no items left. The spawn
                            // counter only reaches 4 on the first check after the third item is
                            // gone, so the goal is met on the frame after that.
                            if (tutorialSpawns > 3 && GameUtil.items.size() == 0) {
                                player.timer = 0;
                                tutorialStep -= 2;
                            }
                            break;
                        }
                        case 2: {
                            if (player.animation == 5 && player.animFrame > 4)
                                tutorialStep -= 2;
                            break;
                        }
                        case 3: {
                            if (player.animation == 10 && player.animFrame > 10)
                                tutorialStep -= 2;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // End, from step -1 of the script or -2 from the right soft key: releases the stage.
            // On a first run (bit 1 set) it goes to state 10 when started from Start or to the
            // menu from the tutorial row, then clears bit 1 and saves; otherwise it returns to the
            // menu.
            default: {
                scores[0] = 0;
                tutorialTalking = true;
                GameUtil.releaseStage();
                if ((settingsFlags & 2) != 0) {
                    SoundPlayer.stop();
                    setSoftKeyLabel(0, 0);
                    setSoftKeyLabel(1, 0);
                    if (gameMode == 1) setState(10);
                    else if (gameMode == 3) setState(6);
                    settingsFlags &= ~2;
                    saveRecord();
                }
                else {
                    SoundPlayer.stop();
                    setSoftKeyLabel(0, 0);
                    setSoftKeyLabel(1, 0);
                    setState(6);
                }
                return true;
            }
        }
        // The right soft key ends the tutorial on the next call.
        if(GameState.isPressed(262144))
            tutorialStep = -2;
        if (GameUtil.players[0] == null) {
            GameUtil.createPlayer();
        }
        // The player is restored to 10000 health whenever it is under 7500 at this check.
        if (GameUtil.players[0].health < 7500) {
            GameUtil.players[0].health = 10000;
        }
        // Lesson spawns: up to three items for lesson 1, one enemy with 2900 health whenever none
        // is left for lesson 2, and enough enemies for lesson 3 to keep eight around the player.
        if(GameUtil.items.size() == 0 && tutorialLesson == 1) {
            if (tutorialSpawns++ < 3) {
                GameUtil.spawn(130, 0x180000, 0xC8000, 0xF0000, 0, 0, 0);
            }
        }
        else if(GameUtil.enemies.size() == 0 && tutorialLesson == 2) {
            Actor npc = (Actor) GameUtil.spawn(10, 0xD8000, 0xC8000, 0xF0000, 0, 0, 0);
            npc.flags |= 0x1000000;
            npc.health = 2900;
        }
        else if(GameUtil.enemies.size() < 8 && tutorialLesson == 3) {
            GameUtil.players[0].flags &= ~0x400000;
            int missing = 8 - GameUtil.enemies.size();
            for (int n2 = 0; n2 < missing; ++n2) {
                // Each enemy is offset from the player by (24 - random(48)) shifted into 12-bit
                // fixed point, on both axes.
                Actor npc = (Actor) GameUtil.spawn(10, GameUtil.players[0].position.x + (24 - GameUtil.random(48) << 12), GameUtil.players[0].position.y + (24 - GameUtil.random(48) << 12), 0xF0000, 1, 0, 0);
                npc.flags |= 0x800000;
                npc.health = 1000;
            }
        }
        GameUtil.scrollLimit = 4752;
        if (shakeTicks > 0) {
            --shakeTicks;
        }
        return false;
    }

    /**
     * Draws the tutorial world through Renderer (map, actors and effects prepared, then flushed
     * over a black view). Then it draws either the lesson hint for lessons 1 to 3 or, while
     * talking, the current line with jitter and an icon at the top left. Two-line text uses a
     * panel; a single line uses the large font with a black shadow one pixel down and right.
     */
    private static void renderTutorial(Graphics g) {
        Renderer.beginFrame();
        if (GameUtil.stageMap != null) {
            GameUtil.stageMap.setView(GameUtil.cameraX, GameUtil.cameraY);
            GameUtil.stageMap.prepare();
        }
        for (int i = 0; i < GameUtil.actors.size(); ++i) {
            ((Actor) GameUtil.actors.elementAt(i)).prepare();
        }
        for (int i = 0; i < GameUtil.effects.size(); ++i) {
            ((Effect) GameUtil.effects.elementAt(i)).prepare();
        }
        drawTransform = transformForIndex(0);
        setClipRect(g, 0, 0, viewWidth, viewHeight);
        g.setColor(COLOR_BLACK);
        fillRect(g, 0, 0, viewWidth, viewWidth);
        Renderer.flush(g);
        if (!tutorialTalking) {
            if (tutorialLesson > 0 && tutorialLesson < 4) {
                drawTextPanel(g, centerX, 20, 29, Strings.tutorialHints[tutorialLesson], true);
                return;
            }
        }
        else if (tutorialText[0] != null) {
            int shakeX = 0;
            int shakeY = 0;
            if (shakeTicks > 0) {
                shakeX = GameUtil.random(2) - 1;
                shakeY = GameUtil.random(2) - 1;
            }
            if(tutorialText[1] != null)
                drawTextPanel(g, centerX, 20, 29, tutorialText, false);
            else {
                int boxX = centerX + shakeX;
                String str = tutorialText[0];
                int boxY = shakeY + 20;
                drawBox(g, boxX, boxY, 29, 9);
                g.setFont(fontLarge);
                int x2 = boxX - 60 + 17;
                int y2 = boxY - 15 + 1;
                g.setColor(COLOR_BLACK);
                drawText(g, str, x2 + 1, y2 + 1, 0);
                g.setColor(COLOR_WHITE);
                drawText(g, str, x2, y2, 0);
            }
            drawImageRegion(g, statusImage, centerX - 62 + shakeX, shakeY + 0, 76, 0, 12, 12);
        }
    }

    /**
     * Draws the heading and aboutVisibleLines lines centred from first; callers keep first between
     * 0 and the line count minus aboutVisibleLines. Markers show when more lines lie below or
     * above, the upper one flipped by index 2, which maps to Sprite.TRANS_MIRROR_ROT180.
     */
    private static void drawAboutList(Graphics g, int x, int y, int first) {
        drawTransform = transformForIndex(0);
        drawImageRegion(g, statusImage, x - 11, y - 56, 77, 158, 22, 11);
        g.setFont(fontSmall);
        g.setColor(COLOR_WHITE);
        int lineY = y - 45;
        for (int i = 0; i < aboutVisibleLines; ++i) {
            drawText(g, Strings.aboutLines[first + i], x, lineY, 17);
            lineY += 15;
        }
        if (first != Strings.aboutLines.length - aboutVisibleLines) {
            drawImageRegion(g, statusImage, x + 50, y + 48, 49, 180, 3, 4);
        }
        if (first != 0) {
            drawTransform = transformForIndex(2);
            drawImageRegion(g, statusImage, x + 50, y - 48, 49, 180, 3, 4);
        }
        drawTransform = transformForIndex(0);
    }

    private static void drawHelpPage(Graphics g, int x, int y, int page) {
        drawTransform = transformForIndex(0);
        drawImageRegion(g, statusImage, x - 20, y - 56, 0, 136, 22, 11);
        if (page > 8) {
            drawImageRegion(g, statusImage, x + 10, y - 56 + 2, 5 + (page + 1) / 10 * 5, 4, 5, 7);
            drawImageRegion(g, statusImage, x + 15, y - 56 + 2, 5 + (page + 1) % 10 * 5, 4, 5, 7);
        }
        else {
            drawImageRegion(g, statusImage, x + 10, y - 56 + 2, 5 + (page + 1) * 5, 4, 5, 7);
        }
        g.setFont(fontSmall);
        g.setColor(COLOR_WHITE);
        int lineY = y - 45;
        for (int i = 0; i < Strings.helpPages[page].length; ++i) {
            if (Strings.helpPages[page][i].startsWith("\u3010")) drawText(g, Strings.helpPages[page][i], x, lineY, 17);
            else drawText(g, Strings.helpPages[page][i], x - 60, lineY, 0);
            lineY += 15;
        }
        if(page != Strings.helpPages.length - 1) {
            drawImageRegion(g, statusImage, x + 50 - 5, y + 47, 44, 180, 4, 3);
        }
        if(page != 0) {
            drawTransform = transformForIndex(1);
            drawImageRegion(g, statusImage, x - 50, y + 47, 44, 180, 4, 3);
        }
        drawTransform = transformForIndex(0);
    }

    /**
     * Sets the label for soft key 0 (left) or 1 (right). Other keys are ignored.
     */
    private static void setSoftKeyLabel(int key, int label) {
        if(softKeyLabels[key] != label) {
            if(key == 0)
                softKeyLabels[0] = label;
            else if(key == 1)
                softKeyLabels[1] = label;
        }
    }

    /**
     * Clears the left label to 0 and sets the right one.
     */
    private static void setSoftKeys(int leftLabel, int rightLabel) {
        setSoftKeyLabel(0, 0);
        setSoftKeyLabel(1, rightLabel);
    }

    /**
     * Packs three channels, each masked to 8 bits, as 0xRRGGBB; e.g. (252, 30, 28) gives 0xFC1E1C.
     */
    public static int packRgb(int r, int g, int b) {
        return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
    }

    /** Sets the font of the screen's text: 0 the small one, any other the large one. */
    public static void setFontIndex(int i) {
        screenGraphics.setFont(i == 0 ? fontSmall : fontLarge);
    }

    /**
     * Sets the shared transform used by drawImageRegion and drawImageBottom from an index 0 to 7.
     */
    public static void setTransform(int n) {
        drawTransform = transformForIndex(n);
    }

    /**
     * Maps indices to the javax.microedition.lcdui.game.Sprite transform constants that drawRegion
     * takes: 1 mirror (2), 2 mirror with 180 (1), 3 rotate 180 (3), 4 rotate 270 (6), 5 mirror
     * with 270 (4), 6 mirror with 90 (7), 7 rotate 90 (5); any other index gives no transform (0).
     */
    private static int transformForIndex(int i) {
        int transform;
        switch(i) {
            case 1: {
                transform = 2;
                break;
            }
            case 2: {
                transform = 1;
                break;
            }
            case 3: {
                transform = 3;
                break;
            }
            case 4: {
                transform = 6;
                break;
            }
            case 5: {
                transform = 4;
                break;
            }
            case 6: {
                transform = 7;
                break;
            }
            case 7: {
                transform = 5;
                break;
            }
            default: {
                transform = 0;
                break;
            }
        }
        return transform;
    }

    /**
     * Touch areas 30 px wide and 20 px high at the bottom corners act as the left and right soft
     * keys.
     */
    public final void pointerPressed(int x, int y) {
        if (x > 0 && x < 30 && y < screenHeight && y > screenHeight - 20) {
            GameState.press(131072);
        }
        if (x < screenWidth && x > screenWidth - 30 && y < screenHeight && y > screenHeight - 20) {
            GameState.press(262144);
        }
    }

    /**
     * Any release lets go of both soft-key bits, whichever area was touched.
     */
    public final void pointerReleased(int x, int y) {
        GameState.release(131072);
        GameState.release(262144);
    }

    /**
     * Translates key codes into GameState bits: 48 to 57 are the digit keys and 42 and 35 are star
     * and pound (Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR, KEY_POUND), while negative codes are
     * device keys. Several codes share a bit, e.g. 50 and -1 both set 8192, and 53 and -5 both set
     * 65536.
     */
    public final void keyPressed(int keyCode) {
        if(keyCode == 48) {
            GameState.press(1);
        }
        else if(keyCode == 49) {
            GameState.press(2);
        }
        else if(keyCode == 50) {
            GameState.press(8192);
        }
        else if(keyCode == 51) {
            GameState.press(8);
        }
        else if(keyCode == 52) {
            GameState.press(4096);
        }
        else if(keyCode == 53) {
            GameState.press(65536);
        }
        else if(keyCode == 54) {
            GameState.press(16384);
        }
        else if(keyCode == 55) {
            GameState.press(128);
        }
        else if(keyCode == 56) {
            GameState.press(32768);
        }
        else if(keyCode == 57) {
            GameState.press(512);
        }
        else if(keyCode == 42) {
            GameState.press(1024);
        }
        else if(keyCode == 35) {
            GameState.press(2048);
        }
        else if(keyCode == -1) {
            GameState.press(8192);
        }
        else if(keyCode == -2) {
            GameState.press(32768);
        }
        else if(keyCode == -3) {
            GameState.press(4096);
        }
        else if(keyCode == -4) {
            GameState.press(16384);
        }
        else if(keyCode == -6) {
            GameState.press(131072);
        }
        else if(keyCode == -7) {
            GameState.press(262144);
        }
        else if(keyCode == -5) {
            GameState.press(65536);
        }
    }

    /**
     * Releases the same bit that keyPressed sets for each code, so the two tables must be kept in
     * step.
     */
    public final void keyReleased(int keyCode) {
        if(keyCode == 48) {
            GameState.release(1);
        }
        else if(keyCode == 49) {
            GameState.release(2);
        }
        else if(keyCode == 50) {
            GameState.release(8192);
        }
        else if(keyCode == 51) {
            GameState.release(8);
        }
        else if(keyCode == 52) {
            GameState.release(4096);
        }
        else if(keyCode == 53) {
            GameState.release(65536);
        }
        else if(keyCode == 54) {
            GameState.release(16384);
        }
        else if(keyCode == 55) {
            GameState.release(128);
        }
        else if(keyCode == 56) {
            GameState.release(32768);
        }
        else if(keyCode == 57) {
            GameState.release(512);
        }
        else if(keyCode == 42) {
            GameState.release(1024);
        }
        else if(keyCode == 35) {
            GameState.release(2048);
        }
        else if(keyCode == -1) {
            GameState.release(8192);
        }
        else if(keyCode == -2) {
            GameState.release(32768);
        }
        else if(keyCode == -3) {
            GameState.release(4096);
        }
        else if(keyCode == -4) {
            GameState.release(16384);
        }
        else if(keyCode == -6) {
            GameState.release(131072);
        }
        else if(keyCode == -7) {
            GameState.release(262144);
        }
        else if(keyCode == -5) {
            GameState.release(65536);
        }
    }

    /**
     * Helpers take view coordinates and add offsetX and offsetY; in MIDP anchor 0 is treated as
     * top-left and 17 is HCENTER|TOP.
     */
    static void drawText(Graphics g, String str, int strX, int strY, int anchor) {
        g.drawString(str, strX + offsetX, strY + offsetY, anchor);
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x + offsetX, y + offsetY, width, height);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + offsetX, y + offsetY, width, height);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    /**
     * Draws the whole image with its left at x and its top at view row 0.
     */
    private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x + offsetX, 0 + offsetY, 0);
    }

    /**
     * Uses the shared drawTransform; callers that change it reset it afterwards.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int xSrc, int ySrc, int width, int height) {
        g.drawRegion(img, xSrc, ySrc, width, height, drawTransform, x + offsetX, y + offsetY, 0);
    }

    /**
     * Uses its own transform index and leaves drawTransform unchanged.
     */
    public static void drawImageRegionMapped(Graphics g, Image img, int x, int y, int xSrc, int ySrc, int width, int height, int transform) {
        g.drawRegion(img, xSrc, ySrc, width, height, transformForIndex(transform), x + offsetX, y + offsetY, 0);
    }

    /**
     * Draws the whole image at x with its top at view row 10, using drawTransform.
     */
    private static void drawImageBottom(Graphics g, Image img, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), drawTransform, x + offsetX, 10 + offsetY, 0);
    }

    /**
     * Clears paused; resumePending, set by hideNotify, makes the next updateGame resume sound and
     * clear keys.
     */
    public final void showNotify() {
        paused = false;
    }

    /**
     * Called when the canvas leaves the screen: updateGame idles until showNotify, and the resume
     * work is flagged for the first frame after it.
     */
    @Override
    public final void hideNotify() {
        paused = true;
        resumePending = true;
    }
}
