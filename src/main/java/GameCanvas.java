/*
 * A Nokia full-screen canvas that serves as the game's hub for display, input, packed resources,
 * localized strings, sound and record storage, with nearly all state held in static fields shared
 * through one instance that setMidlet creates. setMidlet and then loadConfig must run before the
 * other static methods, because loadConfig builds the caches, item table, language list and font
 * they use. Resources and strings are read from one packed file at a time, sliced by an offset
 * table, and cached by id. Input events are tracked in a held-key stack and forwarded to
 * DisplayManager. paint draws only during the forced repaint that updateLayout triggers, choosing
 * a message screen, a portrait layout or a landscape back-buffer layout.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements PlayerListener {

	/**
	 * The single canvas, created by setMidlet; the static methods call it for size, repaint, game
	 * actions and getResourceAsStream, so they fail until setMidlet has run.
	 */
	private static GameCanvas instance;
	private static DisplayManager midlet;
	private static String[] languageNames;
	private static boolean showingMessage;
	/**
	 * 1 when the screen is taller than wide, 0 otherwise; it chooses between drawing straight to
	 * the screen or through backBuffer, and between drawLeftSoftKey and drawButtons.
	 */
	private static int layoutMode;
	/**
	 * Back-buffer width in landscape, computed as width / 4 * 3, so a 320-pixel screen gives 240
	 * and the remaining 80 pixels form the right edge strip.
	 */
	private static int sidebarWidth;
	/**
	 * Both this and lastHeight stay zero until updateLayout first records the screen size.
	 */
	private static int lastWidth;
	private static int lastHeight;
	private static Font font;
	/**
	 * Keys currently held, oldest first, in slots 0..keyHistoryTop; a top of -1 means no key is
	 * held.
	 */
	private static int[] keyHistory;
	private static int keyHistoryTop;
	/**
	 * paint draws nothing unless this is true, and only updateLayout sets it, around its own
	 * forced repaint.
	 */
	private static boolean repaintRequested;
	private static String loadedResourceName;
	/**
	 * Bytes of the one packed file named by loadedResourceName; loading another file replaces it,
	 * so readResourceEntry always reads the file loaded last.
	 */
	private static byte[] resourceData;
	private static String[][] languageTable;
	/**
	 * Seventeen configuration strings read through getProperty with 1-based indexes; slot 6 is
	 * matched against language names in loadConfig to pick the starting language.
	 */
	private static String[] appProperties;
	private static boolean saveBlocked;
	private static Options options;
	private static Player pendingPlayer;
	private static Player currentPlayer;
	private static int currentSoundId;
	/**
	 * Zero means silent; players get a VolumeControl level of 20 times this value, so volume 3
	 * gives level 60.
	 */
	private static int volume;
	/**
	 * Maps resource ids to loaded byte arrays or decoded Images, both keyed by the same Integer
	 * id.
	 */
	private static Hashtable resourceCache;
	/**
	 * Strings of the current language by id; setLanguage clears it.
	 */
	private static Hashtable stringCache;
	private static int languageIndex;
	private static int musicState;
	private static String[] messageLines;
	/**
	 * Soft key item table keyed by item id OR'd with a tag in the top byte: 0 for the text id,
	 * 0x1000000 for the text, 0x2000000 for the image and 0x3000000 for the priority, so ids must
	 * stay below 0x1000000 to keep the tags apart.
	 */
	private static Hashtable itemData;
	/**
	 * An id of -1 marks this slot, or the right slot, as empty; drawing and soft-key presses skip
	 * empty slots.
	 */
	private static int leftItemId;
	private static int leftItemPriority;
	private static String leftItemText;
	private static Image leftItemImage;
	private static int rightItemId;
	private static int rightItemPriority;
	private static String rightItemText;
	private static Image rightItemImage;
	/**
	 * Height of the bottom bar in portrait, starting at font height plus 6; setTextRenderer only
	 * ever raises it.
	 */
	private static int lineHeight;
	private static TextRenderer textRenderer;
	private static int loopCount;
	/**
	 * Four slots, of which only slot 3 is ever created, as the strip to the right of the back
	 * buffer; null slots are skipped when painting.
	 */
	private static Image[] edgeImages;
	private static Image backBuffer;
	/**
	 * Set by setCanvasShown(true) so the showNotify that follows DisplayManager.show does not call
	 * startApp.
	 */
	private static boolean skipNextShow;
	private static final String[] mimeTypes = { "audio/midi", "audio/wav",
			"audio/amr", "audio/mpeg" };
	/**
	 * While true, hideNotify does not forward a pause to the midlet.
	 */
	private static boolean pauseSuppressed;
	private static int sideX;
	private static int sideY;

	/**
	 * Picks the layout from the starting size: landscape starts with the message screen showing
	 * and the three-quarter back-buffer width.
	 */
	public GameCanvas() {
		if (this.getWidth() < this.getHeight()) {
			layoutMode = 1;
		} else {
			layoutMode = 0;
			sidebarWidth = this.getWidth() / 4 * 3;
			showingMessage = true;
		}
		keyHistory = new int[5];
		keyHistoryTop = -1;
	}

	/**
	 * Drops the loaded file so the next lookup reads its file again; cached entries in
	 * resourceCache and stringCache are kept.
	 */
	public static void resetResource(int n) {
		loadedResourceName = null;
		resourceData = null;
	}

	/**
	 * Ignored while the message screen is up; otherwise it pushes the key on the held stack, then
	 * sends -6 and -7 (the left and right soft keys) as the bound item id with type 3, and any
	 * other key as itself with type 0.
	 */
	protected final void keyPressed(int keyCode) {
		releaseAllKeys(3);
		if (showingMessage) {
			return;
		}
		// A full stack grows by one slot, so a sixth held key makes the array six long.
		if (++keyHistoryTop >= keyHistory.length) {
			int[] oldKeyHistory = keyHistory;
			keyHistory = new int[oldKeyHistory.length + 1];
			System.arraycopy(oldKeyHistory, 0, keyHistory, 0,
					oldKeyHistory.length);
		}
		keyHistory[keyHistoryTop] = keyCode;
		if (keyCode == -6) {
			if (leftItemId != -1) {
				midlet.handleKey(leftItemId, 3);
			}
		} else if (keyCode == -7) {
			if (rightItemId != -1) {
				midlet.handleKey(rightItemId, 3);
			}
		} else {
			midlet.handleKey(keyCode, 0);
		}
	}

	/**
	 * Close failures are swallowed, and a null player is ignored.
	 */
	private static void closePlayer(Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (Exception ex) {
			}
		}
	}

	public static int getScreenHeight() {
		return instance.getHeight();
	}

	/**
	 * Returns null for id -1; otherwise the stream reads the resource's bytes from memory.
	 */
	public static DataInputStream openResourceStream(int n) {
		if (n != -1) {
			return new DataInputStream(new ByteArrayInputStream(loadResource(n)));
		}
		return null;
	}

	/**
	 * Opens the store without creating it and reads record 1, the single record saveRecord writes;
	 * a missing store or any error yields null.
	 */
	public static byte[] loadRecord(String storeName) {
		DisplayManager.busy = true;
		byte[] record = null;
		try {
			final RecordStore store = RecordStore.openRecordStore(storeName,
					false);
			try {
				record = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return record;
	}

	/**
	 * State 0 also stops playback; other values are only stored.
	 */
	public static void setMusicState(int n) {
		musicState = n;
		if (n == 0) {
			stopAndRelease();
		}
	}

	/**
	 * Cached arrays come back as the same array; on a miss, the file named "r" plus the high half
	 * is loaded and the entry named by the low half is sliced out, so id 0x00020005 reads entry 5
	 * of file "r2".
	 */
	public static byte[] loadResource(int n) {
		byte[] data = null;
		if (n != -1) {
			final byte[] cached;
			if ((cached = (byte[]) resourceCache.get(new Integer(n))) != null) {
				data = cached;
			} else {
				// high 16 bits select the resource file, low 16 bits the entry
				final int fileIndex = n >>> 16;
				final int entryIndex = n & 0xFFFF;
				loadResourceFile("r" + fileIndex);
				data = readResourceEntry(entryIndex);
				resourceCache.put(new Integer(n), data);
			}
		}
		return data;
	}

	/**
	 * Prefetches, sets the loop count, sets the level to 20 × level when a VolumeControl exists,
	 * and starts; any failure ends the sequence early and returns the player as far as it got, or
	 * null when creation failed.
	 */
	private static Player startPlayer(int n, int loopCount, int level) {
		Player player = null;
		try {
			player = createPlayer(n);
			// A prefetched player is not prefetched again.
			if (player.getState() != Player.PREFETCHED) {
				player.prefetch();
			}
			player.setLoopCount(loopCount);
			final VolumeControl vc;
			if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
				vc.setLevel(20 * level);
			}
			player.start();
		} catch (Exception ex) {
		}
		return player;
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	public static String[][] getLanguageTable() {
		return languageTable;
	}

	// entry count at offset 4, then a table of entry offsets starting at 8
	private static byte[] readResourceEntry(int n) {
		final int length = resourceData.length;
		final int entryCount = readInt(4);
		final int offset = readInt(8 + (n << 2));
		int size;
		if (n == entryCount - 1) {
			size = length - offset;
		} else {
			size = readInt(8 + (n << 2) + 4) - offset;
		}
		final byte[] entry = new byte[size];
		System.arraycopy(resourceData, offset, entry, 0, size);
		return entry;
	}

	/**
	 * A single argument replaces the first "%U"; several arguments replace the first "%0U", "%1U"
	 * and so on, so "Hi %0U and %1U" with {"A", "B"} gives "Hi A and B"; an exception returns the
	 * string as replaced so far.
	 */
	public static String formatString(String str, String[] args) {
		try {
			if (args.length == 1) {
				str = replaceFirst(str, "%U", args[0]);
			} else {
				for (int i = 0; i < args.length; ++i) {
					str = replaceFirst(str, "%" + i + "U", args[i]);
				}
			}
		} catch (Exception ex) {
		}
		return str;
	}

	/**
	 * The first call only records the size; later calls act only when the size changed, switching
	 * to portrait (and telling the midlet only if the message was up) or to landscape with the
	 * message rewrapped to width − width/6, e.g. 240 − 40 = 200.
	 */
	public static void updateLayout() {
		if (lastWidth == 0 && lastHeight == 0) {
			lastWidth = instance.getWidth();
			lastHeight = instance.getHeight();
		} else if (lastWidth != instance.getWidth()
				|| lastHeight != instance.getHeight()) {
			lastWidth = instance.getWidth();
			lastHeight = instance.getHeight();
			if (lastWidth < lastHeight) {
				layoutMode = 1;
				if (showingMessage) {
					midlet.setLayoutMode(1);
					showingMessage = false;
				}
			} else {
				showingMessage = true;
				midlet.setLayoutMode(0);
				messageLines = wrapText(formatString(loadString(514),
						new String[] { loadString(345) }), lastWidth
						- lastWidth / 6, font);
				layoutMode = 0;
				sidebarWidth = instance.getWidth() / 4 * 3;
			}
		}
		// serviceRepaints blocks until paint has run, so paint sees the flag as true here;
		// clearing it afterwards makes other repaints draw nothing.
		repaintRequested = true;
		instance.repaint();
		instance.serviceRepaints();
		repaintRequested = false;
	}

	/**
	 * After this, saveRecord skips every call unless its last argument is 1.
	 */
	public static void blockSaves(boolean b) {
		saveBlocked = true;
	}

	/**
	 * Swallows anything the midlet throws so a failed start cannot escape the notification.
	 */
	protected final void showNotify() {
		try {
			if (skipNextShow) {
				skipNextShow = false;
				return;
			}
			midlet.startApp();
		} catch (Throwable t) {
		}
	}

	/**
	 * Decodes the resource bytes into an Image and caches the Image under the same id.
	 */
	public static Image loadImage(int n) {
		Image image = null;
		if (n != -1) {
			final Image cached;
			if ((cached = (Image) resourceCache.get(new Integer(n))) != null) {
				image = cached;
			} else {
				final byte[] resource;
				image = Image.createImage(resource = loadResource(n), 0,
						resource.length);
				resourceCache.put(new Integer(n), image);
			}
		}
		return image;
	}

	/**
	 * Does nothing when the named file is already loaded; otherwise it reads the 4-byte big-endian
	 * total size, then fills a buffer of that size starting at offset 4, so bytes 0 to 3 of the
	 * kept buffer stay zero while the offset table still counts from the file start.
	 */
	private static void loadResourceFile(String name) {
		if (name.equals(loadedResourceName)) {
			return;
		}
		DisplayManager.busy = true;
		loadedResourceName = name;
		try {
			// the first four bytes hold the total file size
			resourceData = new byte[4];
			final InputStream in = instance.getClass().getResourceAsStream(
					name);
			in.read(resourceData, 0, 4);
			final int totalSize = readInt(0);
			int read = 4;
			resourceData = new byte[totalSize];
			while (read < totalSize) {
				// read may return fewer bytes than requested, so the loop adds each count until
				// the whole file is in.
				read += in.read(resourceData, read, totalSize - read);
			}
			in.close();
		} catch (Exception ex) {
			// Resetting the name on failure makes the next call try the file again instead of
			// treating it as loaded.
			loadedResourceName = null;
			resourceData = null;
		}
	}

	/**
	 * Empties both soft key slots; the item table itself is untouched.
	 */
	public static void clearItems() {
		leftItemId = -1;
		leftItemText = null;
		leftItemImage = null;
		rightItemId = -1;
		rightItemText = null;
		rightItemImage = null;
	}

	/**
	 * Digits, star and pound pass through; other keys map by game action to the phone keypad (FIRE
	 * to 5, UP to 2, DOWN to 8, LEFT to 4, RIGHT to 6), and anything unmapped or failing gives 0.
	 */
	public static int mapKeyToDigit(int n) {
		if ((n >= KEY_NUM0 && n <= KEY_NUM9) || n == KEY_STAR || n == KEY_POUND) {
			return n;
		}
		int action;
		try {
			action = instance.getGameAction(n);
		} catch (Exception ex) {
			action = 0;
		}
		if (action != 0) {
			if (action == FIRE) {
				n = KEY_NUM5;
			} else if (action == UP) {
				n = KEY_NUM2;
			} else if (action == DOWN) {
				n = KEY_NUM8;
			} else if (action == LEFT) {
				n = KEY_NUM4;
			} else if (action == RIGHT) {
				n = KEY_NUM6;
			} else {
				n = 0;
			}
			return n;
		}
		return 0;
	}

	/**
	 * Landscape has no bar because drawButtons puts the soft keys in the right-hand corners.
	 */
	public static int getBarHeight() {
		if (layoutMode == 0) {
			return 0;
		}
		return lineHeight;
	}

	public static int getVolume() {
		return volume;
	}

	/**
	 * The text is resolved through loadString now, so a later language change does not update it;
	 * a null image leaves any earlier image for the same id in place.
	 */
	public static void putItem(int id, int textId, Image image, int priority) {
		itemData.put(new Integer(0 | id), new Integer(textId));
		itemData.put(new Integer(0x1000000 | id), loadString(textId));
		if (image != null) {
			itemData.put(new Integer(0x2000000 | id), image);
		}
		itemData.put(new Integer(0x3000000 | id), new Integer(priority));
	}

	/**
	 * -1 gives null and -2 gives an empty string; otherwise the string comes from the language
	 * file "l" + languageIndex + "_" + high half, so id 0x10003 in language 2 reads entry 3 of
	 * "l2_1" as a readUTF string; failures return null and are not cached, so they are retried.
	 */
	public static String loadString(int n) {
		String resultStr = null;
		if (n == -1) {
			return null;
		}
		if (n == -2) {
			return "";
		}
		final String cached;
		if ((cached = (String) stringCache.get(new Integer(n))) != null) {
			resultStr = cached;
		} else {
			try {
				final int fileIndex = n >>> 16;
				final int entryIndex = n & 0xFFFF;
				loadResourceFile("l" + languageIndex + "_" + fileIndex);
				final byte[] entry = readResourceEntry(entryIndex);
				final DataInputStream dataInputStream = new DataInputStream(
						new ByteArrayInputStream(entry));
				resultStr = dataInputStream.readUTF();
				dataInputStream.close();
			} catch (Exception ex) {
			}
			if (resultStr != null) {
				stringCache.put(new Integer(n), resultStr);
			}
		}
		return resultStr;
	}

	/**
	 * Forces every resource and string to be reread from its file on next use.
	 */
	public static void clearCaches() {
		resourceCache.clear();
		stringCache.clear();
		loadedResourceName = null;
		resourceData = null;
	}

	public static int getScreenWidth() {
		return instance.getWidth();
	}

	/**
	 * Ignored when muted or given id -1; it releases the old player first, then records the id and
	 * loop count so setVolume can rebuild the player.
	 */
	public static void playSound(int n, int loops) {
		if (volume != 0 && n != -1) {
			stopAndRelease();
			releaseMusic();
			loopCount = loops;
			currentPlayer = startPlayer(n, loops, volume);
			currentSoundId = n;
		}
	}

	/** The sound playing at level (1000 full) of the volume set. */
	public static void setPlayerLevel(int level) {
		// Example: volume 3 and level 500 give 20 × 3 × 500 / 1000 = 30; a missing player or
		// control is ignored.
		try {
			((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(20 * volume * level / 1000);
		} catch (Exception ex) {
		}
	}

	/**
	 * The bar height grows to renderer height + 4 only if that exceeds the current value; a null
	 * renderer makes soft keys fall back to outlined font text.
	 */
	public static void setTextRenderer(final TextRenderer textRenderer) {
		GameCanvas.textRenderer = textRenderer;
		if (textRenderer != null) {
			final int height = GameCanvas.textRenderer.getHeight() + 2 + 2;
			if (height > lineHeight) {
				lineHeight = height;
			}
		}
	}

	/**
	 * Mode 1 places the item left, any mode other than 0 or 1 places it right, and mode 0 chooses:
	 * priority 0 or 1 takes the free left slot, displaces a left item of higher priority value, or
	 * else goes right; other priorities take a free right slot, displace a right item of lower
	 * priority value, or else go left.
	 */
	public static void setSoftKey(int id, int mode) {
		final String text = (String) itemData.get(new Integer(0x1000000 | id));
		final Image image = (Image) itemData.get(new Integer(0x2000000 | id));
		final int priority = (Integer) itemData.get(new Integer(0x3000000 | id));
		boolean toLeft = true;
		int displacedId = -1;
		if (mode == 0) {
			if (priority == 0 || priority == 1) {
				if (leftItemId != -1) {
					if (priority < leftItemPriority) {
						displacedId = leftItemId;
					} else {
						toLeft = false;
					}
				}
			} else if (rightItemId == -1) {
				toLeft = false;
			} else if (priority > rightItemPriority) {
				displacedId = rightItemId;
				toLeft = false;
			}
			// Both slots are emptied, then the displaced item is placed on the opposite side; e.g.
			// a new priority-0 item against a left item of priority 1 moves the old item right and
			// takes the left slot.
			if (displacedId != -1) {
				clearItems();
				if (toLeft) {
					setSoftKey(displacedId, 3);
				} else {
					setSoftKey(displacedId, 1);
				}
			}
		} else if (mode != 1) {
			toLeft = false;
		}
		if (toLeft) {
			leftItemId = id;
			leftItemImage = image;
			leftItemText = text;
			leftItemPriority = priority;
		} else {
			rightItemId = id;
			rightItemImage = image;
			rightItemText = text;
			rightItemPriority = priority;
		}
	}

	/**
	 * Stops playback but keeps currentPlayer and currentSoundId.
	 */
	public static void stopSound() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Only the string cache is cleared; the next loadString reads the new language's files.
	 */
	public static void setLanguage(int n) {
		languageIndex = n;
		stringCache.clear();
	}

	/**
	 * Showing arms skipNextShow and re-enables pause forwarding; hiding suppresses the pause that
	 * the coming hideNotify would send.
	 */
	public static void setCanvasShown(boolean shown) {
		if (shown) {
			pauseSuppressed = false;
			skipNextShow = true;
			DisplayManager.show(instance);
		} else {
			pauseSuppressed = true;
		}
	}

	public static void stopAndRelease() {
		closePlayer(null);
		pendingPlayer = null;
	}

	/**
	 * Registered on every player by createPlayer; events are ignored.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {}

	/**
	 * Soft keys do not repeat; other keys are forwarded with type 2.
	 */
	protected final void keyRepeated(int n) {
		if (showingMessage) {
			return;
		}
		if (n != -6) {
			if (n != -7) {
				midlet.handleKey(n, 2);
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		midlet.pointerPressed(x, y);
	}

	public final void paint(final Graphics gc) {
		if (!repaintRequested) {
			return;
		}
		if (showingMessage) {
			// White screen with black text; the block is centered vertically, so 3 lines of
			// 12-pixel font on a 240-pixel screen start at 120 − 18 = 102, and each line is
			// centered horizontally.
			gc.setColor(16777215);
			gc.fillRect(0, 0, lastWidth, lastHeight);
			gc.setColor(0);
			gc.setFont(font);
			// Wrapped only on first use, to width − width/8; updateLayout rewraps to width −
			// width/6 on a size change.
			if (messageLines == null) {
				messageLines = wrapText(formatString(loadString(514),
						new String[] { loadString(345) }), lastWidth
						- lastWidth / 8, font);
			}
			int y = lastHeight / 2 - messageLines.length * font.getHeight() / 2;
			for (int i = 0; i < messageLines.length; ++i) {
				gc.drawString(messageLines[i], lastWidth / 2
						- font.stringWidth(messageLines[i]) / 2, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
			}
			return;
		} else {
			if (layoutMode == 1) {
				midlet.drawMain(gc);
			} else {
				// The back buffer is created once, so its size stays fixed from the first
				// landscape paint.
				if (backBuffer == null) {
					backBuffer = Image.createImage(sidebarWidth, instance
							.getHeight());
				}
				final Graphics graphics = backBuffer
						.getGraphics();
				midlet.drawMain(graphics);
				if (edgeImages == null) {
					sideX = 0;
					sideY = 0;
					edgeImages = new Image[4];
					edgeImages[3] = Image.createImage(instance.getWidth()
							- sidebarWidth, instance.getHeight());
				}
				// Resets the clip to the full screen so the buffer and the edge strip are drawn
				// whole.
				gc.setClip(0, 0, instance.getWidth(), instance.getHeight());
				gc.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < edgeImages.length; ++i) {
					if (edgeImages[i] != null) {
						// The midlet redraws each edge image every frame, with its slot index,
						// before it is placed; slot 3 sits flush with the right edge.
						midlet.drawEdge(edgeImages[i].getGraphics(),
								edgeImages[i].getWidth(),
								edgeImages[i].getHeight(), i);
						int x = 0, y = 0;
						if (i == 1) {
							y = this.getHeight() - edgeImages[i].getHeight();
						} else if (i == 2) {
							y = 0;
						} else if (i == 3) {
							x = this.getWidth() - edgeImages[i].getWidth();
							y = 0;
						}
						gc.drawImage(edgeImages[i], x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// Soft keys are drawn last so they appear over the game picture.
			if (layoutMode == 0) {
				drawButtons(gc);
			} else {
				drawLeftSoftKey(gc);
			}
		}
	}

	/**
	 * Draws both soft keys along the bottom in portrait, 2 pixels from the edges, using the item
	 * image, then the text renderer, then plain text drawn four times in black offset by one pixel
	 * each way with white on top, which gives outlined text.
	 */
	private void drawLeftSoftKey(Graphics g) {
		final int width = instance.getWidth();
		final int height = instance.getHeight();
		g.setClip(0, 0, width, height);
		final int baseY = height - 2;
		g.setFont(font);
		if (leftItemId != -1) {
			if (leftItemImage != null) {
				g.drawImage(leftItemImage, 2, baseY - leftItemImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else if (textRenderer != null) {
				textRenderer.draw(g, leftItemText, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				final int textY = baseY - 1;
				g.setColor(0);
				g.drawString(leftItemText, 2, textY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftItemText, 3, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftItemText, 4, textY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftItemText, 3, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(16777215);
				g.drawString(leftItemText, 3, textY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if (rightItemId != -1) {
			if (rightItemImage != null) {
				g.drawImage(rightItemImage, width - 2 - rightItemImage.getWidth(),
						baseY - rightItemImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else if (textRenderer != null) {
				textRenderer.draw(g, rightItemText, instance.getWidth() - 2
						- textRenderer.measure(rightItemText), baseY, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				final int textX = width - 2;
				final int textY = baseY - 1;
				g.setColor(0);
				g.drawString(rightItemText, textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightItemText, textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightItemText, textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightItemText, textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(16777215);
				g.drawString(rightItemText, textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * In landscape the right item goes to the top right corner and the left item to the bottom
	 * right; the right item with id 9 draws its image rotated 90 degrees through Nokia
	 * DirectGraphics.
	 */
	private void drawButtons(Graphics g) {
		final int width = instance.getWidth();
		final int height = instance.getHeight();
		g.setClip(0, 0, width, height);
		g.setFont(font);
		final int rightId = rightItemId;
		final Image rightImage = rightItemImage;
		final String rightText = rightItemText;
		// in landscape the right soft key sits at the top right corner
		if (rightId != -1) {
			if (rightImage != null) {
				if (rightId == 9) {
					final DirectGraphics directGraphics = DirectUtils
							.getDirectGraphics(g);
					directGraphics.drawImage(rightImage, width - 2, 2, Graphics.TOP | Graphics.RIGHT, 90);
				} else {
					g.drawImage(rightImage, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
				}
			} else if (textRenderer != null) {
				textRenderer.draw(g, rightText, width - 2
						- textRenderer.measure(rightText), 2, Graphics.TOP | Graphics.LEFT);
			} else {
				final int textX = width - 2 - 1;
				g.setColor(0);
				g.drawString(rightText, textX - 1, 3, Graphics.TOP | Graphics.RIGHT);
				g.drawString(rightText, textX, 2, Graphics.TOP | Graphics.RIGHT);
				g.drawString(rightText, textX + 1, 3, Graphics.TOP | Graphics.RIGHT);
				g.drawString(rightText, textX, 4, Graphics.TOP | Graphics.RIGHT);
				g.setColor(16777215);
				g.drawString(rightText, textX, 3, Graphics.TOP | Graphics.RIGHT);
			}
		}
		final int leftId = leftItemId;
		final Image leftImage = leftItemImage;
		final String leftText = leftItemText;
		// and the left soft key at the bottom right corner
		if (leftId != -1) {
			final int baseY = height - 2;
			if (leftImage != null) {
				g.drawImage(leftImage, width - 2 - leftImage.getWidth(), baseY
						- leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				// Nothing is drawn after the left item, so returning here skips only the text
				// fallbacks.
				return;
			}
			if (textRenderer != null) {
				textRenderer.draw(g, leftText, width - 2
						- textRenderer.measure(leftText), baseY, Graphics.BOTTOM | Graphics.LEFT);
				return;
			}
			final int textX = width - 2;
			final int textY = baseY - 1;
			g.setColor(0);
			g.drawString(leftText, textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(leftText, textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(leftText, textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(leftText, textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(16777215);
			g.drawString(leftText, textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Ignored while the message screen is up; it counts matching entries and shifts later ones
	 * down by the count so far, so held [5, 8, 5] with 5 released leaves [8], then forwards
	 * non-soft keys with type 1.
	 */
	protected final void keyReleased(int n) {
		if (showingMessage) {
			return;
		}
		int removed = 0;
		for (int i = 0; i <= keyHistoryTop; ++i) {
			if (keyHistory[i] == n) {
				++removed;
			}
			if (i + removed <= keyHistoryTop) {
				keyHistory[i] = keyHistory[i + removed];
			}
		}
		keyHistoryTop -= removed;
		if (n != -6) {
			if (n != -7) {
				midlet.handleKey(n, 1);
			}
		}
	}

	/**
	 * busy is set even when the save is blocked; otherwise the store is deleted and recreated with
	 * one record so loadRecord's record 1 is this array, and a null array only deletes the store.
	 */
	public static void saveRecord(String storeName, byte[] array,
			int ignoreSaveBlocked) {
		DisplayManager.busy = true;
		if (saveBlocked && ignoreSaveBlocked != 1) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
		}
		if (array != null) {
			try {
				final RecordStore store = RecordStore.openRecordStore(storeName,
						true);
				try {
					store.addRecord(array, 0, array.length);
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Volume 0 releases the player; a nonzero volume with no current player plays nothing until
	 * the next playSound.
	 */
	public static void setVolume(int vol) {
		volume = vol;
		if (vol == 0) {
			releaseMusic();
		} else {
			closePlayer(currentPlayer);
			// closePlayer has just closed currentPlayer, so its state is CLOSED and it is
			// rebuilt from currentSoundId and loopCount at the new volume.
			if (volume != 0 && currentPlayer != null) {
				try {
					if (currentPlayer.getState() == Player.CLOSED) {
						currentPlayer = startPlayer(currentSoundId, loopCount,
								volume);
					} else {
						currentPlayer.start();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	public static String getLanguageName() {
		return languageNames[languageIndex];
	}

	/**
	 * Replaces only the first occurrence; with no match the same string is returned.
	 */
	private static String replaceFirst(final String s, final String pattern,
			final String replacement) {
		final int index;
		if ((index = s.indexOf(pattern)) >= 0) {
			return s.substring(0, index) + replacement
					+ s.substring(index + pattern.length());
		}
		return s;
	}

	public static void doNothing(int n) {
	}

	/**
	 * Big-endian 4-byte read from resourceData, so bytes 00 00 01 02 give 258.
	 */
	private static int readInt(final int offset) {
		return (0xFF & resourceData[offset]) << 24
				| (0xFF & resourceData[offset + 1]) << 16
				| (0xFF & resourceData[offset + 2]) << 8
				| (0xFF & resourceData[offset + 3]);
	}

	/**
	 * Creates the canvas only once; later calls only replace the midlet.
	 */
	public static void setMidlet(final DisplayManager midlet) {
		if (instance == null) {
			instance = new GameCanvas();
		}
		GameCanvas.midlet = midlet;
	}

	/**
	 * Setting the id to -1 and the player to null keeps setVolume from rebuilding it.
	 */
	public static void releaseMusic() {
		closePlayer(currentPlayer);
		currentSoundId = -1;
		currentPlayer = null;
	}

	protected final void hideNotify() {
		try {
			if (!pauseSuppressed) {
				midlet.pauseApp();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Always uses the first MIME type; on failure it returns null, which makes startPlayer fail
	 * and return null too.
	 */
	private static Player createPlayer(int n) {
		try {
			final Player player = Manager.createPlayer(new ByteArrayInputStream(
					loadResource(n)), mimeTypes[0]);
			player.addPlayerListener(instance);
			return player;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Reads "p" as pairs of a key byte and a UTF string until end of file, storing key k in slot k
	 * − 1, so keys run from 1 to 17; then JAD properties "DCHOC-1" to "DCHOC-17" override them.
	 */
	public static void loadConfig() {
		DisplayManager.busy = true;
		appProperties = new String[17];
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					instance.getClass().getResourceAsStream("p"));
			try {
				while (true) {
					final byte key = dataInputStream.readByte();
					appProperties[key - 1] = dataInputStream.readUTF();
				}
			} catch (EOFException e) {
				dataInputStream.close();
			}
		} catch (Exception ex) {
		}
		// JAD properties override the bundled defaults
		for (int i = 1; i <= 17; ++i) {
			final String appProperty;
			if ((appProperty = DisplayManager.midletApp
					.getAppProperty("DCHOC-" + i)) != null) {
				appProperties[i - 1] = appProperty;
			}
		}
		resourceCache = new Hashtable();
		stringCache = new Hashtable();
		int length = 0;
		final Vector vector = new Vector();
		String s;
		// Languages are probed from 0 upward until one has no string 1, and each found language
		// contributes strings 0, 1 and 314 in that order.
		do {
			setLanguage(length);
			if ((s = loadString(1)) != null) {
				++length;
				vector.addElement(loadString(0));
				vector.addElement(s);
				vector.addElement(loadString(314));
			}
		} while (s != null);
		languageTable = new String[length][2];
		languageNames = new String[length];
		int i = 0;
		int selected = 0;
		for (int j = 0; j < length; ++j) {
			languageTable[j][0] = (String) vector.elementAt(i++);
			languageNames[j] = (String) vector.elementAt(i++);
			// The language whose name equals property 7 is selected, defaulting to language 0; the
			// final setLanguage also undoes the probe's last, missing language.
			if (languageNames[j].equals(appProperties[6])) {
				selected = j;
			}
			languageTable[j][1] = (String) vector.elementAt(i++);
		}
		setLanguage(selected);
		itemData = new Hashtable();
		leftItemId = -1;
		rightItemId = -1;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Bar height is font height plus 2 + 2 + 2 of padding.
		lineHeight = font.getHeight() + 2 + 2 + 2;
	}

	/**
	 * Replaces the stored text and also updates a soft key that is currently showing this item.
	 */
	public static void putText(int id, String text) {
		itemData.put(new Integer(0x1000000 | id), text);
		if (leftItemId == id) {
			leftItemText = text;
		}
		if (rightItemId == id) {
			rightItemText = text;
		}
	}

	/**
	 * Indexes are 1-based, matching the keys read by loadConfig.
	 */
	public static String getProperty(int index) {
		return appProperties[index - 1];
	}

	// splits text on literal "\n" markers and wraps each part to the given width
	private static String[] wrapText(final String text, int width,
			final Font font) {
		int start = 0;
		int end = 0;
		final int length = text.length();
		final Vector vector = new Vector();
		if (text.length() == 0) {
			vector.addElement(text);
		}
		while (end < length) {
			if ((end = text.indexOf("\\n", start)) == -1) {
				end = length;
			}
			boolean done = false;
			while (!done) {
				int pos = start;
				int lineWidth = 0;
				int lastSpace = -1;
				while (lineWidth < width && pos < end) {
					final char ch = text.charAt(pos);
					lineWidth += font.charWidth(ch);
					pos++;
					if (ch == ' ') {
						lastSpace = pos;
					}
				}
				// A fitting line consumes the rest of the part and skips the two marker
				// characters; a line with no space drops its last measured character.
				if (pos == end && lineWidth <= width) {
					done = true;
				} else if (lastSpace != -1) {
					pos = lastSpace - 1;
				} else {
					--pos;
				}
				vector.addElement(text.substring(start, pos));
				if (done && pos < length) {
					pos += 2;
				} else if (lastSpace != -1) {
					++pos;
				}
				start = pos;
			}
		}
		final String[] array = new String[vector.size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (String) vector.elementAt(i);
		}
		return array;
	}

	/**
	 * Only n equal to 0 acts: it sends a release (type 1) for every held key, oldest first, and
	 * empties the stack.
	 */
	public static void releaseAllKeys(int n) {
		if (n == 0) {
			for (int i = 0; i <= keyHistoryTop; ++i) {
				midlet.handleKey(keyHistory[i], 1);
			}
			keyHistoryTop = -1;
		}
	}

	/**
	 * The Options object is created lazily on first request and shared after that.
	 */
	public static Options getOptions() {
		if (options == null) {
			options = new Options();
		}
		return options;
	}
}
