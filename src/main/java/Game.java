import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The scenes of the nodes: what each screen loads, does each frame and paints. */
public final class Game {

	public static int[][] unitStats;
	public static int[] spellTypes;
	public static int idleAnimBase;
	public static int moveAnimBase;
	public static int hitAnimBase;
	public static int steerAnimBase;
	public static int infoLevel;
	public static boolean inputLocked;
	public static int pendingSelection;

	private final DCDay owner;
	// The node entered last, and its menu
	int node = -1;
	private Menu menu;
	private boolean paused;
	// The level loaded: its hour (-1 none) and its three pack entries
	private int levelHour = -1;
	private final byte[][] level = new byte[3][];
	// How the last level ended, and the link taken once the screen has faded out (-1 none)
	private boolean won;
	private int fadeLink = -1;
	// The music playing: a sound pack id, -1 none
	private int music = -1;
	// Where each node's menu is drawn: x, y
	private final int[][] layouts = new int[64][];

	/** Reads what the last run kept: the hour reached, the language and the volume. */
	public Game(DCDay owner) {
		this.owner = owner;
		final byte[] record = GameCanvas.loadRecord("DCDay");
		if (record != null) {
			Settings.clockOffset = record[0];
			GameCanvas.setLanguage(record[1]);
			GameCanvas.setVolume(record[2]);
			GameCanvas.setMusicState(record[2]);
		}
	}

	public static void setPaused(boolean paused) {
	}

	/** The menu screens keep their selection; play and scene nodes have none. */
	public static boolean shouldSaveNode(int node) {
		return node < 0x20;
	}

	/** Leaving the play group frees the level. */
	public void moveNode(int fromKey, int toKey) {
		if (fromKey == 1) {
			levelHour = -1;
			level[0] = level[1] = level[2] = null;
		}
	}

	public void clearNode(int node) {
		if (node == 0x21) {
			Assets.unloadMenu();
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
		return node >= 0x28 && node <= 0x2B ? 3 : 0;
	}

	public void stepNode(int key, int step) {
		if (key == 2) {
			Assets.loadMenu();
		} else if (unitStats == null) {
			final DataInputStream in = GameCanvas.openResourceStream(0);
			try {
				unitStats = new int[in.readShort()][in.readShort()];
				for (int i = 0; i < unitStats.length; ++i) {
					for (int j = 0; j < unitStats[i].length; ++j) {
						unitStats[i][j] = in.readShort();
					}
				}
			} catch (IOException e) {
			}
		}
	}

	public void stepTarget(int node, int step) {
		if (node == 0x20) {
			Settings.hud = new Menu();
		} else if (node == 0x23) {
			DCDay.loadAssets();
		} else if (node == 0x2C) {
			Assets.initStage();
		} else if (levelHour != hour()) {
			// map, sprites, tables; a level already loaded is kept
			level[step] = GameCanvas.loadResource(Assets.resourceIds[hour()] + step);
			if (step == 2) {
				levelHour = hour();
			}
		}
	}

	// The hour of the level played: the day starts at 11 and steps clockOffset times
	private static int hour() {
		return (11 + Settings.clockOffset * 24 / Settings.clockFormat) % 24;
	}

	public void transition(int fromNode, int toNode, Menu menu) {
		node = toNode;
		this.menu = menu;
		if (toNode == 0x03) {
			MessageSender.setMessage(GameCanvas.loadString(313));
		}
		// Menus, play and credits have their music; hour screens and the scene stop it.
		final int next = toNode == 0x20 || toNode == 0x2A ? 0x00020001 : toNode == 0x21 ? 0x00020003
				: toNode < 0x20 || toNode == 0x36 ? 0x00020000 : -1;
		if (next != music) {
			music = next;
			if (next == -1) {
				GameCanvas.releaseMusic();
			} else {
				GameCanvas.playSound(next, -1);
			}
		}
	}

	/** The end of a level: won takes the first link. */
	public boolean isPairNode(int node) {
		return won;
	}

	/** Returns the link to take, -2 for the first child, or -1 to stay. */
	public int advance(int node, int ticks) {
		if (fadeLink != -1) {
			// The screen fades out over 350 ms, then the link is taken.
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
			Settings.advance();
			return 0;
		case 0x02:
			// The volume chosen is set at once, and kept.
			if (menu.getItem(0) != GameCanvas.getVolume()) {
				GameCanvas.setVolume(menu.getItem(0));
				GameCanvas.setMusicState(menu.getItem(0));
				GameCanvas.playSound(music, -1);
				Settings.advance();
			}
			return -1;
		case 0x03:
			// The message screen takes the keys; sent, failed or cancelled, it goes back.
			final int key = Menu.pendingAction;
			Menu.pendingAction = 0;
			return MessageSender.processState(key) == 0 ? -1 : -3;
		case 0x21:
			// A key ends the credits at once.
			if (Menu.pendingAction != 0) {
				Assets.resetLoadProgress();
			}
			return stay(Assets.advanceLoading(ticks));
		}
		return -1;
	}

	// 1000 is a scene's "stay"
	private static int stay(int link) {
		return link == 1000 ? -1 : link;
	}

	// A level is over: the screen fades out into the end of the level
	private void endLevel(boolean won) {
		this.won = won;
		if (won) {
			Settings.clockOffset++;
			pendingSelection = -1;
			Settings.advance();
		}
		infoLevel = 1;
		fadeLink = node == 0x2A ? (won ? 17 : 0) : 13;
	}

	public void paintNode(int node, Graphics g) {
		if (node == 0x23) {
			DCDay.paintBackground(g);
			return;
		}
		if (node == 0x21) {
			Assets.drawLetterboxMenu(g);
			return;
		}
		g.setColor(0x102040);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		if (node == 0x03) {
			MessageSender.paint(g);
		}
	}

	public void paintNodeMenu(int node, Graphics g, Menu menu) {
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
		} else if (stage == 3) {
			this.menu = menu;
			menu.activate();
		}
	}

	public void setNodeLayout(int node, Menu menu, int x, int optionCount, int y) {
		menu.setGrid(1, optionCount, 3);
		layouts[node] = new int[] { x, y };
	}

	/** mode 0 the menu colours, else the neutral colour of the clock overlay. */
	public void setNodeMode(Menu menu, int mode) {
		if (mode != 0) {
			menu.setColors(Settings.neutralColor, 0xFFFFFF, Settings.neutralColor);
		}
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
		addChoice(node, menu, index, text, (Image[]) null, value1, value2, dest);
		menu.setSprites(index, icon, null);
	}

	public void addChoice(int node, Menu menu, int index, String text, Image[] icons, int value1, int value2, int dest) {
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
			owner.restart(menu.getState());
			Settings.advance();
		} else if (node == 0x00 && option == 1) {
			// Play goes on at the hour reached, with its hour screen.
			pendingSelection = -1;
		}
	}
}
