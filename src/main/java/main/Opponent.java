/*
 * Drives one computer-controlled fighter as a state machine, with all positions and speeds in
 * 12-bit fixed point. setState enters a state once, setting its speeds, targets, facing and
 * animation. updateState runs every frame: it measures the distance to the player, moves the
 * actor, and rolls a number from 0 to 99 against per-level chance tables to choose the next state.
 * The tables are indexed by level, and by a row that is 1 when GameUtil.gameMode is 2. getSpeedX,
 * getSpeedY, getThreshold and getReward all read the current state, so their results depend on
 * which state is set when they are called.
 */
package main;

public final class Opponent extends Actor
{
  /**
   * Per-level tables indexed by level 0 to 2. Speeds use the position scale, so 10240 is 2.5 units
   * per frame.
   */
  private static final int[] startHealth = {5000, 10000, 12500};
  private static final int[] approachSpeedX = {10240, 11468, 12288};
  private static final int[] approachSpeedY = {10240, 11468, 12288};
  private static final int[] evadeSpeedX = {21299, 9011, 9011};
  private static final int[] evadeSpeedY = {9011, 9011, 9011};
  private static final int[] lungeSpeedX = {11468, 11468, 11468};
  private static final int[] lungeSpeedY = {9011, 9011, 9011};
  private static final int[] dashSpeedX = {24576, 24576, 24576};
  private static final int[] dashSpeedY = {9011, 11059, 13107};
  
  /**
   * These are percent chances compared against a roll from random(100). The first index is the
   * mode row and the second is the level.
   */
  private static final int[][] lungeChance = {{15, 30, 40}, {20, 20, 20}};
  private static final int[][] dashChance = {{15, 30, 40}, {15, 30, 40}};
  private static final int[][] chargeChance = {{15, 20, 25}, {15, 20, 25}};
  /**
   * The third index picks the slice. Entry 0 is the combo slice in state 23, and in states 40 and
   * 41 the index state - 40 gives the chance of chaining the next combo hit.
   */
  private static final int[][][] comboChances = {{{35, 20, 5}, {15, 30, 20}, {10, 30, 30}}, {{50, 20, 5}, {50, 30, 20}, {50, 30, 30}}};
  private static final int[][] grabChance = {{20, 30, 50}, {50, 50, 50}};
  private static final int[][] counterChance = {{70, 70, 70}, {70, 70, 70}};
  /**
   * The offset from the player chosen on entering state 26 and added to the player's position
   * every frame of that state.
   */
  private int offsetX;
  private int offsetY;
  private boolean flagged;
  /**
   * Counts passes in one dash run: reset in state 28, raised each time state 30 starts, and
   * checked in state 29 to end the run after three.
   */
  private int dashCount;
  /**
   * Tracks which health-milestone music track has played. It only moves forward, from 0 up to 3.
   */
  private int musicStep;
  /**
   * The boss health of each level.
   */
  private static final int[] bossHealth = {20000, 20000, 20000};
  
  /**
   * Score for a hit, returned by getReward for each attack state, indexed by mode row and level.
   */
  private static final int[][] rewardCombo = {{800, 800, 800}, {800, 800, 800}};
  private static final int[][] rewardComboFinish = {{1500, 1500, 1500}, {1500, 1500, 1500}};
  private static final int[][] rewardLunge = {{1000, 1000, 1000}, {1000, 1000, 1000}};
  private static final int[][] rewardRunningAttack = {{1800, 1800, 1800}, {1800, 1800, 1800}};
  private static final int[][] rewardThrow = {{2300, 2300, 2300}, {2300, 2300, 2300}};

  /**
   * Starts idle with all counters cleared, so level 1 begins at 10000 health. The home position is
   * a fresh MotionState holding the starting point.
   */
  public Opponent(Sprite sprite, int x, int y, int z, int level, int characterId, int extraFlags)
  {
    super(9, x, y, z, level, characterId, extraFlags);
    // Sizes are 12-bit fixed point: 4096 is one unit and 65536 is sixteen.
    flags |= 0x8201;
    camera = new Camera(0, sprite);
    // At 4096 per unit, the body box is 16 by 8 by 32 units.
    bodyBox = new ImageLoader(position, new MotionState(65536, 32768, 131072));
    waitTime = 0;
    actionCounter = 0;
    homePosition = new MotionState(position.x, position.y, position.z);
    comboCount = 0;
    health = startHealth[level];
    maxHealth = health;
    healthGauge = GameUtil.gaugeLength(health);
    musicStep = 0;
  }
  
  /**
   * Swaps the level's start health for bossHealth, which is 20000 at every level, then recomputes
   * the maximum and the gauge length to match.
   */
  public final void resetHealth()
  {
    health = bossHealth[level];
    maxHealth = health;
    healthGauge = GameUtil.gaugeLength(health);
  }

  public final void setState(int newState)
  {
    Actor actor = GameUtil.getPlayer();
    // state is set before the switch so that getSpeedX and getSpeedY, which read state, return the
    // speeds of the new state.
    state = newState;
    resetState();
    flagged = false;
    // Stops horizontal and depth movement but keeps velocity.z.
    velocity.set(0, 0, velocity.z);
    // States 0 to 2 and any state not listed get only the common reset and refresh.
    switch (newState) { case 0:
    case 1:
    case 2:
    default:
      break;
    case 3:
      velocity.set(0, 0, velocity.z);
      deltaX = getSpeedX();
      deltaY = getSpeedY();
      setAnimation(1);
      break;
    case 4:
      setAnimation(0);
      break;
    case 5:
      setDamageAnimation(15);
      break;
    case 7:
      Actor.prepareStun(this);
      setAnimation(0);
      break;
    case 8:
      Actor.prepareKnockBack(this);
      setAnimation(0);
      break;
    case 9:
      Actor.prepareKnockDown(this);
      setAnimation(0);
      break;
    case 10:
      Actor.prepareDown(this);
      setAnimation(0);
      break;
    case 11:
      Actor.prepareGetUp(this);
      setAnimation(0);
      break;
    case 12:
      setDamageAnimation(7);
      break;
    case 13:
      setDamageAnimation(8);
      break;
    case 14:
      // Holds the stun for 32 frames.
      stunTimer = 32;
      setDamageAnimation(13);
      break;
    case 15:
      // knockType 2 is the knockout mark set by checkKnockout, and it plays animation 9 instead of
      // damage animation 5. Both branches refresh and return themselves.
      if (knockType == 2)
      {
        beginKnockout();
        setAnimation(9);
        refresh();
        return;
      }
      setDamageAnimation(5);
      refresh();
      return;
    case 16:
      setDamageAnimation(16);
      break;
    case 17:
      setDamageAnimation(11);
      break;
    case 18:
      beginLaunch();
      setAnimation(10);
      break;
    case 19:
      setDamageAnimation(12);
      break;
    case 20:
      setDamageAnimation(6);
      break;
    case 22:
      setDamageAnimation(21);
      break;
    case 23:
      // Adds a random wait to 15 frames. State 23 makes its choice once stateTime passes this
      // value.
      waitTime = (0xF + GameUtil.random(15));
      setAnimation(1);
      break;
    case 24:
      facing = directionTo(actor);
      deltaX = getSpeedX();
      deltaY = getSpeedY();
      // Random vertical offset above or below the player
      int offset = 5 + GameUtil.random(45) << 12;
      int sign = GameUtil.random(2) == 0 ? 1 : -1;
      target.y = (actor.position.y + offset * sign);
      alignToTarget();
      setAnimation(0);
      break;
    case 25:
      deltaX = getSpeedX();
      deltaY = getSpeedY();
      // Targets a point 30 units (122880) from the player, on the opposite side from the
      // opponent's current depth.
      target.y = (actor.position.y + 122880 * (this.position.y < actor.position.y ? -1 : 1));
      alignToTarget();
      setAnimation(0);
      break;
    case 26:
      // Sets a point 50 units to one side of the player. By the same precedence, offsetY is (25 -
      // random(50)) << 12, so a draw of 40 gives -15 units.
      offsetX = 204800 * (directionTo(actor) == 0 ? -1 : 1);
      offsetY = 25 - GameUtil.random(50) << 12;
      setAnimation(0);
      break;
    case 27:
      target.x = actor.position.x + 245760 * (directionTo(actor) == 0 ? -1 : 1);
      target.y = GameUtil.random(2) == 0 ? actor.position.y + 20480 : actor.position.y - 20480;
      // Facing only updates when the low two bits of actionCounter are zero.
      if ((actionCounter & 3) == 0)
        facing = directionTo(actor);
      deltaX = getSpeedX();
      deltaY = getSpeedY();
      setAnimation(0);
      break;
    case 28:
      dashCount = 0;
      if (directionTo(actor) == 0) {
        facing = 1;
        // The target lies 150 units (614400) beyond the player, so the dash runs through the
        // player's position.
        target.x = actor.position.x - 614400;
        deltaX = -getSpeedX();
      } else {
        facing = 0;
        target.x = actor.position.x + 614400;
        deltaX = getSpeedX();
      }
      target.y = actor.position.y;
      // The vertical step is picked so that the vertical gap closes over the same number of frames
      // as the horizontal one. Frames are dx / deltaX, and deltaY is dy divided by that. The long
      // maths with << 12 keeps precision and avoids overflow. A horizontal distance smaller than
      // one step counts as one frame.
      deltaY = ((int)(((long)actor.position.y - position.y << 12) / Math.max(1, Math.abs(((long)actor.position.x - position.x << 12) / deltaX))));
      // Example: dy is 20 units (81920), dx is 100 units and deltaX is 24576. That makes 16.67
      // frames, or 68266 in fixed point, so deltaY = (81920 << 12) / 68266 = 4915. This stays
      // under the dash Y speed of 9011; any larger value is clamped to getSpeedY with its sign
      // kept.
      if (getSpeedY() < Math.abs(deltaY))
        deltaY = getSpeedY() * (deltaY < 0 ? -1 : 1);
      setAnimation(19);
      break;
    case 29:
      facing = directionTo(actor);
      // The dash step becomes velocity, and the step becomes minus one tenth of it. updateState
      // adds the step every frame, so a velocity of 24576 falls by 2457 per frame to near zero
      // over the 10 frames the state lasts.
      velocity.x = deltaX;
      deltaX =  -deltaX / 10;
      velocity.y = deltaY;
      deltaY =  -deltaY / 10;
      effectAnimation = 6;
      setAnimation(3);
      break;
    case 30:
      // Each entry to this state is one pass toward the player. deltaX takes its sign from the new
      // facing.
      dashCount += 1;
      facing = directionTo(actor);
      deltaX = getSpeedX() * (facing == 0 ? 1 : -1);
      target.y = actor.position.y;
      deltaY = ((int)(((long)actor.position.y - position.y << 12) / Math.max(1, Math.abs(((long)actor.position.x - position.x << 12) / deltaX))));
      if (getSpeedY() < Math.abs(deltaY))
        deltaY = getSpeedY() * (deltaY < 0 ? -1 : 1);
      setAnimation(19);
      break;
    case 31:
      deltaX = getSpeedX() * (directionTo(actor) == 0 ? 1 : -1);
      setAnimation(19);
      break;
    case 32:
      effectAnimation = 23;
      setAnimation(2);
      break;
    case 33:
      if (directionTo(actor) == 0) {
        facing = 0;
        target.x = actor.position.x + 204800;
      } else {
        facing = 1;
        target.x = actor.position.x - 204800;
      }
      deltaX = getSpeedX();
      target.y = actor.position.y;
      deltaY = getSpeedY();
      setAnimation(19);
      break;
    case 34:
      facing = directionTo(actor);
      velocity.x = deltaX;
      deltaX =  -deltaX / 10;
      velocity.y = deltaY;
      deltaY =  -deltaY / 10;
      effectAnimation = 6;
      setAnimation(3);
      break;
    case 35:
      deltaX = getSpeedX();
      deltaY = getSpeedY();
      setAnimation(0);
      break;
    case 36:
      deltaX = getSpeedX();
      deltaY = getSpeedY();
      setAnimation(0);
      break;
    case 37:
      facing = directionTo(actor);
      // Attack states set attackLevel: 2 for the lunge and the running attacks, 1 for the first
      // two combo hits, 2 for the finisher.
      attackLevel = 2;
      setAnimation(2);
      break;
    case 38:
      facing = directionTo(actor);
      attackLevel = 2;
      setAnimation(20);
      break;
    case 39:
      attackLevel = 2;
      setAnimation(20);
      break;
    case 40:
    case 41:
      attackLevel = 1;
      setAnimation(4);
      break;
    case 42:
      attackLevel = 2;
      setAnimation(3);
      break;
    case 43:
      // With nothing held, the state falls back to 3. That nested call refreshes, and the refresh
      // after the switch runs too.
      if (grabbed == null) {
        setState(3);
        break;
      }
      startGrab(true, 122880);
      setAnimation(17);
      break;
    case 44:
      // The throw lands as soon as the state starts, with hit type 7. getReward already sees state
      // 44 here, so it returns the throw reward.
      grabbed.receiveAttack(this, pushX, 7, facing, getReward());
      attackLevel = 6;
      setAnimation(18);
      break; }
    refresh();
  }

  /**
   * Runs one frame in this order: measure the distances to the player, run physics unless
   * grabbing, run the common update, then run either the damage handler or the AI switch. After
   * that come updateActor, the music check and refresh.
   */
  public final void updateState()
  {
    Actor actor = GameUtil.getPlayer();
    int distX = 0;
    int distY = 0;
    if (actor == null) {
      // With no player, idleTimer stays at 10. Unless a damage reaction is playing, the check
      // below then keeps the opponent in state 3.
      if (!isInDamageReaction())
        idleTimer = 10;
    } else {
      distX = distanceX(actor);
      distY = distanceY(actor);
    }
    touched = false;
    // Grab states skip updatePhysics. If the held actor is gone, the opponent drops to state 3 and
    // waits 4 frames.
    if (43 <= state && state <= 44) {
      if (grabbed == null) {
        setState(3);
        idleTimer = 4;
      }
    } else {
      updatePhysics();
    }if (state != 3 && idleTimer > 0)
      setState(3);
    Actor.updateCommon(this);
    // The range starts above 5, so state 5 goes to the AI switch below, where it can counter.
    if (5 < state && state <= 22)
    {
      updateDamageState(state, reactionFrames);
    } else {
      // One roll serves the whole frame, and every branch below tests this same value.
      int roll = GameUtil.random(100);
      switch (state)
      {
      default:
        break;
      case 0:
        setState(3);
        pushX = 0;
        pushY = 0;
        if (idleTimer > 0)
          idleTimer -= 1;
        else if (actor != null)
          setState(24);
        else
          idleTimer = 10;
        break;
      case 3:
        pushX = 0;
        pushY = 0;
        if (idleTimer > 0)
          idleTimer -= 1;
        else if (actor != null)
          setState(24);
        else
          idleTimer = 10;
        break;
      case 4:
        pushX = 0;
        pushY = 0;
        break;
      case 5:
        if (animationDone)
        {
          // Counters with a lunge when the player is over 80 units away horizontally and over 15
          // in depth, at counterChance, which is 70 percent.
          if (327680 < distX && 61440 < distY && getThreshold(0) > roll)
            setState(37);
          else
            setState(3);
        }
        break;
      case 23:
        // The thresholds here are running sums that split the range 0 to 99 into slices. At level
        // 0 in row 0 they are 35, 55 and 70: rolls 0 to 34 pick the combo approach, 35 to 54 the
        // grab approach, 55 to 69 the dash, and higher rolls fall to the distance checks.
        if (waitTime < stateTime)
          if (getThreshold(0) > roll)
            setState(35);
          else if (getThreshold(1) > roll)
            setState(36);
          else if (getThreshold(2) > roll)
            setState(28);
          else if (163840 > distX && 20480 <= distY && distX <= 204800)
            setState(26);
          else
            setState(24);
        break;
      // States 24 and onward read actor without a null check and depend on a player being
      // present.
      case 24:
        // Aims 40 units (163840) beside the player. The lunge and charge chances are not summed;
        // each is compared with the same roll on its own.
        target.x = (actor.position.x + 163840 * (directionTo(actor) == 0 ? -1 : 1));
        Actor.moveTowardTarget(this);
        if (327680 > distX && 40960 > distY && getThreshold(0) > roll)
        {
          setState(37);
        } else {
          // Charges when the player is over 110 units (450560) away horizontally and within 10 in
          // depth. Otherwise the opponent sidesteps when close, or rethinks in state 23 every 24
          // frames.
          if ((450560 < distX) && (40960 >= distY) && (getThreshold(1) > roll)) {
            setState(31);
          } else {
            if ((163840 > distX) && (20480 <= distY) && (distX <= 204800)) {
              setState(26);
            } else {
              if (stateTime % 24 == 0)
                setState(23);
            }
          }
        }
        break;
      case 26:
        target.x = (actor.position.x + offsetX);
        target.y = (actor.position.y + offsetY);
        Actor.moveTowardTarget(this);
        if (32 < stateTime)
          setState(23);
        break;
      case 27:
        Actor.moveTowardTarget(this);
        if (32 < stateTime) {
          setState(23);
        } else if (reachedTarget(0, 0)) {
          // idleTimer is set to the frames left of the 32. On the next frame the idleTimer check
          // moves the opponent to state 3, where those frames count down.
          idleTimer = (32 - stateTime);
        }
        break;
      case 28:
      case 33:
        position.x = (position.x + deltaX);
        position.y = (position.y + deltaY);
        // Reaching the target moves state 28 to 29 and state 33 to 34.
        if (reachedTarget(40960, 409600))
          setState(++state);
        trailInterval = 3;
        break;
      case 29:
      case 34:
        velocity.x = (velocity.x + deltaX);
        velocity.y = (velocity.y + deltaY);
        spawnEffect(0, 0, 0);
        effectAnimation = 6;
        if (10 < stateTime)
          setState(state == 29 ? 3 > dashCount ? 30 : 32 : 37);
        trailInterval = 2;
        break;
      case 30:
        position.x = (position.x + deltaX);
        position.y = (position.y + deltaY);
        // Attacks when facing the player within 70 units (286720) and 10 in depth. If the player
        // is behind and over 50 units away, the opponent brakes and turns.
        if (facing == directionTo(actor) && 286720 > distX && 40960 > distY)
          setState(38);
        else if (facing != directionTo(actor) && 204800 < distX)
          setState(29);
        else
          trailInterval = 7;
        break;
      case 31:
        position.x = (position.x + deltaX);
        spawnEffect(0, 0, 0);
        // The charge moves only along x and hits within 70 units horizontally and 10 in depth.
        if (286720 > distX && 40960 > distY)
          setState(39);
        else
          trailInterval = 7;
        break;
      case 32:
        effectAnimation = 23;
        if (30 < stateTime)
          setState(3);
        break;
      case 35:
        if (directionTo(actor) == 0)
          target.x = (actor.position.x - 204800);
        else
          target.x = (actor.position.x + 204800);
        target.y = actor.position.y;
        Actor.moveTowardTarget(this);
        if (reachedTarget(20480, 40960))
          setState(40);
        else
          trailInterval = 7;
        break;
      case 36:
        if (directionTo(actor) == 0)
          target.x = (actor.position.x - 122880);
        else
          target.x = (actor.position.x + 122880);
        target.y = actor.position.y;
        Actor.moveTowardTarget(this);
        // On arrival, a found victim is stored before entering state 43, because setState(43)
        // needs grabbed. With no victim, the opponent idles for 10 frames.
        if (reachedTarget(4096, 20480))
        {
          Actor victim = findGrabTarget(131072, 20480);
          if (victim != null) {
            grabbed = victim;
            setState(43);
          } else {
            idleTimer = 10;
            setState(3);
          }
        }
        else {
          trailInterval = 7;
        }
        break;
      case 37:
        // The lunge runs on a timeline. At frame 7 it bursts toward the player at the lunge speed.
        // At frame 15 it stops and shakes the screen, and after that it spawns three effects each
        // frame until the animation ends.
        if (7 == stateTime)
          if (position.x < actor.position.x)
            velocity.x = getSpeedX();
          else
            velocity.x = (-getSpeedX());
        if (15 == stateTime) {
          velocity.x = 0;
          GameUtil.shakeScreen();
        }
        if (15 < stateTime)
        {
          spawnEffect(5 - GameUtil.random(10), 0, 0);
          spawnEffect(25 - GameUtil.random(10), 0, 0);
          spawnEffect(-15 - GameUtil.random(10), 0, 0);
        }
        if (animationDone)
          setState(3);
        break;
      case 38:
        if (animationDone)
          setState(3);
        break;
      case 39:
        if (animationDone)
          setState(3);
        break;
      case 40:
      case 41:
        // Chains 40 to 41 and 41 to 42 on the combo chances at index state - 40. At level 0 in row
        // 0 these are 35 and then 20 percent.
        if (animationDone)
          if (getThreshold(0) > roll)
            setState(++state);
          else
            setState(3);
        break;
      case 42:
        if (animationDone)
          setState(3);
        break;
      case 43:
        holdGrab(true, 122880);
        // After 8 held frames, the grabbed actor gets 16 frames of hurtTimer and the throw starts.
        if (stateTime > 8) {
          grabbed.hurtTimer = 16;
          setState(44);
        }
        break;
      case 44:
        if (animationDone) {
          setState(3);
        }
      }
    }
    super.updateActor();
    // Health milestones switch the track once each
    if ((flags & 0x400) > 0)
    {
      // Stage 7 always plays track 2. After resetHealth sets 20000, step 1 fires on the frame
      // after step 0.
      boolean finalStage = GameUtil.stage == 7;
      if (musicStep == 0)
      {
        GameUtil.playTrack(finalStage ? 2 : 4);
        musicStep += 1;
      } else if (musicStep == 1) {
        if (health <= 20000)
        {
          GameUtil.playTrack(finalStage ? 2 : 3);
          musicStep += 1;
        }
      } else if (musicStep == 2 && health <= 10000) {
        GameUtil.playTrack(finalStage ? 2 : 7);
        musicStep += 1;
      }
    }
    refresh();
  }

  private int getReward()
  {
    // In mode 2 every listed reward gets 100 more, so a level 1 lunge pays 1100. States not listed
    // pay 1000.
    int row = 2 == GameUtil.gameMode ? 1 : 0;
    switch (state)
    {
    case 37:
      return rewardLunge[row][level] + (2 != GameUtil.gameMode ? 0 : 100);
    case 38:
    case 39:
      return rewardRunningAttack[row][level] + (2 != GameUtil.gameMode ? 0 : 100);
    case 40:
    case 41:
      return rewardCombo[row][level] + (2 != GameUtil.gameMode ? 0 : 100);
    case 42:
      return rewardComboFinish[row][level] + (2 != GameUtil.gameMode ? 0 : 100);
    case 44:
      return rewardThrow[row][level] + (2 != GameUtil.gameMode ? 0 : 100);
    }
    return 1000;
  }

  public final void awardScore()
  {
    addScore(getReward(), 0);
  }

  public final void receiveAttack(Actor attacker, int push, int hitType, int direction, int reward)
  {
    // Only a positive result changes state.
    int hitState = computeHitState(attacker, push, hitType, direction, reward);
    if (hitState > 0)
      setState(hitState);
  }

  public final void checkKnockout()
  {
    if (isKnockedDown())
    {
      // Sets the knockout mark before setState(15) so that the knockout branch runs.
      knockType = 2;
      setState(15);
    }
  }

  public final void prepare() {
    // While drawing is disabled, the camera is not queued for rendering.
    if (GameUtil.isDrawingDisabled())
      return;
    Renderer.add(camera);
  }

  public final void onHit() {
    handleHit();
  }

  /**
   * The listed idle, movement and downed states return true. State 15 returns true only when
   * knockType is 1, and otherwise falls through to false along with the attack, dash and damage
   * states and any state not listed.
   */
  public final boolean canBeHit() {
    if ((hurtTimer > 0) || (invulnerable))
      return false;
    switch (state)
    {
    case 3:
    case 4:
    case 9:
    case 10:
    case 11:
    case 22:
    case 23:
    case 24:
    case 26:
    case 27:
    case 32:
    case 35:
    case 36:
      break;
    case 15:
      if (knockType == 1)
      {
        break;
      }
    case 5:
    case 6:
    case 7:
    case 8:
    case 12:
    case 13:
    case 14:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 25:
    case 28:
    case 29:
    case 30:
    case 31:
    case 33:
    case 34:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    default:
      return false;
    }
    return true;
  }

  private int getSpeedX()
  {
    // States with no entry get speed 0.
    int speed = 0;
    switch (state)
    {
    case 28:
    case 30:
    case 31:
      speed = dashSpeedX[level];
      break;
    case 24:
    case 27:
    case 35:
    case 36:
      speed = approachSpeedX[level];
      break;
    case 25:
      speed = evadeSpeedX[level];
      break;
    case 33:
    case 37:
      speed = lungeSpeedX[level];
    }

    // 4096 is the fixed-point scale of 1.0
    if (4096 != GameUtil.speedScale) {
      // The long multiply avoids overflow before the shift. A speedScale of 2048 halves a dash
      // speed of 24576 to 12288.
      speed = (int)((long)speed * GameUtil.speedScale >> 12);
    }
        return speed;
  }

  private int getSpeedY()
  {
    // States 31 and 37 have no entry here, so their Y speed is 0.
    int speed = 0;
    switch (state)
    {
    case 24:
    case 27:
    case 35:
    case 36:
      speed = approachSpeedY[level];
      break;
    case 28:
    case 30:
      speed = dashSpeedY[level];
      break;
    case 25:
      speed = evadeSpeedY[level];
      break;
    case 33:
      speed = lungeSpeedY[level];
    }

    if (4096 != GameUtil.speedScale) {
      speed = (int)((long)speed * GameUtil.speedScale >> 12);
    }
    return speed;
  }

  private int getThreshold(int index)
  {
    // An unlisted state or index returns 0, and since the roll is never below 0, that branch is
    // never taken.
    int chance = 0;
    int row = 2 == GameUtil.gameMode ? 1 : 0;
    switch (state)
    {
    case 24:
      switch (index) {
      case 0:
        chance = lungeChance[row][level];
        break;
      case 1:
        chance = chargeChance[row][level]; }
      break;
    case 23:
      switch (index)
      {
      case 0:
        chance = comboChances[row][level][0];
        break;
      case 1:
        chance = comboChances[row][level][0] + grabChance[row][level];
        break;
      case 2:
        chance = comboChances[row][level][0] + grabChance[row][level] + dashChance[row][level];
      }

      break;
    case 5:
      chance = counterChance[row][level];
      break;
    case 40:
    case 41:
      chance = comboChances[row][level][(state - 40)];
    }

    return chance;
  }
}
