import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. Each short[] of sprite data is one action: its frame count, then each
 * frame: duration in ms, part count, then five shorts a part (x, y, width, height, colour as
 * 0xRGB, or -1 for a part that is only a point).
 */
public final class Sprite {

	private static Hashtable dataCache = new Hashtable();
	private static int[] crcTable;

	private short[][] actions;
	private int action;
	private int frame;
	private int frameTime;
	private int loops;
	private boolean finished;

	/** Per-AI scratch slots. */
	public int[] vars = new int[19];
	public int posX;
	public int posY;
	public int homeX;
	public int homeY;
	public int offsetX;
	public int offsetY;
	public int health;
	public int mode;
	public int kind;
	public int period;
	public int cooldown;
	public int cell;
	public int[] cellPos = new int[2];
	public int nextInCell = -1;

	/** looping: the animation repeats until setAction asks for a number of plays. */
	public Sprite(short[] data, boolean looping) {
		this(new short[][] { data }, looping);
	}

	public Sprite(short[][] actions, boolean looping) {
		this.actions = actions;
		setAction(0, looping ? -1 : 1);
	}

	public static void clearSprites() {
		dataCache.clear();
	}

	public static short[] loadSpriteData(int resId) {
		// Cached by resource id, so every caller shares one array and none may change it.
		short[] data = (short[]) dataCache.get(new Integer(resId));
		if (data == null) {
			final byte[] bytes = GameCanvas.loadResource(resId);
			data = new short[bytes.length >> 1];
			for (int i = 0; i < data.length; ++i) {
				// Big-endian. The low byte is masked against sign extension, and an odd last byte
				// is dropped.
				data[i] = (short) (bytes[i << 1] << 8 | bytes[(i << 1) + 1] & 0xFF);
			}
			dataCache.put(new Integer(resId), data);
		}
		return data;
	}

	public static short[][] loadSpriteFrames(int[] resIds) {
		final short[][] frames = new short[resIds.length][];
		for (int i = 0; i < resIds.length; ++i) {
			frames[i] = loadSpriteData(resIds[i]);
		}
		return frames;
	}

	/** An image; a and b are always 0 and 1 (the whole image). */
	public static Image loadTileImage(int resId, int a, int b) {
		return GameCanvas.loadImage(resId);
	}

	/**
	 * A PNG of width x height pixels from RGBA bytes, alpha last. The other arguments are not
	 * used.
	 */
	public static byte[] buildAlphaImage(byte[] base, byte[] rgba, int width, int height, int a,
			int b, int c, int d) {
		// Each row is a filter byte (0) and the row's pixels; zlib stores them uncompressed.
		final int rowBytes = 1 + (width << 2);
		final byte[] raw = new byte[rowBytes * height];
		for (int y = 0; y < height; ++y) {
			System.arraycopy(rgba, y * (width << 2), raw, y * rowBytes + 1, width << 2);
		}
		// A stored block holds at most 65535 bytes. For example, width 10 and height 10 give 410
		// bytes, which is one block.
		final int blocks = (raw.length + 65534) / 65535;
		// 2 header bytes, the data, 5 bytes a block, and the 4-byte Adler-32.
		final byte[] zlib = new byte[2 + raw.length + 5 * blocks + 4];
		// These two bytes select deflate with a 32K window; 0x7801 is a multiple of 31, as the
		// header check requires.
		zlib[0] = 0x78;
		zlib[1] = 1;
		int p = 2;
		for (int i = 0; i < raw.length; i += 65535) {
			final int len = Math.min(65535, raw.length - i);
			// BFINAL is set only on the last block, with type 00 (stored). LEN follows
			// little-endian, then its complement.
			zlib[p++] = (byte) (i + len == raw.length ? 1 : 0);
			zlib[p++] = (byte) len;
			zlib[p++] = (byte) (len >> 8);
			zlib[p++] = (byte) ~len;
			zlib[p++] = (byte) (~len >> 8);
			System.arraycopy(raw, i, zlib, p, len);
			p += len;
		}
		int s1 = 1, s2 = 0;
		for (int i = 0; i < raw.length; ++i) {
			// Adler-32, taken modulo 65521 and written big-endian after the blocks.
			s1 = (s1 + (raw[i] & 0xFF)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		putInt(zlib, p, s2 << 16 | s1);
		final byte[] header = new byte[13];
		putInt(header, 0, width);
		putInt(header, 4, height);
		header[8] = 8;
		// Bit depth 8, colour type 6 (RGBA). Compression, filter and interlace stay 0.
		header[9] = 6;
		// The signature, IHDR (12 + 13), IDAT (12 + data) and IEND (12).
		final byte[] png = new byte[8 + 25 + 12 + zlib.length + 12];
		final byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
		System.arraycopy(signature, 0, png, 0, 8);
		// The chunk types IHDR, IDAT and IEND, as big-endian ASCII.
		p = putChunk(png, 8, 0x49484452, header);
		p = putChunk(png, p, 0x49444154, zlib);
		putChunk(png, p, 0x49454E44, new byte[0]);
		return png;
	}

	private static void putInt(byte[] b, int p, int v) {
		b[p] = (byte) (v >> 24);
		b[p + 1] = (byte) (v >> 16);
		b[p + 2] = (byte) (v >> 8);
		b[p + 3] = (byte) v;
	}

	// length, type, data and the CRC of type and data; returns the end
	private static int putChunk(byte[] png, int p, int type, byte[] data) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; ++n) {
				int c = n;
				for (int k = 0; k < 8; ++k) {
					// The reflected CRC-32 polynomial, built once.
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		putInt(png, p, data.length);
		putInt(png, p + 4, type);
		System.arraycopy(data, 0, png, p + 8, data.length);
		int crc = -1;
		// The CRC covers the type and the data, not the length.
		for (int i = p + 4; i < p + 8 + data.length; ++i) {
			crc = crcTable[(crc ^ png[i]) & 0xFF] ^ (crc >>> 8);
		}
		putInt(png, p + 8 + data.length, ~crc);
		return p + 12 + data.length;
	}

	/** The current action; an action beyond the data has the look of action % their count. */
	public int getState() {
		return action;
	}

	/** loops: how many times the action plays, -1 for ever. */
	public void setAction(int action, int loops) {
		this.action = action;
		this.loops = loops;
		setFrame(0);
	}

	public void advance(int ms) {
		frameTime += ms;
		int duration;
		// Several frames may pass in one call. A duration of 0 or less holds that frame for good.
		while (!finished && (duration = frameData()[frameOffset()]) > 0 && frameTime >= duration) {
			frameTime -= duration;
			if (++frame == sequenceLength()) {
				if (loops == 1) {
					finished = true;
					// The last frame stays shown.
					frame--;
				} else {
					frame = 0;
					// With loops at 3, the first two ends count down to 1 and the third end
					// finishes. At -1 it never counts.
					if (loops > 1) {
						loops--;
					}
				}
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFrame(int frame) {
		// An action with no frames gives frame 0.
		this.frame = Math.max(0, Math.min(frame, sequenceLength() - 1));
		frameTime = 0;
		finished = false;
	}

	/** Frames of all actions. */
	public int frameCount() {
		int count = 0;
		for (int i = 0; i < actions.length; ++i) {
			count += actions[i][0];
		}
		return count;
	}

	/** Frames of the current action. */
	public int sequenceLength() {
		return frameData()[0];
	}

	public short[] frameData() {
		return actions[action % actions.length];
	}

	public int frameOffset() {
		final short[] data = frameData();
		int p = 1;
		for (int i = 0; i < frame; ++i) {
			// Each frame is 2 shorts plus 5 for each part.
			p += 2 + 5 * data[p + 1];
		}
		return p;
	}

	// Bounds of the current frame's parts: left, top, right, bottom
	private int[] bounds() {
		final short[] data = frameData();
		final int p = frameOffset();
		final int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE };
		for (int i = 0, q = p + 2; i < data[p + 1]; ++i, q += 5) {
			box[0] = Math.min(box[0], data[q]);
			box[1] = Math.min(box[1], data[q + 1]);
			box[2] = Math.max(box[2], data[q] + data[q + 2]);
			box[3] = Math.max(box[3], data[q + 1] + data[q + 3]);
		}
		// With no parts, a zero box rather than the extremes.
		if (data[p + 1] == 0) {
			return new int[4];
		}
		return box;
	}

	public int width() {
		final int[] box = bounds();
		return box[2] - box[0];
	}

	public int height() {
		final int[] box = bounds();
		return box[3] - box[1];
	}

	/** The anchor's distance from the current frame's left edge. */
	public int getScreenX() {
		return -bounds()[0];
	}

	public int getScreenY() {
		return -bounds()[1];
	}

	public void draw(Graphics g, int x, int y) {
		final short[] data = frameData();
		final int p = frameOffset();
		for (int i = 0, q = p + 2; i < data[p + 1]; ++i, q += 5) {
			final int c = data[q + 4];
			if (c != -1) {
				// Each 4-bit channel is scaled by 0x11, so 0x8C4 becomes 0x88CC44. A part of -1
				// counts in the bounds but is not drawn.
				g.setColor((c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11);
				g.fillRect(x + data[q], y + data[q + 1], data[q + 2], data[q + 3]);
			}
		}
	}

	public void release() {
		actions = null;
	}
}
