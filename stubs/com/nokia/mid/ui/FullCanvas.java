package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** Stand-in for the Nokia UI API's FullCanvas: a Canvas in full-screen mode. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
