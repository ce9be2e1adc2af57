/*
 * Plays a scripted sequence of animated sprites in up to six slots. Each update() call advances it
 * by one tick, and render() draws it. A static table holds ten groups of entries. Phase 0 sets up
 * the stage and music. Phase 1 handles one group at a time: it loads the group, drops the sprites
 * in, slides their labels in, plays their frame sequences, slides everything out, frees the slots
 * and moves to the next group. Phases 2 to 4 run a countdown and then hand over to screen state 6.
 * Per-slot settings live in parallel arrays, and entry i of the group selected by levelIndex
 * always feeds slot i.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelPlayer {

	private static Sprite[] sprites = new Sprite[6];

	private static Image[][] images = new Image[6][];

	/**
	 * A slot counts as loaded while its animator is non-null; releaseSlot clears it, and most
	 * loops skip slots without one.
	 */
	private static Camera[] animators = new Camera[6];

	/**
	 * Position and height in 12-bit fixed point; created on first use and not cleared by
	 * releaseSlot, so loading a group rewrites every field.
	 */
	private static MotionState[] states = new MotionState[6];

	/**
	 * Animation id currently given to the animator, taken from the entry's sequence at frameIndex.
	 */
	private static int[] frames = new int[6];

	/**
	 * Ticks spent in the current animation; set back to 0 when the animator reports the animation
	 * has ended.
	 */
	private static int[] frameTicks = new int[6];

	/**
	 * Entry id, kept for the label icon drawn in render.
	 */
	private static int[] tileIds = new int[6];

	/**
	 * Image variant from entry field 5, also passed to the label icon.
	 */
	private static int[] types = new int[6];

	/**
	 * Direction 0 sends the sprite right on exit and brings the label in from, and takes it out
	 * to, the left; any other value reverses both.
	 */
	private static int[] directions = new int[6];

	/**
	 * Position within the entry's sequence, from 0 to frameCount - 1.
	 */
	private static int[] frameIndex = new int[6];

	/**
	 * Sequence length, equal to the entry length minus headerLength.
	 */
	private static int[] frameCount = new int[6];

	/**
	 * Set when playback starts in sub-step 4; the sequence only advances while this is true.
	 */
	private static boolean[] moving = new boolean[6];

	/**
	 * Tick count on the last sequence entry at which the slot is marked finished.
	 */
	private static int[] stopFrame = new int[6];

	/**
	 * Label x in pixels; offsets[0] also switches the drawing of every label on or off in render.
	 */
	private static int[] offsets = new int[6];

	/**
	 * Label resting position from entry fields 3 and 4.
	 */
	private static int[] baseX = new int[6];

	private static int[] baseY = new int[6];

	private static boolean[] finished = new boolean[6];

	/**
	 * Nonzero mirrors the sprite; it is sent to the animator as 65536.
	 */
	private static int[] flips = new int[6];

	/**
	 * Top-level state from 0 to 4, switched in update.
	 */
	private static int phase;

	/**
	 * Ticks left in phase 3.
	 */
	private static int countdown;

	private static int spare = 0;

	/**
	 * The constant 1, used in the table and for startStage.
	 */
	private static int one = 1;

	/**
	 * Starting height in pixels.
	 */
	private static int dropHeight = 150;

	/**
	 * Index where an entry's animation sequence begins.
	 */
	private static int headerLength = 10;

	private static int[][][] levelData;

	private static int levelIndex;

	/**
	 * Increases once at the end of every update; every step timer measures against it.
	 */
	private static int tick;

	/**
	 * Current step of phase 1, from 0 to 9.
	 */
	private static int subStep;

	/**
	 * Tick at which the current sub-step began.
	 */
	private static int stepStart;

	/**
	 * Counts phase 1 updates, so skipping is allowed only after 32 of them.
	 */
	private static int frameCounter;

	// Values of -999 leave the corresponding setting unchanged.
	private static void setSpriteState(int slot, int x, int y, int z, int frame, int ticks) {
		// Slots without an animator are ignored, so no state is ever created for them.
		if (animators[slot] == null)
			return;
		if (states[slot] == null)
			states[slot] = new MotionState();
		if (x != -999)
			states[slot].x = x;
		if (y != -999)
			states[slot].y = y;
		if (z != -999)
			states[slot].z = z;
		if (frame != -999)
			frames[slot] = frame;
		if (ticks != -999)
			frameTicks[slot] = ticks;
	}

	// Each entry: id, x, y, label x, label y, image variant, (unused), direction, flip,
	// stop tick, then the animation sequence starting at headerLength.
	static {
				// Ten groups, played in array order; each holds one to three entries, which fits
				// the six slots.
				int[][][] levels = new int[10][][];

				int[][] level1 = new int[2][];
				// Fourteen values give a four-entry sequence of 1, 2, 2, 10; the last value, 10,
				// is also the animation the slot is placed on when loaded.
				int[] part2 = new int[14];
				part2[0] = 1;
				part2[1] = 180;
				part2[2] = 178;
				part2[3] = 60;
				part2[4] = 184;
				part2[5] = 0;
				part2[6] = 32;
				part2[7] = one;
				part2[8] = one;
				// A stop tick of -1 is out of range, so it is clamped to the last frame of the
				// animation when the slot is loaded.
				part2[9] = -1;
				part2[10] = 1;
				part2[11] = 2;
				part2[12] = 2;
				part2[13] = 10;
				level1[0] = part2;
				int[] part3 = new int[14];
				part3[0] = 3;
				part3[1] = 280;
				part3[2] = 178;
				part3[3] = 185;
				part3[4] = 184;
				part3[5] = 0;
				part3[6] = 14;
				part3[7] = 0;
				part3[8] = 0;
				part3[9] = 7;
				part3[10] = 1;
				part3[11] = 2;
				part3[12] = 2;
				part3[13] = 4;
				level1[1] = part3;
				levels[0] = level1;

				int[][] level4 = new int[3][];
				int[] part5 = new int[13];
				part5[0] = 4;
				part5[1] = 244;
				part5[2] = 162;
				part5[3] = 136;
				part5[4] = 74;
				part5[5] = 0;
				part5[6] = 26;
				part5[7] = one;
				part5[8] = one;
				part5[9] = -1;
				part5[10] = 0;
				part5[11] = 4;
				part5[12] = 4;
				level4[0] = part5;
				level4[1] = new int[] { 4, 293, 185, 186, 178, one, 26, 0, one, -1, 1, 6, 6 };
				level4[2] = new int[] { 4, 178, 197, 49, 159, 2, 26, one, 0, -1, 3, 8, 8 };
				levels[1] = level4;

				int[][] level6 = new int[3][];
				int[] part7 = new int[13];
				// Entries with id 5 flip their mirroring on every sequence advance.
				part7[0] = 5;
				part7[1] = 239;
				part7[2] = 178;
				part7[3] = 132;
				part7[4] = 173;
				part7[5] = 0;
				part7[6] = 17;
				part7[7] = one;
				part7[8] = one;
				part7[9] = 15;
				part7[10] = 0;
				part7[11] = 2;
				part7[12] = 2;
				level6[0] = part7;
				int[] part8 = new int[13];
				part8[0] = 5;
				part8[1] = 317;
				part8[2] = 177;
				part8[3] = 220;
				part8[4] = 96;
				part8[5] = one;
				part8[6] = 17;
				part8[7] = 0;
				part8[8] = 0;
				part8[9] = 15;
				part8[10] = 0;
				part8[11] = 2;
				part8[12] = 2;
				level6[1] = part8;
				int[] part9 = new int[13];
				part9[0] = 5;
				part9[1] = 171;
				part9[2] = 185;
				part9[3] = 44;
				part9[4] = 96;
				part9[5] = 2;
				part9[6] = 17;
				part9[7] = 0;
				part9[8] = 0;
				part9[9] = 15;
				part9[10] = 0;
				part9[11] = 2;
				part9[12] = 2;
				level6[2] = part9;
				levels[2] = level6;

				int[][] level10 = new int[3][];
				int[] part11 = new int[13];
				part11[0] = 7;
				part11[1] = 158;
				part11[2] = 197;
				part11[3] = 96;
				part11[4] = 172;
				part11[5] = 0;
				part11[6] = 16;
				part11[7] = 0;
				part11[8] = 0;
				part11[9] = -1;
				part11[10] = 0;
				part11[11] = 1;
				part11[12] = 1;
				level10[0] = part11;
				int[] part12 = new int[13];
				part12[0] = 7;
				part12[1] = 290;
				part12[2] = 157;
				part12[3] = 218;
				part12[4] = 75;
				part12[5] = one;
				part12[6] = 16;
				part12[7] = 0;
				part12[8] = 0;
				part12[9] = 4;
				part12[10] = 0;
				part12[11] = 1;
				part12[12] = 1;
				level10[1] = part12;
				int[] part13 = new int[13];
				part13[0] = 7;
				part13[1] = 243;
				part13[2] = 157;
				part13[3] = 92;
				part13[4] = 83;
				part13[5] = 2;
				part13[6] = 16;
				part13[7] = one;
				part13[8] = one;
				part13[9] = 4;
				part13[10] = 0;
				part13[11] = 1;
				part13[12] = 1;
				level10[2] = part13;
				levels[3] = level10;

				int[][] level14 = new int[3][];
				int[] part15 = new int[13];
				part15[0] = 6;
				part15[1] = 325;
				part15[2] = 202;
				part15[3] = 211;
				part15[4] = 140;
				part15[5] = 0;
				part15[6] = 19;
				part15[7] = 0;
				part15[8] = one;
				part15[9] = 4;
				part15[10] = 0;
				part15[11] = 4;
				part15[12] = 17;
				level14[0] = part15;
				int[] part16 = new int[12];
				part16[0] = 6;
				part16[1] = 217;
				part16[2] = 190;
				part16[3] = 116;
				part16[4] = 89;
				part16[5] = one;
				part16[6] = 19;
				part16[7] = one;
				part16[8] = 0;
				part16[9] = 12;
				part16[10] = 0;
				part16[11] = 3;
				level14[1] = part16;
				int[] part17 = new int[12];
				part17[0] = 6;
				part17[1] = 141;
				part17[2] = 183;
				part17[3] = 43;
				part17[4] = 109;
				part17[5] = 2;
				part17[6] = 19;
				part17[7] = one;
				part17[8] = 0;
				part17[9] = 11;
				part17[10] = 0;
				part17[11] = 2;
				level14[2] = part17;
				levels[4] = level14;

				int[][] level18 = new int[3][];
				int[] part19 = new int[14];
				part19[0] = 8;
				part19[1] = 148;
				part19[2] = 162;
				part19[3] = 59;
				part19[4] = 86;
				part19[5] = 0;
				part19[6] = 18;
				part19[7] = one;
				part19[8] = 0;
				part19[9] = -1;
				part19[10] = 0;
				part19[11] = 3;
				part19[12] = 3;
				part19[13] = 3;
				level18[0] = part19;
				int[] part20 = new int[14];
				part20[0] = 8;
				part20[1] = 251;
				part20[2] = 199;
				part20[3] = 103;
				part20[4] = 133;
				part20[5] = one;
				part20[6] = 18;
				part20[7] = 0;
				part20[8] = one;
				part20[9] = -1;
				part20[10] = 0;
				part20[11] = 3;
				part20[12] = 3;
				part20[13] = 3;
				level18[1] = part20;
				int[] part21 = new int[14];
				part21[0] = 8;
				part21[1] = 334;
				part21[2] = 165;
				part21[3] = 221;
				part21[4] = 90;
				part21[5] = 2;
				part21[6] = 18;
				part21[7] = 0;
				part21[8] = one;
				part21[9] = -1;
				part21[10] = 0;
				part21[11] = 3;
				part21[12] = 3;
				part21[13] = 3;
				level18[2] = part21;
				levels[5] = level18;

				int[][] level22 = new int[3][];
				int[] part23 = new int[12];
				part23[0] = 9;
				part23[1] = 233;
				part23[2] = 190;
				part23[3] = 125;
				part23[4] = 100;
				part23[5] = 0;
				part23[6] = 22;
				part23[7] = one;
				part23[8] = 0;
				part23[9] = 13;
				part23[10] = 0;
				part23[11] = 2;
				level22[0] = part23;
				int[] part24 = new int[13];
				part24[0] = 9;
				part24[1] = 302;
				part24[2] = 196;
				part24[3] = 218;
				part24[4] = 125;
				part24[5] = one;
				part24[6] = 22;
				part24[7] = 0;
				part24[8] = one;
				part24[9] = 3;
				part24[10] = 0;
				part24[11] = 4;
				part24[12] = 4;
				level22[1] = part24;
				int[] part25 = new int[12];
				part25[0] = 9;
				part25[1] = 158;
				part25[2] = 196;
				part25[3] = 45;
				part25[4] = 114;
				part25[5] = 2;
				part25[6] = 22;
				part25[7] = one;
				part25[8] = 0;
				part25[9] = 10;
				part25[10] = 0;
				part25[11] = 3;
				level22[2] = part25;
				levels[6] = level22;

				int[][] level26 = new int[3][];
				int[] part27 = new int[12];
				part27[0] = 10;
				part27[1] = 230;
				part27[2] = 153;
				part27[3] = 164;
				part27[4] = 70;
				part27[5] = 0;
				part27[6] = 18;
				part27[7] = 0;
				part27[8] = 0;
				part27[9] = -1;
				part27[10] = 0;
				part27[11] = 15;
				level26[0] = part27;
				int[] part28 = new int[12];
				part28[0] = 11;
				part28[1] = 299;
				part28[2] = 178;
				part28[3] = 221;
				part28[4] = 159;
				part28[5] = 0;
				part28[6] = 14;
				part28[7] = 0;
				part28[8] = one;
				part28[9] = 18;
				part28[10] = 0;
				part28[11] = 2;
				level26[1] = part28;
				int[] part29 = new int[12];
				part29[0] = 12;
				part29[1] = 180;
				part29[2] = 193;
				part29[3] = 73;
				part29[4] = 121;
				part29[5] = 0;
				part29[6] = 20;
				part29[7] = one;
				part29[8] = 0;
				part29[9] = -1;
				part29[10] = 0;
				part29[11] = 5;
				level26[2] = part29;
				levels[7] = level26;

				int[][] level30 = new int[1][];
				int[] part31 = new int[12];
				part31[0] = 15;
				part31[1] = 240;
				part31[2] = 192;
				part31[3] = 153;
				part31[4] = 180;
				part31[5] = 0;
				part31[6] = 19;
				part31[7] = 0;
				part31[8] = 0;
				part31[9] = -1;
				part31[10] = 0;
				part31[11] = 5;
				level30[0] = part31;
				levels[8] = level30;

				// Last group: sub-step 5 ends it by the running tick, not by finished slots.
				int[][] level32 = new int[1][];
				int[] part33 = new int[27];
				// Id 17 flips its mirroring whenever frameIndex reaches a multiple of 4; this
				// entry has a seventeen-entry sequence.
				part33[0] = 17;
				part33[1] = 230;
				part33[2] = 190;
				part33[3] = 139;
				part33[4] = 84;
				part33[5] = 0;
				part33[6] = 28;
				part33[7] = one;
				part33[8] = 0;
				// 99 keeps the stop tick unclamped.
				part33[9] = 99;
				part33[10] = 3;
				part33[11] = 7;
				part33[12] = 7;
				part33[13] = 7;
				part33[14] = 7;
				part33[15] = 7;
				part33[16] = 7;
				part33[17] = 7;
				part33[18] = 7;
				part33[19] = 7;
				part33[20] = 7;
				part33[21] = 7;
				part33[22] = 7;
				part33[23] = 7;
				part33[24] = 7;
				part33[25] = 7;
				part33[26] = 8;
				level32[0] = part33;
				levels[9] = level32;
		levelData = levels;
	}

	/**
	 * Returns to phase 0 and frees all six slots; countdown, states and the per-slot arrays are
	 * rewritten before they are next read.
	 */
	public static void reset() {
		LevelPlayer.phase = 0;
		LevelPlayer.tick = 0;
		LevelPlayer.levelIndex = 0;
		LevelPlayer.subStep = 0;
		LevelPlayer.stepStart = 0;
		LevelPlayer.frameCounter = 0;
		for (int i = 0; i < 6; i++)
			releaseSlot(i);
	}

	/**
	 * Frees the image, then the sprite, then drops the animator; each part is checked for null, so
	 * an empty or half-loaded slot can be released.
	 */
	private static void releaseSlot(int slot) {
		if (images[slot] != null) {
			ImageLoader.release(images[slot]);
			images[slot] = null;
		}
		if (sprites[slot] != null) {
			sprites[slot].dispose();
			sprites[slot] = null;
		}
		if (animators[slot] != null)
			animators[slot] = null;
	}

	public static void update() {
		switch (LevelPlayer.phase) {
		// One-time setup; the phase moves to 1 on this same call, so playback starts on the next
		// tick.
		case 0:
			GameScreen.renderFrame();
			GameUtil.startStage(one, 0, false, 0);
			GameUtil.cameraX = 3031040;
			GameUtil.cameraY = 491520;
			LevelPlayer.phase++;
			LevelPlayer.countdown = 0;
			SoundPlayer.play(13, true);
			break;
		case 1:
			switch (LevelPlayer.subStep) {
			// Waits 32 ticks before loading; after sub-step 8 this is the gap between groups.
			case 0:
				if (32 <= LevelPlayer.tick - LevelPlayer.stepStart) {
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.subStep++;
				}
				break;
			case 1:
				// Releasing first lets a slot be reused from the previous group without keeping
				// its image or sprite.
				for (int slot = 0; slot < levelData[levelIndex].length; slot++) {
					final int id = LevelPlayer.levelData[levelIndex][slot][0];
					final int kind = LevelPlayer.levelData[levelIndex][slot][5];
					releaseSlot(slot);
					// Variant 1 or 2 picks a variant source; any other value loads the plain
					// image.
					switch (kind) {
					case 1:
						images[slot] = ImageLoader.loadVariant(GameUtil.imageSources[id], GameUtil.variantSourcesOne[id]);
						break;
					case 2:
						images[slot] = ImageLoader.loadVariant(GameUtil.imageSources[id], GameUtil.variantSourcesTwo[id]);
						break;
					default:
						images[slot] = ImageLoader.load(GameUtil.imageSources[id]);
						break;
					}
					String path = new StringBuffer().append("/").append(GameUtil.spriteFiles[id]).toString();
					sprites[slot] = GameUtil.loadSprite(path, images[slot]);
					animators[slot] = new Camera(0, sprites[slot]);
					animators[slot].flags = 0;
					tileIds[slot] = id;
					types[slot] = kind;
					LevelPlayer.baseX[slot] = LevelPlayer.levelData[levelIndex][slot][3];
					LevelPlayer.baseY[slot] = LevelPlayer.levelData[levelIndex][slot][4];
					LevelPlayer.directions[slot] = LevelPlayer.levelData[levelIndex][slot][7];
					LevelPlayer.flips[slot] = LevelPlayer.levelData[levelIndex][slot][8];
					LevelPlayer.moving[slot] = false;
					LevelPlayer.finished[slot] = false;
					LevelPlayer.frameIndex[slot] = 0;
					LevelPlayer.frameTicks[slot] = 0;
					// A 14-value entry gives 14 - 10 = 4 frames.
					LevelPlayer.frameCount[slot] = LevelPlayer.levelData[levelIndex][slot].length - LevelPlayer.headerLength;
					final int endFrame = LevelPlayer.levelData[levelIndex][slot][LevelPlayer.levelData[levelIndex][slot].length - 1];
					// The animator is placed on the sequence's last entry before frameCount() is
					// read for the clamp below.
					animators[slot].place(0, 0, 0, endFrame, 0, LevelPlayer.flips[slot] == 0 ? 0 : 65536);
					LevelPlayer.stopFrame[slot] = LevelPlayer.levelData[levelIndex][slot][LevelPlayer.headerLength - 1];
					// 99 keeps the stop tick as given; other out-of-range values clamp to the last frame
					if (99 != LevelPlayer.stopFrame[slot] && (LevelPlayer.stopFrame[slot] < 0 || animators[slot].frameCount() - 1 < LevelPlayer.stopFrame[slot]))
						LevelPlayer.stopFrame[slot] = animators[slot].frameCount() - 1;
					// Positions are in 12-bit fixed point: 180 << 12 = 737280. Height starts at
					// dropHeight, which is 150 << 12.
					setSpriteState(slot, LevelPlayer.levelData[levelIndex][slot][1] << 12, LevelPlayer.levelData[levelIndex][slot][2] << 12, dropHeight << 12,
							LevelPlayer.levelData[levelIndex][slot][LevelPlayer.frameIndex[slot] + LevelPlayer.headerLength], LevelPlayer.frameTicks[slot]);
				}
				// Zeroing offsets[0] hides every label until sub-step 3 computes offsets.
				LevelPlayer.offsets[0] = 0;
				LevelPlayer.subStep++;
				break;
			case 2:
				final int elapsed = LevelPlayer.tick - LevelPlayer.stepStart;
				for (int slot = 0; slot < levelData[levelIndex].length; slot++) {
					// (elapsed + 1) << 24 / 20480 is the fraction 1.0 = 4096 reached over 5 ticks.
					// Height falls from dropHeight to exactly 0 when elapsed is 4, which is the tick
					// that ends this step.
					final int z = (int) ((dropHeight << 12) - ((elapsed + 1L << 24) / 20480L * (dropHeight << 12) >> 12));
					setSpriteState(slot, states[slot].x, states[slot].y, z, frames[slot], frameTicks[slot]);
				}
				// Exact equality is enough because tick rises by one per call.
				if (5 - 1 == elapsed) {
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.subStep++;
				}
				break;
			case 3:
				final int elapsed2 = LevelPlayer.tick - LevelPlayer.stepStart;
				// Rises by 409.6 per tick and reaches 4096 after 10 ticks; at elapsed 5 it is
				// 83886080 / 40960 = 2048.
				int progress = (elapsed2 << 24) / 40960;
				if (4096 <= progress) {
					progress = 4096;
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.subStep++;
				}
				final int inverse = 4096 - progress;
				for (int slot = 0; slot < 6; slot++)
					if (animators[slot] != null)
						LevelPlayer.offsets[slot] = (int) ((LevelPlayer.baseX[slot] << 12) + (1310720L * inverse >> 12) * (LevelPlayer.directions[slot] == 0 ? -1 : 1)) >> 12;
				break;
			case 4:
				// After 10 ticks, playback starts at sequence index 1; index 0 was shown during
				// the drop.
				if (10 <= LevelPlayer.tick - LevelPlayer.stepStart) {
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.subStep++;
					for (int slot = 0; slot < levelData[levelIndex].length; slot++) {
						LevelPlayer.moving[slot] = true;
						LevelPlayer.frameIndex[slot]++;
						LevelPlayer.frameTicks[slot] = 0;
						LevelPlayer.frames[slot] = LevelPlayer.levelData[levelIndex][slot][LevelPlayer.frameIndex[slot] + LevelPlayer.headerLength];
					}
				}
				break;
			case 5:
				// Counts loaded slots and the finished ones among them; with none loaded the two
				// counts match.
				int finishedCount = 0;
				int activeCount = 0;
				for (int slot = 0; slot < LevelPlayer.animators.length; slot++)
					if (animators[slot] != null) {
						activeCount++;
						if (LevelPlayer.finished[slot])
							finishedCount++;
					}
				// Earlier groups wait until every loaded slot is finished; the last group waits
				// until the total tick since reset exceeds 80.
				if (LevelPlayer.levelIndex < levelData.length - 1) {
					if (finishedCount == activeCount) {
						LevelPlayer.stepStart = LevelPlayer.tick;
						LevelPlayer.subStep++;
					}
				} else if (80 < LevelPlayer.tick) {
					LevelPlayer.subStep = 9;
					LevelPlayer.stepStart = LevelPlayer.tick;
				}
				break;
			case 6:
				// Pauses 17 ticks before sliding out.
				if (16 < LevelPlayer.tick - LevelPlayer.stepStart) {
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.subStep++;
				}
				break;
			case 7:
				final int elapsed3 = LevelPlayer.tick - LevelPlayer.stepStart;
				for (int slot = 0; slot < levelData[levelIndex].length; slot++) {
					// x is not reset here, so each tick adds fraction × 320 px to the previous
					// value; at elapsed 5 the fraction is 2048/4096 and the sprite moves 160 px
					// that tick.
					final long delta = (long) elapsed3 << 24;
					final long shift = delta / 40960L * 1310720L;
					final int dir = LevelPlayer.directions[slot] == 0 ? 1 : -1;
					setSpriteState(slot, states[slot].x + (int) (shift * dir >> 12), states[slot].y, states[slot].z, frames[slot], frameTicks[slot]);
				}
				int progress2 = (elapsed3 << 24) / 40960;
				if (4096 <= progress2) {
					progress2 = 4096;
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.subStep++;
				}
				for (int slot = 0; slot < 6; slot++)
					if (animators[slot] != null)
						LevelPlayer.offsets[slot] = (int) ((LevelPlayer.baseX[slot] << 12) + (1310720L * progress2 >> 12) * (LevelPlayer.directions[slot] == 0 ? -1 : 1)) >> 12;
				break;
			case 8:
				// Frees the group and restarts at sub-step 0; only groups before the last reach
				// this step, so levelIndex stays in range.
				for (int slot = 0; slot < 6; slot++)
					if (animators[slot] != null) {
						releaseSlot(slot);
						LevelPlayer.moving[slot] = false;
						LevelPlayer.finished[slot] = false;
					}
				LevelPlayer.stepStart = LevelPlayer.tick;
				LevelPlayer.subStep = 0;
				LevelPlayer.levelIndex++;
				break;
			case 9:
				// Holds for 81 ticks, then moves on to the countdown.
				if (80 < LevelPlayer.tick - LevelPlayer.stepStart) {
					LevelPlayer.stepStart = LevelPlayer.tick;
					LevelPlayer.phase++;
				}
				break;
			}
			// Allow skipping once the sequence has run for a short while
			if (++LevelPlayer.frameCounter > 32 && GameState.isHeld(262144))
				LevelPlayer.phase = 2;
			break;
		case 2:
			// Entered from sub-step 9 or from the skip key.
			LevelPlayer.countdown = 40;
			LevelPlayer.phase++;
			break;
		case 3:
			// The check comes before the decrement, so the countdown runs from 40 to -1 and the
			// phase changes on the 42nd call.
			if (LevelPlayer.countdown < 0)
				LevelPlayer.phase++;
			LevelPlayer.countdown--;
			break;
		case 4:
			// Frees everything and requests a full redraw; phase stays at 4.
			for (int slot = 0; slot < 6; slot++)
				releaseSlot(slot);
			GameUtil.releaseStage();
			GameScreen.fullRedraw = true;
			GameScreen.redrawPending = true;
			GameScreen.setState(6);
			break;
		}
		// Runs after every phase. Screen x is centerX - 160 + x pixels, because 655360 is 160 <<
		// 12, and height is subtracted from y so that a positive z lifts the sprite.
		for (int slot = 0; slot < 6; slot++) {
			if (animators[slot] != null) {
				animators[slot].place(Actor.project(states[slot].y, states[slot].z),
						(GameScreen.centerX << 12) - (655360 - states[slot].x),
						states[slot].y - states[slot].z, frames[slot], frameTicks[slot],
						flips[slot] == 0 ? 0 : 65536);
				if (!finished[slot]) {
					// When an animation ends, its ticks restart at 0; the sequence advances only
					// while moving and not yet on its last entry.
					if (animators[slot].isAnimationEnd()) {
						LevelPlayer.frameTicks[slot] = 0;
						if (LevelPlayer.moving[slot] && LevelPlayer.frameIndex[slot] < LevelPlayer.frameCount[slot] - 1) {
							LevelPlayer.frames[slot] = LevelPlayer.levelData[levelIndex][slot][++LevelPlayer.frameIndex[slot] + LevelPlayer.headerLength];
							if (17 == LevelPlayer.levelData[levelIndex][slot][0] && LevelPlayer.frameIndex[slot] % 4 == 0)
								LevelPlayer.flips[slot] ^= 1;
							if (5 == LevelPlayer.levelData[LevelPlayer.levelIndex][slot][0])
								LevelPlayer.flips[slot] ^= 1;
						}
					} else
						LevelPlayer.frameTicks[slot]++;
					// A slot is finished once it is on its last entry and its tick count equals
					// stopFrame.
					if (LevelPlayer.moving[slot] && LevelPlayer.frameIndex[slot] == LevelPlayer.frameCount[slot] - 1
							&& LevelPlayer.frameTicks[slot] == LevelPlayer.stopFrame[slot])
						LevelPlayer.finished[slot] = true;
				}
			}
		}
		tick++;
	}

	/**
	 * Draws in screen order: stage view, then sprites, then phase-specific overlays.
	 */
	public static void render(Graphics graphics) {
		Renderer.beginFrame();
		if (GameUtil.stageMap != null) {
			GameUtil.stageMap.setView(GameUtil.cameraX, GameUtil.cameraY);
			GameUtil.stageMap.prepare();
		}
		for (int slot = 0; slot < 6; slot++) {
			if (LevelPlayer.animators[slot] != null)
				Renderer.add(LevelPlayer.animators[slot]);
		}
		GameScreen.setFontIndex(0);
		GameScreen.setClipRect(graphics, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
		graphics.setColor(GameScreen.packRgb(0, 0, 0));
		GameScreen.fillRect(graphics, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
		// Only phase 1 flushes the sprites.
		switch (LevelPlayer.phase) {
		case 1:
			Renderer.flush(graphics);
			for (int slot = 0; slot < 6; slot++) {
				// The whole sum is halved because + binds before >>; with offset 160, x is
				// (viewWidth/2 + 30) >> 1.
				if (LevelPlayer.animators[slot] != null)
					if (LevelPlayer.offsets[0] != 0)
						GameUtil.drawIcon(graphics, GameScreen.viewWidth / 2 - (160 - LevelPlayer.offsets[slot]) + 30 >> 1, 10 + LevelPlayer.baseY[slot] >> 1, LevelPlayer.tileIds[slot], LevelPlayer.types[slot]);
			}
			graphics.setColor(GameScreen.packRgb(0, 0, 0));
			// Black bands 15 px high across the top and bottom.
			GameScreen.fillRect(graphics, 0, 0, GameScreen.viewWidth, 15);
			GameScreen.fillRect(graphics, 0, GameScreen.viewHeight - 15, GameScreen.viewWidth, 15);
			return;
		case 2:
		case 3:
			// Shown during the countdown phases.
			GameScreen.drawImageRegion(graphics, GameScreen.statusImage, GameScreen.centerX - 20, 60, 66, 169, 40, 11);
			break;
		}
	}
}
