import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public static int mapWidth;
	public static int mapHeight;
	public static boolean dirty;
	public static boolean refreshPending;
	public static void syncActor(int spriteIdx) {
	}
	public static void setCellOwner(int spriteIdx) {
	}
	public static void clearCell(int spriteIdx) {
	}
	public static void flagRegion(int x, int y, int w, int h, int value) {
	}
	public static int firstAt(int cell) {
		return -1;
	}
	public static boolean isOpen(int cell) {
		return false;
	}
	public static boolean isBlocked(int cell) {
		return false;
	}
	public static boolean isSolid(int cell, int layer) {
		return false;
	}
	public static boolean isInside(int cellX, int cellY) {
		return false;
	}
}
