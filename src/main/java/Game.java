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
	public static void setPaused(boolean paused) {
	}
	public static boolean shouldSaveNode(int node) {
		return false;
	}
	private final DCDay owner;
	// The node entered last
	int node = -1;

	public Game(DCDay owner) {
		this.owner = owner;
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
	}
	public boolean isPairNode(int node) {
		return false;
	}
	public int advance(int node, int ticks) {
		return -1;
	}
	public void paintNode(int node, Graphics g) {
	}
	public void paintNodeMenu(int node, Graphics g, Menu menu) {
	}
	public void pointerNode(int node, int x, int y) {
	}
	public void pause() {
	}
	public void resume() {
	}
	public void release() {
	}
	public void initNode(int node, Menu menu, int stage) {
	}
	public void setNodeLayout(int node, Menu menu, int x, int optionCount, int y) {
	}
	public void setNodeMode(Menu menu, int mode) {
	}
	public String resolveText(int node, int textId, String loaded) {
		return loaded;
	}
	public void setNodeText(int node, Menu menu, String text, Sprite icon, int margin) {
	}
	public void setNodeText(int node, Menu menu, String text, Image icon, int margin) {
	}
	public void setActionSlot(int node, Menu menu, int action, int slot) {
	}
	public void addChoice(int node, Menu menu, int index, int type, String text, Sprite icon, int dest) {
	}
	public void addChoice(int node, Menu menu, int index, int type, String text, Image[] icons, int dest) {
	}
	public void addChoice(int node, Menu menu, int index, String text, Sprite icon, String[] items, Sprite itemSprite, int dest) {
	}
	public void addChoice(int node, Menu menu, int index, String text, Image[] icons, String[] items, Image[] itemImages, int dest) {
	}
	public void addChoice(int node, Menu menu, int index, String text, Sprite icon, int value1, int value2, int dest) {
	}
	public void addChoice(int node, Menu menu, int index, String text, Image[] icons, int value1, int value2, int dest) {
	}
	public void commitMenu(Menu menu) {
	}
	public void selectChoice(int option) {
	}
}
