package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Stand-in for the Nokia UI API's DirectGraphics: only the image drawing the game calls. */
public interface DirectGraphics {

	/** manipulation 90 turns the image a quarter turn. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
