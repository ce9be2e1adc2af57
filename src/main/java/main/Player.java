/*
 * The player's fighter runs on a state number. setState enters a state: it clears the per-state
 * data and any queued blow, then picks the animation and attack settings, with states 5 to 22 as
 * damage reactions. updateState runs once a frame: physics, the damage reaction or the end of a
 * finished move, then a clamp to the view. control, for the keys, starts moves only from the idle
 * state 3, except for queuing the next blow and turning a jump into a kick.
 */
package main;

/**
 * The player's fighter, driven by the keys through GameUtil.handleInput. Its moves: 23 the
 * punch chain (fire, up to three blows), 24 the jump (0) and 25 its kick (fire in the air), 26
 * the special attack all around (*), which takes a stock or else some health, 27 the back attack
 * (#) and 28 picking up an item (fire over it).
 */
final class Player extends Actor {
    /**
     * In 12-bit fixed point 8192 is 2 units a frame and WALK_Y 4096 is 1, so walking in depth goes
     * at half the speed of walking along the stage; the jump reuses both as its drift.
     */
    private static final int WALK_X = 8192;
    private static final int WALK_Y = 4096;
    /** The animation of each damage reaction, states 5 to 22. */
    private static final int[] HURT_ANIMATIONS = {15, 7, 13, 8, 9, 9, 15, 7, 8, 13, 9, 16, 11, 9, 12, 7, 7, 21};
    /**
     * Indexed by chain; chain stays within 0 to 2 because updateState only advances it while it is
     * below 2.
     */
    private static final int[] CHAIN_ANIMATIONS = {2, 3, 5};
    private int chain;
    /**
     * Cleared by every setState, so a press counts only toward the blow in progress.
     */
    private boolean chainQueued;

    public Player(Sprite sprite, int x, int y, int z, int characterId) {
        super(1, x, y, z, 0, characterId, 0);
        camera = new Camera(0, sprite);
        // The box is 16 wide, 12 deep and 32 high (65536 / 4096 = 16) and is built on the player's
        // own position object.
        bodyBox = new ImageLoader(position, new MotionState(65536, 49152, 131072));
        resetHealth();
        setState(3);
    }

    /** Full health, as at the start and on coming back. */
    public final void resetHealth() {
        health = 10000;
        maxHealth = health;
        healthGauge = GameUtil.gaugeLength(health);
    }

    public final void setState(int i) {
        state = i;
        resetState();
        chainQueued = false;
        // Damage states index the table from 5, so state 7 takes HURT_ANIMATIONS[2], animation 13.
        if (5 <= i && i <= 22) {
            setDamageAnimation(HURT_ANIMATIONS[i - 5]);
            switch (i) {
            case 7:
                prepareStun(this);
                break;
            case 8:
                prepareKnockBack(this);
                break;
            case 9:
                prepareKnockDown(this);
                break;
            case 10:
                prepareDown(this);
                break;
            case 11:
                prepareGetUp(this);
                break;
            case 15:
                // checkKnockout sets knockType 2 before entering state 15, which is what starts
                // the knockout here.
                if (knockType == 2)
                    beginKnockout();
                break;
            case 18:
                beginLaunch();
                break;
            default:
                break;
            }
        } else {
            switch (i) {
            case 23:
                setAnimation(CHAIN_ANIMATIONS[chain]);
                // Blows 0 and 1 hit at level 1; the third blow, chain 2, hits at level 6.
                attackLevel = chain == 2 ? 6 : 1;
                break;
            case 24:
                // Upward speed of 5 units a frame.
                velocity.z = 20480;
                setAnimation(4);
                break;
            case 25:
                setAnimation(6);
                attackLevel = 2;
                break;
            case 26:
                setAnimation(10);
                attackLevel = 4;
                attackAround = true;
                break;
            case 27:
                // The back attack flips facing (0 and 1) before its animation, so the blow lands
                // behind where the player faced.
                facing ^= 1;
                setAnimation(20);
                attackLevel = 2;
                break;
            case 28:
                setAnimation(22);
                break;
            default:
                setAnimation(1);
                break;
            }
        }
        refresh();
    }

    public final void updateState() {
        if (isGone())
            return;
        if (state != 17)
            updatePhysics();
        updateCommon(this);
        // The damage reactions 6 to 22 run their own update with reactionFrames instead of the
        // move logic below.
        if (5 < state && state <= 22) {
            updateDamageState(state, reactionFrames);
        } else if (state == 24 || state == 25) {
            // stateTime > 1 keeps a jump from ending at once while it is still at ground height at
            // its start; on landing the drift is cleared and the player goes idle.
            if (position.z == 0 && stateTime > 1) {
                velocity.set(0, 0, 0);
                setState(3);
            }
        } else if (state != 3 && state != 4 && animationDone) {
            // A press queued during a blow starts the next one: chain 0 to 1 to 2; after the
            // third, the player goes idle.
            if (state == 23 && chainQueued && chain < 2) {
                chain++;
                setState(23);
            } else {
                setState(3);
            }
        }
        updateActor();
        // With viewWidth 176, half is 168 << 12, so x stays within 168 units on either side of
        // cameraX.
        int half = GameScreen.viewWidth - 8 << 12;
        position.x = Math.max(GameUtil.cameraX - half, Math.min(GameUtil.cameraX + half, position.x));
        refresh();
    }

    /** The keys' part of the frame: walking in eight directions and starting the moves. */
    final void control() {
        // When both groups are held, left (and up, below) wins.
        int dx = GameState.isHeld(4096 | 2 | 128) ? -1 : GameState.isHeld(16384 | 8 | 512) ? 1 : 0;
        int dy = GameState.isHeld(8192 | 2 | 8) ? -1 : GameState.isHeld(32768 | 128 | 512) ? 1 : 0;
        if (state == 23 && GameState.isPressed(65536)) {
            chainQueued = true;
        } else if (state == 24 && GameState.isPressed(65536)) {
            setState(25);
        } else if (state == 3) {
            if (GameState.isPressed(65536)) {
                chain = 0;
                // Fire over an item picks it up instead of starting the chain.
                setState(pickUp() ? 28 : 23);
            } else if (GameState.isPressed(1)) {
                setState(24);
                velocity.x = dx * WALK_X;
                velocity.y = dy * WALK_Y;
            } else if (GameState.isPressed(1024) && (flags & 0x400000) == 0) {
                if (GameScreen.stockCounts[0] > 0)
                    GameScreen.stockCounts[0]--;
                else
                    health = Math.max(1, health - 500);
                setState(26);
            } else if (GameState.isPressed(2048)) {
                setState(27);
            } else {
                position.x += dx * WALK_X;
                position.y += dy * WALK_Y;
                if (dx != 0)
                    facing = dx < 0 ? 1 : 0;
                // Animation 0 walks and 1 stands; it is set only on a change so the animation is
                // not restarted every frame.
                int walk = dx != 0 || dy != 0 ? 0 : 1;
                if (animation != walk)
                    setAnimation(walk);
            }
        }
    }

    /** Takes an item lying within reach: health and points. */
    private boolean pickUp() {
        // Takes the first item lying on the ground (z 0) within 20 units along the stage and 12 in
        // depth; the return right after the removal keeps the index loop from skipping.
        for (int i = 0; i < GameUtil.items.size(); i++) {
            Effect item = (Effect) GameUtil.items.elementAt(i);
            if (item.position.z == 0 && Math.abs(item.position.x - position.x) < 81920 && Math.abs(item.position.y - position.y) < 49152) {
                GameUtil.items.removeElementAt(i);
                GameUtil.effects.removeElement(item);
                // Adds 3000 health, capped at maxHealth, e.g. 8500 of 10000 becomes 10000.
                health = Math.min(maxHealth, health + 3000);
                addScore(500, 0);
                return true;
            }
        }
        return false;
    }

    public final void receiveAttack(Actor attacker, int push, int hitType, int direction, int reward) {
        int next = computeHitState(attacker, push, hitType, direction, reward);
        // A result of 0 or less leaves the state as it is.
        if (next > 0)
            setState(next);
    }

    public final boolean canBeHit() {
        // Knocked down, getting up and states 15 to 18 take no blows; otherwise the player must be
        // present with no hurt or grace timer and not invulnerable.
        switch (state) {
        case 9:
        case 10:
        case 11:
        case 15:
        case 16:
        case 17:
        case 18:
            return false;
        default:
            return !isGone() && hurtTimer == 0 && timer == 0 && !invulnerable;
        }
    }

    public final void checkKnockout() {
        if (isKnockedDown()) {
            knockType = 2;
            setState(15);
        }
    }

    public final void onHit() {
        handleHit();
    }

    /** Knocking out a player is worth nothing: only the player keeps a score. */
    public final void awardScore() {
    }

    /** Blinks while the grace after coming back lasts. */
    public final void prepare() {
        // Skips drawing whenever bit 1 of timer is set, so a changing timer makes the player
        // blink.
        if (isGone() || (timer & 2) != 0)
            return;
        Renderer.add(camera);
    }
}
