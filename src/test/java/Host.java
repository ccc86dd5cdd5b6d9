import java.lang.reflect.Field;

/** Starts the MIDlet once in MicroEmulator's headless host, and reads the game's state. */
final class Host {

	private static boolean started;

	/**
	 * The emulator starts once per run. Later calls only wait for the main menu and reset its
	 * selection.
	 */
	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			// The tests read the game's static fields directly, so the game must run on the same
			// class loader.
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

	/** A key pressed and released on the phone; returns once the frame that took it is over. */
	static void press(int keyCode) throws Exception {
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
		// Returns only after the frame has taken the key and cleared pendingAction.
		waitFor(Menu.class, null, "pendingAction", new Integer(0));
	}

	/** From play: the pause menu, then its second option, the main menu. */
	static void leaveLevel() throws Exception {
		// -6 is the left soft key.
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
		new Wait("the node") {
			Object value() throws Exception {
				// -1 while no scene exists yet.
				return new Integer(scene() == null ? -1 : scene().node);
			}
		}.until(new Integer(node), ms);
	}

	/** Waits until the field (static if target is null) holds the value. */
	static void waitFor(final Class type, final Object target, final String name, Object value) throws Exception {
		new Wait(name) {
			Object value() throws Exception {
				return field(type, target, name);
			}
		}.until(value, 5000);
	}

	/** A state of the game, read every 15 ms until it is the one expected and the frame that made it is over. */
	abstract static class Wait {
		private final String what;

		Wait(String what) {
			this.what = what;
		}

		abstract Object value() throws Exception;

		void until(Object expected, int ms) throws Exception {
			// Both the expected value and a resting frame loop must hold. The value is read again
			// for the failure message.
			for (final long end = System.currentTimeMillis() + ms; !expected.equals(value()) || !betweenFrames(); Thread.sleep(15)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(what + " is " + value() + " after " + ms + " ms, not " + expected + " (or the frame loop did not rest)");
				}
			}
		}
	}

	// The frame loop rests between frames in its one sleep, in DisplayManager.run.
	private static boolean betweenFrames() throws Exception {
		// The loop thread's stack is read. The Thread frames of its sleep are skipped, and the
		// next frame must be DisplayManager's own. At least one Thread frame is needed.
		final StackTraceElement[] stack = ((Thread) field(DisplayManager.class, DisplayManager.menuFactory, "loop")).getStackTrace();
		int i = 0;
		while (i < stack.length - 1 && stack[i].getClassName().equals("java.lang.Thread")) {
			i++;
		}
		return i > 0 && stack[i].getClassName().equals(DisplayManager.class.getName());
	}
}
