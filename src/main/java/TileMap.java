import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level's map: a grid of cells, cell = y * mapWidth + x, each a floor ('.') or a wall
 * ('#'), and the sprites standing in each cell.
 */
public final class TileMap {

	/** Pixels a cell on the screen. */
	public static final int CELL = 16;
	public static int mapWidth;
	public static int mapHeight;
	/** The map must be drawn again. */
	public static boolean dirty;
	/** The map is being refreshed: no alert skill fires. */
	public static boolean refreshPending;
	private static byte[] tiles;
	// Flags set on cells by flagRegion
	private static byte[] flags;
	// First sprite index standing in each cell, -1 none; the others follow Sprite.nextInCell.
	private static int[] first;

	/** A map: width, height, then its rows of characters. */
	public static void load(DataInputStream in) throws IOException {
		// Each side is one signed byte, so a map is at most 127 cells across or down.
		mapWidth = in.readByte();
		mapHeight = in.readByte();
		// The rows follow with no separators, width times height bytes: a 9 by 5 map is 45 bytes.
		tiles = new byte[mapWidth * mapHeight];
		in.readFully(tiles);
		flags = new byte[tiles.length];
		first = new int[tiles.length];
		for (int i = 0; i < first.length; ++i) {
			first[i] = -1;
		}
		// These per-cell arrays are made anew with each map, so they always match its size.
		Settings.cellScores = new byte[tiles.length];
		Settings.cellParents = new short[tiles.length];
	}

	/** Puts a sprite in the cell of its position, out of the one it was in. */
	public static void syncActor(int spriteIdx) {
		final Sprite s = Settings.sprites[spriteIdx];
		clearCell(spriteIdx);
		// Positions are 16.16 fixed point, so the top 16 bits are the cell. For example, 4 << 16 |
		// 0x8000 is the middle of column 4.
		s.cell = (s.posY >> 16) * mapWidth + (s.posX >> 16);
		if (s.cell >= 0 && s.cell < first.length) {
			s.nextInCell = first[s.cell];
			first[s.cell] = spriteIdx;
		}
	}

	/** The sprite comes first among those of its cell. */
	public static void setCellOwner(int spriteIdx) {
		// Keeps the cell the sprite already holds and only moves the sprite to the head of that
		// cell's list.
		final int cell = Settings.sprites[spriteIdx].cell;
		clearCell(spriteIdx);
		Settings.sprites[spriteIdx].nextInCell = first[cell];
		first[cell] = spriteIdx;
	}

	/** The sprite stands in no cell. */
	public static void clearCell(int spriteIdx) {
		final Sprite s = Settings.sprites[spriteIdx];
		// A cell of -1, as on a sprite never placed, has no list to unlink from.
		if (s.cell >= 0 && s.cell < first.length) {
			if (first[s.cell] == spriteIdx) {
				first[s.cell] = s.nextInCell;
			} else {
				for (int i = first[s.cell]; i != -1; i = Settings.sprites[i].nextInCell) {
					if (Settings.sprites[i].nextInCell == spriteIdx) {
						Settings.sprites[i].nextInCell = s.nextInCell;
					}
				}
			}
		}
		s.nextInCell = -1;
	}

	/**
	 * Cells of the region that lie off the map are skipped, so a region may overhang the edges.
	 */
	public static void flagRegion(int x, int y, int w, int h, int value) {
		for (int j = y; j < y + h; ++j) {
			for (int i = x; i < x + w; ++i) {
				if (isInside(i, j)) {
					flags[j * mapWidth + i] = (byte) value;
				}
			}
		}
	}

	public static int firstAt(int cell) {
		return cell >= 0 && cell < first.length ? first[cell] : -1;
	}

	/** A floor cell of the map. */
	public static boolean isOpen(int cell) {
		return cell >= 0 && cell < tiles.length && tiles[cell] == '.';
	}

	/** No one can stand there: off the map, a wall, or a breakable (kind 26) not yet broken. */
	public static boolean isBlocked(int cell) {
		if (!isOpen(cell)) {
			return true;
		}
		// first[cell] is in range here because isOpen has already checked the bounds.
		for (int i = first[cell]; i != -1; i = Settings.sprites[i].nextInCell) {
			if (Settings.sprites[i].kind == 26 && Settings.sprites[i].health > 0) {
				return true;
			}
		}
		return false;
	}

	/** A wall; layer 0 is the only layer. */
	public static boolean isSolid(int cell, int layer) {
		// layer is not read.
		return cell >= 0 && cell < tiles.length && tiles[cell] == '#';
	}

	public static boolean isInside(int cellX, int cellY) {
		return cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight;
	}

	/** The cells on the screen, the view's top left at x, y pixels. */
	public static void paint(Graphics g, int x, int y) {
		// Starts at the cell under the view's top left (not below 0) and stops at the first cell
		// at or past the screen's edge. With x = 20, the first column is 1, drawn at -4.
		for (int cy = Math.max(0, y / CELL); cy < mapHeight && cy * CELL < y + GameCanvas.getScreenHeight(); ++cy) {
			for (int cx = Math.max(0, x / CELL); cx < mapWidth && cx * CELL < x + GameCanvas.getScreenWidth(); ++cx) {
				final int cell = cy * mapWidth + cx;
				// Walls, then flagged floor, then plain floor.
				g.setColor(tiles[cell] == '#' ? 0x505860 : flags[cell] != 0 ? 0x406030 : 0x304020);
				g.fillRect(cx * CELL - x, cy * CELL - y, CELL, CELL);
			}
		}
		dirty = false;
	}
}
