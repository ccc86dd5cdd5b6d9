import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings {

	public static Sprite[] sprites;
	public static int spriteCount;
	public static Sprite[] spawns;
	public static Sprite alertSprite;
	public static int playerIndex;
	public static int activeIndex;
	public static int targetIndex;
	public static int lastTarget;
	public static int lockedTarget;
	public static int leadIndex;
	public static int followIndex;
	public static int chaseIndex;
	public static int[] unitOrder;
	public static int unitCount;
	public static int targetX;
	public static int targetY;
	public static boolean targetActive;
	public static byte[] cellScores;
	public static short[] cellParents;
	public static int[][] queue;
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
	public static int shakeDelta;
	public static int bannerTimer;
	public static int barHeightUnits;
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
	public static void resetAll() {
	}
	public static void clearPending() {
	}
	/** Keeps the hour reached, the language and the volume for the next run. */
	public static void advance() {
		GameCanvas.saveRecord("DCDay", new byte[] { (byte) clockOffset,
				(byte) GameCanvas.getLanguageIndex(), (byte) GameCanvas.getVolume() }, 1);
	}
	/** After the credits: the menu music again. */
	public static void restart() {
		GameCanvas.playSound(0x00020000, -1);
	}
	public static void resetBattle(String title) {
	}
	public static void sceneEnd(int sound) {
	}
	public static void refreshHud() {
	}
	public static void refreshMap() {
	}
	public static void refreshSprite(int spriteIdx) {
	}
	public static void setFocus(int spriteIdx) {
	}
	public static void setBusy(boolean busy) {
	}
	public static void setSpellActive(boolean active) {
	}
	public static void drawBanner(Graphics g, int y, boolean flag) {
	}
	public static int getPanelWidth() {
		return -1;
	}
	public static int getPanelHeight() {
		return -1;
	}
	public static int getDialogWidth() {
		return -1;
	}
	public static int getDialogHeight() {
		return -1;
	}
	/** Sound id of the sound pack, once. */
	public static void playSound(int id) {
		GameCanvas.playSound(0x00020000 | id, 1);
	}
	public static void stopSound(int ms) {
	}
	public static void setSoundVolume(int value) {
	}
	public static int sine(int angle) {
		return -1;
	}
	public static int cosine(int angle) {
		return -1;
	}
	public static int nextRandom() {
		return -1;
	}
	public static void seedRandom(long seed) {
	}
	public static int distance(int cellA, int cellB) {
		return -1;
	}
	public static int distanceBetween(int dx, int dy) {
		return -1;
	}
	public static int directionBetween(int x1, int y1, int x2, int y2) {
		return -1;
	}
	public static boolean inRange(int dx, int dy, int range) {
		return false;
	}
	public static boolean withinView(int x1, int y1, int x2, int y2) {
		return false;
	}
	public static boolean lineClear(int cellX1, int cellY1, int cellX2, int cellY2, boolean flag) {
		return false;
	}
	public static int pathCost(int fromIdx, int fromCellX, int fromCellY, int toIdx, int toCellX, int toCellY, boolean flag, int cell) {
		return -1;
	}
	public static boolean canAct(int spriteIdx, int dir) {
		return false;
	}
	public static boolean canCast(int skill) {
		return false;
	}
	public static boolean canMoveTo(Sprite s, int cellX, int cellY, int flag) {
		return false;
	}
	public static boolean canReach(Sprite from, Sprite to) {
		return false;
	}
	public static int cellOf(int spriteIdx) {
		return -1;
	}
	public static int countAt(int key) {
		return -1;
	}
	public static int moveStep(int spriteIdx, int velocity, int remainingMs, int axis, int flag) {
		return -1;
	}
	public static void spawnEntity(int srcIdx, int targetIdx, int type, int flag) {
	}
	public static void spawnAt(int spriteIdx, int x, int y) {
	}
	public static void spawnEffect(int x, int y, int type) {
	}
	public static void spawnBurst(int cellX, int cellY, int size, int owner) {
	}
	public static void playEffect(int spriteIdx, int type, int dir, int a, int b) {
	}
	public static void stopSprite(int spriteIdx) {
	}
	public static void clearTarget(int spriteIdx) {
	}
	public static void setSpriteState(int spriteIdx, int state) {
	}
	public static void setSpriteVisible(int spriteIdx, boolean visible) {
	}
	public static boolean setSpriteFlag(int spriteIdx, int flag, boolean value) {
		return false;
	}
}
