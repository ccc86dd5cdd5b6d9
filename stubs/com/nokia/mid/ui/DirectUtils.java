package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Stand-in for the Nokia UI API's DirectUtils, drawing through MIDP 2.0 Graphics.drawRegion. */
public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// Other manipulations draw unturned here, unlike Nokia's.
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Nokia turns counter-clockwise, which is MIDP's TRANS_ROT270
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
						manipulation == 90 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE, x, y, anchor);
			}
		};
	}
}
