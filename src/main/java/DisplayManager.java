import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: starts the canvas, runs the frame loop and hands keys, pointer presses and
 * paints on to the game.
 */
public abstract class DisplayManager extends MIDlet implements Runnable {

	// Set around slow work; the next frame then counts as one normal frame.
	public static boolean busy;
	public static boolean forced;
	public static DisplayManager menuFactory;
	public static MIDlet midletApp;
	private static Display display;
	private Thread loop;

	public abstract void update(int ticks);

	public abstract void paint(Graphics g);

	public abstract void pointerPressed(int x, int y);

	public abstract void onVisibilityChange(int state);

	public abstract void paintTiles(Graphics g, int width, int height, int edge);

	public abstract Menu createMenu();

	protected void startApp() {
		// A later startApp, after pauseApp, finds the loop running and only reports states 1 then
		// 5 to the game; nothing is set up again.
		if (loop != null) {
			onVisibilityChange(1);
			onVisibilityChange(5);
			return;
		}
		midletApp = menuFactory = this;
		display = Display.getDisplay(this);
		GameCanvas.setMidlet(this);
		GameCanvas.setTextRenderer(Settings.textRenderer);
		GameCanvas.loadConfig();
		Assets.edgeImages = Assets.createFadeImages();
		// Shows the canvas without a second startApp from showNotify.
		GameCanvas.setCanvasShown(true);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		onVisibilityChange(0);
	}

	protected void destroyApp(boolean unconditional) {
		// The loop checks this field each frame, so clearing it ends run after the frame under
		// way.
		loop = null;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread()) {
			final long now = System.currentTimeMillis();
			// A frame after slow work counts as one normal frame of 50 ms.
			final int ticks = busy ? 50 : (int) (now - last);
			busy = false;
			last = now;
			update(ticks);
			GameCanvas.updateLayout();
			try {
				// Frames start about 50 ms apart: a frame whose work took 30 ms sleeps 20. At
				// least 1 ms is slept even when the work took longer than 50.
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	public static void show(Displayable d) {
		display.setCurrent(d);
	}

	/** type 0 pressed, 1 released, 2 repeated, 3 soft key (code is then the item id). */
	public void handleKey(int code, int type) {
		if (type == 3) {
			// Soft key item n becomes -n - 1 (item 0 is -1, item 1 is -2), so it never meets a
			// digit key code; released keys are dropped.
			Menu.pendingAction = -code - 1;
		} else if (type != 1) {
			Menu.pendingAction = GameCanvas.mapKeyToDigit(code);
		}
	}

	public void setLayoutMode(int mode) {
		onVisibilityChange(4);
	}

	public void drawMain(Graphics g) {
		paint(g);
	}

	public void drawEdge(Graphics g, int width, int height, int edge) {
		paintTiles(g, width, height, edge);
	}
}
