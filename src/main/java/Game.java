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
	// Where each node's menu is drawn: x, y
	private final int[][] layouts = new int[64][];

	public Game(DCDay owner) {
		this.owner = owner;
	}

	public static void setPaused(boolean paused) {
	}

	/** The menu screens keep their selection; play and scene nodes have none. */
	public static boolean shouldSaveNode(int node) {
		return node < 0x20;
	}

	public void moveNode(int fromKey, int toKey) {
	}

	public void clearNode(int node) {
	}

	public int countSteps(int key) {
		return 0;
	}

	public int countTargets(int node) {
		return 0;
	}

	public void stepNode(int key, int step) {
	}

	public void stepTarget(int node, int step) {
	}

	public void transition(int fromNode, int toNode, Menu menu) {
		node = toNode;
		this.menu = menu;
	}

	public boolean isPairNode(int node) {
		return false;
	}

	public int advance(int node, int ticks) {
		return -1;
	}

	public void paintNode(int node, Graphics g) {
		g.setColor(0x102040);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	public void paintNodeMenu(int node, Graphics g, Menu menu) {
		menu.paint(g, layouts[node][0], layouts[node][1]);
	}

	public void pointerNode(int node, int x, int y) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void release() {
	}

	/** stage 0 a new menu, 1 its options added, 2 before its layout, 3 after. */
	public void initNode(int node, Menu menu, int stage) {
		if (stage == 1 && node == 0x01) {
			// The language menu lists the languages found at the start; each leads back.
			final String[][] languages = GameCanvas.getLanguageTable();
			for (int i = 0; i < languages.length; ++i) {
				menu.addText(i, 0, languages[i][0], null, 0);
			}
		} else if (stage == 3) {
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

	public void selectChoice(int option) {
	}
}
