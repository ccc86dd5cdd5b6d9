import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws text in one MIDP font, in its own colour. */
public final class TextRenderer {

	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	/** 0xRRGGBB */
	public int color = 0xFFFFFF;

	public int getHeight() {
		return font.getHeight();
	}

	public int measure(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Sets the font and colour on every call, because the same Graphics may be left in another
	 * state by other drawing.
	 */
	public void draw(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
