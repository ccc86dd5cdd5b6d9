import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of options: a title, options in a grid with icons, lists of items, and two commands
 * on the soft keys. Keys come in through pendingAction.
 */
public final class Menu {

	/** The key handed on: a digit key code (50 up, 56 down, 52/54 left/right, 53 fire), or -1 - id for a soft key item. */
	public static int pendingAction;
	/** Five black strips, opaque to faint, drawn by paintFrame. */
	public static Image[] shadowFrames;
	/** px the text sits above the middle of its line. */
	public static int offset = 2;
	// Beside the selected option, and beside its list item
	private static Sprite[] leftSlots;
	private static Sprite[] rightSlots;

	private int columns = 1;
	private int rows;
	private int align;
	private String title;
	private Image titleImage;
	private Sprite titleSprite;
	private int titleMargin;
	private String[] titleLines = {};
	private final Vector options = new Vector();
	private int spacing = 4;
	private int textColor = 0xFFFFFF;
	private int selectedColor = 0xFFD968;
	private int titleColor = 0xFFD968;
	private int width = GameCanvas.getScreenWidth();
	private int height = GameCanvas.getScreenHeight();
	private final int[] commands = { -1, -1 };
	private int selected;
	private int top;
	private int rowHeight;
	private int lastX;
	private int lastY;

	private static final class Option {
		int type;
		int dest;
		int item;
		String text;
		String[] lines;
		Image[] icons;
		Sprite icon;
		String[] items;
		Image[] itemImages;
		Sprite itemSprite;
	}

	public static int getTextHeight() {
		return Settings.textRenderer.getHeight();
	}

	/** Splits text at "\n" markers and wraps each part at spaces to the width. */
	public static String[] wrapLines(String text, TextRenderer renderer, int width) {
		final Vector lines = new Vector();
		int start = 0;
		// <= lets a marker at the end give a last empty line; empty text gives one empty line.
		while (start <= text.length()) {
			// The marker is the two characters backslash and n, not a newline, hence end + 2
			// below.
			int end = text.indexOf("\\n", start);
			if (end == -1) {
				end = text.length();
			}
			String part = text.substring(start, end);
			while (renderer.measure(part) > width) {
				int cut = part.length();
				while (cut > 1 && renderer.measure(part.substring(0, cut)) > width) {
					// Back to the last space before the cut, or one character when there is none
					// past index 0. cut stays at least 1, so a word wider than the line is split
					// and the loop ends.
					cut = part.lastIndexOf(' ', cut - 1) > 0 ? part.lastIndexOf(' ', cut - 1) : cut - 1;
				}
				lines.addElement(part.substring(0, cut));
				// trim drops the space the cut landed on.
				part = part.substring(cut).trim();
			}
			lines.addElement(part);
			start = end + 2;
		}
		final String[] array = new String[lines.size()];
		lines.copyInto(array);
		return array;
	}

	public static void setLeftSlots(Sprite a, Sprite b) {
		leftSlots = new Sprite[] { a, b };
	}

	public static void setRightSlots(Sprite a, Sprite b) {
		rightSlots = new Sprite[] { a, b };
	}

	/** rows: options shown at once (0 all); align 3 centres the options on the screen. */
	public void setGrid(int columns, int rows, int align) {
		this.columns = columns;
		this.rows = rows;
		this.align = align;
	}

	public void setTitle(String title, Image image, int margin) {
		this.title = title;
		titleImage = image;
		titleMargin = margin;
	}

	/** type 0 an option that can be chosen, 1 a line of text; dest -1 none. */
	public void addText(int index, int type, String text, Image[] icons, int dest) {
		final Option o = new Option();
		o.type = type;
		o.text = text;
		o.icons = icons;
		o.dest = dest;
		// An index past the end appends.
		options.insertElementAt(o, Math.min(index, options.size()));
	}

	/** Sprite icons of an option, or of the title at index -1. */
	public void setSprites(int index, Sprite icon, Sprite itemSprite) {
		if (index == -1) {
			titleSprite = icon;
		} else {
			option(index).icon = icon;
			option(index).itemSprite = itemSprite;
		}
	}

	/** The items that the 4 and 6 keys step through on an option, with the one shown. */
	public void setItems(int index, String[] items, Image[] images, int item) {
		option(index).items = items;
		option(index).itemImages = images;
		option(index).item = item;
	}

	public void setDest(int index, int dest) {
		option(index).dest = dest;
	}

	/** The item shown on an option. */
	public int getItem(int index) {
		return option(index).item;
	}

	public void setItem(int index, int item) {
		option(index).item = item;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setColors(int text, int selected, int title) {
		textColor = text;
		selectedColor = selected;
		titleColor = title;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** slot 0 the left soft key, 1 the right. */
	public void setCommand(int commandId, int slot) {
		commands[slot] = commandId;
	}

	public void layout() {
		final int lineHeight = getTextHeight();
		titleLines = title == null ? new String[0] : wrapLines(title, Settings.textRenderer, width - 8);
		int titleBottom = titleMargin + titleLines.length * lineHeight;
		if (titleImage != null) {
			titleBottom += titleImage.getHeight();
		} else if (titleSprite != null) {
			titleBottom += titleSprite.height();
		}
		rowHeight = 0;
		for (int i = 0; i < options.size(); ++i) {
			final Option o = option(i);
			// 28 px of each cell is kept for the icon at cellX + 14 and the side sprites.
			o.lines = o.text == null ? new String[0] : wrapLines(o.text, Settings.textRenderer, width / columns - 28);
			int h = o.lines.length * lineHeight;
			if (o.icons != null && o.icons[0] != null) {
				h = Math.max(h, o.icons[0].getHeight());
			} else if (o.icon != null) {
				h = Math.max(h, o.icon.height());
			}
			if (o.items != null) {
				h += lineHeight;
			}
			rowHeight = Math.max(rowHeight, h);
		}
		// Rows on one page, rounded up: 5 options in 2 columns show as 3 rows.
		final int shown = (pageSize() + columns - 1) / columns;
		// No spacing after the last row.
		final int block = shown * (rowHeight + spacing) - spacing;
		top = titleBottom + spacing;
		if (align == 3) {
			// Centred, but never above the title.
			top = Math.max(top, (height - GameCanvas.getBarHeight() - block) / 2);
		}
		// Applied again so the selection lands on an option that can be chosen.
		setState(selected);
	}

	/** The menu is shown: laid out, with its commands on the soft keys. */
	public void activate() {
		layout();
		GameCanvas.clearItems();
		for (int i = 0; i < 2; ++i) {
			if (commands[i] != -1) {
				GameCanvas.setSoftKey(commands[i], i == 0 ? 1 : 3);
			}
		}
	}

	/** The selected option. */
	public int getState() {
		return selected;
	}

	public void setState(int state) {
		selected = state;
		if (!selectable(selected)) {
			// move(1) from 0 checks option 0 last; if none can be chosen, selected stays 0.
			selected = 0;
			move(1);
		}
	}

	/** Takes the pending key; null, {1, destination} for a chosen option, or {0, command id}. */
	public int[] getAction(int ticks) {
		for (int i = 0; i < 2; ++i) {
			if (leftSlots != null) {
				leftSlots[i].advance(ticks);
			}
			if (rightSlots != null) {
				rightSlots[i].advance(ticks);
			}
		}
		final int key = pendingAction;
		pendingAction = 0;
		return select(key);
	}

	public int[] select(int key) {
		// Soft key item 1 is "select", the same as the fire key.
		if (key == -2) {
			key = 53;
		}
		if (key < 0) {
			// Other soft key items come back as their id: -1 gives 0.
			return new int[] { 0, -key - 1 };
		}
		if (key == 50 || key == 56) {
			move(key == 50 ? -1 : 1);
		} else if ((key == 52 || key == 54) && selectable(selected) && option(selected).items != null) {
			final Option o = option(selected);
			// The list stops at its ends; it does not wrap.
			o.item = Math.max(0, Math.min(o.items.length - 1, o.item + (key == 52 ? -1 : 1)));
		} else if (key == 53) {
			if (selectable(selected) && option(selected).dest != -1) {
				return new int[] { 1, option(selected).dest };
			}
			// Fire on an option with no destination falls back to the left command.
			if (commands[0] != -1) {
				return new int[] { 0, commands[0] };
			}
		}
		return null;
	}

	/** A press on an option selects it and chooses it. */
	public void handlePointer(int x, int y) {
		// First option of the page holding the selection: page size 4 with option 6 selected gives
		// 4.
		final int first = selected / pageSize() * pageSize();
		for (int i = first; i < Math.min(options.size(), first + pageSize()); ++i) {
			final int cellX = lastX + (i - first) % columns * (width / columns);
			// lastX and lastY come from the last paint; before any paint they are 0.
			final int cellY = lastY + top + (i - first) / columns * (rowHeight + spacing);
			if (selectable(i) && x >= cellX && x < cellX + width / columns && y >= cellY
					&& y < cellY + rowHeight) {
				selected = i;
				// The next getAction takes this as fire and chooses the option.
				pendingAction = 53;
			}
		}
	}

	public void paint(Graphics g, int x, int y) {
		lastX = x;
		lastY = y;
		final TextRenderer text = Settings.textRenderer;
		final int lineHeight = getTextHeight();
		final int centre = x + width / 2;
		int ty = y + titleMargin;
		if (titleImage != null) {
			g.drawImage(titleImage, centre, ty, Graphics.TOP | Graphics.HCENTER);
			ty += titleImage.getHeight();
		} else if (titleSprite != null) {
			titleSprite.draw(g, centre, ty);
			ty += titleSprite.height();
		}
		text.color = titleColor;
		for (int i = 0; i < titleLines.length; ++i, ty += lineHeight) {
			text.draw(g, titleLines[i], centre, ty, Graphics.TOP | Graphics.HCENTER);
		}
		final int first = selected / pageSize() * pageSize();
		final int cellWidth = width / columns;
		for (int i = first; i < Math.min(options.size(), first + pageSize()); ++i) {
			final Option o = option(i);
			final boolean on = i == selected && selectable(i);
			final int cellX = x + (i - first) % columns * cellWidth;
			int cy = y + top + (i - first) / columns * (rowHeight + spacing);
			final int cx = cellX + cellWidth / 2;
			if (on && leftSlots != null) {
				// 1 for an option with a list, 2 for one that leads nowhere, else 0.
				final int action = o.items != null ? 1 : o.dest == -1 ? 2 : 0;
				show(leftSlots[0], action);
				show(leftSlots[1], action);
				int w = 0;
				for (int l = 0; l < o.lines.length; ++l) {
					w = Math.max(w, text.measure(o.lines[l]));
				}
				leftSlots[0].draw(g, cx - w / 2 - 14, cy + getTextHeight());
				leftSlots[1].draw(g, cx + w / 2 + 14, cy + getTextHeight());
			}
			Image icon = null;
			if (o.icons != null) {
				// A second icon, when given, is the selected look.
				icon = on && o.icons.length > 1 && o.icons[1] != null ? o.icons[1] : o.icons[0];
			}
			if (icon != null) {
				g.drawImage(icon, cellX + 14, cy, Graphics.TOP | Graphics.LEFT);
			} else if (o.icon != null) {
				show(o.icon, on ? 1 : 0);
				o.icon.draw(g, cellX + 14, cy);
			}
			text.color = on ? selectedColor : textColor;
			for (int l = 0; l < o.lines.length; ++l, cy += lineHeight) {
				text.draw(g, o.lines[l], cx, cy, Graphics.TOP | Graphics.HCENTER);
			}
			if (o.items != null) {
				if (o.itemImages != null && o.itemImages[o.item] != null) {
					g.drawImage(o.itemImages[o.item], cx, cy, Graphics.TOP | Graphics.HCENTER);
				} else if (o.itemSprite != null) {
					show(o.itemSprite, o.item);
					o.itemSprite.draw(g, cx, cy);
				} else {
					text.draw(g, o.items[o.item], cx, cy, Graphics.TOP | Graphics.HCENTER);
				}
				if (on && rightSlots != null) {
					// Action 1 shows that the list ends that way.
					show(rightSlots[0], o.item == 0 ? 1 : 0);
					show(rightSlots[1], o.item == o.items.length - 1 ? 1 : 0);
					rightSlots[0].draw(g, cx - 20, cy + lineHeight);
					rightSlots[1].draw(g, cx + 30, cy + lineHeight);
				}
			}
		}
		// The renderer is shared; white is put back for what draws after.
		text.color = 0xFFFFFF;
	}

	/** The shadow strips above and below the options, fading out as percent grows. */
	public void paintFrame(Graphics g, int x, int y, int percent) {
		if (shadowFrames == null) {
			return;
		}
		// percent / 20, up to 4: 0 to 19 gives the opaque strip, 80 and over the faintest.
		final Image strip = shadowFrames[Math.min(4, percent / 20)];
		final int shown = (pageSize() + columns - 1) / columns;
		final int bottom = y + top + shown * (rowHeight + spacing);
		for (int sx = x; sx < x + width; sx += strip.getWidth()) {
			g.drawImage(strip, sx, y + top - spacing, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(strip, sx, bottom, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The sprite plays the action, from its start only when it changes
	private static void show(Sprite sprite, int action) {
		if (sprite.getState() != action) {
			sprite.setAction(action, -1);
		}
	}

	private Option option(int index) {
		return (Option) options.elementAt(index);
	}

	private int pageSize() {
		// At least 1, so the page sums never divide by zero, even with no options.
		return rows > 0 ? rows * columns : Math.max(1, options.size());
	}

	private boolean selectable(int index) {
		return index >= 0 && index < options.size() && option(index).type == 0;
	}

	// Steps to the next option that can be chosen, round the end
	private void move(int step) {
		for (int i = 1; i <= options.size(); ++i) {
			// Adding size * i keeps the sum from going negative going up: with 5 options, one up
			// from 0 is (0 - 1 + 5) % 5 = 4. The current option is checked last, at i = size; with
			// no options the loop does not run.
			final int next = (selected + step * i + options.size() * i) % options.size();
			if (selectable(next)) {
				selected = next;
				return;
			}
		}
	}
}
