/*
 * Holds, as static fields, the state and per-frame routines for several game systems: a 50-slot id
 * queue, collection rules that turn pickup tallies into completed objectives and alerts, update
 * logic for several enemy and player movement modes, a timed cutscene, and a scrolling credits
 * screen. Most methods read and write shared state in Settings, TileMap and LevelData. Sprites are
 * addressed by their index into Settings.sprites, and positions are 16.16 fixed point, so a
 * sprite's cell column is posX >> 16. The cutscene needs initStage first, then repeated
 * advanceScene and renderScene calls, beginPlay to fix its phase timings, and releaseScene to free
 * its sprites. The credits need loadCredits before drawCredits or advanceCredits, and
 * unloadCredits afterwards; clearSlots must run before addSlot or hasSlot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets
{
	/** Black overlay images, from faint to nearly opaque. */
	public static Image[] edgeImages;

	/**
	 * Twenty-four ids that rise in steps of 3 from 238 to 307.
	 */
	public static final int[] resourceIds = {238, 241, 244, 247, 250, 253, 256, 259, 262, 265, 268, 271, 274, 277, 280, 283,
			286, 289, 292, 295, 298, 301, 304, 307};

	/**
	 * Fifty slots in which -1 marks a free slot; clearSlots allocates and empties it, and addSlot
	 * and hasSlot expect it to exist already.
	 */
	public static int[] queuedIds;
	public static int pendingCount;
	public static final int[] bonusIds;
	public static final int[][] bonusTable;
	static
	{
		// Each bonusTable row starts with a small group number, followed by a run of consecutive
		// ids whose first entry equals the bonusIds entry at the same position (row 0 starts 5,
		// 360, 361 and bonusIds[0] is 360).
		bonusIds = new int[] { 360, 367, 374, 379, 386, 506 };
		bonusTable = new int[][]
		{
			{5, 360, 361, 362, 363, 364, 365, 366},
			{0, 367, 368, 369, 370, 371, 372, 373},
			{2, 374, 375, 376, 377, 378},
			{3, 379, 380, 381, 382, 383, 384, 385},
			{4, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 396, 397, 398},
			{6, 506, 507}
		};
	}

	// --- Collection state ---

	/** Flags for each rule in the active collection objective. */
	public static boolean[] collected;

	/** Rule indices in the order they were first satisfied. */
	public static int[] collectOrder;
	/**
	 * Next write position in collectOrder; collectBonus advances it once per newly satisfied rule,
	 * and resetCollection sets it back to 0.
	 */
	private static int collectedCount;

	/** Running per-category item tallies. */
	public static int[] pickupCounts;

	/** Cumulative per-category totals. */
	public static int[] pickupTotals;

	/**
	 * setStage stores the requested value here, but cases 1 and 2 put it straight back to 0 after
	 * acting.
	 */
	public static int stage;

	// --- Alert state ---
	public static int warningTimer;
	/**
	 * Set by collectBonus when the number of satisfied rules reaches a multiple of 5, and cleared
	 * by resetCollection.
	 */
	public static boolean bossAlert;
	/**
	 * Hits counted by applyHit on kind 1 to 4 actors within the current ten-second window that
	 * starts at lastAlertTime.
	 */
	public static int alertCounter;
	public static long lastAlertTime;

	// --- Scene state ---
	/** Scene clock in milliseconds: the cutscene picks its phase from it. */
	private static int progress;
	/**
	 * Fourteen scene sprites created by initStage and freed by releaseScene: 0 and 1 are the
	 * drifting bodies, 2 and 11 the large object before and after 6000 ms, 3 its timed overlay, 4
	 * and 5 spark effects, 6 and 7 idle overlays, 8 and 9 the flying bodies, 10 stars and 12
	 * clouds.
	 */
	private static Sprite[] actors = null;
	/**
	 * renderScene sets this true only in phases 4 to 6; releaseScene and the end of advanceScene
	 * clear it.
	 */
	public static boolean isRenderingScene = false;
	/**
	 * Written by cameraX on every call: 0 unless the camera offset is between -600 and -1, where
	 * it rises to 1024 at -600.
	 */
	private static int fadeAmount;
	/**
	 * Two hundred stars stored as x, y pairs, so 400 ints.
	 */
	private static int[] starPositions;

	/**
	 * beginPlay makes this sprite Settings.leadIndex, and advanceScene focuses it again when the
	 * boss starts.
	 */
	public static int sceneFocus;
	/**
	 * Seventy-five clouds stored as x, y pairs, so 150 ints.
	 */
	private static int[] cloudPositions;
	/**
	 * Twenty effect records of four ints each: the actors index of the effect, its age in ms (0
	 * means free), then x and y.
	 */
	private static int[] effectSlots;
	/**
	 * Milliseconds since the last effect was spawned during the 5000 to 5999 ms window.
	 */
	private static int actionTimer;
	/**
	 * Start of the next effect record; it steps by 4 and wraps to 0 at 80, so the oldest record is
	 * overwritten once all 20 are used.
	 */
	private static int effectIndex;
	/**
	 * The exit and goal points are read from actor 2's frame data in initStage and are the flight
	 * targets of bodies 8 and 9.
	 */
	private static int exitX;
	private static int exitY;
	private static int goalX;
	private static int goalY;

	/**
	 * Set the first time advanceScene sees progress above 10000 ms, so the boss start runs once
	 * per scene.
	 */
	public static boolean bossStarted;
	/**
	 * Held true while advanceScene runs and cleared when the scene completes.
	 */
	public static boolean scoreLocked;
	/**
	 * scrollOffset returns 0 while this is false; initStage sets it and releaseScene clears it.
	 */
	public static boolean playing;
	/**
	 * Makes phaseForTime play the phase-2 sound only once per initStage.
	 */
	private static boolean introShown;
	/**
	 * Integer.MAX_VALUE from initStage until beginPlay sums the phase durations, so the scene
	 * cannot complete before beginPlay.
	 */
	private static int timeLimit;
	/**
	 * Entry 0 starts at Integer.MAX_VALUE, so phaseForTime reports phase 0 for every time until
	 * beginPlay replaces it with the current progress.
	 */
	private static int[] phaseDurations;
	/**
	 * Milliseconds into the 25000 ms credits scroll.
	 */
	private static int creditsTime;

	// =========================================================================
	//  Credits state
	// =========================================================================
	private static Sprite logo;
	/**
	 * iconA, iconC and iconB fill credit rows 1, 2 and 3 in that order.
	 */
	private static Image iconA;
	private static Image iconB;
	private static Image iconC;
	/**
	 * Credit text wrapped to three quarters of the screen width; drawn as row 4.
	 */
	private static String[] creditLines;
	/**
	 * Top of each of the five credit rows in scroll space, with 125 pixels between the bottom of
	 * one row and the top of the next.
	 */
	private static int[] rowTops;
	private static int[] rowHeights;
	/**
	 * Text height plus 4 pixels; the vertical step between credit lines.
	 */
	private static int lineHeight;

	public static boolean creditsLoaded;
	public static boolean creditsRunning;

	/**
	 * Boss sequence step for updateBossPhase: 0 to 3, then 50, which no case handles, so the
	 * sequence stops.
	 */
	public static int phase;
	/**
	 * updateBossPhase only compares and resets this timer; it is not advanced in this class.
	 */
	public static int phaseTimer;
	/**
	 * Step of updateSubPhase: 0, 2, 5, then 50, which no case handles.
	 */
	public static int subPhase;
	public static int subTimer;
	/**
	 * Shrink rate in boss phase 2; it grows by 30 per ms each call and is reset to 0 on entering
	 * that phase.
	 */
	private static int speed;
	/**
	 * Running total of the deltas passed to updateSubPhase.
	 */
	private static int elapsedTime;
	/**
	 * Scratch scores for the four neighbours of the cell planPath is scoring; they are rebuilt for
	 * every cell.
	 */
	private static int costEast;
	private static int costSouth;
	private static int costWest;
	private static int costNorth;

	/**
	 * Builds 8 overlay images of solid black whose alpha rises from 255 * 1 / 8 = 31 at level 0 to
	 * 255 at level 7. Each is one pixel wider than the screen and (height + 16) / 16 rows tall, so
	 * 16 copies stacked cover the screen: a 320-pixel screen gives 21-row cells and 336 rows in
	 * all.
	 */
	public static Image[] createFadeImages()
	{
		Image[] images = new Image[8];
		int cellWidth = GameCanvas.getScreenWidth() + 1;
		int cellRows = (GameCanvas.getScreenHeight() + 16) / 16;
		for (int level = 0; level < 8; level ++)
		{
			// Four bytes per pixel: three zero colour bytes followed by the alpha.
			byte[] pixels = new byte[(cellWidth * cellRows) << 2];
			int alpha = 255 * (level + 1) / 8;
			int idx = 0;
			for (int k = 0; k < cellWidth * cellRows; k ++)
			{
				pixels[idx ++] = 0;
				pixels[idx ++] = 0;
				pixels[idx ++] = 0;
				pixels[idx ++] = (byte)alpha;
			}
			// The pixel buffer goes through Sprite.buildAlphaImage, and the bytes it returns are
			// decoded by Image.createImage.
			byte[] imageBytes = Sprite.buildAlphaImage(null, pixels, cellWidth, cellRows, 255, 0, 0, 1);
			images[level] = Image.createImage(imageBytes, 0, imageBytes.length);
		}
		return images;
	}

	/** Put an actor into action 1 and clear its health, unless it is already in state 1. */
	public static final void resetActor(int index)
	{
		// Caller must pass a valid index into Settings.sprites; the array entry is dereferenced
		// without a check.
		Sprite actor = Settings.sprites[index];
		// An actor already in state 1 is left alone, so repeated calls do not restart its action
		// or touch its cells again.
		if(actor.getState() == 1)
			return;

		actor.setAction(1, 1);

		// Clear combat fields
		actor.health = 0;
		// The tile map is updated only after health is cleared, so it records the actor in its new
		// state.
		TileMap.syncActor(index);
		TileMap.setCellOwner(index);
		actor.mode = 0;
	}

	/** Pack a group and a variant into one id. */
	public static final int toCode(int kind, int variant)
	{
		// A variant must stay within 0 to 9 to remain in its group: toCode(3, 4) is 34, which
		// countSlotsInGroup(3) counts because it lies in 30 to 39.
		return kind * 10 + variant;
	}

	/** Empty the queued id table. */
	public static final void clearSlots()
	{
		// Replaces the whole array, so any ids queued before are dropped.
		queuedIds = new int[50];

		for (int index = 0; index < 50; index ++)
		{
			queuedIds[index] = -1;
		}
	}

	/** Count the queued ids that belong to the given group. */
	public static final int countSlotsInGroup(int kind)
	{
		// Safe to call before clearSlots: an unallocated queue counts as empty.
		if (queuedIds == null)
			return 0;

		int count = 0;
		for(int index = 0; index < 50; index ++)
		{
			// Group k covers ids k * 10 to k * 10 + 9; free slots hold -1 and never match a group
			// of 0 or above.
			if(queuedIds[index] >= kind * 10 && queuedIds[index] < (kind + 1) * 10)
				count ++;
		}
		return count;
	}

	/** Insert an id into the first free queue slot, if not already present. */
	public static final void addSlot(int id)
	{
		// Duplicates are ignored, so each id is stored at most once.
		if(hasSlot(id))
			return;

		// When all 50 slots are taken, the id is not stored.
		for(int index = 0; index < 50; index ++)
		{
			if(queuedIds[index] == -1)
			{
				queuedIds[index] = id;
				return;
			}
		}
	}

	/** Check whether the queue already contains the given id. */
	public static final boolean hasSlot(int id)
	{
		// Scans all 50 slots; needs clearSlots to have allocated the queue.
		for(int index = 0; index < 50; index ++)
		{
			if(queuedIds[index] == id)
				return true;
		}
		return false;
	}

	/** Count how many collection rules have been satisfied. */
	public static final int countCollected()
	{
		// Walks the rules from last to first; collected must have at least LevelData.rules.length
		// entries.
		int result = 0;
		for (int rule = LevelData.rules.length; -- rule >= 0;)
		{
			if(collected[rule])
			{
				result++;
			}
		}
		return result;
	}

	/** Clear the satisfied-rule order for a new objective. */
	public static void resetCollection()
	{
		// collectOrder is refilled with -1 across its first 8 entries, while the collected flags
		// themselves are left as they are.
		stage = 0;
		collectedCount = 0;
		bossAlert = false;

		for (int index = 0; index < 8; index ++)
		{
			collectOrder[index] = -1;
		}
	}

	/** Record pickups and mark every rule they satisfy. */
	public static boolean collectBonus(int bonusA, int bonusB, int bonusC)
	{
		// Ids below 18 are pickup categories and bump both the running and cumulative tally; ids
		// of 18 or more are event ids that are not tallied but can satisfy a rule outright.
		if(bonusA != -1 && bonusA < 18)
		{
			pickupCounts[bonusA] ++;
			pickupTotals[bonusA] ++;
		}

		if(bonusB != -1 && bonusB < 18)
		{
			pickupCounts[bonusB] ++;
			pickupTotals[bonusB] ++;
		}

		// A rule is a pair {category or event id, required count}. With a rule {7, 3},
		// collectBonus(7, 3, -1) raises pickupCounts[7] and pickupCounts[3], and the rule is
		// marked once pickupCounts[7] reaches 3; a rule whose first entry is 20 is marked by the
		// first collectBonus(20, -1, -1).
		for (int rule = LevelData.rules.length; -- rule >= 0;)
		{
			if ((LevelData.rules[rule][0] == bonusA
					&& (bonusA >= 18 || pickupCounts[bonusA] >= LevelData.rules[rule][1]))
					|| (LevelData.rules[rule][0] == bonusB
							&& (bonusB >= 18 || pickupCounts[bonusB] >= LevelData.rules[rule][1]))
					|| (LevelData.rules[rule][0] == -1 && pickupCounts[-1] >= LevelData.rules[rule][1]))
			{
				// A rule counts only once; later matching pickups leave its flag, the alert and
				// the order list unchanged.
				if (!collected[rule])
				{
					// The alert animation is restarted and the timer set; tickWarning then plays
					// it out.
					warningTimer = 3000;
					Settings.alertSprite.setAction(0, 1);
					// The index is taken before countCollected runs, so the fifth, tenth and later
					// multiples of five raise bossAlert.
					collectOrder[collectedCount ++] = rule;
					collected[rule] = true;

					// Raise the alert every 5 completions
					if(countCollected() % 5 == 0)
					{
						bossAlert = true;
					}

					// Category 12 tallies completed rules; it can satisfy a rule itself only when
					// 12 is passed in as bonusA or bonusB.
					pickupCounts[12] ++;
				}
			}
		}
		// Every path returns false.
		return false;
	}

	/** Draw the letterbox bars and the banner overlay. */
	public static final void drawLetterbox(Graphics graphics)
	{
		final int screenWidth = GameCanvas.getScreenWidth();
		final int screenHeight = GameCanvas.getScreenHeight();

		// Draw letterbox bars (top + bottom) when active
		if (Settings.shakeDelta != 0 || Settings.flashing)
		{
			// Bar height scales with the shake value, reaching 25 pixels at 500: a shake of 250
			// gives 250 * 25 / 500 = 12.
			int barHeight = Math.abs(Settings.shakeDelta) * 25 / 500;
			if(Settings.flashing)
				barHeight = 25;

			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, barHeight);

			// Bottom bar grows with the banner height while the banner is showing
			if(Settings.bannerTimer <= 0 && !Settings.flashing)
			{
				graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
			}
			else
			{
				// Evaluated left to right in integers: with barHeightUnits 30 and barHeight 25,
				// 300 / 25 = 12, times 25 is 300, divided by 10 gives 30, so a full bar matches
				// barHeightUnits and a shorter bar scales it down.
				int slideHeight = 10 * Settings.barHeightUnits / 25 * barHeight / 10;
				graphics.fillRect(0, screenHeight - slideHeight, screenWidth, slideHeight);
			}
		}

		// The banner text shows only when the bars are fully open at exactly 500, or while
		// flashing.
		if ((Settings.bannerTimer > 0 && Settings.shakeDelta == 500) || Settings.flashing)
		{
			// The phase is clamped to the last tier row and the cursor to that row's length, so
			// out-of-range values still pick a valid entry; tier value 17 suppresses the banner
			// image.
			int minIndex = Math.min(LevelData.tiers.length - 1, Settings.phase);
			if (LevelData.tiers[minIndex][Math.max(0, Math.min(LevelData.tiers[minIndex].length - 1, Settings.cursor))] != 17)
			{
				Settings.drawBanner(graphics, 12, false);
			}

			// Centres the text within the bottom bar, then lifts it 5 pixels.
			int textY = screenHeight - ((Settings.barHeightUnits + Menu.getTextHeight()) >> 1) - 5;

			// Menu.offset applies only when the text is shorter than the bar.
			if (Menu.getTextHeight() < Settings.barHeightUnits)
				textY -= Menu.offset;

			Settings.hud.paint(graphics, 0, textY);
		}
	}

	/** Handle a stage transition request. */
	public static final void setStage(int next)
	{
		// Values other than 1 and 2 are just stored.
		stage = next;

		switch (next)
		{
			case 1:
			{
				// Event id 20 satisfies any rule keyed to it, then game state 5 starts the
				// updateSubPhase sequence from step 0.
				collectBonus(20, -1, -1);
				stage = 0;
				Settings.gameState = 5;
				subPhase = 0;
				Settings.refreshHud();
			} break;

			case 2:
			{
				// Event id 21 is reported, then game state 6 starts updateBossPhase from phase 0.
				collectBonus(21, -1, -1);
				stage = 0;
				Settings.gameState = 6;
				phase = 0;
				Settings.refreshHud();
			} break;
		}

		return;
	}

	/**
	 * Once collectBonus sets warningTimer, the alert animation is advanced here each tick. When it
	 * finishes, skill 0 is used if no map refresh is pending, keys are not locked and the player
	 * is alive, and the timer drops to 0. Until then the timer is held at 1, so the 3000 it starts
	 * at acts only as an active flag.
	 */
	public static void tickWarning(int deltaTick)
	{
		if (warningTimer > 0)
		{
			Settings.alertSprite.advance(deltaTick);

			if (Settings.alertSprite.isFinished())
			{
				if (!TileMap.refreshPending && !Settings.keyLocked && Settings.sprites[0].health > 0)
				{
					useSkill(0);
				}

				warningTimer = 0;
			}
			else
			{
				warningTimer = 1;
			}
		}
	}

	// =========================================================================
	//  Advance a patrolling actor.
	//
	//  Slot layout (Sprite.vars[]):
	//    [0] left bound (cells), [2] right bound (cells), [4] mode (0=toward player, 1=patrol)
	//    [5] wait timer, [6] fire timer, [7] direction (0=right, 1=left)
	//    [8] state (1=moving, 0=waiting, 5=holding)
	// =========================================================================
	public static final void updateActor(int actorIdx, int delta)
	{
		// Bounds in vars are in cells and are shifted into 16.16 positions to compare with posX.
		Sprite actor = Settings.sprites[actorIdx];
		int minX = actor.vars[0] << 16;
		int maxX = actor.vars[2] << 16;
		int mode = actor.vars[4];

		// Movement sign from the stored direction
		int direction = (actor.vars[7] == 0) ? 1 : -1;

		if(actor.vars[8] == 1)
		{
			// --- Moving ---
			int speed = 200;
			actor.posX += direction * speed * delta;
			// The comparisons use posX less 3 cells (196608 is 3 << 16).
			int gap = actor.posX - 196608;

			// Moving right, patrol mode stops at the right bound and chase mode stops on reaching
			// the player's x. At 200 units per ms an actor covers about 3 cells per second (200 *
			// 1000 / 65536).
			if(((gap >= maxX && mode == 1) || (mode == 0 && gap >= Settings.sprites[0].posX)) && direction == 1)
			{
				if(mode == 0)
				{
					// Reached the player: hold position
					actor.vars[8] = 5;
					// Holding keeps the actor at 3 cells right of the player for 1000 ms.
					actor.posX = Settings.sprites[0].posX + 196608;
					actor.vars[5] = 1000;
				}
				else
				{
					actor.vars[8] = 0;
					// The right stop puts posX at maxX plus 3 cells, so the offset position equals
					// the bound exactly, then waits 2000 ms.
					actor.posX = maxX + 196608;
					actor.vars[5] = 2000;
				}

				actor.vars[7] = 1;
			}
			else if(((actor.posX < minX && mode == 1) || (mode == 0 && gap <= Settings.sprites[0].posX)) && direction == -1)
			{
				if(mode == 0)
				{
					actor.vars[8] = 5;
					actor.posX = Settings.sprites[0].posX + 196608;
					actor.vars[5] = 1000;
				}
				else
				{
					actor.vars[8] = 0;
					actor.posX = minX;
					actor.vars[5] = 2000;
				}

				actor.vars[7] = 0;
			}

			// Fire while patrolling
			if(mode == 1)
			{
				// In patrol mode the actor fires once every 150 ms while moving.
				actor.vars[6] -= delta;

				if(actor.vars[6] < 0)
				{
					Settings.spawnEntity(actorIdx, -1, 0, -1);
					Settings.refreshSprite(actorIdx);
					actor.vars[6] = 150;
				}
			}
		}
		else if(actor.vars[8] == 0)
		{
			// --- Waiting ---
			actor.vars[5] -= delta;

			// After the wait the actor moves again, and its mode is re-chosen from its health.
			if(actor.vars[5] <= 0)
			{
				actor.vars[8] = 1;

				// Determine mode from health percentage
				int healthPercent = actor.health * 100 / Game.unitStats[18][9];
				// Health is taken as a percentage of unitStats[18][9]; the first tier whose
				// threshold the percentage meets sets the mode, so tiers must be listed from
				// highest threshold down. With health 60 of 120 the percentage is 50, and the
				// first tier with threshold 50 or less wins. If none matches, the mode is
				// unchanged.
				for (int tier = 0; tier < LevelData.speedTiers.length; ++tier)
				{
					if (healthPercent >= LevelData.speedTiers[tier][0])
					{
						actor.vars[4] = LevelData.speedTiers[tier][1];

						if(actor.vars[4] == 0)
						{
							// Chase mode turns towards the player, comparing against the same
							// 3-cell offset position.
							int distX = Settings.sprites[0].posX - (actor.posX - 196608);
							if (distX >= 0)
							{
								actor.vars[7] = 0;
							}
							else
							{
								actor.vars[7] = 1;
							}
						}
						break;
					}

				}
			}
		}
		else if(actor.vars[8] == 5)
		{
			// --- Holding beside the player ---
			actor.vars[6] -= delta;

			// After the 1000 ms hold the actor waits 2000 ms more before moving again, and it
			// keeps firing every 150 ms while holding.
			actor.vars[5] -= delta;
			if(actor.vars[5] <= 0)
			{
				actor.vars[8] = 0;
				actor.vars[5] = 2000;
			}

			if(actor.vars[6] < 0)
			{
				Settings.spawnEntity(actorIdx, -1, 0, -1);
				Settings.refreshSprite(actorIdx);
				actor.vars[6] = 150;
			}

		}

		// Animation and tile-map registration are updated on every call, whatever the state.
		actor.advance(delta);
		TileMap.syncActor(actorIdx);
	}

	// =========================================================================
	//  Advance a swinging actor.
	//
	//  Slot layout (Sprite.vars[]):
	//    [1] top bound (cells), [3] bottom bound (cells), [4] attack pattern
	//    [5] wait timer, [6] fire timer / counter, [7] swing direction
	//    [8] state (0=waiting, 2=swinging, 3=gliding, 4/5 in phase 0)
	//    [9] glide direction, [10] swing amount, [11] sway
	// =========================================================================
	public static final void updateActorAi(int actorIdx, int deltaTime)
	{
		Sprite actor = Settings.sprites[actorIdx];
		// Update sway
		actor.vars[11] = Settings.sine(Settings.tick >> 3) << 1 >> 10;

		// Settings.phase 0 uses a separate behaviour; later phases run the swing state machine
		// further down, and only for actors whose mode is not 1.
		if (Settings.phase == 0)
		{
			if (Settings.autoFire)
			{
				// vars[5] is the 200 ms firing interval and vars[6] a counter raised on every call
				// while autoFire is on.
				actor.vars[5] -= deltaTime;
				actor.vars[6] ++;

				if (actor.vars[5] < 0)
				{
					actor.vars[5] = 200;
					int other = Settings.spriteCount;
					int fireAtPlayer = 1;

					// Scans sprites from the last down to index 1. Only the first living kind 15
					// or 22 sprite right of column 17 is fired at, and only while the scene has
					// not ended.
					while (-- other > 0)
					{
						if (fireAtPlayer != 0 && !Settings.sceneEnded && (Settings.sprites[other].kind == 22 || Settings.sprites[other].kind == 15) && Settings.sprites[other].posX >> 16 > 17 && Settings.sprites[other].health > 0)
						{
							Settings.spawnEntity(actorIdx, other, 0, -1);
							fireAtPlayer = 0;
						}

						// A kind 22 sprite is moved to the boss whenever the counter modulo its
						// period is below 3.
						if (Settings.sprites[other].kind == 22 && actor.vars[6] % Settings.sprites[other].period < 3)
						{
							Settings.spawnAt(other, Settings.sprites[Settings.bossIndex].posX, Settings.sprites[Settings.bossIndex].posY);
							Settings.refreshSprite(other);
						}
					}

					// With no other eligible target, the shot goes at sprite 0.
					if (fireAtPlayer != 0)
					{
						Settings.spawnEntity(actorIdx, 0, 0, -1);
					}
					Settings.refreshSprite(actorIdx);
				}
			}

			if (actor.vars[8] != 4)
			{
				// Outside state 4, the only work is shrinking vars[10] in state 5 while the
				// boss's vars[10] exceeds 10 cells (655360).
				if (actor.vars[8] == 5 && Settings.sprites[Settings.bossIndex].vars[10] > 655360)
				{
					actor.vars[10] -= deltaTime * 8550;
				}
				return;
			}

			// 19660800 is 300 << 16, so vars[10] past 300 cells kills the actor.
			if (actor.vars[10] > 19660800)
			{
				actor.health = 0;
			}
			else
			{
				if (Settings.sprites[Settings.bossIndex].vars[9] < 16550)
				{
					// The boss's vars[9] grows by 551 per call, not per ms, and caps at 16550,
					// which takes 31 calls from 0.
					Settings.sprites[Settings.bossIndex].vars[9] = Math.min(Settings.sprites[Settings.bossIndex].vars[9] + 551, 16550);
				}
				// Growth is the boss's vars[9] times the frame time: at 16550 and 50 ms, vars[10]
				// rises by 827500, about 12.6 cells.
				actor.vars[10] += Settings.sprites[Settings.bossIndex].vars[9] * deltaTime;
			}
		}
		else if (actor.mode != 1)
		{
			int topY = actor.vars[1] << 16;
			int bottomY = actor.vars[3] << 16;

			// Swing direction
			int direction = (actor.vars[7] == 0) ? 1 : -1;
			// vars[10] swings between 20 cells (1310720 is 20 << 16) and -160 cells (-10485760).
			int maxEnergy = 1310720;
			int minEnergy = -10485760;
			int pattern = actor.vars[4];

			// Wait in ms after reaching either limit: 2000 for pattern 0, 1000 for pattern 1, 4000
			// for others.
			int initBound = pattern == 0 ? 2000 : pattern == 1 ? 1000 : 4000;

			if (actor.vars[8] == 2)
			{
				// --- Swinging ---
				int speed;
				if (pattern == 0)
				{
					speed = direction == 1 ? 12000 : 8000;
				}
				else if (pattern == 1)
				{
					speed = direction == 1 ? 9550 : 8550;
				}
				else
				{
					speed = direction == 1 ? 16550 : 8550;
				}

				// Climbing with pattern 0 at 12000 per ms, the full 180-cell range takes about 983
				// ms (11796480 / 12000).
				actor.vars[10] += direction * speed * deltaTime;
				// At the upper limit the swing reverses; what follows depends on the attack
				// pattern.
				if (actor.vars[10] >= maxEnergy && direction == 1)
				{
					actor.vars[10] = maxEnergy;
					actor.vars[7] = 1;
					actor.vars[5] = initBound;

					if (pattern == 0)
					{
						actor.vars[8] = 0;
					}
					else if(pattern == 2)
					{
						actor.vars[8] = 0;
						// Pattern 2 fires once at sprite 0 with type 4 on reaching the top.
						Settings.spawnEntity(actorIdx, 0, 4, -1);
						Settings.refreshSprite(actorIdx);
					}
					else if(pattern == 1)
					{
						// Start gliding towards the other bound
						actor.vars[8] = 3;

						// The glide heads away from whichever bound the actor sits on exactly; at
						// neither bound, vars[9] keeps its previous direction.
						if(actor.posY == topY)
						{
							actor.vars[9] = 0;
						}
						else if(actor.posY == bottomY)
						{
							actor.vars[9] = 1;
						}
					}
				}
				else if(actor.vars[10] <= minEnergy && direction == -1)
				{
					// --- Lower limit: wait, then pick the next pattern ---
					actor.vars[10] = minEnergy;
					actor.vars[8] = 0;
					actor.vars[7] = 0;
					actor.vars[5] = initBound;

					// A new pattern is chosen from health as a percentage of unitStats[19][9],
					// taking the first spawn tier whose threshold is met; if none matches, the old
					// pattern stays.
					int scaledHp = actor.health * 100 / Game.unitStats[19][9];

					for(int index = 0; index < LevelData.spawnTiers.length; index ++)
					{
						if(scaledHp >= LevelData.spawnTiers[index][0])
						{
							actor.vars[4] = LevelData.spawnTiers[index][1];
							break;
						}
					}
				}

			}
			else if(actor.vars[8] == 3)
			{
				// --- Gliding between the bounds ---
				int dir = (actor.vars[9] == 0) ? 1 : -1;

				// Glides at 150 units per ms, clamping at the bound and flipping vars[9] so the
				// next glide goes back.
				actor.posY += dir * 150 * deltaTime;

				if(actor.posY >= bottomY && dir == 1)
				{
					actor.posY = bottomY;
					actor.vars[8] = 0;
					actor.vars[9] = 1;
				}
				else if (actor.posY <= topY && dir == -1)
				{
					actor.posY = topY;
					actor.vars[8] = 0;
					actor.vars[9] = 0;
				}

				// Fires every 150 ms while gliding.
				actor.vars[6] -= deltaTime;
				if(actor.vars[6] <= 0)
				{
					actor.vars[6] = 150;
					Settings.spawnEntity(actorIdx, -1, 0, -1);
					Settings.refreshSprite(actorIdx);
				}
			}
			else if (actor.vars[8] == 0)
			{
				// --- Waiting ---
				if(pattern == 0 && actor.vars[10] >= 0)
				{
					actor.vars[6] -= deltaTime;
					if(actor.vars[6] <= 0)
					{
						actor.vars[6] = 200;
						Settings.spawnEntity(actorIdx, -1, 0, -1);
						Settings.refreshSprite(actorIdx);
					}
				}

				actor.vars[5] -= deltaTime;

				if(actor.vars[5] < 0)
				{
					// Before swinging up from the bottom, patterns 0 and 2 snap to the player's y,
					// lining up the next swing with the player.
					if(actor.vars[10] <= 0 && (pattern == 0 || pattern == 2))
					{
						actor.posY = Settings.sprites[0].posY;
					}

					actor.vars[8] = 2;
				}
			}
		}
	}

	/**
	 * Draws one frame of the cutscene for the phase that progress falls in. Phase 1 is plain black
	 * and phase 2 black plus the HUD box. Phases 3 and 4 draw the world into the lower half,
	 * phases 5 and 6 black out below a divider that slides down in phase 6, and phase 0 draws full
	 * screen. Fade overlays come last, from progress and from the fadeAmount that cameraX sets.
	 */
	public static final void renderScene(Graphics graphics)
	{
		final int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();

		// Reset each frame so the flag reflects only the phase drawn now.
		isRenderingScene = false;

		int scenePhase = phaseForTime(progress);
		// cameraX also writes fadeAmount, which is read at the end of this method.
		int cameraX = cameraX();
		int cameraY = cameraY();

		if (scenePhase == 4 || scenePhase == 5 || scenePhase == 6)
		{
			isRenderingScene = true;
		}

		// --- Clear screen ---
		if(scenePhase == 1)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			return;
		}
		else if (scenePhase == 2 || scenePhase == 3 || scenePhase == 4 || scenePhase == 5 || scenePhase == 6)
		{
			int halfHeight = screenHeight >> 1;
			int quarterHeight = screenHeight >> 2;

			if (scenePhase == 2)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				drawHud(graphics);
				return;
			}

			// Phase 3 blanks the top half; phase 4 leaves it as it was.
			if (scenePhase <= 3)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() >> 1);
			}

			if(scenePhase == 6)
			{
				int phaseStart = sumPhaseDurations(6);
				int phaseLength = phaseDurations[6];
				// In phase 6 the divider slides from mid-screen to the bottom: on a 320-pixel
				// screen, halfway through the phase it sits at 160 + 160 * 1 / 2 = 240.
				halfHeight += (screenHeight >> 1) * (progress - phaseStart) / phaseLength;
			}

			// Draw border
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 5);
			graphics.fillRect(0, 0, 5, screenHeight);
			graphics.fillRect(0, screenHeight - 5, screenWidth, 5);
			graphics.fillRect(screenWidth - 5, 0, 5, screenHeight);

			if (scenePhase == 6 || scenePhase == 5)
			{
				// Phases 5 and 6 only fill black below the divider and draw bars that grow from 0
				// to 25 pixels over phase 6, then return without drawing the world. During phase 5
				// the computed height is negative, and MIDP fillRect draws nothing for it.
				graphics.setColor(0);
				graphics.fillRect(0, halfHeight - 5, screenWidth, GameCanvas.getScreenHeight() - halfHeight + 5);
				int phaseStart = sumPhaseDurations(6);
				int phaseLength = phaseDurations[6];
				int barHeight = 25 * (progress - phaseStart) / phaseLength;
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, barHeight);
				graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);

				return;
			}

			// Phases 3 and 4: a 10-pixel divider, then the world is clipped to the lower half
			// inside the 5-pixel border.
			graphics.setColor(0);
			graphics.fillRect(0, halfHeight - 5, screenWidth, 10);
			graphics.setClip(5, halfHeight + 5, screenWidth - 10, screenHeight - halfHeight - 5 - 5);
			graphics.setColor(4294049);
			graphics.fillRect(5, halfHeight + 5, screenWidth - 10, screenHeight - halfHeight - 5 - 5);
			// Shifting the camera up by a quarter height and halving screenHeight centres the
			// world in the lower half.
			cameraY -= quarterHeight;
			screenHeight >>= 1;
		}
		else
		{
			graphics.setColor(4294049);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Culling uses the full screen size even in split-screen phases; the clip set above hides
		// anything outside the lower half.
		final int clipWidth = GameCanvas.getScreenWidth();
		final int clipHeight = GameCanvas.getScreenHeight();

		// --- Draw star field ---
		final int starWidth = actors[10].width();
		// A star is drawn unless it lies wholly off-screen; the tests reduce to starX + starWidth
		// >= 0 and starX - starWidth <= clipWidth, and likewise for y.
		final int starHeight = actors[10].height();
		final int halfStarWidth = starWidth << 1;
		final int halfStarHeight = starHeight << 1;

		for(int indexStar = 0; indexStar < 400; indexStar += 2)
		{
			final int starX = starPositions[indexStar] - cameraX;
			final int starY = starPositions[indexStar + 1] - cameraY;

			if (starX - starWidth + halfStarWidth >= 0 && starY - starHeight + halfStarHeight >= 0 && starX - starWidth <= clipWidth && starY - starHeight <= clipHeight)
			{
				// Twinkle: each star runs its animation at its own offset
				actors[10].setFrame(0);
				// Each star rewinds to frame 0 and advances by progress plus its own offset;
				// because the index is even, (index & 31) * 100 gives 16 offsets from 0 to 3000
				// ms.
				actors[10].advance(progress + (indexStar & 0x1f) * 100);
				actors[10].draw(graphics, starX, starY);
			}
		}

		if (progress < 6000)
		{
			// Before 6000 ms actor 2 is drawn, and from 6000 ms actor 11 replaces it at actor 2's
			// position.
			actors[2].draw(graphics, actors[2].posX - cameraX, actors[2].posY - cameraY);
		}
		else if (progress >= 6000)
		{
			actors[11].draw(graphics, actors[2].posX - cameraX, actors[2].posY - cameraY);
		}

		// --- Move both bodies from home to their targets ---
		if(progress > 5000 && progress < 5999)
		{
			// Over 1000 ms body 9 moves to the goal point and body 8 to the exit point; at 5500 ms
			// each is halfway and shows the middle of its frame range.
			final int localProgress = progress - 5000;

			for(int indexBody = 0; indexBody < 2; ++ indexBody)
			{
				int bodyIndex;
				int idleIndex;

				if (indexBody == 0)
				{
					bodyIndex = 9;
					idleIndex = 7;
				}
				else
				{
					bodyIndex = 8;
					idleIndex = 6;
				}

				int homeX = actors[bodyIndex].homeX;
				int homeY = actors[bodyIndex].homeY;

				int targetX = (indexBody == 0) ? goalX : exitX;
				int targetY = (indexBody == 0) ? goalY : exitY;

				// Interpolate position from home to target
				actors[bodyIndex].posX = homeX + (targetX - homeX) * localProgress / 1000;
				actors[bodyIndex].posY = homeY + (targetY - homeY) * localProgress / 1000;

				int bodyLength = actors[bodyIndex].frameCount();
				actors[bodyIndex].setFrame(bodyLength * localProgress / 1000);
				actors[bodyIndex].draw(graphics, actors[bodyIndex].posX - cameraX, actors[bodyIndex].posY - cameraY);
				// Idle overlays 7 and 6 are drawn on top of bodies 9 and 8.
				actors[idleIndex].draw(graphics, actors[bodyIndex].posX - cameraX, actors[bodyIndex].posY - cameraY);
			}
		}

		if(progress > 6000 && progress < 8500)
		{
			final int localProgress = progress - 6000;
			// Actor 3's frames are spread evenly over 2500 ms: with 10 frames each lasts 250 ms,
			// and the index is clamped to the last frame.
			int stepTime = 2500 / actors[3].frameCount();
			int lastFrame = actors[3].frameCount() - 1;

			int frameIndex = localProgress / stepTime;
			actors[3].setFrame(frameIndex > lastFrame ? lastFrame : frameIndex);
			actors[3].draw(graphics, actors[2].posX - cameraX, actors[2].posY - cameraY);
		}

		// --- Draw effect parts ---
		int effectCameraX = cameraX();
		// The camera is recomputed, which rewrites fadeAmount to the same value since nothing it
		// reads has changed.
		int effectCameraY = cameraY();
		for(int indexWorks = 0; indexWorks < 80; indexWorks += 4)
		{
			// A record with age 0 is free.
			if(effectSlots[indexWorks + 1] != 0)
			{
				int part = effectSlots[indexWorks];
				actors[part].setFrame(0);
				// The frame is derived from the age by rewinding and advancing, so an effect's
				// look depends only on how long it has lived.
				actors[part].advance(effectSlots[indexWorks + 1]);

				if(actors[part].isFinished())
				{
					// Clear completed effect
					for(int field = 0; field < 4; ++ field)
					{
						// Zeroing the record frees it for advanceScene to reuse.
						effectSlots[indexWorks + field] = 0;
					}
				}
				else if (part != 4 && part != 5)
				{
					// Draw at the stored position
					int drawX = effectSlots[indexWorks + 2] - effectCameraX;
					int drawY = effectSlots[indexWorks + 3] - effectCameraY;
					actors[part].draw(graphics, drawX, drawY);
				}
				else
				{
					// Draw at both bodies
					int drawX = actors[8].posX - effectCameraX;
					// Effects 4 and 5 ignore the stored position and appear at both bodies 8 and
					// 9.
					int drawY = actors[8].posY - effectCameraY;
					actors[part].draw(graphics, drawX, drawY);
					drawX = actors[9].posX - effectCameraX;
					drawY = actors[9].posY - effectCameraY;
					actors[part].draw(graphics, drawX, drawY);
				}

			}
		}

		// --- Draw bodies ---
		actors[0].draw(graphics, actors[0].posX - cameraX, actors[0].posY - cameraY);
		// Bodies 0 and 1 are drawn after the effects and before the clouds, so clouds pass in
		// front of them.
		actors[1].draw(graphics, actors[1].posX - cameraX, actors[1].posY - cameraY);

		// --- Draw clouds ---
		final int cloudWidth = actors[12].width();
		// Clouds use the same off-screen test as the stars.
		final int cloudHeight = actors[12].height();
		final int halfCloudWidth = cloudWidth << 1;
		final int halfCloudHeight = cloudHeight << 1;

		for(int indexCloud = 0; indexCloud < 150; indexCloud += 2)
		{
			final int cloudX = cloudPositions[indexCloud] - cameraX;
			final int cloudY = cloudPositions[indexCloud + 1] - cameraY;

			if (cloudX - cloudWidth + halfCloudWidth >= 0 && cloudY - cloudHeight + halfCloudHeight >= 0 && cloudX - cloudWidth <= clipWidth && cloudY - cloudHeight <= clipHeight)
			{
				// The even index gives frames 0, 2, 1 in turn.
				actors[12].setFrame(indexCloud % 3);
				actors[12].draw(graphics, cloudX, cloudY);
			}
		}

		// --- Cloud overlay ---
		if(progress > 6000 && progress < 8500)
		{
			int localProgress = progress - 6000;
			if(localProgress < 7250)
			{
				// The overlay steps through cloudImages over the first 1250 ms after 6000 and then
				// holds the last image until 8500.
				int imageIndex = Math.min(Settings.cloudImages.length - 1, (localProgress - 1) * Settings.cloudImages.length / 1250);

				for(int row = 0; row < 8; ++ row)
				{
					graphics.drawImage(Settings.cloudImages[imageIndex], 0, row * Settings.cloudImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// --- Fade in from black ---
		if(progress < 750)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 25);
			graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
			// The darkness falls off with the square of the time left, since 562500 is 750
			// squared: with 8 images, progress 0 gives index 8, clamped to 7, and progress 375
			// gives index 2.
			int imageIndex = Math.min(edgeImages.length - 1, (750 - progress) * (750 - progress) * edgeImages.length / 562500);

			for(int row = 0; row < 16; ++ row)
			{
				graphics.drawImage(edgeImages[imageIndex], 0, row * edgeImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		else if(progress <= 8000)
		{
			// Letterbox bars
			graphics.setColor(0);
			// From 750 ms to 8000 ms the bars stay at a fixed 25 pixels.
			graphics.fillRect(0, 0, screenWidth, 25);
			graphics.fillRect(0, screenHeight - 25, screenWidth, 25);
		}
		else if(progress < 10000)
		{
			// Shrink the letterbox bars
			int barHeight = 25 * (2000 - (progress - 8000)) / 2000;

			// From 8000 ms the bars shrink to nothing over 2000 ms: at 9000 ms they are 25 * 1000
			// / 2000 = 12 pixels.
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, barHeight);
			graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
		}

		// Restores the full-screen clip set for the split-screen phases.
		graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		// Phase 2 already returned, so the HUD box is drawn here only in phases 3 to 5.
		if(scenePhase >= 2 && scenePhase < 6)
		{
			drawHud(graphics);
		}

		// Black out everything outside the panel
		if(fadeAmount > 0)
		{
			// fadeAmount is positive only for a camera offset from -1 to -600, and everything
			// right of and below the panel is then blacked out.
			int panelWidth = Settings.getPanelWidth();
			int panelHeight = Settings.getPanelHeight();
			graphics.setColor(0);
			graphics.fillRect(panelWidth, 0, GameCanvas.getScreenWidth(), panelHeight);
			graphics.fillRect(0, panelHeight, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - panelHeight);
		}

		if(fadeAmount > 0)
		{
			// The overlay index runs opposite to fadeAmount: with 8 images, an offset of -300
			// gives fadeAmount 512 and index 4, and -600 gives 1024 and index 0.
			int imageIndex = Math.min(edgeImages.length - 1, (1024 - fadeAmount) * edgeImages.length / 1024);

			for(int row = 0; row < 16; ++ row)
			{
				graphics.drawImage(edgeImages[imageIndex], 0, row * edgeImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** Release everything the scene loaded. */
	public static final void releaseScene()
	{
		// All 14 actors are released, so this must follow initStage; calling it again before
		// another initStage would read the nulled array.
		isRenderingScene = false;

		for (int index = 0; index < 14; ++ index)
		{
			actors[index].release();
			actors[index] = null;
		}

		actors = null;
		effectSlots = null;
		starPositions = null;
		cloudPositions = null;
		playing = false;
	}

	/** Put body 8 at its exit point and skip the scene ahead to 8000 ms. */
	public static final void skipFlight()
	{
		// Only body 8 is moved; progress never moves backwards here if it is already past 8000.
		actors[8].posX = exitX;
		actors[8].posY = exitY;

		if (progress < 8000)
		{
			progress = 8000;
		}
	}

	/** Horizontal camera position; also sets the fade amount. */
	private static int cameraX()
	{
		// The camera follows body 8 horizontally, placing it a quarter screen from the left unless
		// the panel offset moves that point.
		int baseX = GameCanvas.getScreenWidth() >> 2;
		int offset = Settings.cameraOffset;
		int panelHalf = 5 + (Settings.getPanelWidth() >> 2);

		fadeAmount = 0;

		// A locked camera, or any offset from -600 to -1, uses the panel point; offsets 0 to 600
		// blend towards it, so 300 lands halfway.
		if(Settings.cameraLocked >= 1)
		{
			baseX = panelHalf;
		}
		else if(offset <= 600 && offset >= -600)
		{
			if(offset >= 0)
			{
				baseX += (panelHalf - baseX) * offset / 600;
			}
			else
			{
				// Negative offsets also set the fade: -300 gives (300 << 10) / 600 = 512.
				fadeAmount = (-offset << 10) / 600;
				baseX = panelHalf;
			}
		}

		// Offsets outside -600 to 600 keep the quarter-screen point and leave fadeAmount at 0.
		return actors[8].posX - baseX;
	}

	/** Vertical camera position. */
	private static int cameraY()
	{
		// The vertical camera uses the same lock and offset rules as cameraX but does not follow a
		// body.
		int baseY = GameCanvas.getScreenHeight() >> 1;
		int offset = Settings.cameraOffset;
		int panelCenter = 5 + (Settings.getPanelHeight() >> 1);

		if(Settings.cameraLocked < 1)
		{
			if(offset <= 600 && offset >= -600)
			{
				if(offset >= 0)
				{
					baseY += (panelCenter - baseY) * offset / 600;
				}
				else
				{
					baseY = panelCenter;
				}
			}
		}
		else
		{
			baseY = panelCenter;
		}

		// Returns minus the base, so world y 0 is drawn at baseY on screen.
		return 0 - baseY;
	}

	/** Sum of the first six phase durations. */
	private static int sumPhaseDurations(int phaseCount)
	{
		// The argument is ignored; the sum of entries 0 to 5 is where phase 6 starts. After
		// beginPlay with progress 3000 it is 3000 + 1500 + 1000 + 1000 + 2000 + 1000 = 9500.
		int total = 0;
		for (int index = 0; index < 6; index++)
		{
			total += phaseDurations[index];
		}
		return total;
	}

	/** Phase index for a scene time; plays the intro sound on first reaching phase 2. */
	private static int phaseForTime(int time)
	{
		// Each phase ends at the running sum of durations, inclusive: with entry 0 at 3000, time
		// 3000 is phase 0, 3001 phase 1, and 4501 phase 2. Times past the last sum give 6.
		int acc = 0;
		for (int index = 0; index < phaseDurations.length; index++)
		{
			acc += phaseDurations[index];
			if (time <= acc)
			{
				// Reaching phase 2 plays the sound once per initStage.
				if(!introShown && index == 2)
				{
					GameCanvas.playSound(131074, 1);
					introShown = true;
				}
				return index;
			}
		}
		return 6;
	}

	/** Advance the scene clock and everything driven by it. */
	public static final int advanceScene(int deltaTime)
	{
		// Scoring stays locked from the first tick until the scene completes below.
		scoreLocked = true;
		progress += deltaTime;

		// Once progress reaches 8000, the layout is updated on every call.
		if(progress >= 8000)
		{
			GameCanvas.updateLayout();
		}

		int scenePhase;
		// Sound fades out during phases 2 to 5 and back in from phase 6.
		if((scenePhase = phaseForTime(progress)) >= 2 && scenePhase < 6)
		{
			Settings.fadeOutSound(deltaTime);
		}

		if(scenePhase >= 6)
		{
			Settings.fadeInSound(deltaTime);
		}

		// --- Update bodies ---
		if(progress < 10000)
		{
			// Bodies 0 and 1 drift 3500 units right over 10 s, from -2400 to 1100, while bobbing
			// on separate sine waves; body 1 stays 30 units right of and below body 0's path.
			actors[0].advance(deltaTime);
			actors[1].advance(deltaTime);

			int bobY = 0 - (Settings.sine((progress << 7) / 10000) * 70 >> 10);
			actors[0].posX = actors[0].homeX + progress * 3500 / 10000;
			actors[0].posY = bobY;

			int bobY2 = 0 - (Settings.sine(progress * 160 / 10000) * 40 >> 10);
			actors[1].posX = actors[1].homeX + progress * 3500 / 10000 + 30;
			actors[1].posY = bobY2 + 30;

			// Bodies 8 and 9 follow bodies 0 and 1 until they leave
			if(progress < 5000)
			{
				// Until 5000 ms, bodies 8 and 9 track bodies 0 and 1 and store their position as
				// home, so the flight in renderScene starts from where they were at 5000 ms.
				actors[8].posX = (actors[8].homeX = actors[0].posX);
				actors[8].posY = (actors[8].homeY = actors[0].posY);
				actors[9].posX = (actors[9].homeX = actors[1].posX);
				actors[9].posY = (actors[9].homeY = actors[1].posY);
			}
		}

		// --- Spawn random effects ---
		if(progress > 5000 && progress < 5999)
		{
			// Between 5000 and 5999 ms an effect is spawned at body 8 whenever more than 50 ms
			// have built up since the last one.
			actionTimer += deltaTime;

			if(actionTimer > 50)
			{
				int spawnX = actors[8].posX;
				int spawnY = actors[8].posY;

				// The effect is 4 or 5 at random; renderScene draws both kinds at bodies 8 and 9.
				int eventType = ((Settings.nextRandom() & 1) == 0) ? 4 : 5;

				effectSlots[effectIndex + 2] = spawnX;
				effectSlots[effectIndex + 3] = spawnY;
				effectSlots[effectIndex] = eventType;
				// Age 1 marks the record as live; it is written last, after the type and position.
				effectSlots[effectIndex + 1] = 1;

				effectIndex += 4;

				if(effectIndex >= 80)
				{
					effectIndex = 0;
				}

				actionTimer = 0;
			}
		}

		// --- Advance effect slots ---
		actors[6].advance(deltaTime);
		actors[7].advance(deltaTime);

		for (int slot = 0; slot < 80; slot += 4)
		{
			// Only live records age; freed records stay at 0.
			if(effectSlots[slot + 1] > 0)
			{
				effectSlots[slot + 1] += deltaTime;
			}
		}

		if(progress >= 6000)
		{
			actors[11].advance(deltaTime);
		}

		// Runs once, on the first call past 10000 ms.
		if(progress > 10000 && !bossStarted)
		{
			Settings.sceneEnd(LevelData.introSound);
			Settings.playSound(10);
			bossStarted = true;
			Settings.setFocus(sceneFocus);
			Settings.fadeInSound(1000);

			// The sum reduces to the follow sprite's own position.
			Settings.targetX = Settings.sprites[Settings.leadIndex].posX + (Settings.sprites[Settings.followIndex].posX - Settings.sprites[Settings.leadIndex].posX);
			Settings.targetY = Settings.sprites[Settings.leadIndex].posY + (Settings.sprites[Settings.followIndex].posY - Settings.sprites[Settings.leadIndex].posY);
		}
		else if(progress > timeLimit)
		{
			// --- Scene complete ---
			bossStarted = false;
			isRenderingScene = false;
			scoreLocked = false;

			// Because of the else, completion cannot happen on the same call as the boss start,
			// and before beginPlay timeLimit is Integer.MAX_VALUE, so it cannot happen at all.
			Settings.gameState = 0;
			Settings.sceneEnded = true;

			// A sound held back in pendingSound plays now and is then cleared.
			if(Settings.pendingSound != 0)
			{
				Settings.playSound(Settings.pendingSound);
				Settings.pendingSound = 0;
			}
		}

		// Returns 1000 on every path.
		return 1000;
	}

	/** Start playing the scene. */
	public static final void beginPlay()
	{
		Settings.gameState = 9;

		// Setting phase 0's length to the current progress makes phase 1 begin on the next tick.
		// Started at 3000 ms, timeLimit becomes 3000 + 1500 + 1000 + 1000 + 2000 + 1000 + 1000 =
		// 10500.
		phaseDurations[0] = progress;
		timeLimit = 0;

		for (int index = 0; index < phaseDurations.length; index++)
		{
			timeLimit += phaseDurations[index];
		}

		// The previous scene focus becomes the lead sprite, and focus moves to sprite 0.
		Settings.leadIndex = sceneFocus;
		Settings.setFocus(0);
	}

	/** Load every sprite the scene needs and set up its state. */
	public static final void initStage()
	{
		// Resets the battle and scene clock for a fresh cutscene; must run before advanceScene,
		// renderScene, beginPlay or releaseScene.
		Settings.resetBattle(GameCanvas.loadString(310));
		Settings.timeBudget = 330000;
		timeLimit = Integer.MAX_VALUE;
		playing = true;
		bossStarted = false;
		scoreLocked = false;
		progress = 0;
		introShown = false;
		// A new array each time, since beginPlay overwrites entry 0.
		phaseDurations = new int[]{Integer.MAX_VALUE, 1500, 1000, 1000, 2000, 1000, 1000};
		actors = new Sprite[14];
		actors[0] = new Sprite(Sprite.loadSpriteData(196740), false);
		actors[1] = new Sprite(Sprite.loadSpriteData(196740), false);
		actors[2] = new Sprite(Sprite.loadSpriteData(196736), false);
		actors[3] = new Sprite(Sprite.loadSpriteData(196677), false);
		actors[4] = new Sprite(Sprite.loadSpriteData(196690), false);
		actors[5] = new Sprite(Sprite.loadSpriteData(196702), false);
		actors[8] = new Sprite(Sprite.loadSpriteData(196683), false);
		actors[9] = new Sprite(Sprite.loadSpriteData(196683), false);
		actors[6] = new Sprite(Sprite.loadSpriteData(196695), false);
		actors[7] = new Sprite(Sprite.loadSpriteData(196695), false);
		actors[10] = new Sprite(Sprite.loadSpriteData(196728), true);
		actors[11] = new Sprite(Sprite.loadSpriteData(196647), true);
		actors[13] = new Sprite(Sprite.loadSpriteData(196637), true);
		actors[12] = new Sprite(Sprite.loadSpriteData(131228), true);
		actors[7].setFrame(1);
		// Body 0 starts at the middle of its sequence.
		actors[0].setFrame(actors[0].sequenceLength() >> 1);

		actors[1].homeX = -2400;
		actors[0].homeX = -2400;
		actors[1].homeY = 0;
		actors[0].homeY = 0;
		actors[2].posX = -15;
		actors[2].posY = 0;
		// The fixed seed is set just before the clouds and stars are placed.
		Settings.seedRandom(343L);
		cloudPositions = new int[150];

		for (int index = 0; index < 150; index += 2)
		{
			// For a non-negative random value, cloud x spans -2600 to 184 and y spans -300 to -1,
			// while star y spans -300 to 299.
			cloudPositions[index] = -2600 + Settings.nextRandom() % 2785;
			cloudPositions[index + 1] = -300 + Settings.nextRandom() % 300;
		}

		starPositions = new int[400];

		for (int index = 0; index < 400; index += 2)
		{
			starPositions[index] = -2600 + Settings.nextRandom() % 2785;
			starPositions[index + 1] = -300 + Settings.nextRandom() % 600;
		}

		// Exit and goal points come from the frame data of actor 2
		short[] spriteData = actors[2].frameData();
		// Reads four shorts from actor 2's frame data, at offsets 2 and 3 for the exit and 7 and 8
		// for the goal, each relative to actor 2's position of (-15, 0).
		int frameIdx = actors[2].frameOffset();
		frameIdx ++;
		frameIdx ++;

		exitX = actors[2].posX + spriteData[frameIdx];
		frameIdx ++;
		exitY = actors[2].posY + spriteData[frameIdx];
		frameIdx ++;
		frameIdx ++;
		frameIdx ++;
		frameIdx ++;
		goalX = actors[2].posX + spriteData[frameIdx];
		frameIdx ++;
		goalY = actors[2].posY + spriteData[frameIdx];
		// Twenty empty effect records, with the next spawn going to the first.
		effectSlots = new int[80];
		effectIndex = 0;
	}

	/**
	 * Moves the credits to the end of their scroll; any later advanceCredits call with a positive
	 * delta then restarts the game.
	 */
	public static final void endCredits()
	{
		// 25000 is the end of the scroll; advanceCredits then finishes on its next positive tick.
		creditsTime = 25000;
	}

	/**
	 * Loads the credit images and text and lays out five rows, in the order logo, iconA, iconC,
	 * iconB, then the wrapped text, matching drawCredits' cases 0 to 4. Row tops are spaced by
	 * each row's height plus 125: heights 40, 30, 30, 30 give tops 0, 165, 320, 475 and 630.
	 */
	public static final void loadCredits()
	{
		creditsRunning = false;
		creditsLoaded = true;
		rowHeights = new int[5];
		rowTops = new int[5];
		int index = 0;

		// The logo is created only when none is held; unloadCredits releases it.
		if(logo == null)
		{
			logo = new Sprite(Sprite.loadSpriteData(458769), true);
			rowHeights[index] = logo.height();
			index ++;
		}

		// A multi-frame logo is shown at frame 39.
		if(logo.frameCount() > 1)
		{
			logo.setFrame(39);
		}

		iconA = Sprite.loadTileImage(262235, 0, 1);
		rowHeights[index] = iconA.getHeight();
		index ++;

		iconC = Sprite.loadTileImage(721147, 0, 1);
		rowHeights[index] = iconC.getHeight();
		index ++;

		iconB = Sprite.loadTileImage(721149, 0, 1);
		rowHeights[index] = iconB.getHeight();
		index ++;

		creditsTime = 0;
		lineHeight = Settings.textRenderer.getHeight() + 4;
		int wrapWidth = GameCanvas.getScreenWidth() - (GameCanvas.getScreenWidth() >> 2);
		creditLines = Menu.wrapLines(GameCanvas.loadString(212), Settings.textRenderer, wrapWidth);
		// The text row is tall enough for every wrapped line at lineHeight spacing.
		rowHeights[index] = lineHeight * creditLines.length;

		rowTops[0] = 0;

		for (int row = 1; row < 5; row++)
		{
			rowTops[row] = rowTops[row - 1] + rowHeights[row - 1] + 125;
		}
	}

	/**
	 * Frees the credit images and layout; drawCredits must not run again until loadCredits.
	 */
	public static final void unloadCredits()
	{
		creditsLoaded = false;
		if(logo != null)
		{
			logo.release();
			logo = null;
		}

		iconA = null;
		iconC = null;
		iconB = null;
		creditLines = null;
		rowTops = null;
		rowHeights = null;
	}

	/** Draw the scrolling rows: logo, three images and the wrapped text. */
	public static final void drawCredits(Graphics graphics)
	{
		// Needs loadCredits to have run, since the rows, images and text are read without null
		// checks.
		int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();

		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// The scroll runs from just before row 0 enters at the bottom to 30 pixels after the text
		// row leaves at the top, spread evenly over 25000 ms. At time 0, row 0's centre sits at
		// the screen height plus half the logo height.
		int scrollStart = rowTops[0] - screenHeight - (rowHeights[0] >> 1);
		int scrollEnd = rowTops[4] + (rowHeights[4] + 30);
		int scrollRange = scrollEnd - scrollStart;
		int scrollY = scrollStart + creditsTime * scrollRange / 25000;

		for (int index = 0; index < 5; index++)
		{
			int rowY = rowTops[index] - scrollY;
			int centerX = screenWidth >> 1;
			int viewHeight = GameCanvas.getScreenHeight();

			switch (index)
			{
				case 0:
				{
					// Images are drawn centred on rowY, and only when part of them is on screen.
					if(rowY + (logo.height() >> 1) >= 0 && rowY - (logo.height() >> 1) <= viewHeight)
					{
						logo.draw(graphics, centerX, rowY);
					}
				} break;

				case 1:
				{
					if(rowY + (iconA.getHeight() >> 1) >= 0 && rowY - (iconA.getHeight() >> 1) <= viewHeight)
					{
						graphics.drawImage(iconA, centerX, rowY, Graphics.VCENTER | Graphics.HCENTER);
					}
				} break;

				case 2:
				{
					if(rowY + (iconC.getHeight() >> 1) >= 0 && rowY - (iconC.getHeight() >> 1) <= viewHeight)
					{
						graphics.drawImage(iconC, centerX, rowY, Graphics.VCENTER | Graphics.HCENTER);
					}
				} break;

				case 3:
				{
					if(rowY + (iconB.getHeight() >> 1) >= 0 && rowY - (iconB.getHeight() >> 1) <= viewHeight)
					{
						graphics.drawImage(iconB, centerX, rowY, Graphics.VCENTER | Graphics.HCENTER);
					}
				} break;

				case 4:
				{
					int lineCount = creditLines.length;
					// The text block is centred on rowY using the font height, while lines step by
					// lineHeight; only its top is checked against the bottom of the screen.
					int lineY = rowY - (lineCount * Settings.textRenderer.getHeight() >> 1);
					if(lineY - lineHeight <= viewHeight)
					{
						for (int line = 0; line < lineCount; line++)
						{
							Settings.textRenderer.draw(graphics, creditLines[line], centerX, lineY, Graphics.BASELINE | Graphics.HCENTER);
							lineY += lineHeight;
						}
					}
				} break;
			}
		}
	}

	/**
	 * Advances the credits clock; once it passes 25000 ms the game is restarted and 25 is
	 * returned, and otherwise 1000.
	 */
	public static final int advanceCredits(int deltaTime)
	{
		creditsRunning = true;
		creditsTime += deltaTime;

		if(creditsTime > 25000)
		{
			Settings.phase = 0;
			Settings.subMode = 0;
			Settings.restart();
			creditsRunning = false;
			return 25;
		}

		return 1000;
	}

	/**
	 * Vertical scroll for the scene: 0 when no scene is playing, a quarter screen up in phases 0
	 * to 5, then easing back to 0 across phase 6; halfway through phase 6 on a 320-pixel screen it
	 * is -80 + 80 / 2 = -40.
	 */
	public static final int scrollOffset()
	{
		if(!playing)
		{
			return 0;
		}

		int scenePhase;

		if((scenePhase = phaseForTime(progress)) < 6)
		{
			return -(GameCanvas.getScreenHeight() >> 2);
		}
		else if(scenePhase == 6)
		{
			int phaseStart = sumPhaseDurations(6);
			int phaseLength = phaseDurations[6];
			return -(GameCanvas.getScreenHeight() >> 2) + (GameCanvas.getScreenHeight() >> 2) * (progress - phaseStart) / phaseLength;
		}

		return 0;
	}

	/**
	 * Blacks out a box 2 pixels wider and 6 pixels taller than the dialog, centred and nudged 3
	 * pixels right, then draws the banner at mid-screen.
	 */
	private static void drawHud(Graphics graphics)
	{
		int dialogWidth = Settings.getDialogWidth() + 1 + 1;
		int dialogHeight = Settings.getDialogHeight() + 3 + 3;
		int dialogX = (GameCanvas.getScreenWidth() >> 1) - (dialogWidth >> 1) + 3;
		int dialogY = (GameCanvas.getScreenHeight() >> 1) - (dialogHeight >> 1);

		graphics.setColor(0);
		graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
		Settings.drawBanner(graphics, GameCanvas.getScreenHeight() >> 1, false);
	}

	/** Advance the boss sprite through the four timed phases. */
	public static final void updateBossPhase(int deltaTick)
	{
		Sprite boss = Settings.sprites[Settings.bossIndex];
		// The boss animation advances on every call; the switch only moves its position and
		// vars[10].
		boss.advance(deltaTick);

		switch (phase)
		{
			case 0:
			{
				// --- Phase 0: rise and grow ---
				boss.posY -= deltaTick * 37;
				// vars[10] grows 2137 per ms and is capped at 20 cells, so from 0 it takes about
				// 613 ms (1310720 / 2137).
				boss.vars[10] += deltaTick * 2137;

				// The boss rises 37 units per ms and stops at its top bound, vars[1] in cells.
				int topY = boss.vars[1] << 16;
				int maxEnergy = 1310720;

				if(boss.posY <= topY)
				{
					boss.posY = topY;
				}

				if(boss.vars[10] >= maxEnergy)
				{
					boss.vars[10] = maxEnergy;
				}

				// After 4000 ms the camera moves to the boss for phase 1.
				if(phaseTimer >= 4000)
				{
					phaseTimer = 0;
					phase = 1;
					Settings.setFocus(Settings.bossIndex);
				}

			} break;

			case 1:
			{
				// --- Phase 1: pulse and scatter the spawn sprites ---
				boss.vars[10] += deltaTick * 2137;
				// The increment above is replaced by the pulse below, whose sine argument rises
				// from 64 by 512 over the 3000 ms phase.
				final int maxEnergy = 1310720;

				// Pulsate vars[10] based on phase progress
				boss.vars[10] = 0 + Settings.sine(64 + (phaseTimer << 8 << 1) / 3000) * maxEnergy >> 10;

				for (int index = 0; index < Settings.spawns.length; ++ index)
				{
					Settings.spawns[index].advance(deltaTick);

					// Each spawn sprite loops its animation, and each restart gets a new position.
					if(Settings.spawns[index].isFinished())
					{
						Settings.spawns[index].setAction(0, 1);
						// A spawn whose animation ended restarts at a random point within the
						// boss's sprite box.
						Settings.spawns[index].offsetX = -Settings.sprites[Settings.bossIndex].getScreenX() + Settings.nextRandom() % Settings.sprites[Settings.bossIndex].width();
						Settings.spawns[index].offsetY = -Settings.sprites[Settings.bossIndex].getScreenY() + Settings.nextRandom() % Settings.sprites[Settings.bossIndex].height();
					}
				}

				if(phaseTimer >= 3000)
				{
					// Phase 2 begins at full size with the shrink rate reset and the camera back
					// on sprite 0.
					boss.vars[10] = maxEnergy;
					phaseTimer = 0;
					phase = 2;
					speed = 0;
					Settings.setFocus(0);
				}

			} break;

			case 2:
			{
				// --- Phase 2: shrink with growing speed ---
				speed += (deltaTick * 30);
				// The shrink accelerates: with 50 ms ticks the rate is 1500 on the first call and
				// 3000 on the second, taking 75000 then 150000 from vars[10].
				boss.vars[10] -= (speed * deltaTick);

				if(phaseTimer >= 3000)
				{
					phaseTimer = 0;
					phase = 3;
					// Entering phase 3 starts the ring and blink timers; phase 3 then only waits
					// 3000 ms before ending the scene.
					Settings.ringTime = 1000;
					Settings.blinkTime = 500;
				}

			} break;

			case 3:
			{
				if(phaseTimer >= 3000)
				{
					phase = 50;
					Settings.sceneEnded = true;
				}

			} break;
		}
	}

	/**
	 * Runs the timed steps started by setStage(1): 2000 ms, then the camera moves to the active
	 * sprite; 1000 ms, then that sprite plays its action 1; 2000 ms, then the sequence ends with
	 * the camera on sprite 0. subTimer is only read and reset here.
	 */
	public static final void updateSubPhase(int delta)
	{
		// The target is re-read from activeIndex on every call.
		Settings.targetIndex = Settings.activeIndex;
		elapsedTime += delta;

		switch (subPhase)
		{
			case 0:
			{
				// Step 0 holds the target's vars[12] at 0 on every call until the step ends.
				Settings.sprites[Settings.targetIndex].vars[12] = 0;

				if(subTimer >= 2000)
				{
					Settings.sceneEnded = true;
					subTimer = 0;
					Settings.setFocus(Settings.activeIndex);
					subPhase = 2;
				}

			} break;

			case 2:
			{
				if(subTimer >= 1000)
				{
					subTimer = 0;
					subPhase = 5;
					Settings.sprites[Settings.targetIndex].setAction(1, Settings.sprites[Settings.targetIndex].frameCount() - 1);
				}

			} break;

			case 5:
			{
				if(subTimer >= 2000)
				{
					subPhase = 50;
					Settings.sceneEnded = true;
					Settings.setFocus(0);
				}

			} break;
		}
	}

	/** Alternate between resting and walking in a random direction. */
	public static void wanderActor(int actorIdx, int delta)
	{
		// cooldown counts down in both modes: it is the rest time in mode 1 and the walk time in
		// mode 2.
		Sprite actor = Settings.sprites[actorIdx];
		actor.cooldown -= delta;

		if(actor.mode == 1)
		{
			// --- Resting: pick a new heading when the timer runs out ---
			if(actor.cooldown <= 0)
			{
				// For a non-negative random value, a walk lasts 1000 to 3999 ms and heads in one
				// of four directions, stored as 0, 2, 4 or 6 and selecting animation 0 to 3.
				actor.cooldown = 1000 + Settings.nextRandom() % 3000;
				actor.vars[0] = 2 * (Settings.nextRandom() % 4);
				actor.mode = 2;
				actor.setAction(actor.vars[0] / 2, -1);
				return;
			}
		}
		else
		{
			// --- Walking ---
			if(actor.cooldown <= 0)
			{
				// When the walk time runs out the actor switches to resting, but it still moves
				// for the rest of this call.
				actor.cooldown = Settings.nextRandom() % 4000;
				actor.mode = 1;
			}

			// Headings 0, 2, 4 and 6 become sine arguments 0, 64, 128 and 192; x speed comes from
			// sine and y speed from minus cosine, both scaled by 100 and shifted down 10 bits.
			int velocityX = Settings.sine((actor.vars[0] << 8) / 8) * 100 >> 10;
			int velocity = -Settings.cosine((actor.vars[0] << 8) / 8) * 100 >> 10;

			// Move along each axis until the whole delta is used
			for (int axis = 2; -- axis >= 0;)
			{
				// The first pass uses axis 1 with the cosine speed, then axis 0 with the sine
				// speed; a zero speed skips its axis.
				if(velocity != 0)
				{
					int remaining = delta;

					// moveStep returns the time it used, and it is called again until the whole
					// delta is spent.
					while((remaining -= Settings.moveStep(actorIdx, velocity, remaining, axis, 0)) > 0)
					{
					}
				}

				velocity = velocityX;
			}

			TileMap.syncActor(actorIdx);
			actor.advance(delta);
		}
	}

	/**
	 * Runs only while the scene has not ended and the player stands below row 47 and left of
	 * column 33. A living turret fires every 3000 ms while the player is alive and within 7 cells
	 * (458752 is 7 << 16). A dead turret counts down whatever vars[6] held and then triggers its
	 * bound items.
	 */
	public static void updateTurret(int actorIdx, int delta)
	{
		if(!Settings.sceneEnded && Settings.sprites[0].cell / TileMap.mapWidth > 47 && Settings.sprites[0].cell % TileMap.mapWidth < 33)
		{
			// The region is flagged again on every call while the player is inside it.
			TileMap.flagRegion(33, 52, 1, 1, 1);
			Sprite sprite = Settings.sprites[actorIdx];

			if (sprite.health > 0)
			{
				// --- Alive: fire when the player is near ---
				if(Settings.inRange(sprite.posX - Settings.sprites[0].posX, sprite.posY - Settings.sprites[0].posY, 458752) && Settings.sprites[0].health > 0)
				{
					sprite.vars[6] -= delta;

					if(sprite.vars[6] <= 0)
					{
						sprite.vars[6] = 3000;
						sprite.setAction(1, 1);
						Settings.spawnEntity(actorIdx, -1, 2, -1);
					}
				}
			}
			else
			{
				// --- Dead: count down, then trigger the bound items ---
				if(sprite.vars[6] > 0)
				{
					sprite.vars[6] -= delta;

					// The items trigger only once, as vars[6] stops being positive; if the player
					// is dead at that moment they never trigger.
					if(sprite.vars[6] <= 0 && Settings.sprites[0].health > 0)
					{
						triggerItemsFor(actorIdx);
					}
				}
			}
		}
	}

	/** Score the cells around friendly units and step the actor towards the best one. */
	public static final boolean planPath(int actorIdx)
	{
		// Chooses the actor's next step by scoring cells around nearby units of group 1 and
		// returns true when a step is set. It gives up for a dead actor, one more than 14 from the
		// player, or when the two path checks match the 0 and 2 pattern.
		Sprite actor = Settings.sprites[actorIdx];
		Sprite player = Settings.sprites[0];

		// Skip dead actors
		if (actor.health <= 0)
			return false;

		int mapWidth = TileMap.mapWidth;
		int mapArea = mapWidth * TileMap.mapHeight;

		int playerCellX = player.posX >> 16;
		int playerCellY = player.posY >> 16;

		int actorCell = actor.cell;
		// Bail if too far from the player
		if(Settings.distance(actorCell, player.cell) > 14)
		{
			Settings.stopSprite(actorIdx);
			return false;
		}

		if(Settings.pathCost(0, playerCellX, playerCellY, actorIdx, actor.posX >> 16, actor.posY >> 16, false, 0) == 0 && Settings.pathCost(actorIdx, actor.posX >> 16, actor.posY >> 16, 0, playerCellX, playerCellY, false, 0) == 2)
		{
			return false;
		}

		// Save the current sub-mode, then switch to 2 while scoring
		actor.vars[10] = actor.vars[6];
		// Sub-mode 2 is set while scoring so that the pathCost calls see the actor in that mode;
		// the saved value is restored after the scan.
		actor.vars[6] = 2;

		for (int cellIdx = Settings.cellScores.length; -- cellIdx >= 0;)
		{
			// Every cell starts at -100; -128 marks a cell as visited or rejected, and only scores
			// from 0 up can later be chosen.
			Settings.cellScores[cellIdx] = -100;
		}

		// --- Score the cells around every nearby unit of group 1 ---
		for (int unitIdx = Settings.spriteCount; -- unitIdx >= 0;)
		{
			Sprite other = Settings.sprites[unitIdx];

			// A unit counts when unitStats[kind][5] is 1, its cell is not already marked -128, and
			// it is within 6 of the actor.
			if(!(Game.unitStats[other.kind][5] == 1 && Settings.cellScores[other.cell] != -128 && Settings.distance(actorCell, other.cell) <= 6))
			{
				continue ;
			}

			int targetCellIndex = other.cell;

			// When the player is not in sub-mode 2, every neighbour gets the +10 of the second
			// path check without calling pathCost.
			int isStrafingFlag = player.vars[6] != 2 ? 1 : 0;

			int playerCell = Settings.cellOf(0);
			int playerColumn = playerCell % mapWidth;
			int playerRow = playerCell / mapWidth;

			// From each unit the scan walks west and, for each column, north while cells stay
			// open, so it covers an open block up and left of the unit.
			for (int westProbe = 0; targetCellIndex - westProbe > 0 && TileMap.isOpen(targetCellIndex - westProbe); westProbe++)
			{
				int currentX = (other.posX >> 16) - westProbe;

				for (int northProbe = 0; targetCellIndex - westProbe - northProbe * mapWidth > 0 && TileMap.isOpen(targetCellIndex - westProbe - northProbe * mapWidth); northProbe++)
				{
					int currentY = (other.posY >> 16) - northProbe;
					int scoreIndex = currentY * mapWidth + currentX;

					// Start each neighbour at minus four times its distance from the actor
					costWest = -(Settings.distance(actor.cell, scoreIndex - 1) << 2);
					// Each neighbour starts at minus four times its distance from the actor.
					costNorth = -(Settings.distance(actor.cell, scoreIndex - mapWidth) << 2);
					costEast = -(Settings.distance(actor.cell, scoreIndex + 1) << 2);
					costSouth = -(Settings.distance(actor.cell, scoreIndex + mapWidth) << 2);

					int scoreTotal;

					// Units whose unitStats[kind][7] is 0 add a bias of 10 to all four neighbours;
					// a probed cell equal to the player's own cell loses 5.
					if(Game.unitStats[other.kind][7] == 0)
					{
						scoreTotal = 10;
					}
					else
					{
						scoreTotal = 0;
					}

					if(Math.abs(currentX - playerColumn) < 1 && Math.abs(currentY - playerRow) < 1)
					{
						scoreTotal -= 5;
					}

					// --- West neighbor ---
					if(scoreIndex % TileMap.mapWidth != 0)
					{
						if(Settings.cellScores[scoreIndex - 1] != -128 && !TileMap.isBlocked(scoreIndex - 1) && isCellFree(actorIdx, scoreIndex - 1))
						{
							// A free neighbour gains 20 unless the path check from the player
							// returns 2, which costs 200, and gains 10 more from the second check.
							// A neighbour 3 cells from the actor, with both checks good and the
							// bias of 10, scores -12 + 20 + 10 + 10 = 28.
							if(Settings.pathCost(0, playerCellX, playerCellY, actorIdx, currentX - 1, currentY, true, scoreIndex) != 2)
							{
								costWest += 20;
							}
							else
							{
								costWest -= 200;
							}

							if(isStrafingFlag != 0 || Settings.pathCost(actorIdx, currentX - 1, currentY, 0, playerCellX, playerCellY, true, playerCell) == 2)
							{
								costWest += 10;
							}
						}
						else
						{
							// Mark cell as considered
							Settings.cellScores[scoreIndex - 1] = -128;
						}
					}

					// --- East neighbor ---
					if(scoreIndex % mapWidth != mapWidth - 1)
					{
						if(Settings.cellScores[scoreIndex + 1] != -128 && !TileMap.isBlocked(scoreIndex + 1) && isCellFree(actorIdx, scoreIndex + 1))
						{
							if(Settings.pathCost(0, playerCellX, playerCellY, actorIdx, currentX + 1, currentY, true, scoreIndex) != 2)
							{
								costEast += 20;
							}
							else
							{
								costEast -= 200;
							}

							if(isStrafingFlag != 0 || Settings.pathCost(actorIdx, currentX + 1, currentY, 0, playerCellX, playerCellY, true, playerCell) == 2)
							{
								costEast += 10;
							}
						}
						else
						{
							Settings.cellScores[scoreIndex + 1] = -128;
						}
					}

					// --- North neighbor ---
					if(scoreIndex > mapWidth)
					{
						if(Settings.cellScores[scoreIndex - mapWidth] != -128 && !TileMap.isBlocked(scoreIndex - mapWidth) && isCellFree(actorIdx, scoreIndex - mapWidth))
						{
							if(Settings.pathCost(0, playerCellX, playerCellY, actorIdx, currentX, currentY - 1, true, scoreIndex) != 2)
							{
								costNorth += 20;
							}
							else
							{
								costNorth -= 200;
							}

							if(isStrafingFlag != 0 || Settings.pathCost(actorIdx, currentX, currentY - 1, 0, playerCellX, playerCellY, true, playerCell) == 2)
							{
								costNorth += 10;
							}
						}
						else
						{
							Settings.cellScores[scoreIndex - mapWidth] = -128;
						}
					}

					// --- South neighbor ---
					if(scoreIndex + mapWidth < mapArea)
					{
						if(Settings.cellScores[scoreIndex + mapWidth] != -128 && !TileMap.isBlocked(scoreIndex + mapWidth) && isCellFree(actorIdx, scoreIndex + mapWidth))
						{
							if(Settings.pathCost(0, playerCellX, playerCellY, actorIdx, currentX, currentY + 1, true, scoreIndex) != 2)
							{
								costSouth += 20;
							}
							else
							{
								costSouth -= 200;
							}

							if(isStrafingFlag != 0 || Settings.pathCost(actorIdx, currentX, currentY + 1, 0, playerCellX, playerCellY, true, playerCell) == 2)
							{
								costSouth += 10;
							}
						}
						else
						{
							Settings.cellScores[scoreIndex + mapWidth] = -128;
						}
					}

					// Mark current cell as visited and apply the bias
					Settings.cellScores[scoreIndex] = -128;
					// The probed cell is marked visited before the bias is added.
					costWest += scoreTotal;
					costEast += scoreTotal;
					costNorth += scoreTotal;
					costSouth += scoreTotal;

					// West neighbor improvement
					if(scoreIndex % mapWidth != 0 && Settings.cellScores[scoreIndex - 1] != -128 && costWest >= 0 && targetCellIndex % TileMap.mapWidth > 0 && Settings.cellScores[scoreIndex - 1] < costWest)
					{
						// A neighbour keeps its highest non-negative score, and cellParents
						// records the probed cell it was scored from. Costs stay below 128, so the
						// byte cast keeps their value.
						Settings.cellScores[scoreIndex - 1] = (byte) costWest;
						Settings.cellParents[scoreIndex - 1] = (short) scoreIndex;
					}

					// North neighbor improvement
					if(scoreIndex > mapWidth && Settings.cellScores[scoreIndex - mapWidth] != -128 && costNorth >= 0 && targetCellIndex / TileMap.mapWidth > 0 && Settings.cellScores[scoreIndex - mapWidth] < costNorth)
					{
						Settings.cellScores[scoreIndex - mapWidth] = (byte) costNorth;
						Settings.cellParents[scoreIndex - mapWidth] = (short) scoreIndex;
					}

					// East neighbor improvement
					if(scoreIndex % mapWidth != mapWidth - 1 && Settings.cellScores[scoreIndex + 1] != -128 && costEast >= 0 && targetCellIndex % TileMap.mapWidth < TileMap.mapWidth - 1 && Settings.cellScores[scoreIndex + 1] < costEast)
					{
						Settings.cellScores[scoreIndex + 1] = (byte) costEast;
						Settings.cellParents[scoreIndex + 1] = (short) scoreIndex;
					}

					// South neighbor improvement
					if(scoreIndex + mapWidth < mapArea && Settings.cellScores[scoreIndex + mapWidth] != -128 && costSouth >= 0 && targetCellIndex / TileMap.mapWidth < TileMap.mapHeight - 1 && Settings.cellScores[scoreIndex + mapWidth] < costSouth)
					{
						Settings.cellScores[scoreIndex + mapWidth] = (byte) costSouth;
						Settings.cellParents[scoreIndex + mapWidth] = (short) scoreIndex;
					}
				}
			}
		}

		// Ties keep the first match of the downward scan, which is the highest index. Cells never
		// improved keep -100, so they can win but then fail the highestScore >= 0 test below.
		byte highestScore = -128;
		int highestCell = -1;
		int highestIndex = mapArea - 1;

		while (--highestIndex >= 0)
		{
			if(Settings.cellScores[highestIndex] > highestScore)
			{
				highestScore = Settings.cellScores[highestIndex];
				highestCell = highestIndex;
			}
		}

		// Restore the saved sub-mode
		actor.vars[6] = actor.vars[10];

		// An actor with vars[16] of 0 does not travel more than 5 to reach the best cell.
		if(actor.vars[16] == 0 && Settings.distance(actorCell, highestCell) > 5)
		{
			return false;
		}

		// Best cell is the current one
		if(highestCell == actorCell)
		{
			// Staying put is refused when the actor was already in sub-mode 2; otherwise vars[2]
			// goes to -1 and is raised to 0 below.
			if(actor.vars[6] == 2)
			{
				return false;
			}

			actor.vars[2] = -1;
		}

		Settings.setSpriteState(actorIdx, 3);
		Settings.setSpriteVisible(actorIdx, true);

		// The step taken is the parent of the best cell, the cell from which that score was found.
		short parentCell = Settings.cellParents[highestCell];

		if(highestCell != -1 && highestScore >= 0 && Settings.canMoveTo(actor, highestCell % mapWidth, highestCell / mapWidth, -1))
		{
			if(actor.vars[16] >= 2)
			{
				// Pair up with an idle unit that the player can see
				if(Settings.sprites[actorIdx].vars[13] == 0)
				{
					int heroCellX = Settings.sprites[0].posX >> 16;
					int heroCellY = Settings.sprites[0].posY >> 16;

					// Scans unitOrder from the end down to position 1, skipping position 0 and the
					// actor itself; a partner must be unpaired, in sub-mode 2, and meet the same 0
					// and 2 path pattern that stops planPath early.
					for (int unitIdx = Settings.unitCount; -- unitIdx > 0;)
					{
						int partnerIdx;
						if((partnerIdx = Settings.unitOrder[unitIdx]) == actorIdx)
						{
							continue ;
						}

						Sprite other;
						if((other = Settings.sprites[partnerIdx]).vars[13] != 0)
						{
							continue ;
						}

						if(other.vars[6] != 2 || Settings.pathCost(0, heroCellX, heroCellY, partnerIdx, other.posX >> 16, other.posY >> 16, false, 0) != 0 || Settings.pathCost(partnerIdx, other.posX >> 16, other.posY >> 16, 0, heroCellX, heroCellY, false, 0) != 2)
						{
							continue ;
						}

						// The partner stays in sub-mode 8 until releasePartner returns it to 2.
						other.vars[6] = 8;
						other.vars[5] = 0;
						Settings.sprites[actorIdx].vars[13] = partnerIdx;
						break;
					}
				}
			}

			// The step's cell index goes to cellPos[0] and its column and row to vars[3] and
			// vars[4]; vars[2] counts steps.
			actor.cellPos[0] = parentCell;
			actor.vars[2] ++;
			actor.vars[3] = parentCell % mapWidth;
			actor.vars[4] = parentCell / mapWidth;
			return true;
		}

		// Nowhere to go
		Settings.stopSprite(actorIdx);
		return false;
	}

	/** Return false when another unit stands on the cell or is heading to it in sub-mode 3. */
	private static boolean isCellFree(int actorIdx, int cellIdx)
	{
		// unitOrder position 0 is not checked.
		for (int unitIdx = Settings.unitCount; -- unitIdx > 0;)
		{
			if(actorIdx != Settings.unitOrder[unitIdx])
			{
				Sprite other;
				if((other = Settings.sprites[Settings.unitOrder[unitIdx]]).cell == cellIdx)
				{
					return false;
				}

				if(other.vars[6] == 3 && other.cellPos[1] == cellIdx)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * planPath runs only once cooldown has gone negative, and resets it to 1000; otherwise
	 * stopIfClose runs, never both in one call.
	 */
	public static final void chaseTarget(int actorIdx)
	{
		Sprite sprite = Settings.sprites[actorIdx];
		if(sprite.cooldown < 0)
		{
			sprite.cooldown = 1000;
			planPath(actorIdx);
			return;
		}

		stopIfClose(actorIdx);
	}

	/**
	 * Within 5 cells, once setSpriteFlag allows it, the player is alive and vars[5] is negative,
	 * the actor saves its sub-mode in vars[10] and attacks.
	 */
	public static final void stopIfClose(int actorIdx)
	{
		Sprite sprite = Settings.sprites[actorIdx];

		// 327680 is 5 << 16 and 458752 is 7 << 16. Beyond 5 cells the actor may only stop, which
		// it does beyond 7 cells; within 5 cells it may attack.
		if(!Settings.inRange(sprite.posX - Settings.sprites[0].posX, sprite.posY - Settings.sprites[0].posY, 327680))
		{
			if(sprite.vars[16] != 3 && Settings.sprites[0].vars[6] == 2 && !Settings.inRange(sprite.posX - Settings.sprites[0].posX, sprite.posY - Settings.sprites[0].posY, 458752))
			{
				Settings.stopSprite(actorIdx);
			}

			return ;
		}

		if(!Settings.setSpriteFlag(actorIdx, 0, false))
		{
			return ;
		}

		if(Settings.sprites[0].health <= 0)
		{
			return ;
		}

		if(sprite.vars[5] < 0)
		{
			sprite.vars[10] = sprite.vars[6];

			// vars[16] of 3 selects state 7, and only within 6 cells (393216 is 6 << 16); other
			// values select state 4 with vars[11] set to the smaller of
			// LevelData.maxCounts[vars[16]] and vars[15].
			if(sprite.vars[16] == 3)
			{
				if(Settings.setSpriteFlag(actorIdx, 0, false) && Settings.inRange(sprite.posX - Settings.sprites[0].posX, sprite.posY - Settings.sprites[0].posY, 393216))
				{
					Settings.setSpriteState(actorIdx, 7);
				}
			}
			else
			{
				Settings.setSpriteState(actorIdx, 4);
				sprite.vars[11] = Math.min(LevelData.maxCounts[sprite.vars[16]], sprite.vars[15]);
			}
		}
	}

	/**
	 * Puts an actor into sub-mode 2 facing the given direction when Settings.canAct allows it, and
	 * returns whether it ends in sub-mode 2. The direction is also refused in game state 5 and for
	 * missing sprites.
	 */
	public static final boolean faceDirection(int actorIdx, int direction)
	{
		if(Settings.gameState == 5)
		{
			return false;
		}

		if(Settings.sprites == null)
		{
			return false;
		}

		Sprite actor;

		if((actor = Settings.sprites[actorIdx]) == null)
		{
			return false;
		}

		if(Settings.canAct(actorIdx, direction))
		{
			// Remember the original sub-mode, then enter sub-mode 2
			int origSubMode = actor.vars[6];
			actor.vars[6] = 2;

			// Facing, visibility and animation change only on entering sub-mode 2; an actor
			// already in it returns true with nothing changed.
			if(origSubMode != actor.vars[6])
			{
				// Kinds 1 to 4 are hidden and drop any partner, while other kinds turn on walking.
				if(actor.kind >= 1 && actor.kind <= 4)
				{
					Settings.setSpriteVisible(actorIdx, false);
					releasePartner(actorIdx);
				}
				else
				{
					Settings.setWalking(true);
				}

				actor.vars[1] = direction;
				// Directions 0, 2, 4 and 6 become headings 0, 3, 6 and 9, the twelve-step values
				// that tryDash checks.
				actor.vars[0] = direction * 3 / 2;

				// The player in spell mode 1 gets the idle animation instead of the move
				// animation.
				if(actorIdx == 0 && Settings.spellMode == 1)
				{
					actor.setAction(Game.idleAnimBase + direction / 2, -1);
				}
				else
				{
					actor.setAction(Game.moveAnimBase + direction / 2, -1);
				}
			}
		}

		return actor.vars[6] == 2;
	}

	/**
	 * Casts the given skill when Settings.canCast allows it, starting a 3000 ms cast with the
	 * matching spell type; returns whether it was cast.
	 */
	public static boolean useSkill(int skillIdx)
	{
		if(Settings.canCast(skillIdx))
		{
			Settings.castTimer = 3000;
			Settings.pendingSpell = Game.spellTypes[skillIdx];
			Settings.setSpellActive(false);

			// Clear the skill's bit, except for skill 8
			if(skillIdx != 8)
			{
				// Skill 5, for example, clears bit 0x20 of the mask; skill 8 keeps its bit.
				Settings.skillMask &= ~(1 << skillIdx);
			}

			return true;
		}

		return false;
	}

	/** Release the partner held by the given unit. */
	public static final void releasePartner(int unitIdx)
	{
		int partnerIdx;

		// Only a partner index above 0 counts.
		if((partnerIdx = Settings.sprites[unitIdx].vars[13]) > 0)
		{
			// The partner returns to sub-mode 2 only if it is still in sub-mode 8; its saved
			// sub-mode in vars[10] becomes 2 either way.
			if(Settings.sprites[partnerIdx].vars[6] == 8)
			{
				Settings.sprites[partnerIdx].vars[6] = 2;
			}

			Settings.sprites[partnerIdx].vars[10] = 2;
			Settings.sprites[unitIdx].vars[13] = 0;
		}
	}

	/** Start a two-cell dash of the player in the given direction. */
	public static final boolean tryDash(int dirIndex)
	{
		Sprite hero = Settings.sprites[0];

		// In sub-mode 2 the player need only face the dash direction; in sub-mode 1 the heading
		// must also lie in the allowed arc; any other sub-mode refuses.
		if(hero.vars[6] == 2)
		{
			if(hero.vars[1] != dirIndex)
			{
				return false;
			}
		}
		else
		{
			if(hero.vars[6] != 1)
			{
				return false;
			}

			if(hero.vars[1] != dirIndex)
			{
				return false;
			}

			// Check the heading lies within the allowed arc
			int turn = (dirIndex * 3 / 2) % 12;
			// The arc spans five headings. For direction 2, turn is 3 and the arc is 7 to 11; for
			// direction 4, turn is 6 and the arc wraps from 10 through 0 to 2, so headings 3 to 9
			// are refused.
			int minAngle = (turn + 4) % 12;
			int maxAngle = (minAngle + 4) % 12;

			if(minAngle > maxAngle)
			{
				if(hero.vars[0] < minAngle && hero.vars[0] > maxAngle)
				{
					return false;
				}
			}
			else
			{
				if(hero.vars[0] < minAngle || hero.vars[0] > maxAngle)
				{
					return false;
				}
			}
		}

		// The defaults suit direction 2, moving right, so its case sets only dx.
		int dx = 0;
		int dy = 0;
		int cellDelta = 1;
		int animDir = 6;

		int newCellX = hero.posX >> 16;
		int newCellY = hero.posY >> 16;

		switch(dirIndex)
		{
			case 0:
				// Each direction needs two cells of room from the map edge.
				if(newCellY < 2)
				{
					return false;
				}

				dy = -2;
				cellDelta = -TileMap.mapWidth;
				animDir = 4;
				break;

			case 2:
				if(newCellX > TileMap.mapWidth - 3)
				{
					return false;
				}

				dx = 2;
				break;

			case 4:
				if(newCellY > TileMap.mapHeight - 3)
				{
					return false;
				}

				dy = 2;
				cellDelta = TileMap.mapWidth;
				animDir = 0;
				break;

			case 6:
				if(newCellX < 2)
				{
					return false;
				}

				dx = -2;
				cellDelta = -1;
				animDir = 2;
				break;
		}

		// The first cell must be open, the second cell not blocked, and canAct must allow the
		// direction.
		if(TileMap.isOpen(hero.cell + cellDelta) && !TileMap.isBlocked(hero.cell + cellDelta * 2) && Settings.canAct(0, dirIndex))
		{
			// The current target is saved so moveDash can use it if the target is cleared during
			// the dash.
			Settings.lastTarget = Settings.targetIndex;

			// vars[2] gets the opposite direction (0 and 4 swap, as do 2 and 6), which moveDash
			// uses on arrival.
			hero.vars[2] = animDir;
			// The sub-mode is saved in vars[10] for moveDash to restore when the dash ends.
			hero.vars[10] = hero.vars[6];
			// Mode 5 and sub-mode 6 mark the dash. The target keeps the sub-cell offset, and
			// cellPos holds the column and row of the first cell crossed.
			hero.mode = 5;
			hero.vars[6] = 6;
			hero.vars[3] = hero.posX + (dx << 16);
			hero.vars[4] = hero.posY + (dy << 16);
			hero.cellPos[0] = (hero.cell + cellDelta) % TileMap.mapWidth;
			hero.cellPos[1] = (hero.cell + cellDelta) / TileMap.mapWidth;
			hero.setAction(Game.hitAnimBase + dirIndex / 2, -1);
			return true;
		}

		return false;
	}

	/** Move the player towards its dash target and finish the dash on arrival. */
	public static final void moveDash(int actorIdx, int delta)
	{
		// Moves the player towards the dash target at twice vars[18] per ms on each axis, never
		// past it. On arrival it hits any kind 1 to 4 unit on the arrival cell, then either turns
		// to face the target or restores the saved sub-mode.
		Sprite hero = Settings.sprites[0];
		int speed = hero.vars[18] * delta << 1;
		int absSpeed = Math.abs(speed);

		if(hero.posX < hero.vars[3])
		{
			hero.posX = Math.min(hero.posX + absSpeed, hero.vars[3]);
		}
		else if(hero.posX > hero.vars[3])
		{
			hero.posX = Math.max(hero.posX - absSpeed, hero.vars[3]);
		}

		if(hero.posY < hero.vars[4])
		{
			hero.posY = Math.min(hero.posY + absSpeed, hero.vars[4]);
		}
		else if(hero.posY > hero.vars[4])
		{
			hero.posY = Math.max(hero.posY - absSpeed, hero.vars[4]);
		}

		boolean inAction = false;

		// Arrival is exact equality, which the clamped moves above always reach.
		if(hero.posX == hero.vars[3] && hero.posY == hero.vars[4])
		{
			inAction = true;
			Settings.moveActive = true;
			TileMap.dirty = true;
			Settings.blockedFlag = true;
			Settings.refreshMap();

			int playerCell = (hero.posX >> 16) + (hero.posY >> 16) * TileMap.mapWidth;

			// Look for a unit of kind 1..4 on the arrival cell
			int cellIdx = TileMap.firstAt(playerCell);

			// Walks the cell's sprite list to the first unit of kind 1 to 4.
			while (cellIdx != -1 && (Settings.sprites[cellIdx].kind < 1 || Settings.sprites[cellIdx].kind > 4))
			{
				cellIdx = Settings.sprites[cellIdx].nextInCell;
			}

			if (cellIdx != -1)
			{
				Settings.targetActive = true;
				// The strike is type 3 in the player's facing; targetActive tells applyHit the hit
				// came from a dash.
				Settings.strike(cellIdx, 3, hero.vars[1], 0, 0);
			}

			hero.mode = 1;
			hero.vars[6] = 10;
			Settings.moveFlag = 1;
			Settings.moveStarted = true;
			Settings.moveBlocked = false;

			boolean behindCheck;

			// With no current target, the target saved when the dash began is used.
			if(Settings.targetIndex == -1)
			{
				behindCheck = isBehind(Settings.lastTarget, hero.vars[2]);
			}
			else
			{
				behindCheck = isBehind(Settings.targetIndex, hero.vars[2]);
			}

			// If the target lies to the side in vars[2], the direction opposite the dash, the
			// player turns to face it; since sub-mode 10 differs from 2, faceDirection always
			// updates facing and animation.
			if (behindCheck)
			{
				hero.vars[1] = hero.vars[2];
				faceDirection(0, hero.vars[1]);
				Settings.chaseIndex = 0;
			}
			else
			{
				hero.mode = 1;

				// Otherwise the saved sub-mode is restored, except that 2 becomes 0.
				if(hero.vars[10] == 2)
				{
					hero.vars[6] = 0;
				}
				else
				{
					hero.vars[6] = hero.vars[10];
				}

				Settings.blockedFlag = true;
			}
		}

		// While still moving, sync at a cell-aligned position, then restore the real one
		int savedX = hero.posX;
		int savedY = hero.posY;
		// Uses the first cell crossed, stored by tryDash.
		int playerCell = hero.cellPos[0] + hero.cellPos[1] * TileMap.mapWidth;

		// While the dash is under way the sprite is registered at a cell-aligned spot near
		// cellPos; the real position is put back after the sync.
		if(!inAction)
		{
			if(hero.vars[2] != 6 && hero.vars[2] != 2)
			{
				// vars[2] holds the opposite of the dash direction, so 0 or 4 here means a
				// vertical dash and 2 or 6 a horizontal one.
				if(hero.vars[2] == 0 || hero.vars[2] == 4)
				{
					// --- Up / down ---
					boolean frontWall = TileMap.isBlocked((hero.cellPos[1] + 2) * TileMap.mapWidth + hero.cellPos[0] - 1);
					// The cells checked are two rows below cellPos, one column to each side.
					boolean backWall = TileMap.isBlocked((hero.cellPos[1] + 2) * TileMap.mapWidth + hero.cellPos[0] + 1);

					if(frontWall && !backWall)
					{
						// 72089 is about 1.1 cells and 58982 about 0.9 of a cell below the row's
						// top.
						hero.posY = (hero.cellPos[1] << 16) + 72089;
					}
					else
					{
						hero.posY = (hero.cellPos[1] << 16) + 58982;
					}

					hero.posX = hero.cellPos[0] << 16;

					if(hero.cellPos[0] < TileMap.mapWidth - 2)
					{
						// Shifts one cell right when the cell to the right is solid with no hazard
						// sprite on the cell itself, or when the cell to the right is open.
						if(TileMap.isSolid(playerCell + 1, 0))
						{
							if(!hasHazardAt(playerCell))
							{
								hero.posX += 65536;
							}
						}
						else if(TileMap.isOpen(playerCell + 1))
						{
							hero.posX += 65536;
						}
					}

					if(hero.vars[2] == 0 && hero.cellPos[0] > 0)
					{
						if(TileMap.isSolid(playerCell + TileMap.mapWidth - 1, 0))
						{
							// A dash upwards sits 13107, about 0.2 of a cell, lower when the cell
							// below and to the left is solid.
							hero.posY += 13107;
						}
					}

				}

			}
			else
			{
				// --- Right / left ---
				hero.posY = (hero.cellPos[1] << 16) + 58982;
				hero.posX = hero.cellPos[0] << 16;

				// Horizontal dashes shift one row down under the same solid or open test, applied
				// to the cell below.
				if(hero.cellPos[1] < TileMap.mapHeight - 2)
				{
					if(TileMap.isSolid(playerCell + TileMap.mapWidth, 0))
					{
						if(!hasHazardAt(playerCell))
						{
							hero.posY += 65536;
						}
					}
					else if(TileMap.isOpen(playerCell + TileMap.mapWidth))
					{
						hero.posY += 65536;
					}
				}
			}

		}

		TileMap.syncActor(actorIdx);
		hero.posX = savedX;
		hero.posY = savedY;
	}

	/** Detect a sprite of kind 5..14 or 25 and above at the given cell. */
	private static boolean hasHazardAt(int cell)
	{
		// Closed cells are reported as hazard-free without checking sprites.
		if (TileMap.isOpen(cell))
		{
			int i;

			for (i = TileMap.firstAt(cell); i != -1; i = Settings.sprites[i].nextInCell)
			{
				if (Settings.sprites[i].kind == 6 || (Settings.sprites[i].kind >= 5 && Settings.sprites[i].kind <= 14) || Settings.sprites[i].kind >= 25)
					return true;
			}
		}

		return false;
	}

	/** Return true when the sprite lies on the given side of the player. */
	private static boolean isBehind(int spriteIndex, int dirIndex)
	{
		// A missing sprite index never counts as being on that side.
		if (spriteIndex == -1)
		{
			return false;
		}

		// Comparisons are strict: direction 0 means above the player, 2 to the right, 4 below, 6
		// to the left. Equal coordinates and any other direction give false.
		switch (dirIndex)
		{
			case 0:
			{
				if(Settings.sprites[spriteIndex].posY < Settings.sprites[0].posY)
				{
					return true;
				}
			} break;

			case 2:
			{
				if(Settings.sprites[spriteIndex].posX > Settings.sprites[0].posX)
				{
					return true;
				}
			} break;

			case 4:
			{
				if(Settings.sprites[spriteIndex].posY > Settings.sprites[0].posY)
				{
					return true;
				}
			} break;

			case 6:
			{
				if(Settings.sprites[spriteIndex].posX < Settings.sprites[0].posX)
				{
					return true;
				}
			} break;
		}

		return false;
	}

	/** Trigger all queued items of type 15 bound to the given sprite. */
	private static void triggerItemsFor(int spriteIndex)
	{
		// Every matching entry plays its sound, so several bound items play several sounds.
		for (int itemSlot = 64; -- itemSlot >= 0;)
		{
			int[] data;

			// Queue entries hold a type at [0], a cell at [2] resolved through spriteAt, and a sound
			// id at [3].
			if((data = Settings.queue[itemSlot]) != null && data[0] == 15 && spriteIndex == Settings.spriteAt(data[2]))
			{
				Settings.playSound(data[3]);
			}
		}
	}

	/** Lock onto the nearest kind-15 sprite that has an active unit in reach. */
	public static final void findTarget(int range)
	{
		// Sets Settings.lockedTarget to the nearest qualifying kind 15 sprite within range,
		// leaving it unchanged when none qualifies.
		int bestDist = Integer.MAX_VALUE;
		int heroX = Settings.sprites[0].posX;
		int heroY = Settings.sprites[0].posY;
		Sprite hero = Settings.sprites[0];

		// The current target keeps a margin so it wins near ties
		if(Settings.targetIndex != -1)
		{
			// The current target is treated as 2 cells (131072) farther than it is, so a rival
			// must be that much nearer to win.
			bestDist = Settings.distanceBetween(Settings.sprites[Settings.targetIndex].posX - heroX, Settings.sprites[Settings.targetIndex].posY - heroY) + 131072;
		}

search:
		for (int spriteIdx = 0; spriteIdx < Settings.spriteCount; spriteIdx++)
		{
			// A candidate must be kind 15, within view of the player, and have vars[0] of 0.
			if(!(Settings.sprites[spriteIdx].kind == 15 && Settings.withinView(Settings.sprites[0].posX, Settings.sprites[0].posY, Settings.sprites[spriteIdx].posX, Settings.sprites[spriteIdx].posY) && Settings.sprites[spriteIdx].vars[0] == 0))
			{
				continue ;
			}

			Sprite target = Settings.sprites[spriteIdx];
			int targetDist = Settings.distanceBetween(target.posX - heroX, target.posY - heroY);
			int targetCellX = target.posX >> 16;
			int targetCellY = target.posY >> 16;

			// Candidates at or beyond the range, or no nearer than the best so far, are skipped
			// before the costlier reach and ring tests.
			if(targetDist >= range || targetDist >= bestDist)
			{
				continue ;
			}

			if(!Settings.canReach(hero, target))
			{
				continue ;
			}

			// --- Skip targets whose visible ring of radius 3 holds the hero ---
			int bboxMinX = targetCellX - 3;
			int bboxMaxX = targetCellX + 3;
			int bboxMaxY = targetCellY + 3;

			// A cell is in the ring when dx * dx + dy * dy is at most 9, it lies on the map, and
			// there is a clear line to it; the hero standing on any such cell rules the candidate
			// out.
			for (int scanY = targetCellY - 3; scanY <= bboxMaxY; ++ scanY)
			{
				int dy = scanY - targetCellY;
				int dySq = dy * dy;

				for (int scanX = bboxMinX; scanX <= bboxMaxX; ++ scanX)
				{
					int dx = scanX - targetCellX;

					if(dx * dx + dySq <= 9 && TileMap.isInside(scanX, scanY) && Settings.lineClear(targetCellX, targetCellY, scanX, scanY, false))
					{
						if(hero.cell == scanY * TileMap.mapWidth + scanX)
						{
							continue search;
						}
					}
				}
			}

			// --- Accept the target when an active unit of group 1 stands in that ring ---
			int outerMinX = targetCellX - 9;
			int outerMaxX = targetCellX + 9;
			int outerMaxY = targetCellY + 9;

threats:
			for (int scanY = targetCellY - 9; scanY <= outerMaxY; ++ scanY)
			{
				int dy = scanY - targetCellY;
				int dySq = dy * dy;

				for (int scanX = outerMinX; scanX <= outerMaxX; ++ scanX)
				{
					int dx = scanX - targetCellX;
					int occupant;

					if(dx * dx + dySq <= 9 && TileMap.isInside(scanX, scanY) && Settings.lineClear(targetCellX, targetCellY, scanX, scanY, false)
							&& (occupant = TileMap.firstAt(scanY * TileMap.mapWidth + scanX)) != -1)
					{
						do
						{
							// A unit qualifies when it is not the candidate or the player, has
							// unitStats[kind][4] of 1, and its mode is not 0.
							if(occupant != spriteIdx && Game.unitStats[Settings.sprites[occupant].kind][4] == 1 && Settings.sprites[occupant].mode != 0 && occupant != 0)
							{
								// Accepting sets bestDist, so any later candidate must be nearer.
								bestDist = targetDist;
								Settings.lockedTarget = spriteIdx;
								break threats;
							}
						}
						while ((occupant = Settings.sprites[occupant].nextInCell) != -1);
					}
				}
			}
		}
	}

	/**
	 * Counts down an armed bomb's fuse in vars[1]; on expiry it shows an effect, clears its cell
	 * and target links, spawns a burst, and sets vars[0] to 2 so it never fires again. Bombs not
	 * armed with vars[0] of 1 are ignored.
	 */
	public static final void updateBomb(int actorIdx, int delta)
	{
		Sprite sprite = Settings.sprites[actorIdx];
		if(sprite.vars[0] == 1)
		{
			sprite.vars[1] -= delta;

			if(sprite.vars[1] <= 0)
			{
				Settings.spawnEffect(sprite.posX, sprite.posY, 4);
				sprite.mode = 0;

				// Owner passed to the burst: 0 in phase 0, otherwise -1
				int owner = -1;

				// The burst owner is 0 in Settings.phase 0 and -1 otherwise.
				if(Settings.phase == 0)
				{
					owner = 0;
				}

				sprite.vars[0] = 2;
				TileMap.clearCell(actorIdx);
				Settings.clearTarget(actorIdx);
				Settings.spawnBurst(sprite.posX >> 16, sprite.posY >> 16, 5, owner);
				Settings.blinkTime = 500;
			}
		}
	}

	/** Push an actor to the freest neighbouring direction and apply the hit's outcome. */
	public static final void applyHit(Sprite actor, int actorIdx, int attackerIdx, int spellRow, int spellCol)
	{
		// Picks a push direction, snaps the actor to its cell centre, and then applies bonuses and
		// side effects for the hit.
		int dirStep;

		if(attackerIdx != -1)
		{
			// The direction from attacker to actor is divided by 3 and doubled, giving 0, 2, 4 or
			// 6; a direction of 7 gives 7 / 3 = 2 and so 4. Without an attacker, the facing in
			// vars[1] is rounded down to an even value.
			dirStep = Settings.directionBetween(Settings.sprites[attackerIdx].posX, Settings.sprites[attackerIdx].posY, Settings.sprites[actorIdx].posX, Settings.sprites[actorIdx].posY) / 3 << 1;
		}
		else
		{
			dirStep = actor.vars[1] / 2 << 1;
		}

		int bestDir = dirStep;
		int bestValue = Integer.MIN_VALUE;

		// --- Probe the four directions, starting with the pushed one ---
		for (int probe = 0; probe < 8; probe += 2, dirStep += 2)
		{
			// Directions are tried in the order push, then each further +2 step mod 8. One with no
			// room near the map edge is skipped without a score, and if all four are skipped the
			// push direction stands.
			int nearX = actor.posX >> 16;
			int nearY = actor.posY >> 16;
			int farX = nearX;
			int farY = nearY;
			int sideX = 0;
			int sideY = 0;

probeBlock:
			{
				switch(dirStep %= 8)
				{
					case 0:
						// Direction 0 probes the cells one and two rows up, plus the cells to
						// their left.
						if(nearX > 0 && nearY > 1)
						{
							nearY--;
							farY = nearY - 1;
							sideX = -1;
							break;
						}
						break probeBlock;

					case 2:
						if(nearX < TileMap.mapWidth - 2 && nearY < TileMap.mapHeight - 1)
						{
							nearX++;
							farX = nearX + 1;
							sideY = 1;
							break;
						}
						break probeBlock;

					case 4:
						if(nearX < TileMap.mapWidth - 1 && nearY < TileMap.mapHeight - 2)
						{
							nearY++;
							farY = nearY + 1;
							sideX = 1;
							break;
						}
						break probeBlock;

					case 6:
						if(nearX > 1 && nearY > 0)
						{
							nearX--;
							farX = nearX - 1;
							sideY = -1;
							break;
						}
						break probeBlock;

					default:
						break;
				}

				// --- Penalise blocked cells on the way ---
				int scoreTotal = 0;

				// Penalties fall off with distance: 50 for the near cell, 20 for the far one, 10
				// and 5 for the cells beside them; a far cell alone blocked scores -20.
				if(TileMap.isBlocked(nearY * TileMap.mapWidth + nearX))
				{
					scoreTotal -= 50;
				}

				if(TileMap.isBlocked(farY * TileMap.mapWidth + farX))
				{
					scoreTotal -= 20;
				}

				if(TileMap.isBlocked((nearY + sideY) * TileMap.mapWidth + (nearX + sideX)))
				{
					scoreTotal -= 10;
				}

				if(TileMap.isBlocked((farY + sideY) * TileMap.mapWidth + (farX + sideX)))
				{
					scoreTotal -= 5;
				}

				// A fully free direction wins at once
				if(scoreTotal == 0)
				{
					// The first direction with no penalty is taken at once and ends the probe
					// loop.
					bestDir = dirStep;
					break;
				}

				// Otherwise the highest score wins, and the earlier direction keeps a tie.
				if(scoreTotal > bestValue)
				{
					bestValue = scoreTotal;
					bestDir = dirStep;
				}
			}
		}

		actor.setAction(Game.steerAnimBase + bestDir / 2, 1);

		// Snap to the cell centre
		actor.posX &= ~0xffff;
		// Clearing the fraction and adding 32768, half a cell, centres the actor in its cell.
		actor.posY &= ~0xffff;
		actor.posX += 32768;
		actor.posY += 32768;

		if(spellCol == 5)
		{
			// Spell column 5 adds a directional effect, 7 to 10 by direction.
			Settings.spawnEffect(actor.posX + 1, actor.posY + 1, 7 + bestDir / 2);
		}

		TileMap.syncActor(actorIdx);

		if(actor.kind >= 1 && actor.kind <= 4)
		{
			// More than four such hits within ten seconds count as bonus 51
			if(System.currentTimeMillis() - lastAlertTime > 10000L)
			{
				// The counter restarts whenever more than 10 s have passed since the window began,
				// so the fifth and each later hit within one window report event 51.
				lastAlertTime = System.currentTimeMillis();
				alertCounter = 0;
			}

			if(++alertCounter > 4)
			{
				collectBonus(51, -1, -1);
			}

			Settings.clearTarget(actorIdx);
		}

		if(actorIdx != 0)
		{
			releasePartner(actorIdx);
			// Any actor other than the player drops its partner, enters sub-mode 9 and triggers
			// its bound items.
			actor.vars[6] = 9;
			actor.vars[17] = 0;
			triggerItemsFor(actorIdx);

			// attackerIdx 0 means the player is the attacker; spellRow 5 also qualifies.
			if(attackerIdx == 0 || spellRow == 5)
			{
				// Each spell row reports its own pickup category plus category 3; rows not listed
				// report category 3 alone.
				switch(spellRow)
				{
					case 1:
					{
						collectBonus(14, 3, -1);
						return;
					}

					case 2:
					{
						collectBonus(7, 3, -1);
						return;
					}

					case 3:
					{
						// moveDash sets targetActive when a dash lands on a kind 1 to 4 unit.
						if(Settings.targetActive)
						{
							// A dash hit counts as 17 while the player is still in mode 5,
							// otherwise 5; a type 3 hit not from a dash uses skill 5 and counts as
							// 15.
							if(Settings.sprites[0].mode == 5)
							{
								collectBonus(17, 3, -1);
							}
							else
							{
								collectBonus(5, 3, -1);
							}
						}
						else
						{
							useSkill(5);
							collectBonus(15, 3, -1);
						}

						int belowCell;
						// In Settings.phase 0, a kind 26 sprite in the cell directly below the
						// actor has its cell cleared.
						if(Settings.phase == 0 && (belowCell = TileMap.firstAt(actor.cell + TileMap.mapWidth)) != -1 && Settings.sprites[belowCell].kind == 26)
						{
							TileMap.clearCell(belowCell);
							return;
						}

						break;
					}

					case 5:
					{
						useSkill(6);
						collectBonus(8, 3, -1);
						return;
					}

					case 6:
					{
						collectBonus(4, 3, -1);
						return;
					}

					default:
					{
						collectBonus(3, -1, -1);
						break;
					}
				}
			}
		}
	}
}
