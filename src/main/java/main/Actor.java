package main;

import java.util.Vector;

/**
 * A fighter on the stage, the shared body of the player and the enemies. Positions, speeds and
 * sizes are stage units in 12-bit fixed point; z is the height above the ground; facing 0 is
 * right and 1 left. States: 3 idle, 4 standing on command, 5 just got up, 6 to 22 the damage
 * reactions run by updateDamageState, and from 23 on each fighter's own moves.
 */
abstract class Actor {
    /** Damage and the reaction state of each hit type (a move's attack level). */
    private static final int[] DAMAGE = {0, 700, 1200, 900, 1000, 1300, 1500, 2000};
    /**
     * The reaction state of each hit type, by the same index as DAMAGE. Hit type 3 leads to state
     * 14, which lasts as long as the 32-frame stun that computeHitState sets.
     */
    private static final int[] HIT_STATES = {12, 12, 13, 14, 8, 18, 9, 16};
    /**
     * Taken off the vertical speed on each airborne frame: 2048 is half a stage unit per frame.
     */
    private static final int GRAVITY = 2048;
    /** How far past its body an attack reaches. */
    private static final int REACH = 163840;
    public int type;
    public int flags;
    public int state;
    public int health;
    public int maxHealth;
    public int healthGauge;
    public int level;
    public int command;
    public int characterId;
    public int animation;
    public int animFrame;
    /** Frames left of the blinking grace after coming back; no hit lands meanwhile. */
    public int timer;
    public MotionState position;
    public MotionState velocity = new MotionState();
    public MotionState target = new MotionState();
    public MotionState homePosition;
    protected Camera camera;
    protected ImageLoader bodyBox;
    protected int waitTime;
    protected int actionCounter;
    protected int comboCount;
    protected int deltaX;
    protected int deltaY;
    protected int stunTimer;
    /** 1: a fall that can still be hit; 2: a knock-out. */
    protected int knockType;
    protected int facing;
    /** The animation of the effects this fighter spawns. */
    protected int effectAnimation;
    /** The hit type of the move under way; 0 when it is no attack. */
    protected int attackLevel;
    protected boolean attackAround;
    protected Actor grabbed;
    protected int pushX;
    protected int pushY;
    protected int idleTimer;
    protected int reactionFrames;
    protected int stateTime;
    /** Frames between trail effects; 0 leaves none. */
    protected int trailInterval;
    protected int hurtTimer;
    protected boolean touched;
    protected boolean animationDone;
    protected boolean invulnerable;
    private boolean attackLanded;

    protected Actor(int type, int x, int y, int z, int level, int characterId, int flags) {
        this.type = type;
        position = new MotionState(x, y, z);
        this.level = level;
        this.characterId = characterId;
        this.flags = flags;
    }

    public abstract void setState(int state);

    public abstract void updateState();

    public abstract void receiveAttack(Actor attacker, int push, int hitType, int direction, int reward);

    public abstract boolean canBeHit();

    public abstract void checkKnockout();

    public abstract void onHit();

    public abstract void awardScore();

    public abstract void resetHealth();

    public abstract void prepare();

    /** Draw depth of a point: nearer the viewer (larger y) draws later. */
    public static int project(int y, int z) {
        // Height is left out, so a fighter in the air draws at the depth of the ground spot
        // beneath it.
        return y;
    }

    /** Adds points to a player's score; only player 0 keeps one. */
    public static void addScore(int points, int player) {
        if (player == 0)
            GameScreen.addScore(points);
    }

    protected final boolean isGone() {
        // The top bit marks a fighter as gone. updateDamageState sets it when a fighter that is
        // down has no health left, and GameUtil then takes it off the stage.
        return (flags & 0x80000000) != 0;
    }

    protected final void resetState() {
        // Clears the last move's settings, so a new state starts with no attack, no trail and no
        // invulnerability. actionCounter counts each reset.
        stateTime = 0;
        attackLevel = 0;
        attackAround = false;
        attackLanded = false;
        trailInterval = 0;
        effectAnimation = 0;
        invulnerable = false;
        actionCounter++;
    }

    protected final void setAnimation(int n) {
        animation = n;
        animFrame = 0;
        animationDone = false;
    }

    /** A hurt animation: a fighter that is hit lets go of what it holds. */
    protected final void setDamageAnimation(int n) {
        setAnimation(n);
        grabbed = null;
    }

    protected static void prepareStun(Actor a) {
        // Stops the fighter where it stands, for a 24-frame reaction.
        a.velocity.set(0, 0, 0);
        a.reactionFrames = 24;
    }

    protected static void prepareKnockBack(Actor a) {
        // Keeps only the horizontal push, for a 10-frame reaction.
        a.velocity.set(a.velocity.x, 0, 0);
        a.reactionFrames = 10;
    }

    protected static void prepareKnockDown(Actor a) {
        // A fall that can still be hit. 16384 lifts it 4 units a frame, so it reaches about 18
        // units at the top after 8 frames.
        a.knockType = 1;
        a.velocity.z = 16384;
    }

    protected static void prepareDown(Actor a) {
        a.velocity.set(0, 0, 0);
        a.position.z = 0;
    }

    protected static void prepareGetUp(Actor a) {
        a.velocity.set(0, 0, 0);
    }

    /** A knock-out: thrown up and back, and no more hits. */
    protected final void beginKnockout() {
        invulnerable = true;
        // Thrown away from where it faces: 2 units a frame back and 5 up.
        velocity.set(facing == 0 ? -8192 : 8192, 0, 20480);
    }

    protected final void beginLaunch() {
        knockType = 1;
        velocity.z = 24576;
    }

    /** Places the camera for the coming draw. */
    protected final void refresh() {
        // 65536 mirrors the sprite for a fighter facing left.
        GameUtil.place(camera, position, animation, animFrame, facing == 1 ? 65536 : 0);
    }

    public final int directionTo(Actor a) {
        // Gives the facing that turns toward the other fighter: 1 when it is to the left. A
        // fighter at the same x counts as to the right.
        return a.position.x < position.x ? 1 : 0;
    }

    public final int distanceX(Actor a) {
        return Math.abs(a.position.x - position.x);
    }

    public final int distanceY(Actor a) {
        return Math.abs(a.position.y - position.y);
    }

    /** Keeps the target on the ground, within the stage's depth. */
    protected final void alignToTarget() {
        target.z = 0;
        target.y = Math.max(GameUtil.GROUND_TOP, Math.min(GameUtil.GROUND_BOTTOM, target.y));
    }

    /** Steps toward the target by deltaX and deltaY, without passing it. */
    protected static void moveTowardTarget(Actor a) {
        a.position.x = stepToward(a.position.x, a.target.x, a.deltaX);
        a.position.y = stepToward(a.position.y, a.target.y, a.deltaY);
    }

    private static int stepToward(int value, int goal, int speed) {
        // The sign of the speed is dropped, so a negative delta still moves toward the goal. The
        // result never passes the goal: at 10, goal 12 and speed 5, it stops at 12.
        speed = Math.abs(speed);
        return value < goal ? Math.min(value + speed, goal) : Math.max(value - speed, goal);
    }

    protected final boolean reachedTarget(int rangeX, int rangeY) {
        // Both ranges are inclusive, so a range of 0 needs an exact match.
        return Math.abs(position.x - target.x) <= rangeX && Math.abs(position.y - target.y) <= rangeY;
    }

    /** True for a fighter caught in a damage reaction, which has to run its course. */
    protected final boolean isInDamageReaction() {
        // State 5 (just got up) is not a reaction.
        return 5 < state && state <= 22;
    }

    protected final boolean isKnockedDown() {
        // No health left, except for a knock-out (knockType 2).
        return health <= 0 && knockType != 2;
    }

    /** The fighters this one attacks: the players for an enemy, the enemies for a player. */
    private Vector foes() {
        // Any of the bits 0x700 marks an enemy; the boss carries 0x400.
        return (flags & 0x700) != 0 ? GameUtil.partyMembers : GameUtil.enemies;
    }

    protected final Actor findGrabTarget(int rangeX, int rangeY) {
        // Returns the first foe in list order that is on the ground, can be hit and is within both
        // ranges. Returns null when there is none.
        Vector foes = foes();
        for (int i = 0; i < foes.size(); i++) {
            Actor a = (Actor) foes.elementAt(i);
            if (!a.isGone() && a.position.z == 0 && a.canBeHit() && distanceX(a) <= rangeX && distanceY(a) <= rangeY)
                return a;
        }
        return null;
    }

    protected final void startGrab(boolean front, int distance) {
        // grabbed has to be set before this call; the hold is placed at once.
        grabbed.setState(17);
        holdGrab(front, distance);
    }

    /** Holds the grabbed fighter at the distance, in front or behind, facing this one. */
    protected final void holdGrab(boolean front, int distance) {
        if (grabbed == null)
            return;
        // side is +1 when the held fighter ends up to the right: in front of a holder facing
        // right, or behind one facing left.
        int side = (facing == 0) == front ? 1 : -1;
        // The held fighter is put at the holder's depth and on the ground.
        grabbed.position.set(position.x + side * distance, position.y, 0);
        grabbed.facing = side > 0 ? 1 : 0;
    }

    protected final void spawnEffect(int x, int y, int z) {
        // x, y and z are whole stage units from the fighter, with x mirrored by facing. The shift
        // by 12 turns them into fixed point.
        GameUtil.effects.addElement(new Effect(position.x + ((facing == 0 ? x : -x) << 12), position.y + (y << 12), position.z + (z << 12), effectAnimation));
    }

    protected final void updatePhysics() {
        position.x += velocity.x;
        position.y += velocity.y;
        // Height changes only in the air, or on the first frame of a launch. A fighter on the
        // ground keeps z at 0.
        if (position.z > 0 || velocity.z > 0) {
            position.z += velocity.z;
            velocity.z -= GRAVITY;
            // Landing clamps the fighter to the ground and drops its fall speed, so the next frame
            // finds it grounded.
            if (position.z <= 0) {
                position.z = 0;
                velocity.z = 0;
            }
        }
    }

    /** Timers, a standing order, and the knock-out check, once a frame for every fighter. */
    protected static void updateCommon(Actor a) {
        if (a.hurtTimer > 0)
            a.hurtTimer--;
        if (a.stunTimer > 0)
            a.stunTimer--;
        if (a.timer > 0)
            a.timer--;
        // Command 16 makes a fighter stand for a frame; it is given again every frame it holds.
        if (a.command == 16) {
            a.command = 0;
            a.idleTimer = 1;
            if (a.state != 4)
                a.setState(4);
        }
        a.checkKnockout();
    }

    /**
     * The damage reactions: a fall lasts until the ground, a fighter down stays down 16 frames
     * and then gets up, or is gone when out of health; the other reactions last param frames.
     */
    protected final void updateDamageState(int s, int param) {
        switch (s) {
        case 9:
        case 15:
        case 16:
        case 18:
            // stateTime > 1 gives a launch time to leave the ground, since a fall starts at height
            // 0.
            if (position.z == 0 && stateTime > 1)
                setState(10);
            break;
        case 10:
            if (stateTime > 16) {
                // A fighter out of health is marked gone instead of getting up. A player is
                // brought back by GameUtil.
                if (health <= 0)
                    flags |= 0x80000000;
                else
                    setState(11);
            }
            break;
        case 11:
            if (animationDone)
                setState(5);
            break;
        case 14:
            if (stunTimer == 0)
                setState(3);
            break;
        case 17:
            // A hold lasts at most 48 frames; after that the held fighter stands free.
            if (stateTime > 48)
                setState(3);
            break;
        default:
            if (stateTime >= param) {
                // The slide from the push stops with the reaction.
                velocity.set(0, 0, 0);
                setState(3);
            }
            break;
        }
    }

    /**
     * A hit: takes the damage of its type, pushes away from the attacker and returns the reaction
     * state (0 for none). A player scores the reward of each hit on an enemy, and the enemy's own
     * reward for the blow that takes its last health.
     */
    protected final int computeHitState(Actor attacker, int push, int hitType, int direction, int reward) {
        // A knocked-out fighter takes no more hits.
        if (knockType == 2)
            return 0;
        // The hit type indexes DAMAGE and HIT_STATES, so it must be 0 to 7. Health floors at 0:
        // 700 damage on 500 health leaves 0.
        health = Math.max(0, health - DAMAGE[hitType]);
        // A hit cuts short a wait, which would otherwise end the reaction at once.
        idleTimer = 0;
        hurtTimer = 6;
        // The stronger the hit, the longer the reaction: hit type 2 lasts 8 frames.
        reactionFrames = 6 + hitType;
        // direction is 1 when the attacker stands to the right. The fighter turns to face the
        // attacker and slides away from it.
        facing = direction ^ 1;
        velocity.set(direction == 0 ? push : -push, 0, 0);
        attacker.onHit();
        // Only a hit by a non-enemy on an enemy scores, and that enemy becomes the one the HUD
        // shows.
        if ((flags & 0x700) != 0 && (attacker.flags & 0x700) == 0) {
            GameUtil.foe = this;
            addScore(reward, 0);
            if (health == 0)
                awardScore();
        }
        // A fighter hit in the air becomes a fall that can be hit again (state 15), with a 3-unit
        // lift, whatever the hit type. The launch and stun below apply only on the ground.
        if (position.z > 0) {
            knockType = 1;
            velocity.z = 12288;
            return 15;
        }
        if (hitType == 7)
            velocity.set(velocity.x * 2, 0, 16384);
        else if (hitType == 3)
            stunTimer = 32;
        return HIT_STATES[hitType];
    }

    /** A landed blow: the combo grows and a spark shows. */
    protected final void handleHit() {
        comboCount++;
        // The spark shows 20 units in front of the attacker and 20 up.
        spawnEffect(20, 0, 20);
        if (this == GameUtil.getPlayer())
            Main.vibrateShort();
    }

    /** Hits every foe the move reaches, in front or all around; true when one was hit. */
    private boolean strike() {
        boolean hit = false;
        Vector foes = foes();
        for (int i = 0; i < foes.size(); i++) {
            Actor a = (Actor) foes.elementAt(i);
            // With attackAround the back is checked too. A foe that overlaps on both sides is
            // still hit only once.
            if (!a.isGone() && a.canBeHit() && (bodyBox.overlaps(a.bodyBox, REACH, facing) || attackAround && bodyBox.overlaps(a.bodyBox, REACH, facing ^ 1))) {
                // A push of 8192 is 2 units a frame. The reward is 100 per attack level, so level
                // 5 gives 500 points.
                a.receiveAttack(this, 8192, attackLevel, a.position.x < position.x ? 1 : 0, attackLevel * 100);
                hit = true;
            }
        }
        return hit;
    }

    /** Once a frame after the fighter's own logic: the attack, the trail, the animation. */
    protected final void updateActor() {
        // The blow is checked from the second animation frame on and lands at most once per move.
        // attackLanded stays set until resetState, and a miss is tried again on the next frame.
        if (attackLevel > 0 && !attackLanded && animFrame > 0)
            attackLanded = strike();
        // stateTime 0 passes the test as well, so a move with a trail leaves one at its start.
        if (trailInterval > 0 && stateTime % trailInterval == 0)
            spawnEffect(0, 0, 0);
        // Depth is kept within the ground band every frame, whatever moved the fighter.
        position.y = Math.max(GameUtil.GROUND_TOP, Math.min(GameUtil.GROUND_BOTTOM, position.y));
        // A fighter stops at the stage's ends and at some way past the view's sides, and a move of
        // its own that runs into one ends.
        int reach = GameScreen.viewWidth + 160 << 12;
        int x = Math.max(Math.max(0, GameUtil.cameraX - reach), Math.min(Math.min(GameUtil.stageLength, GameUtil.cameraX + reach), position.x));
        if (x != position.x) {
            position.x = x;
            if (!isInDamageReaction())
                idleTimer = 1;
        }
        stateTime++;
        // The camera is placed before the end check, which reads the frame just placed.
        refresh();
        if (camera.isAnimationEnd()) {
            animationDone = true;
            // An ended animation starts over from frame 0. animationDone stays true until
            // setAnimation.
            animFrame = 0;
        } else {
            animFrame++;
        }
    }
}
