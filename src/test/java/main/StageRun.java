package main;

/** Steps shared by the stage tests. */
final class StageRun {
    /** The menu's list, tutorial off. */
    static void menu() {
        Game.pastPrompt();
        Game.between(() -> GameScreen.setState(6));
        Game.state(6, 5);
        // Fifteen frames pass before the tap, and bit 1 of settingsFlags is cleared so the
        // tutorial does not run.
        Game.frames(15);
        Game.between(() -> GameScreen.settingsFlags &= ~2);
        Game.tap(Game.FIRE);
    }

    /** Start: a new game, or Continue from a resume point at savedStage. */
    static void start(int savedStage) {
        menu();
        Game.between(() -> Game.set(GameScreen.class, "savedStage", savedStage));
        Game.tap(Game.FIRE);
        // A second FIRE chooses Continue, which is offered only when savedStage > 0.
        if (savedStage > 0)
            Game.tap(Game.FIRE);
        Game.state(14, 150);
    }

    static void play() {
        // A stage already in play (state 14) is reused.
        if (GameScreen.state != 14)
            start(0);
    }

    /** An enemy placed from the player, outside the stage's lists. */
    static Opponent standalone(int dx, int dy, int flags) {
        Player p = GameUtil.getPlayer();
        // dx and dy are stage units, shifted by 12 into positions.
        return new Opponent(GameUtil.sprites[1], p.position.x + (dx << 12), p.position.y + (dy << 12), 0, GameUtil.difficulty, 1, flags);
    }

    /** The player, moved there, meets the last wave's boss. */
    static Opponent boss() {
        Game.between(() -> {
            // Stage data holds pairs. The wave before the last is set and the scroll limit is
            // taken from the last pair; for example, 10 entries give wave 3 and data[8].
            int[] data = ((int[][]) Game.field(GameUtil.class, "STAGES"))[GameUtil.stage];
            Game.set(GameUtil.class, "wave", data.length / 2 - 2);
            GameUtil.scrollLimit = data[data.length - 2];
            GameUtil.getPlayer().position.x = GameUtil.scrollLimit << 12;
        });
        // The boss is the last enemy, recognised by flag 0x400.
        Game.until(() -> GameUtil.enemies.size() > 0 && (((Actor) GameUtil.enemies.lastElement()).flags & 0x400) != 0, 5);
        return (Opponent) GameUtil.enemies.lastElement();
    }

    static void beatBoss() {
        Opponent boss = boss();
        // With health 1 a single punch wins, and state 15 follows.
        Game.between(() -> boss.health = 1);
        punch(boss, 40);
        Game.state(15, 60);
    }

    /** The enemy, standing gap stage units in front of the player, takes a punch. */
    static void punch(Actor enemy, int gap) {
        int health = enemy.health;
        // Up to 5 tries until the health changes. Each try waits for player state 3, sets facing
        // 0, and places the enemy, in state 4 with idleTimer cleared, gap units ahead on the same
        // row.
        for (int i = 0; i < 5 && enemy.health == health; i++) {
            Game.until(() -> GameUtil.getPlayer().state == 3, 60);
            Game.between(() -> {
                Player p = GameUtil.getPlayer();
                p.facing = 0;
                enemy.idleTimer = 0;
                enemy.setState(4);
                enemy.position.set(p.position.x + (gap << 12), p.position.y, 0);
            });
            Game.tap(Game.FIRE);
            Game.frames(2);
        }
    }
}
