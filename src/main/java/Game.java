import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The scenes of the nodes: what each screen loads, does each frame and paints. */
public final class Game {

	/** Per kind: column 4 a threat, 5 seeds the units' path search, 7 no bias, 9 full health. */
	public static int[][] unitStats;
	/** The spell of each skill: how its shot's hit counts (Assets.applyHit). */
	public static int[] spellTypes = { 1, 1, 2, 6, 5, 3, 6, 2, 1 };
	// Actions of the sprites: idle, moving, dashing and thrown back, each four directions
	public static int idleAnimBase = 0;
	public static int moveAnimBase = 4;
	public static int hitAnimBase = 8;
	public static int steerAnimBase = 12;
	public static int infoLevel;
	public static boolean inputLocked;
	public static int pendingSelection;

	private final DCDay owner;
	// The node entered last, and its menu
	int node = -1;
	private Menu menu;
	private static boolean paused;
	// The level loaded: its hour (-1 none) and its three pack entries
	private int levelHour = -1;
	private final byte[][] level = new byte[3][];
	// How the last level ended, and the link taken once the screen has faded out (-1 none)
	private boolean won;
	private int fadeLink = -1;
	// Where the hero's walk of one cell ends, on its axis
	private int walkTo;
	// ms of the scene played
	private int sceneTime;
	// The music playing: a sound pack id, -1 none
	private int music = -1;
	// Where each node's menu is drawn: x, y
	private final int[][] layouts = new int[64][];

	/** Reads what the last run kept: the hour reached, the language and the volume. */
	public Game(DCDay owner) {
		this.owner = owner;
		final byte[] record = GameCanvas.loadRecord("DCDay");
		if (record != null) {
			// Record bytes: 0 the hour reached, 1 the language, 2 the volume, which also sets the
			// music state.
			Settings.clockOffset = record[0];
			GameCanvas.setLanguage(record[1]);
			GameCanvas.setVolume(record[2]);
			GameCanvas.setMusicState(record[2]);
		}
	}

	public static void setPaused(boolean paused) {
		Game.paused = paused;
	}

	/** The menu screens keep their selection; play and scene nodes have none. */
	public static boolean shouldSaveNode(int node) {
		// The menu screens are the nodes below 0x20.
		return node < 0x20;
	}

	/** Leaving the play group frees the level. */
	public void moveNode(int fromKey, int toKey) {
		if (fromKey == 1) {
			levelHour = -1;
			// levelHour -1 makes the next hour screen load all three entries again.
			level[0] = level[1] = level[2] = null;
		}
	}

	/** A node left: a fade under way stops. */
	public void clearNode(int node) {
		fadeLink = -1;
		infoLevel = 0;
		if (node == 0x21) {
			Assets.unloadCredits();
		} else if (node == 0x2C && Assets.playing) {
			// The battle the scene started begins, about the hero.
			Assets.releaseScene();
			Settings.sceneEnded = false;
			Settings.setFocus(0);
		}
	}

	/** The play group loads the unit table once, the credits their rows. */
	public int countSteps(int key) {
		return key == 1 || key == 2 ? 1 : 0;
	}

	/**
	 * Hour screens load the level of the coming hour. Every node of the play group but the last
	 * has a step, as DCDay moves to the next node once a node's count is reached.
	 */
	public int countTargets(int node) {
		if (node == 0x20 || node == 0x23 || node == 0x2C) {
			return 1;
		}
		// Nodes 0x28 to 0x2B take three steps, one for each pack entry (step 0 to 2).
		return node >= 0x28 && node <= 0x2B ? 3 : 0;
	}

	public void stepNode(int key, int step) {
		if (key == 2) {
			Assets.loadCredits();
		} else if (unitStats == null) {
			try {
				// If the read fails, unitStats stays null, so the next step tries again.
				unitStats = LevelData.table(GameCanvas.openResourceStream(0));
			} catch (IOException e) {
			}
		}
	}

	public void stepTarget(int node, int step) {
		if (node == 0x20) {
			// The alert, and the sprites the boss scatters
			Settings.alertSprite = new Sprite(Sprite.loadSpriteData(0x00080000 | 27), false);
			Settings.spawns = new Sprite[3];
			for (int i = 0; i < 3; ++i) {
				Settings.spawns[i] = new Sprite(Sprite.loadSpriteData(0x00080000 | 27), false);
			}
		} else if (node == 0x23) {
			DCDay.loadAssets();
		} else if (node == 0x2C) {
			// The scene is set up only on the way into it: the boss's hour.
			if (Settings.clockOffset == Settings.clockFormat - 1) {
				if (Settings.cloudImages == null) {
					Settings.cloudImages = clouds();
				}
				Assets.initStage();
			}
		} else if (levelHour != hour()) {
			// map, sprites, tables; a level already loaded is kept
			level[step] = GameCanvas.loadResource(Assets.resourceIds[hour()] + step);
			// levelHour is set only by the last entry, so a level left half loaded is read again
			// in full.
			if (step == 2) {
				levelHour = hour();
			}
		}
	}

	// White strips, faint to thick, eight of which cover the screen
	private static Image[] clouds() {
		final Image[] images = new Image[8];
		final int width = GameCanvas.getScreenWidth();
		// One row past the height, in eighths: a 320 px screen gives 41 rows, and eight strips
		// cover 328.
		final int rows = (GameCanvas.getScreenHeight() + 8) / 8;
		for (int level = 0; level < 8; ++level) {
			// Four bytes a pixel, alpha last; this is (width * rows) << 2, as * binds tighter than
			// <<.
			final byte[] pixels = new byte[width * rows << 2];
			for (int i = 0; i < pixels.length; ++i) {
				// Alpha grows with the level: 31 for level 0, 63 for 1, 255 for 7; the colour
				// bytes stay 255.
				pixels[i] = (byte) ((i & 3) == 3 ? 255 * (level + 1) / 8 : 255);
			}
			final byte[] png = Sprite.buildAlphaImage(null, pixels, width, rows, 255, 0, 0, 1);
			images[level] = Image.createImage(png, 0, png.length);
		}
		return images;
	}

	// The hour of the level played: the day starts at 11 and steps clockOffset times
	private static int hour() {
		// The product comes before the division so no hour is lost: with clockFormat 12, offset 3
		// gives 11 + 6 = 17, and offset 7 gives 25 % 24 = 1.
		return (11 + Settings.clockOffset * 24 / Settings.clockFormat) % 24;
	}

	public void transition(int fromNode, int toNode, Menu menu) {
		this.menu = menu;
		if (toNode == 0x03) {
			MessageSender.setMessage(GameCanvas.loadString(313));
		}
		// A level starts from its hour screen, or the scene before the boss; not after a pause.
		if (toNode == 0x2C || toNode == 0x20 && fromNode != 0x23) {
			startLevel();
			sceneTime = 0;
		}
		// Menus, play and credits have their music; hour screens and the scene stop it.
		final int next = toNode == 0x20 || toNode == 0x2A ? 0x00020001 : toNode == 0x21 ? 0x00020003
				: toNode < 0x20 || toNode == 0x36 ? 0x00020000 : -1;
		// A track that goes on across nodes is not started again.
		if (next != music) {
			music = next;
			if (next == -1) {
				GameCanvas.releaseMusic();
			} else {
				GameCanvas.playSound(next, -1);
			}
		}
		node = toNode;
	}

	/** The end of a level: won takes the first link. */
	public boolean isPairNode(int node) {
		return won;
	}

	/** Returns the link to take, -2 for the first child, or -1 to stay. */
	public int advance(int node, int ticks) {
		if (fadeLink != -1) {
			// The screen fades out over 350 ms, then the link is taken; keys wait.
			Menu.pendingAction = 0;
			infoLevel += ticks;
			if (infoLevel > 350) {
				infoLevel = 0;
				node = fadeLink;
				fadeLink = -1;
				return node;
			}
			return -1;
		}
		if (paused) {
			return -1;
		}
		switch (node) {
		case 0x36:
			return -2;
		case 0x28:
		case 0x29:
			// The clock has been seen; the last hour is the boss's, after the cutscene.
			pendingSelection = 0;
			return Settings.clockOffset == Settings.clockFormat - 1 ? 15 : 12;
		case 0x2B:
			// The day is over; the next starts at its first hour.
			Settings.clockOffset = 0;
			Settings.saveProgress();
			return 0;
		case 0x02:
			// The volume chosen is set at once, and kept.
			if (menu.getItem(0) != GameCanvas.getVolume()) {
				// setVolume plays the music again at the new level; from silence it starts here.
				final boolean silent = GameCanvas.getVolume() == 0;
				GameCanvas.setVolume(menu.getItem(0));
				GameCanvas.setMusicState(menu.getItem(0));
				if (silent) {
					GameCanvas.playSound(music, -1);
				}
				Settings.saveProgress();
			}
			return -1;
		case 0x20:
		case 0x2A:
			return playLevel(ticks);
		case 0x2C:
			// A key skips the bodies' flight; then the scene plays its phases, the boss
			// appears, and the scene ends into the battle.
			sceneTime += ticks;
			if (Menu.pendingAction != 0) {
				Menu.pendingAction = 0;
				Assets.skipFlight();
				// The jump is to at least 8000 ms, so the boss still appears 500 ms later, at
				// 8500.
				sceneTime = Math.max(sceneTime, 8000);
			}
			if (sceneTime >= 8500 && Settings.gameState == 0 && !Settings.sceneEnded) {
				Assets.sceneFocus = Settings.bossIndex;
				Settings.followIndex = 0;
				Settings.pendingSound = 1;
				Assets.beginPlay();
			}
			Assets.advanceScene(ticks);
			return Settings.sceneEnded ? 16 : -1;
		case 0x03:
			// The message screen takes the keys; sent, failed or cancelled, it goes back.
			final int key = Menu.pendingAction;
			Menu.pendingAction = 0;
			// Any result of processState but 0 leaves the screen by returning -3.
			return MessageSender.processState(key) == 0 ? -1 : -3;
		case 0x21:
			// A key ends the credits at once.
			if (Menu.pendingAction != 0) {
				Assets.endCredits();
			}
			return stay(Assets.advanceCredits(ticks));
		}
		return -1;
	}

	// 1000 is a scene's "stay"
	private static int stay(int link) {
		return link == 1000 ? -1 : link;
	}

	// The level of the hour, from the three pack entries its hour screen loaded
	private void startLevel() {
		try {
			Settings.resetAll();
			TileMap.load(new DataInputStream(new ByteArrayInputStream(level[0])));
			Settings.loadSprites(new DataInputStream(new ByteArrayInputStream(level[1])));
			LevelData.load(new DataInputStream(new ByteArrayInputStream(level[2])));
		} catch (IOException e) {
		}
		Assets.clearSlots();
		Assets.collected = new boolean[LevelData.rules.length];
		Assets.collectOrder = new int[8];
		Assets.pickupCounts = new int[18];
		// pickupTotals is made once and kept across levels; the other tables start anew with each
		// level.
		if (Assets.pickupTotals == null) {
			Assets.pickupTotals = new int[18];
		}
		Assets.resetCollection();
		Assets.subTimer = Assets.phaseTimer = 0;
		Settings.resetBattle(GameCanvas.loadString(310));
		// Phase 0 is the boss's hour.
		Settings.phase = Settings.clockOffset == Settings.clockFormat - 1 ? 0 : 1;
		Settings.autoFire = Settings.phase == 0;
		Settings.skillMask = 0x1FF;
	}

	// A frame of play: the keys, every sprite by its kind, shots, objectives and the end
	private int playLevel(int ticks) {
		final Sprite hero = Settings.sprites[0];
		Settings.tick += ticks;
		// castTimer falls by the frame's ms; once it is at or under zero the spell is set active,
		// again each frame.
		if ((Settings.castTimer -= ticks) <= 0) {
			Settings.setSpellActive(true);
		}
		Settings.blinkTime = Math.max(0, Settings.blinkTime - ticks);
		Settings.ringTime = Math.max(0, Settings.ringTime - ticks);
		Settings.bannerTimer -= ticks;
		// The bars slide in while the banner shows, and out after.
		Settings.shakeDelta = Math.max(0, Math.min(500, Settings.shakeDelta + (Settings.bannerTimer > 0 ? 2 : -2) * ticks));
		Settings.flashing = Settings.blinkTime > 0;
		Settings.cursor = Assets.countCollected();
		// Keys are the level's, but the soft keys; a dash takes none.
		final int key = Menu.pendingAction;
		// Soft keys are negative and stay in pendingAction for the menu; digit keys are taken here
		// even during a dash, so they are not kept for later.
		if (key > 0) {
			Menu.pendingAction = 0;
		}
		if (key > 0 && hero.mode != 5) {
			// Keys are character codes: '2' up (0), '6' right (2), '8' down (4), '4' left (6).
			final int dir = key == '2' ? 0 : key == '6' ? 2 : key == '8' ? 4 : key == '4' ? 6 : -1;
			final int skill = key == '1' ? 1 : key == '3' ? 2 : key == '7' ? 3 : key == '9' ? 4 : key == '0' ? 8 : -1;
			if (dir != -1) {
				// A walk of one cell; the hero stays ready to dash that way.
				Settings.stopSprite(0);
				if (Assets.faceDirection(0, dir)) {
					// In 16.16 fixed point: the cell's start (pos & ~0xFFFF), its middle
					// (+0x8000), then one cell on. Moving right from 0x34A00 gives 0x48000, the
					// middle of cell 4.
					walkTo = ((dir == 0 || dir == 4 ? hero.posY : hero.posX) & ~0xFFFF) + 0x8000 + (dir == 0 || dir == 6 ? -0x10000 : 0x10000);
				}
			} else if (key == '5') {
				Assets.tryDash(hero.vars[1]);
			} else if (skill != -1) {
				Assets.useSkill(skill);
			}
		}
		if (hero.vars[6] == 6) {
			Assets.moveDash(0, ticks);
		} else if (Settings.walking) {
			walk(hero, ticks);
		}
		// Once the rules are met, the last stage plays out alone.
		for (int i = 1; i < Settings.spriteCount && Settings.gameState == 0; ++i) {
			runSprite(i, ticks);
		}
		Settings.update(ticks);
		Assets.tickWarning(ticks);
		// A skill cast this frame shoots at the target found.
		if (Settings.castTimer == 3000) {
			Settings.spawnEntity(0, Settings.lockedTarget, 0, -1);
		}
		// The lock holds while findTarget finds it again.
		Settings.lockedTarget = -1;
		// The range is six cells in 16.16.
		Assets.findTarget(6 << 16);
		if (Settings.gameState == 0 && Assets.countCollected() == LevelData.rules.length) {
			Assets.setStage(Settings.phase == 0 ? 2 : 1);
		} else if (Settings.gameState == 5) {
			Assets.subTimer += ticks;
			Assets.updateSubPhase(ticks);
		} else if (Settings.gameState == 6) {
			Assets.phaseTimer += ticks;
			Assets.updateBossPhase(ticks);
		}
		if (hero.health <= 0) {
			endLevel(false);
		} else if (Settings.gameState == 5 && Assets.subPhase == 50 || Settings.gameState == 6 && Assets.phase == 50) {
			endLevel(true);
		}
		hero.advance(ticks);
		return -1;
	}

	// The hero walks to the middle of the next cell, or stops at a wall.
	private void walk(Sprite hero, int ticks) {
		// Directions 0 and 4 walk on y (axis 1), 2 and 6 on x; 0 and 6 are the negative ways.
		final int axis = hero.vars[1] == 0 || hero.vars[1] == 4 ? 1 : 0;
		final int before = axis == 1 ? hero.posY : hero.posX;
		final int velocity = hero.vars[1] == 0 || hero.vars[1] == 6 ? -262 : 262;
		// The ms left fall by what each moveStep call returns, until none remain.
		for (int ms = ticks; (ms -= Settings.moveStep(0, velocity, ms, axis, 0)) > 0;) {
		}
		final int after = axis == 1 ? hero.posY : hero.posX;
		// Stopped by a wall (no move this frame), or at or past walkTo in the way of travel, where
		// (after - walkTo) has the velocity's sign. The hero is then set on walkTo exactly, or
		// left where the wall held it.
		if (after == before || (after - walkTo) * velocity >= 0) {
			if (axis == 1) {
				hero.posY = after == before ? after : walkTo;
			} else {
				hero.posX = after == before ? after : walkTo;
			}
			Settings.walking = false;
		}
		TileMap.syncActor(0);
	}

	// A sprite's routine by its kind
	private void runSprite(int i, int ticks) {
		final Sprite s = Settings.sprites[i];
		if (s.health <= 0) {
			// Dead: its last action plays out; a turret still counts down to its items.
			Assets.resetActor(i);
			s.advance(ticks);
			// A dead turret (kind 6) goes on to updateTurret below.
			if (s.kind != 6) {
				return;
			}
		}
		if (s.vars[6] == 9 && s.kind <= 4) {
			// A unit thrown back goes the way of its action until the action ends.
			final int dir = s.getState() - steerAnimBase;
			for (int ms = ticks; (ms -= Settings.moveStep(i, dir == 1 || dir == 2 ? 200 : -200, ms, dir & 1 ^ 1, 0)) > 0;) {
			}
			TileMap.syncActor(i);
			s.advance(ticks);
			if (s.isFinished()) {
				s.vars[6] = 0;
			}
			return;
		}
		switch (s.kind) {
		case 1:
		case 2:
		case 3:
		case 4:
			s.cooldown -= ticks;
			s.vars[5] -= ticks;
			Assets.chaseTarget(i);
			if (s.vars[6] == 3) {
				// Steps to the cell planned (160 a ms at most), which it holds for itself
				s.cellPos[1] = s.cellPos[0];
				// Cell index to the cell's middle in 16.16: on a map 20 wide, cell 45 is column 5,
				// row 2, so tx is 0x58000. % and / bind before <<, and << before |.
				final int tx = s.cellPos[0] % TileMap.mapWidth << 16 | 0x8000;
				final int ty = s.cellPos[0] / TileMap.mapWidth << 16 | 0x8000;
				Settings.moveStep(i, Math.max(-160 * ticks, Math.min(160 * ticks, tx - s.posX)), 1, 0, 0);
				Settings.moveStep(i, Math.max(-160 * ticks, Math.min(160 * ticks, ty - s.posY)), 1, 1, 0);
				if (s.posX == tx && s.posY == ty) {
					// There it turns to the hero and takes cover.
					final Sprite hero = Settings.sprites[0];
					Settings.stopSprite(i);
					Assets.faceDirection(i, Settings.directionBetween(s.posX, s.posY, hero.posX, hero.posY) / 3 << 1);
				}
			} else if (s.vars[6] == 4 || s.vars[6] == 7) {
				// An attack: its count of shots a frame each, or one shell for type 3; the reload
				// runs from the last shot.
				s.vars[5] = 2500;
				// vars[11]-- tests first, then counts down: with 3 shots left, the unit shoots on
				// three frames and the third sets vars[6] back to vars[10]. A shell (7) is shot
				// once and ends the attack at once.
				if (s.vars[6] == 7 || s.vars[11]-- > 0) {
					Settings.spawnEntity(i, 0, s.vars[6] == 7 ? 2 : 0, -1);
				}
				if (s.vars[6] == 7 || s.vars[11] <= 0) {
					s.vars[6] = s.vars[10];
				}
			}
			TileMap.syncActor(i);
			s.advance(ticks);
			break;
		case 18:
			Assets.updateActor(i, ticks);
			break;
		case 19:
			// The boss swells to its burst once half its health is gone, else shrinks back.
			if (Settings.phase == 0) {
				// Over half: with full health 100, this gives 5 at 51 and 4 at 50.
				s.vars[8] = s.health * 2 > unitStats[19][9] ? 5 : 4;
			}
			Assets.updateActorAi(i, ticks);
			TileMap.syncActor(i);
			break;
		case 5:
		case 22:
			// The wanderer, and the respawner between the boss's calls
			Assets.wanderActor(i, ticks);
			break;
		case 15:
		case 26:
			s.advance(ticks);
			break;
		case 6:
			Assets.updateTurret(i, ticks);
			break;
		case 7:
			// A bomb is armed when the hero comes within two cells.
			if (s.vars[0] == 0 && Settings.inRange(s.posX - Settings.sprites[0].posX, s.posY - Settings.sprites[0].posY, 2 << 16)) {
				s.vars[0] = 1;
				s.vars[1] = 2000;
			}
			Assets.updateBomb(i, ticks);
			if (s.vars[0] == 2) {
				// Burst: it ends like the dead.
				Assets.resetActor(i);
			}
			break;
		}
	}

	// A level is over: the screen fades out into the end of the level
	private void endLevel(boolean won) {
		this.won = won;
		if (won) {
			// A win moves the clock on and saves it; a loss keeps the hour, to be played again.
			Settings.clockOffset++;
			pendingSelection = -1;
			Settings.saveProgress();
		}
		infoLevel = 1;
		// From 0x2A a win leads to 17 and a loss to 0; from 0x20 both lead to 13. With fadeLink
		// set, advance no longer runs playLevel, so this runs once a level.
		fadeLink = node == 0x2A ? (won ? 17 : 0) : 13;
	}

	public void paintNode(int node, Graphics g) {
		if (node == 0x23) {
			DCDay.paintBackground(g);
			return;
		}
		if (node == 0x21) {
			Assets.drawCredits(g);
			return;
		}
		if (node == 0x20 || node == 0x2A || node == 0x2C) {
			paintLevel(g);
			if (node == 0x2C) {
				Assets.renderScene(g);
			}
			return;
		}
		g.setColor(0x102040);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		if (node == 0x03) {
			MessageSender.paint(g);
		}
	}

	// The map and its sprites about the sprite in focus, then shots, the alert and the HUD
	private void paintLevel(Graphics g) {
		final Sprite focus = Settings.sprites[Settings.focus];
		// >> 12 takes 16.16 to pixels at 16 px a cell; the focus sprite sits in the middle of the
		// screen.
		final int x = (focus.posX >> 12) - GameCanvas.getScreenWidth() / 2;
		// The scene shifts the view while it shows in the lower half.
		final int y = (focus.posY >> 12) - GameCanvas.getScreenHeight() / 2 - Assets.scrollOffset();
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		TileMap.paint(g, x, y);
		// Drawn from last to first, so the hero (sprite 0) comes out on top.
		for (int i = Settings.spriteCount; --i >= 0;) {
			final Sprite s = Settings.sprites[i];
			// The dying while their last action plays; a unit in cover too
			if (s.health > 0 || i == 0 || !s.isFinished()) {
				final int sx = (s.posX >> 12) - x;
				final int sy = (s.posY >> 12) - y;
				s.draw(g, sx, sy);
				if (s.kind == 19 && Settings.phase == 0) {
					// The boss's size
					ring(g, s, x, y, s.vars[10] >> 16, 0xC080FF);
				} else if (s.kind == 19) {
					// The swing's reach, up or down, and its sway
					g.setColor(0xC080FF);
					g.drawLine(sx, sy, sx + s.vars[11], sy - (s.vars[10] >> 16));
				}
			}
		}
		if (Settings.gameState == 6 && Assets.phase == 1) {
			final Sprite boss = Settings.sprites[Settings.bossIndex];
			for (int i = 0; i < Settings.spawns.length; ++i) {
				Settings.spawns[i].draw(g, (boss.posX >> 12) - x + Settings.spawns[i].offsetX, (boss.posY >> 12) - y + Settings.spawns[i].offsetY);
			}
		}
		Settings.paint(g, x, y);
		if (Assets.warningTimer > 0) {
			Settings.alertSprite.draw(g, GameCanvas.getScreenWidth() / 2, 20);
		}
		// A ring about the hero while a skill is ready, and about the boss after its last phase
		ring(g, Settings.sprites[0], x, y, Settings.spellActive ? 10 : 0, 0xFFFF80);
		// The radius shrinks with ringTime: 400 ms left gives 10 px.
		ring(g, Settings.sprites[Settings.bossIndex], x, y, Settings.ringTime / 40, 0xFFFFFF);
		Assets.drawLetterbox(g);
	}

	private static void ring(Graphics g, Sprite s, int x, int y, int radius, int color) {
		if (radius > 0) {
			g.setColor(color);
			// drawArc takes the bounding box, so its corner is the centre less the radius.
			g.drawArc((s.posX >> 12) - x - radius, (s.posY >> 12) - y - radius, radius * 2, radius * 2, 0, 360);
		}
	}

	public void paintNodeMenu(int node, Graphics g, Menu menu) {
		// setNodeLayout must have run for this node, or layouts[node] is null.
		menu.paint(g, layouts[node][0], layouts[node][1]);
	}

	public void pointerNode(int node, int x, int y) {
		if (node == 0x03) {
			MessageSender.handlePointer(x, y);
		}
	}

	public void pause() {
		paused = true;
		GameCanvas.stopSound();
	}

	public void resume() {
		paused = false;
		GameCanvas.playSound(music, -1);
	}

	/** The screen has turned: the fade images are made for its new size. */
	public void release() {
		Assets.edgeImages = Assets.createFadeImages();
	}

	/** stage 0 a new menu, 1 its options added, 2 before its layout, 3 after. */
	public void initNode(int node, Menu menu, int stage) {
		if (stage == 1 && node == 0x01) {
			// The language menu lists the languages found at the start; each leads back.
			final String[][] languages = GameCanvas.getLanguageTable();
			for (int i = 0; i < languages.length; ++i) {
				menu.addText(i, 0, languages[i][0], null, 0);
			}
		} else if (stage == 2 && node == 0x02) {
			menu.setItem(0, GameCanvas.getVolume());
		} else if (stage == 2 && node == 0x23) {
			// Resume goes back to the level paused: the boss battle (link 16) at the boss hour, else 12.
			menu.setDest(0, Settings.phase == 0 ? 16 : 12);
		} else if (stage == 3) {
			this.menu = menu;
			menu.activate();
		}
	}

	public void setNodeLayout(int node, Menu menu, int x, int optionCount, int y) {
		menu.setGrid(1, optionCount, 3);
		layouts[node] = new int[] { x, y };
	}

	/** Every node's menu has the menu colours (mode 0). */
	public void setNodeMode(Menu menu, int mode) {
	}

	public String resolveText(int node, int textId, String loaded) {
		return loaded;
	}

	public void setNodeText(int node, Menu menu, String text, Sprite icon, int margin) {
		menu.setTitle(text, null, margin);
		menu.setSprites(-1, icon, null);
	}

	public void setNodeText(int node, Menu menu, String text, Image icon, int margin) {
		menu.setTitle(text, icon, margin);
	}

	public void setActionSlot(int node, Menu menu, int action, int slot) {
		if (action != -1) {
			menu.setCommand(action, slot);
		}
	}

	/** type 0 an option, 1 a line of text. */
	public void addChoice(int node, Menu menu, int index, int type, String text, Sprite icon, int dest) {
		menu.addText(index, type, text, null, dest);
		menu.setSprites(index, icon, null);
	}

	public void addChoice(int node, Menu menu, int index, int type, String text, Image[] icons, int dest) {
		menu.addText(index, type, text, icons, dest);
	}

	public void addChoice(int node, Menu menu, int index, String text, Sprite icon, String[] items, Sprite itemSprite, int dest) {
		menu.addText(index, 0, text, null, dest);
		menu.setSprites(index, icon, itemSprite);
		menu.setItems(index, items, null, 0);
	}

	public void addChoice(int node, Menu menu, int index, String text, Image[] icons, String[] items, Image[] itemImages, int dest) {
		menu.addText(index, 0, text, icons, dest);
		menu.setItems(index, items, itemImages, 0);
	}

	/** A number from value1 to value2. */
	public void addChoice(int node, Menu menu, int index, String text, Sprite icon, int value1, int value2, int dest) {
		// The Image[] cast picks the overload below; the sprite is set once the option exists.
		addChoice(node, menu, index, text, (Image[]) null, value1, value2, dest);
		menu.setSprites(index, icon, null);
	}

	public void addChoice(int node, Menu menu, int index, String text, Image[] icons, int value1, int value2, int dest) {
		// value1 0 and value2 10 give the 11 items "0" to "10".
		final String[] items = new String[value2 - value1 + 1];
		for (int i = 0; i < items.length; ++i) {
			items[i] = String.valueOf(value1 + i);
		}
		menu.addText(index, 0, text, icons, dest);
		menu.setItems(index, items, null, 0);
	}

	/** A menu is built for the screen it is shown on. */
	public void commitMenu(Menu menu) {
		menu.setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	/** option: the link chosen. */
	public void selectChoice(int option) {
		if (node == 0x01) {
			// The language node's selected option is handed to restart, then saved.
			owner.restart(menu.getState());
			Settings.saveProgress();
		} else if (node == 0x00 && option == 1) {
			// Play goes on at the hour reached, with its hour screen.
			pendingSelection = -1;
		}
	}
}
