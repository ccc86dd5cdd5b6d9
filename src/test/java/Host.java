import java.lang.reflect.Field;

/** Starts the MIDlet once in MicroEmulator's headless host, and reads the game's state. */
final class Host {

	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "DCDay" });
		}
		waitFor(0);
		// from the first option of the main menu
		for (int i = 0; i < 10 && currentMenu().getState() != 0; i++) {
			press('2');
		}
	}

	static GameCanvas canvas() throws Exception {
		return (GameCanvas) field(GameCanvas.class, null, "instance");
	}

	/** A key pressed and released on the phone, then time for the game to take it. */
	static void press(int keyCode) throws Exception {
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** From play: the pause menu, then its second option, the main menu. */
	static void leaveLevel() throws Exception {
		press(-6);
		waitFor(0x23);
		press('8');
		press('5');
		waitFor(0x00);
	}

	static Menu currentMenu() throws Exception {
		return (Menu) field(DCDay.class, DisplayManager.menuFactory, "currentMenu");
	}

	static Game scene() throws Exception {
		return (Game) field(DCDay.class, null, "scene");
	}

	static Object field(Class type, Object target, String name) throws Exception {
		final Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Waits until the node is entered. */
	static void waitFor(int node) throws Exception {
		waitFor(node, 5000);
	}

	static void waitFor(int node, int ms) throws Exception {
		for (int i = 0; i < ms / 25; i++) {
			if (scene() != null && scene().node == node) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("node " + node + " not entered; at " + (scene() == null ? -1 : scene().node));
	}
}
