import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state of the level and of the scenes, and the rules and sums that the routines of
 * Assets rest on. Positions are 16.16 (65536 a cell); a cell is y * mapWidth + x.
 */
public final class Settings {

	// --- Sprites: 0 is the hero ---
	public static Sprite[] sprites;
	public static int spriteCount;
	/** Sprites scattered about the boss in its phase 1. */
	public static Sprite[] spawns;
	public static Sprite alertSprite;
	/** The boss, and the sprite the level's last stage shows. */
	public static int bossIndex;
	public static int activeIndex;
	public static int targetIndex = -1;
	public static int lastTarget = -1;
	public static int lockedTarget = -1;
	public static int leadIndex;
	public static int followIndex;
	public static int chaseIndex;
	/** The units (kinds 1-4), from 1. */
	public static int[] unitOrder;
	public static int unitCount;
	public static int targetX;
	public static int targetY;
	public static boolean targetActive;

	// --- Path search and items ---
	public static byte[] cellScores;
	public static short[] cellParents;
	/** Items: {type (15 bound to the sprite on a cell), 0, that cell, sound id}. */
	public static int[][] queue = new int[64][];

	// --- Game and scene state ---
	public static int gameState;
	public static int phase;
	public static int subMode;
	public static int cursor;
	public static int tick;
	public static boolean sceneEnded;
	public static boolean keyLocked;
	public static boolean autoFire;
	public static boolean moveActive;
	public static boolean moveStarted;
	public static boolean moveBlocked;
	public static boolean blockedFlag;
	public static int moveFlag;
	public static int spellMode;
	public static int skillMask;
	public static int castTimer;
	public static int pendingSpell;
	public static int ringTime;
	public static int blinkTime;
	public static int timeBudget;
	public static int timeLeft;
	public static int pendingSound;
	public static int resourceId;

	// --- Display, HUD and camera ---
	public static int shakeDelta;
	public static int bannerTimer;
	public static int barHeightUnits = 37;
	public static boolean flashing;
	public static Menu hud;
	public static TextRenderer textRenderer = new TextRenderer();
	public static Image[] cloudImages;
	public static int cameraOffset;
	public static int cameraLocked;
	/** Levels in a day: 24 one an hour, 12 one every two hours, 6 one every four. */
	public static int clockFormat = 6;
	public static int clockOffset;
	public static int touchMode;
	public static int neutralColor = 0xE0E0E0;

	/** The sprite the camera follows; the hero walks one cell while walking is set. */
	static int focus;
	static boolean walking;
	static boolean spellActive;
	private static boolean[] hidden;
	private static String title = "";
	private static int musicLevel = 1000;
	private static Random random = new Random();
	// Shots: x, y, step x, step y (a ms), source, type, ms left
	private static final int[][] shots = new int[32][];
	// Effects: x, y, type, ms left
	private static final int[][] effects = new int[32][];

	/** Everything of a level and a scene back to its start. */
	public static void resetAll() {
		sprites = null;
		spriteCount = unitCount = 0;
		queue = new int[64][];
		gameState = phase = subMode = cursor = tick = 0;
		sceneEnded = keyLocked = autoFire = targetActive = flashing = walking = false;
		targetIndex = lastTarget = lockedTarget = -1;
		focus = bossIndex = activeIndex = leadIndex = followIndex = 0;
		skillMask = castTimer = pendingSpell = ringTime = blinkTime = 0;
		shakeDelta = bannerTimer = cameraOffset = cameraLocked = 0;
		for (int i = 0; i < 32; ++i) {
			shots[i] = effects[i] = null;
		}
	}

	public static void clearPending() {
		queue = new int[64][];
		pendingSound = 0;
	}

	/** Keeps the hour reached, the language and the volume for the next run. */
	public static void saveProgress() {
		// Each value is kept in one byte, so only its low 8 bits survive.
		GameCanvas.saveRecord("DCDay", new byte[] { (byte) clockOffset,
				(byte) GameCanvas.getLanguageIndex(), (byte) GameCanvas.getVolume() }, 1);
	}

	/** After the credits: the menu music again. */
	public static void restart() {
		GameCanvas.playSound(0x00020000, -1);
	}

	/** A battle begins under the title: the banner shows it. */
	public static void resetBattle(String title) {
		Settings.title = title == null ? "" : title;
		hud = new Menu();
		hud.setGrid(1, 1, 0);
		hud.addText(0, 1, Settings.title, null, -1);
		hud.setSpacing(0);
		hud.layout();
		phase = gameState = 0;
		sceneEnded = false;
		bannerTimer = 2000;
	}

	/** The boss appears: its sound, and the music back. */
	public static void sceneEnd(int sound) {
		playSound(sound);
		// Only the level is reset here, so the next fadeInSound starts from silent.
		musicLevel = 0;
	}

	/** The stage has changed: the banner shows again. */
	public static void refreshHud() {
		bannerTimer = 2000;
	}

	/** Every sprite stands in the cell of its position again. */
	public static void refreshMap() {
		for (int i = 0; i < spriteCount; ++i) {
			TileMap.syncActor(i);
		}
	}

	public static void refreshSprite(int spriteIdx) {
		TileMap.syncActor(spriteIdx);
	}

	public static void setFocus(int spriteIdx) {
		focus = spriteIdx;
	}

	/** The hero walks a cell. */
	public static void setWalking(boolean walking) {
		Settings.walking = walking;
	}

	public static void setSpellActive(boolean active) {
		spellActive = active;
	}

	/** The title in a box across the screen, centred on y. */
	public static void drawBanner(Graphics g, int y, boolean flag) {
		final int w = getDialogWidth();
		final int h = getDialogHeight();
		g.setColor(0x402010);
		g.fillRect((GameCanvas.getScreenWidth() - w) / 2, y - h / 2, w, h);
		textRenderer.draw(g, title, GameCanvas.getScreenWidth() / 2, y - textRenderer.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
	}

	/** The upper panel of the scene. */
	public static int getPanelWidth() {
		return GameCanvas.getScreenWidth();
	}

	public static int getPanelHeight() {
		return GameCanvas.getScreenHeight() * 3 / 4;
	}

	/** The box of the banner. */
	public static int getDialogWidth() {
		return textRenderer.measure(title) + 8;
	}

	public static int getDialogHeight() {
		return textRenderer.getHeight() + 4;
	}

	/** Sound id of the sound pack, once. */
	public static void playSound(int id) {
		GameCanvas.playSound(0x00020000 | id, 1);
	}

	/** The sound playing fades out by ms (1000 from full to silent). */
	public static void fadeOutSound(int ms) {
		musicLevel = Math.max(0, musicLevel - ms);
		GameCanvas.setPlayerLevel(musicLevel);
	}

	/** The sound playing fades back in by value (1000 is full). */
	public static void fadeInSound(int value) {
		musicLevel = Math.min(1000, musicLevel + value);
		GameCanvas.setPlayerLevel(musicLevel);
	}

	/** 256 a turn, 1024 for 1. */
	public static int sine(int angle) {
		// 64 is a quarter turn, so sine(64) is 1024.
		return (int) (Math.sin(angle * Math.PI / 128) * 1024);
	}

	public static int cosine(int angle) {
		// A quarter turn ahead.
		return sine(angle + 64);
	}

	/** Not negative. */
	public static int nextRandom() {
		// The unsigned shift clears the sign bit, giving 0 to 2^31 - 1.
		return random.nextInt() >>> 1;
	}

	public static void seedRandom(long seed) {
		random = new Random(seed);
	}

	/** Cells between two cells, across and down. */
	public static int distance(int cellA, int cellB) {
		final int w = TileMap.mapWidth;
		// For example, with a width of 20, cells 21 and 63 are (1,1) and (3,3), which is 4 apart.
		return Math.abs(cellA % w - cellB % w) + Math.abs(cellA / w - cellB / w);
	}

	public static int distanceBetween(int dx, int dy) {
		// In double, so that squared 16.16 values do not overflow.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/** The direction from the first position to the second, 0 up to 11, clockwise. */
	public static int directionBetween(int x1, int y1, int x2, int y2) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int step = 0; step < 12; ++step) {
			final int angle = step * 256 / 12;
			// The dot product with (sin, -cos) of each of 12 angles: step 0 has the largest value
			// when dy is negative (up), and step 3 when dx is positive. Ties keep the lower step,
			// so two equal positions give 0.
			final long dot = (long) (x2 - x1) * sine(angle) - (long) (y2 - y1) * cosine(angle);
			if (dot > bestDot) {
				bestDot = dot;
				best = step;
			}
		}
		return best;
	}

	public static boolean inRange(int dx, int dy, int range) {
		// In long for the same reason.
		return (long) dx * dx + (long) dy * dy <= (long) range * range;
	}

	/** On the screen around the first position. */
	public static boolean withinView(int x1, int y1, int x2, int y2) {
		// An arithmetic shift, so a negative difference rounds down to the cell before.
		return Math.abs((x2 - x1) >> 16) <= GameCanvas.getScreenWidth() / TileMap.CELL / 2
				&& Math.abs((y2 - y1) >> 16) <= GameCanvas.getScreenHeight() / TileMap.CELL / 2;
	}

	/** No wall on the cells between the two. */
	public static boolean lineClear(int cellX1, int cellY1, int cellX2, int cellY2, boolean flag) {
		return lineClear(cellX1, cellY1, cellX2, cellY2, -1);
	}

	// The cells between, skipping the open one
	private static boolean lineClear(int x1, int y1, int x2, int y2, int open) {
		final int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		// The two end cells are never checked, so cells that are the same or adjacent are always
		// clear.
		for (int i = 1; i < steps; ++i) {
			// Each axis is stepped with truncating division. From (0,0) to (4,2) the cells checked
			// are (1,0), (2,1) and (3,1).
			final int cell = (y1 + (y2 - y1) * i / steps) * TileMap.mapWidth + x1 + (x2 - x1) * i / steps;
			if (cell != open && TileMap.isSolid(cell, 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 2 when a shot from the first sprite, at the first cell, reaches the second at the second
	 * cell (a clear line within 6 cells), 1 when the line is clear but longer, 0 when a wall is in
	 * the way or the second is in cover (not visible). With flag, the cell given does not stop the
	 * line.
	 */
	public static int pathCost(int fromIdx, int fromCellX, int fromCellY, int toIdx, int toCellX,
			int toCellY, boolean flag, int cell) {
		if (!isVisible(toIdx) || !lineClear(fromCellX, fromCellY, toCellX, toCellY, flag ? cell : -1)) {
			return 0;
		}
		// Cells across plus down.
		return Math.abs(toCellX - fromCellX) + Math.abs(toCellY - fromCellY) <= 6 ? 2 : 1;
	}

	/** Alive, not dashing nor thrown back, and for the hero the keys not locked. */
	public static boolean canAct(int spriteIdx, int dir) {
		final Sprite s = sprites[spriteIdx];
		// The hero can still act at zero health.
		return (s.health > 0 || spriteIdx == 0) && s.mode != 5 && s.vars[6] != 9
				&& !(spriteIdx == 0 && keyLocked);
	}

	public static boolean canCast(int skill) {
		return (skillMask & 1 << skill) != 0 && castTimer <= 0 && sprites[0].health > 0;
	}

	/** A cell on the map that is not blocked and where no other unit stands. */
	public static boolean canMoveTo(Sprite s, int cellX, int cellY, int flag) {
		final int cell = cellY * TileMap.mapWidth + cellX;
		if (!TileMap.isInside(cellX, cellY) || TileMap.isBlocked(cell)) {
			return false;
		}
		for (int i = TileMap.firstAt(cell); i != -1; i = sprites[i].nextInCell) {
			if (sprites[i] != s && sprites[i].kind >= 1 && sprites[i].kind <= 4) {
				return false;
			}
		}
		return true;
	}

	/** A clear line between the two, within 9 cells. */
	public static boolean canReach(Sprite from, Sprite to) {
		return distance(from.cell, to.cell) <= 9
				&& lineClear(from.posX >> 16, from.posY >> 16, to.posX >> 16, to.posY >> 16, false);
	}

	public static int cellOf(int spriteIdx) {
		return sprites[spriteIdx].cell;
	}

	/** The sprite standing first on the cell. */
	public static int spriteAt(int cell) {
		return TileMap.firstAt(cell);
	}

	/**
	 * Moves a sprite along one axis (0 x, 1 y) at velocity a ms, at most just into the next cell;
	 * before a blocked cell it goes no further than the middle of its own. Returns the ms used.
	 */
	public static int moveStep(int spriteIdx, int velocity, int remainingMs, int axis, int flag) {
		final Sprite s = sprites[spriteIdx];
		final int from = axis == 0 ? s.posX : s.posY;
		int to = from + velocity * remainingMs;
		// A velocity of 0 checks the cell before this one. The position still does not change,
		// since to equals from.
		final int next = (from >> 16) + (velocity > 0 ? 1 : -1);
		if (TileMap.isBlocked(axis == 0 ? (s.posY >> 16) * TileMap.mapWidth + next : next * TileMap.mapWidth + (s.posX >> 16))) {
			// Not past the middle of its own cell
			final int middle = from & ~0xFFFF | 0x8000;
			// Clamped on both sides, so a sprite already past the middle stays where it is instead
			// of being pulled back. In this case remainingMs is returned whole, as if all the time
			// was spent.
			to = velocity > 0 ? Math.max(from, Math.min(to, middle)) : Math.min(from, Math.max(to, middle));
		} else if (to >> 16 != from >> 16) {
			// The time to the next cell's edge, rounded up
			final int edge = velocity > 0 ? (from | 0xFFFF) + 1 : (from & ~0xFFFF) - 1;
			// Rounded-up division of the distance to the edge, so the sprite always ends just past
			// the edge. For example, from 0x18000 at velocity 100, the edge is 0x20000, the time
			// is (32768 + 99) / 100 = 328 ms, and the sprite ends at 131104, in cell 2. For a
			// negative velocity, both terms are negative, so it rounds the same way.
			remainingMs = (edge - from + velocity + (velocity > 0 ? -1 : 1)) / velocity;
			to = from + velocity * remainingMs;
		}
		if (axis == 0) {
			s.posX = to;
		} else {
			s.posY = to;
		}
		return remainingMs;
	}

	/** A shot from a sprite at another (-1 straight ahead, 0 the hero); type 0, 2 a shell or 4. */
	public static void spawnEntity(int srcIdx, int targetIdx, int type, int flag) {
		final Sprite s = sprites[srcIdx];
		int dx;
		int dy;
		if (targetIdx >= 0) {
			dx = sprites[targetIdx].posX - s.posX;
			dy = sprites[targetIdx].posY - s.posY;
		} else {
			// Ahead: the patrol by its direction, the swinging enemy down, others by vars[1].
			final int dir = s.kind == 18 ? (s.vars[7] == 0 ? 2 : 6) : s.kind == 19 ? 4 : s.vars[1];
			dx = dir == 2 ? 1 : dir == 6 ? -1 : 0;
			dy = dir == 4 ? 1 : dir == 0 ? -1 : 0;
		}
		// Cells a second: 8, a shell 4, type 4 12
		final int speed = (type == 2 ? 4 : type == 4 ? 12 : 8) * 65536 / 1000;
		// At least 1, so a target on the same spot divides by 1 and the shot does not move.
		final int length = Math.max(1, distanceBetween(dx, dy));
		// In long, since a 16.16 distance times the speed can exceed an int. With 1500 ms to live,
		// a shot at 8 cells a second goes about 12 cells.
		add(shots, new int[] { s.posX, s.posY, (int) ((long) dx * speed / length),
				(int) ((long) dy * speed / length), srcIdx, type, 1500 });
	}

	private static void add(int[][] list, int[] entry) {
		for (int i = 0; i < list.length; ++i) {
			// When all 32 slots are in use, the new entry is dropped.
			if (list[i] == null) {
				list[i] = entry;
				return;
			}
		}
	}

	public static void spawnAt(int spriteIdx, int x, int y) {
		sprites[spriteIdx].posX = x;
		sprites[spriteIdx].posY = y;
	}

	public static void spawnEffect(int x, int y, int type) {
		add(effects, new int[] { x, y, type, 300 });
	}

	/** A blast: every live sprite within size cells but the owner is hit. */
	public static void spawnBurst(int cellX, int cellY, int size, int owner) {
		spawnEffect(cellX << 16 | 0x8000, cellY << 16 | 0x8000, 4);
		for (int i = 0; i < spriteCount; ++i) {
			final Sprite s = sprites[i];
			// A square of size cells each way, so size 1 covers 3 by 3 cells.
			if (i != owner && s.health > 0 && Math.abs((s.posX >> 16) - cellX) <= size
					&& Math.abs((s.posY >> 16) - cellY) <= size) {
				hit(i, -1, 0, 0);
			}
		}
	}

	/** The sprite is struck by the hero: type 3 a dash. */
	public static void strike(int spriteIdx, int type, int dir, int a, int b) {
		hit(spriteIdx, 0, type, b);
	}

	// Health falls and the sprite is pushed; Assets records what the hit earns.
	static void hit(int spriteIdx, int attacker, int row, int col) {
		final Sprite s = sprites[spriteIdx];
		// Health falls before applyHit sees the sprite.
		s.health--;
		Assets.applyHit(s, spriteIdx, attacker, row, col);
	}

	public static void stopSprite(int spriteIdx) {
		final Sprite s = sprites[spriteIdx];
		s.vars[6] = 0;
		// With vars[1] as 0, 2, 4 or 6, as spawnEntity reads it, this picks one of four idle
		// actions.
		s.setAction(Game.idleAnimBase + s.vars[1] / 2, -1);
	}

	public static void clearTarget(int spriteIdx) {
		if (targetIndex == spriteIdx) {
			targetIndex = -1;
		}
		if (lockedTarget == spriteIdx) {
			lockedTarget = -1;
		}
	}

	/** The sprite's sub-mode: 3 stepping to its cell, 4 attacking, 7 shelling. */
	public static void setSpriteState(int spriteIdx, int state) {
		sprites[spriteIdx].vars[6] = state;
	}

	/** Not visible: a unit in cover, which shots from the others do not reach (pathCost). */
	public static void setSpriteVisible(int spriteIdx, boolean visible) {
		hidden[spriteIdx] = !visible;
	}

	static boolean isVisible(int spriteIdx) {
		return !hidden[spriteIdx];
	}

	/** Sets a flag of the sprite (bits of vars[17], cleared by a hit); true if it may act. */
	public static boolean setSpriteFlag(int spriteIdx, int flag, boolean value) {
		final Sprite s = sprites[spriteIdx];
		s.vars[17] = value ? s.vars[17] | 1 << flag : s.vars[17] & ~(1 << flag);
		return s.vars[6] != 9 && s.health > 0;
	}

	/**
	 * The level's sprites: a count, then each: kind, x, y, five values (vars 0-3, then the
	 * period); then the items: a count, then each: type, cell x, cell y, sound.
	 */
	public static void loadSprites(DataInputStream in) throws IOException {
		spriteCount = in.readByte();
		sprites = new Sprite[spriteCount];
		hidden = new boolean[spriteCount];
		unitOrder = new int[spriteCount];
		// unitOrder[0] stays unused; units fill from index 1.
		unitCount = 1;
		for (int i = 0; i < spriteCount; ++i) {
			final int kind = in.readByte();
			final Sprite s = sprites[i] = new Sprite(Sprite.loadSpriteData(0x00080000 | kind), true);
			s.kind = kind;
			// Single bytes, read signed; the sprite is set in the middle of its cell.
			s.posX = in.readByte() << 16 | 0x8000;
			s.posY = in.readByte() << 16 | 0x8000;
			for (int v = 0; v < 4; ++v) {
				s.vars[v] = in.readShort();
			}
			// At least 1.
			s.period = Math.max(1, in.readShort());
			s.health = Game.unitStats[kind][9];
			s.cell = -1;
			TileMap.syncActor(i);
			if (kind >= 1 && kind <= 4) {
				// unit type, and the attacks it has; mode 1 active (findTarget), 0 once dead
				s.mode = 1;
				s.vars[16] = kind - 1;
				s.vars[15] = 3;
				unitOrder[unitCount++] = i;
			} else if (kind == 19) {
				bossIndex = i;
			} else if (kind == 15) {
				activeIndex = i;
			}
		}
		// the hero's dash speed
		sprites[0].vars[18] = 300;
		// Items are stored from index n - 1 down to 0. Java evaluates left to right, so cell x is
		// read before cell y. More than 64 items do not fit the queue.
		for (int n = in.readByte(); --n >= 0;) {
			queue[n] = new int[] { in.readByte(), 0, in.readByte() + in.readByte() * TileMap.mapWidth, in.readByte() };
		}
	}

	/** Shots fly and hit, effects fade. */
	static void update(int ticks) {
		for (int i = 0; i < 32; ++i) {
			final int[] e = effects[i];
			if (e != null && (e[3] -= ticks) <= 0) {
				effects[i] = null;
			}
			final int[] shot = shots[i];
			if (shot == null) {
				continue;
			}
			shot[0] += shot[2] * ticks;
			shot[1] += shot[3] * ticks;
			final int cell = (shot[1] >> 16) * TileMap.mapWidth + (shot[0] >> 16);
			// isInside comes before isSolid, so a cell index off the map is never looked up.
			boolean over = (shot[6] -= ticks) <= 0 || !TileMap.isInside(shot[0] >> 16, shot[1] >> 16)
					|| TileMap.isSolid(cell, 0);
			for (int j = TileMap.firstAt(cell); !over && j != -1; j = sprites[j].nextInCell) {
				// The hero's shots strike the others; the others' strike the hero.
				if (j != shot[4] && sprites[j].health > 0 && (shot[4] == 0 || j == 0)) {
					// The hero's shots pass pendingSpell as the row, while others pass their type.
					// Type 4 passes column 5.
					hit(j, shot[4], shot[4] == 0 ? pendingSpell : shot[5], shot[5] == 4 ? 5 : 0);
					over = true;
				}
			}
			if (over) {
				shots[i] = null;
				// A shell bursts wherever it ends, including when its time runs out, over a 3 by 3
				// area.
				if (shot[5] == 2) {
					spawnBurst(shot[0] >> 16, shot[1] >> 16, 1, shot[4]);
				}
			}
		}
	}

	/** Shots and effects, the view's top left at x, y pixels. */
	static void paint(Graphics g, int x, int y) {
		for (int i = 0; i < 32; ++i) {
			if (shots[i] != null) {
				g.setColor(shots[i][4] == 0 ? 0xFFFF80 : 0xFF4040);
				// Shifting by 12 turns 16.16 into pixels at 16 a cell.
				g.fillRect((shots[i][0] >> 12) - x - 2, (shots[i][1] >> 12) - y - 2, 4, 4);
			}
			if (effects[i] != null) {
				// The ring grows as it fades: 300 ms left gives a radius of 2, and 0 ms gives 12.
				final int r = 12 - effects[i][3] / 30;
				g.setColor(effects[i][2] == 4 ? 0xFF8000 : 0xFFFFFF);
				g.drawArc((effects[i][0] >> 12) - x - r, (effects[i][1] >> 12) - y - r, 2 * r, 2 * r, 0, 360);
			}
		}
	}
}
