/*
 * Runs the tutorial opened from menu entry 2 through its three lessons: picking up items, punching
 * one enemy, then the '*' move among eight enemies. State 5 is the tutorial. tutorialStep 3 means
 * a dialog line waits for FIRE, and 4 means a lesson is running. The helpers jump to a lesson by
 * setting the script fields, confirm dialog lines, wait for items to land, and tap keys until a
 * move's animation shows.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialMenuTest {
    @Test
    public void menuTutorialTeachesThreeLessonsAndReturnsToTheMenu() {
        openTutorial();
        // assertSame checks that the shown line is the very string from the dialog table, not just
        // an equal one.
        assertSame(Strings.tutorialDialogs[0][0][0], text());
        Game.tap(Game.FIRE);
        Game.until(() -> step() == 3, 5);
        assertSame(Strings.tutorialDialogs[0][1][0], text());
        talk();
        assertEquals(1, lesson());
        Game.frames(1);
        // the hint panel's white text
        assertTrue(Game.count(Game.pixels(70, 112, 100, 18), 0xFFFFFF) > 0);
        // pick(false) fires where the player already stands; each of the next two picks moves the
        // player onto the item first.
        Game.hold(Game.RIGHT, 30);
        pick(false);
        pick(true);
        pick(true);
        talk();
        assertEquals(2, lesson());
        assertEquals(1, GameUtil.enemies.size());
        // Health set to 1000 climbs past 7000 within two frames in this lesson.
        Game.between(() -> player().health = 1000);
        Game.frames(2);
        assertTrue(player().health > 7000);
        act(Game.FIRE, 5, 3);
        talk();
        assertEquals(3, lesson());
        // Lesson 3 brings eight enemies and ends on the '*' move, animation 10. Its closing dialog
        // returns to the menu with the cursor back on entry 2.
        assertEquals(8, GameUtil.enemies.size());
        act('*', 10, 3);
        talk();
        Game.state(6, 5);
        Game.frames(2);
        assertEquals(2, Game.intField(GameScreen.class, "menuCursor"));
    }

    @Test
    public void eachLessonEndsOnlyOnItsOwnGoal() {
        openTutorial();
        lesson(1);
        pick(true);
        pick(true);
        Game.until(() -> GameUtil.items.size() == 1, 5);
        // After two pickups one item remains; punching 100 units away from it must leave lesson 1
        // running.
        Game.between(() -> player().position.x = item().position.x + (100 << 12));
        act(Game.FIRE, 5, 1);
        assertEquals(4, step());
        assertEquals(1, lesson());
        lesson(2);
        Object first = GameUtil.enemies.elementAt(0);
        // In lesson 2, '*' gives no animation 10, and a defeated enemy is replaced by a different
        // one.
        Game.tap('*');
        assertTrue(player().animation != 10);
        Game.between(() -> ((Actor) first).flags |= 0x80000000);
        Game.frames(3);
        assertEquals(1, GameUtil.enemies.size());
        assertNotSame(first, GameUtil.enemies.elementAt(0));
        lesson(3);
        // Lesson 3 starts with player flag 0x400000 clear and refills to eight enemies after one
        // dies; FIRE alone does not end it.
        assertEquals(0, player().flags & 0x400000);
        Game.between(() -> ((Actor) GameUtil.enemies.elementAt(0)).flags |= 0x80000000);
        Game.frames(3);
        assertEquals(8, GameUtil.enemies.size());
        act(Game.FIRE, 5, 1);
        assertEquals(4, step());
        assertEquals(3, lesson());
    }

    @Test
    public void backKeyEndsTheTutorialEarly() {
        openTutorial();
        lesson(1);
        // The back key leaves for the menu and empties the player slot.
        Game.tap(Game.RIGHT_SOFT);
        Game.state(6, 5);
        Game.frames(2);
        assertNull(GameUtil.players[0]);
        assertEquals(2, Game.intField(GameScreen.class, "menuCursor"));
    }

    private static void openTutorial() {
        Game.pastPrompt();
        Game.between(() -> GameScreen.setState(6));
        Game.frames(15);
        // FIRE is needed only when the menu is not already on page 2; then up to seven DOWN taps
        // bring the cursor to entry 2.
        if (Game.intField(GameScreen.class, "menuPage") != 2)
            Game.tap(Game.FIRE);
        for (int i = 0; i < 7 && Game.intField(GameScreen.class, "menuCursor") != 2; i++)
            Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.state(5, 30);
        Game.until(() -> step() == 3, 30);
    }

    /** Jumps to the end of the dialog before the lesson. */
    private static void lesson(int n) {
        Game.between(() -> {
            // Pointing tutorialLine at the last line of dialog n-1, with step 2, makes the script
            // finish that dialog and start lesson n. For n = 2 that sets section 1 and lesson
            // index 1, which becomes lesson 2.
            Game.set(GameScreen.class, "tutorialSection", n - 1);
            Game.set(GameScreen.class, "tutorialLine", Strings.tutorialDialogs[n - 1].length - 1);
            Game.set(GameScreen.class, "tutorialLesson", n - 1);
            Game.set(GameScreen.class, "tutorialStep", 2);
        });
        Game.until(() -> step() == 4 && lesson() == n, 5);
        Game.frames(1);
    }

    /** Waits for the dialog, then confirms its lines until a lesson waits or the tutorial ends. */
    private static void talk() {
        Game.until(() -> step() == 3 || GameScreen.state != 5, 20);
        // At most eight lines are confirmed, stopping as soon as a lesson starts or state 5 is
        // left.
        for (int i = 0; i < 8 && step() == 3 && GameScreen.state == 5; i++) {
            Game.tap(Game.FIRE);
            Game.until(() -> step() == 3 || step() == 4 || GameScreen.state != 5, 5);
        }
    }

    private static void pick(boolean move) {
        // Waits for an item resting at z 0; with move set, the player is put on it before FIRE.
        Game.until(() -> GameUtil.items.size() > 0 && item().position.z == 0, 60);
        if (move)
            Game.between(() -> {
                player().position.x = item().position.x;
                player().position.y = item().position.y;
            });
        Game.tap(Game.FIRE);
    }

    /** Taps the key until the move's animation shows, then waits for its end or the lesson's. */
    private static void act(int key, int animation, int tries) {
        // Each try taps up to 20 times until the player shows the animation, then waits for that
        // animation or the lesson to end.
        for (int n = 0; n < tries && step() == 4; n++) {
            for (int i = 0; i < 20 && step() == 4 && player().animation != animation; i++)
                Game.tap(key);
            Game.until(() -> step() != 4 || player().animation != animation, 30);
        }
    }

    private static Player player() {
        return GameUtil.players[0];
    }

    private static Effect item() {
        return (Effect) GameUtil.items.elementAt(0);
    }

    private static Object text() {
        return ((String[]) Game.field(GameScreen.class, "tutorialText"))[0];
    }

    private static int step() {
        return Game.intField(GameScreen.class, "tutorialStep");
    }

    private static int lesson() {
        return Game.intField(GameScreen.class, "tutorialLesson");
    }

}
