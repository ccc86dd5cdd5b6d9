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
		for (int i = 0; i < 200; i++) {
			if (scene() != null && scene().node == node) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("node " + node + " not entered; at " + (scene() == null ? -1 : scene().node));
	}
}
