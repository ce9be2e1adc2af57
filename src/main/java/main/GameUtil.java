package main;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of a stage (the fighters, items, effects, the stage map and its camera, the waves,
 * lives and continues, the ending), its drawing and HUD, and the asset tables. World positions
 * are stage units in 12-bit fixed point; cameraX and cameraY are the centre of the view.
 */
final class GameUtil {
    /**
     * The depth band fighters walk in: 150 to 236 stage units.
     */
    static final int GROUND_TOP = 150 << 12;
    static final int GROUND_BOTTOM = 236 << 12;
    /**
     * Indexes into sprites.
     */
    static final int ITEM_SPRITE = 14;
    static final int EFFECT_SPRITE = 16;
    /**
     * The camera's starting x: 480 stage units.
     */
    private static final int START_CAMERA = 480 << 12;
    /** Frames a player out of lives may take to spend a continue. */
    private static final int CONTINUE_FRAMES = 160;
    /**
     * Per stage (0 the tutorial): its length in stage units, its time in seconds, then each
     * wave: the camera position that starts it and its number of enemies. The last wave brings
     * the stage's boss besides its enemies.
     */
    private static final int[][] STAGES = {
        {5280, 0},
        {2400, 99, 720, 2, 1320, 3, 2080, 0},
        {2800, 99, 720, 3, 1400, 3, 2000, 2, 2480, 0},
        {2800, 99, 800, 3, 1520, 4, 2480, 1},
        {3200, 99, 720, 3, 1360, 3, 2000, 4, 2880, 1},
        {3200, 99, 800, 4, 1600, 4, 2880, 2},
        {3600, 99, 800, 4, 1600, 4, 2400, 4, 3280, 2},
        {3200, 99, 800, 4, 1760, 5, 2880, 0},
    };
    /**
     * Sprite ids by stage: the stage's common enemy, and its boss.
     */
    private static final int[] ENEMY_SPRITES = {4, 4, 5, 6, 7, 8, 9, 9};
    private static final int[] BOSS_SPRITES = {10, 10, 11, 12, 15, 10, 11, 17};
    /**
     * Colour tables for ImageLoader.loadVariant, variants 1 and 2. Every sprite id shares the same
     * pair.
     */
    private static final int[] VARIANT_ONE = {0xC03030, 0x30A040, 0x9628A0, 0xC08020, 0x285AC8, 0x28A0C8};
    private static final int[] VARIANT_TWO = {0xC03030, 0xD0D040, 0x9628A0, 0x4050E0, 0x285AC8, 0x808080};
    /**
     * The system face, plain style, small size.
     */
    private static final Font FONT = Font.getFont(0, 0, 8);
    public static final String[] spriteFiles = new String[18];
    public static final String[][] imageSources = new String[18][];
    public static final int[][] variantSourcesOne = new int[18][];
    public static final int[][] variantSourcesTwo = new int[18][];
    public static Sprite[] sprites = new Sprite[18];
    /**
     * A sprite marked kept outlives releaseStage; sprite 1, the player's, is loaded this way.
     */
    private static boolean[] kept = new boolean[18];
    public static Player[] players = new Player[1];
    public static Vector partyMembers = new Vector();
    public static Vector actors = new Vector();
    public static Vector enemies = new Vector();
    public static Vector items = new Vector();
    public static Vector effects = new Vector();
    public static Renderer stageMap;
    public static int cameraX;
    public static int cameraY;
    /** How far the camera may scroll, in stage units. */
    public static int scrollLimit;
    public static int stage;
    public static int difficulty;
    public static int gameMode;
    /** Set for a frame to hold play: no input is taken and the clock stops. */
    public static int gameplayMode;
    /**
     * 4096 is 1.0 in 12-bit fixed point.
     */
    public static int speedScale = 4096;
    public static boolean tutorialMode;
    public static boolean canContinue;
    public static int timeBonus;
    public static int lifeBonus;
    public static int extraBonus;
    static int stageLength;
    /** The enemy the player hit last, whose health the HUD shows. */
    static Actor foe;
    private static int wave;
    private static boolean waveActive;
    private static boolean cleared;
    private static int timeLeft;
    private static int timeTicks;
    private static int continueTicks;
    private static int shakeTicks;
    private static int shakeY;
    private static int endingTicks;
    /**
     * -1 matches no track, so the next playTrack always starts the music.
     */
    private static int currentTrack = -1;
    private static Random random = new Random();
    private final Main midlet;

    static {
        for (int i = 0; i < 18; i++) {
            spriteFiles[i] = "spr" + i;
            // Each sprite pairs its own body image with the shared "limb" image.
            imageSources[i] = new String[] {"body" + i, "limb"};
            variantSourcesOne[i] = VARIANT_ONE;
            variantSourcesTwo[i] = VARIANT_TWO;
        }
        // Sprite 0 is the stage map, built from the two map images.
        imageSources[0] = new String[] {"map0", "map1"};
    }

    public GameUtil(Main midlet) {
        this.midlet = midlet;
    }

    /** Seeds the dice and hands over to the midlet, which builds the canvas and its loop. */
    public void start() {
        // Seeded with the clock, so each run rolls differently.
        random = new Random(currentTime());
        midlet.resumeGame();
    }

    public static int random(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** The length of a health gauge, in pixels. */
    public static int gaugeLength(int value) {
        // One pixel per 200 health: 12000 health draws a 60-pixel gauge.
        return value / 200;
    }

    /** The ranking row's character code of a player type. */
    public static int characterCode(int playerType) {
        // Any type other than 2 gives 1.
        return playerType == 2 ? 2 : 1;
    }

    public static Sprite loadSprite(int id, int variant, boolean keep) {
        // Variant 0 loads the plain images, 1 the first colour table, and anything else the
        // second.
        Image[] images = variant == 0 ? ImageLoader.load(imageSources[id]) : ImageLoader.loadVariant(imageSources[id], variant == 1 ? variantSourcesOne[id] : variantSourcesTwo[id]);
        // The table slot takes the result even when loading failed and gave null.
        sprites[id] = loadSprite("/" + spriteFiles[id], images);
        kept[id] = keep;
        return sprites[id];
    }

    public static Sprite loadSprite(String path, Image[] images) {
        try {
            DataInputStream is = new DataInputStream(GameUtil.class.getResourceAsStream(path));
            Sprite sprite = new Sprite(is, images);
            is.close();
            return sprite;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Loads a sprite for this stage, unless it is loaded already, with a loading frame. */
    private static void need(int id) {
        if (sprites[id] == null) {
            GameScreen.renderLoading();
            loadSprite(id, 0, false);
        }
    }

    /**
     * Builds a stage: its map and camera, and with actors true its fighters' sprites, the player
     * and its music.
     */
    public static void startStage(int number, int level, boolean withActors, int mode) {
        // The last stage is released first, so its sprites that are not kept are freed before new
        // ones load.
        releaseStage();
        stage = number;
        difficulty = level;
        gameMode = mode;
        // Each difficulty level adds about a tenth: level 2 gives 4916, about 1.2.
        speedScale = 4096 + level * 410;
        int[] data = STAGES[number];
        stageLength = data[0] << 12;
        timeLeft = data[1];
        wave = 0;
        waveActive = false;
        cleared = false;
        timeTicks = 0;
        continueTicks = 0;
        GameScreen.renderLoading();
        // One map tile per 128 units, with every third tile different: 2400 units give 19 tiles.
        byte[] layout = new byte[data[0] / 128 + 1];
        for (int i = 0; i < layout.length; i++)
            layout[i] = (byte) (i % 3 == 2 ? 1 : 0);
        stageMap = new Renderer(ImageLoader.load(imageSources[0]), layout);
        cameraX = START_CAMERA;
        cameraY = 120 << 12;
        // The camera may scroll up to the first wave. A stage without waves opens to 240 units
        // short of its end: 5040 of 5280.
        scrollLimit = data.length > 2 ? data[2] : data[0] - 240;
        if (withActors) {
            // These loads come before createPlayer and any spawn, which read the sprite table.
            need(EFFECT_SPRITE);
            need(ITEM_SPRITE);
            need(ENEMY_SPRITES[number]);
            need(BOSS_SPRITES[number]);
            if (sprites[1] == null)
                loadSprite(1, 0, true);
            createPlayer();
            SoundPlayer.play(6, true);
        }
    }

    public static void releaseStage() {
        actors.removeAllElements();
        enemies.removeAllElements();
        items.removeAllElements();
        effects.removeAllElements();
        partyMembers.removeAllElements();
        // With players[0] cleared, getPlayer gives null until createPlayer.
        players[0] = null;
        foe = null;
        stageMap = null;
        gameplayMode = 0;
        canContinue = false;
        tutorialMode = false;
        currentTrack = -1;
        for (int i = 0; i < sprites.length; i++)
            if (!kept[i] && sprites[i] != null) {
                sprites[i].dispose();
                sprites[i] = null;
            }
    }

    public static void createPlayer() {
        // The player starts 160 units behind the camera and 240 up, and drops onto the stage.
        Player player = new Player(sprites[1], cameraX - (160 << 12), 200 << 12, 240 << 12, GameScreen.playerTypes[0]);
        players[0] = player;
        actors.addElement(player);
        partyMembers.addElement(player);
    }

    /** Player 0 while it is on the stage, else null. */
    public static Player getPlayer() {
        Player player = players[0];
        // Null while the player is out, between a knock-out and bringBack.
        return player != null && !player.isGone() ? player : null;
    }

    /**
     * Puts a thing on the stage: type 130 an item (returns null), 9 or 10 an enemy of the level,
     * with the sprite (0: the stage's own) and extra flags.
     */
    public static Actor spawn(int type, int x, int y, int z, int level, int spriteId, int extraFlags) {
        if (type == 130) {
            // An item goes in both lists: effects updates and draws it, and items holds it until
            // it is picked up.
            Effect item = new Effect(x, y, z, 0, true);
            items.addElement(item);
            effects.addElement(item);
            return null;
        }
        // Any type other than 130 makes an enemy.
        if (spriteId == 0)
            spriteId = ENEMY_SPRITES[stage];
        need(spriteId);
        Opponent enemy = new Opponent(sprites[spriteId], x, y, z, level, spriteId, extraFlags);
        actors.addElement(enemy);
        enemies.addElement(enemy);
        return enemy;
    }

    private static void spawnWave(int count, boolean boss) {
        for (int i = 0; i < count; i++) {
            // Enemies alternate sides, each farther out: i 0 at +260 units, i 1 at -284, i 2 at
            // +308.
            int side = i % 2 == 0 ? 1 : -1;
            // Depth is rolled within the ground band: random(86) gives 0 to 85 units below its
            // top.
            spawn(10, cameraX + side * (260 + i * 24 << 12), GROUND_TOP + (random(GROUND_BOTTOM - GROUND_TOP >> 12) << 12), 0, difficulty, 0, 0);
        }
        if (boss) {
            // spawn returns the enemy for any type but 130, so chief is never null here. 0x400
            // marks the boss.
            Actor chief = spawn(10, cameraX + (260 << 12), 200 << 12, 0, difficulty, BOSS_SPRITES[stage], 0x400);
            chief.resetHealth();
            // The HUD shows the boss's health from its arrival.
            foe = chief;
            // The last boss comes in and speaks before the fight.
            if (stage == 7)
                GameScreen.setState(16);
        }
    }

    /**
     * The camera follows the player forward as far as the scroll limit; a wave starts when the
     * camera reaches its place and holds the scroll until it is beaten; the last wave's end
     * clears the stage. The clock runs in play.
     */
    public static void updateWorld() {
        Player player = getPlayer();
        if (player != null && player.position.x > cameraX)
            cameraX = Math.min(player.position.x, Math.max(cameraX, scrollLimit << 12));
        if (shakeTicks > 0)
            shakeTicks--;
        // The view drops 4 units on odd ticks while the shake lasts.
        shakeY = (shakeTicks & 1) * 16384;
        if (tutorialMode || cleared)
            return;
        // One second passes every 16 frames, only in play (state 14) and not while play is held.
        // The tutorial and a cleared stage stop both the clock and the waves.
        if (gameplayMode == 0 && GameScreen.state == 14 && timeLeft > 0 && ++timeTicks % 16 == 0)
            timeLeft--;
        int[] data = STAGES[stage];
        // Stage 1's row {2400, 99, 720, 2, 1320, 3, 2080, 0} gives 3 waves, at camera 720, 1320
        // and 2080; the last brings only the boss.
        int waves = (data.length - 2) / 2;
        if (waveActive) {
            // Any enemy on the stage holds the wave, not only the ones this wave brought.
            if (enemies.size() == 0) {
                waveActive = false;
                if (++wave == waves)
                    stageClear();
                else
                    scrollLimit = data[2 + wave * 2];
            }
        } else if (wave < waves && cameraX >= data[2 + wave * 2] << 12) {
            waveActive = true;
            // The wave starts with the camera at the limit, which holds it there until the wave is
            // beaten.
            spawnWave(data[3 + wave * 2], wave == waves - 1);
        }
    }

    private static void stageClear() {
        cleared = true;
        // The rest of the stage opens up to its end.
        scrollLimit = (stageLength >> 12) - 240;
        Player player = getPlayer();
        // For instance, 40 seconds left give 4000. Difficulty 0 gives 5000 extra, and the life
        // bonus is the health left.
        timeBonus = timeLeft * 100;
        lifeBonus = player != null ? player.health : 0;
        extraBonus = (difficulty + 1) * 5000;
        if (stage == 7)
            GameScreen.setState(18);
        else
            GameScreen.showTitle();
    }

    public static void scroll(int distance) {
        // The camera stops a view's width short of the stage's end.
        cameraX = Math.min(cameraX + distance, stageLength - (GameScreen.viewWidth << 12));
    }

    /** The last boss walks in, every enemy stands and the players wait; then the dialog. */
    public static void updateEnemies() {
        for (int i = 0; i < partyMembers.size(); i++)
            ((Actor) partyMembers.elementAt(i)).flags |= 0x08000000;
        for (int i = 0; i < enemies.size(); i++) {
            Actor enemy = (Actor) enemies.elementAt(i);
            // Command 16 is taken every frame, so the enemies keep standing.
            enemy.command = 16;
            if ((enemy.flags & 0x400) != 0) {
                int spot = cameraX + (120 << 12);
                enemy.facing = 1;
                if (enemy.position.x > spot)
                    enemy.position.x = Math.max(spot, enemy.position.x - 8192);
                else
                    GameScreen.startOutro();
            }
        }
    }

    /** Every fighter's frame; fighters that are gone leave, and a player that is out is handled. */
    public static void updateActors() {
        // All fighters move first and removals follow, so this loop's indices stay valid.
        for (int i = 0; i < actors.size(); i++)
            ((Actor) actors.elementAt(i)).updateState();
        // Backwards, so a removal does not skip the next fighter.
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) actors.elementAt(i);
            // Player 0 stays in the list while gone, so it can be brought back.
            if (actor.isGone() && actor != players[0]) {
                actors.removeElementAt(i);
                enemies.removeElement(actor);
                // The HUD stops showing a removed enemy.
                if (actor == foe)
                    foe = null;
            }
        }
        Player player = players[0];
        // Only in states 13 and 14; playerOut then runs each frame the player is out.
        if (player != null && player.isGone() && (GameScreen.state == 13 || GameScreen.state == 14))
            playerOut(player);
    }

    /** A knocked-out player spends a life, else waits for a continue, else the game is over. */
    private static void playerOut(Player player) {
        if (GameScreen.lives[0] > 0) {
            GameScreen.lives[0]--;
            bringBack(player);
        } else if (GameScreen.continueCounts[0] > 0 && continueTicks < CONTINUE_FRAMES) {
            canContinue = true;
            continueTicks++;
        } else {
            canContinue = false;
            GameScreen.setState(19);
        }
    }

    private static void bringBack(Player player) {
        // Clearing the top bit puts the player back in play, with 48 frames of grace, dropping in
        // from 240 units up.
        player.flags &= ~0x80000000;
        player.knockType = 0;
        player.resetHealth();
        player.timer = 48;
        player.velocity.set(0, 0, 0);
        player.position.z = 240 << 12;
        player.setState(3);
    }

    /** The keys drive the player, unless play is held; the right soft key spends a continue. */
    public static void handleInput() {
        // A held frame takes no input and ends the hold.
        if (gameplayMode != 0) {
            gameplayMode = 0;
            return;
        }
        // 262144 is the right soft key's bit. A continue refills to 2 lives. players[0] is used
        // because getPlayer gives null for a player who is out.
        if (canContinue && GameState.isPressed(262144)) {
            GameScreen.continueCounts[0]--;
            GameScreen.lives[0] = 2;
            canContinue = false;
            continueTicks = 0;
            bringBack(players[0]);
            return;
        }
        Player player = getPlayer();
        if (player != null && (player.flags & 0x08000000) == 0)
            player.control();
    }

    public static void updateEffects() {
        // Backwards, so removals keep the indices valid.
        for (int i = effects.size() - 1; i >= 0; i--)
            if (!((Effect) effects.elementAt(i)).update())
                effects.removeElementAt(i);
    }

    /** Back from an interruption in play: the game pauses. */
    public static void onResume() {
        if (GameScreen.state == 14)
            GameScreen.setState(21);
    }

    public static void shakeScreen() {
        // 8 ticks: the view is shifted on 4 of them.
        shakeTicks = 8;
    }

    /** Enemies flicker while the screen shakes. */
    public static boolean isDrawingDisabled() {
        return (shakeTicks & 1) != 0;
    }

    /** Switches the music to the track, unless it plays already. */
    public static void playTrack(int track) {
        if (track != currentTrack) {
            currentTrack = track;
            SoundPlayer.play(track, true);
        }
    }

    public static void beginEnding() {
        endingTicks = 0;
        scrollLimit = (stageLength >> 12) - 240;
    }

    /** The player walks off to the right while the curtain closes; then the tally. */
    public static void updateEnding() {
        Player player = getPlayer();
        // Only an idle player is walked, 2 units a frame, facing right.
        if (player != null && player.state == 3) {
            player.facing = 0;
            player.position.x += 8192;
            if (player.animation != 0)
                player.setAnimation(0);
        }
        // The tally comes after 96 frames.
        if (++endingTicks == 96)
            GameScreen.showTitle();
    }

    public static void drawEnding(Graphics g, int centerX) {
        // The bars grow 1 pixel a frame, to 60 pixels at the top and bottom.
        int height = Math.min(endingTicks, 60);
        g.setColor(0);
        GameScreen.fillRect(g, centerX - GameScreen.viewWidth / 2, 0, GameScreen.viewWidth, height);
        GameScreen.fillRect(g, centerX - GameScreen.viewWidth / 2, GameScreen.viewHeight - height, GameScreen.viewWidth, height);
    }

    /** Places a camera for a point of the world, as the view sees it. */
    static void place(Camera camera, MotionState p, int animation, int tick, int attributes) {
        // Height lifts the sprite up the screen and the shake shifts it, but the depth key ignores
        // both.
        camera.place(Actor.project(p.y, p.z), p.x - cameraX + (GameScreen.viewWidth << 12), p.y - p.z - cameraY - shakeY + (GameScreen.viewHeight << 12), animation, tick, attributes);
    }

    /** The map, the fighters and the effects, back to front. */
    public static void draw(Graphics g) {
        // beginFrame comes before any camera is queued; flush draws the queue over the black fill.
        Renderer.beginFrame();
        if (stageMap != null) {
            stageMap.setView(cameraX, cameraY + shakeY);
            stageMap.prepare();
        }
        for (int i = 0; i < actors.size(); i++)
            ((Actor) actors.elementAt(i)).prepare();
        for (int i = 0; i < effects.size(); i++)
            ((Effect) effects.elementAt(i)).prepare();
        GameScreen.setTransform(0);
        GameScreen.setClipRect(g, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        g.setColor(0);
        GameScreen.fillRect(g, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        Renderer.flush(g);
    }

    /** Score, clock, lives and stock on top; the player's health and the foe's below them. */
    public static void drawHud() {
        Graphics g = Sprite.graphics;
        GameScreen.setClipRect(g, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
        drawScore(g, 2, 1, GameScreen.scores[0]);
        String stock = "x" + GameScreen.lives[0] + " *" + GameScreen.stockCounts[0];
        GameScreen.drawText(g, stock, GameScreen.viewWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        if (!tutorialMode)
            GameScreen.drawText(g, String.valueOf(timeLeft), GameScreen.centerX, 1, Graphics.TOP | Graphics.HCENTER);
        Player player = players[0];
        if (player != null)
            drawGauge(g, 2, player);
        // The foe's gauge ends 2 pixels from the right edge, whatever its length.
        if (foe != null)
            drawGauge(g, GameScreen.viewWidth - 2 - foe.healthGauge, foe);
        if (canContinue) {
            g.setColor(0xFFFFFF);
            // The count starts at 10 and drops by one every 16 frames.
            GameScreen.drawText(g, Strings.softKeys[16] + " " + (CONTINUE_FRAMES - continueTicks) / 16, GameScreen.centerX, 50, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawGauge(Graphics g, int x, Actor actor) {
        g.setColor(0x802020);
        // The gauges sit just under the top line of text.
        GameScreen.fillRect(g, x, FONT.getHeight() + 2, actor.healthGauge, 4);
        g.setColor(0xF0D040);
        // Filled in proportion: a 60-pixel gauge at half health fills 30 pixels. maxHealth must
        // not be 0.
        GameScreen.fillRect(g, x, FONT.getHeight() + 2, actor.healthGauge * actor.health / actor.maxHealth, 4);
    }

    public static void drawScore(Graphics g, int x, int y, int score) {
        g.setFont(FONT);
        g.setColor(0xFFFFFF);
        GameScreen.drawText(g, String.valueOf(score), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A ranking row centred on x: rank, score, the stage reached and the difficulty. */
    public static void drawScoreRow(Graphics g, int x, int y, int rank, int score, int reached, int level, int style) {
        g.setFont(FONT);
        // Rank on the left; score right-aligned at x+14; stage and difficulty as "reached-level",
        // right-aligned at x+56.
        GameScreen.drawText(g, rank + ".", x - 56, y, Graphics.TOP | Graphics.LEFT);
        GameScreen.drawText(g, String.valueOf(score), x + 14, y, Graphics.TOP | Graphics.RIGHT);
        GameScreen.drawText(g, reached + "-" + level, x + 56, y, Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawTimeBonus(Graphics g, int x, int y, int value) {
        drawBonus(g, x, y, value);
    }

    public static void drawLifeBonus(Graphics g, int x, int y, int value) {
        drawBonus(g, x, y, value);
    }

    public static void drawExtraBonus(Graphics g, int x, int y, int value) {
        drawBonus(g, x, y, value);
    }

    private static void drawBonus(Graphics g, int x, int y, int value) {
        g.setFont(FONT);
        g.setColor(0xFFFFFF);
        GameScreen.drawText(g, String.valueOf(value), x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /** A cast member's name label, from the label art: a row per sprite, a column per variant. */
    public static void drawIcon(Graphics g, int x, int y, int id, int variant) {
        // Each label is 48 by 10 pixels: its column is chosen by variant and its row by id.
        GameScreen.drawImageRegion(g, GameScreen.addImage, x, y, variant * 48, id * 10, 48, 10);
    }
}
