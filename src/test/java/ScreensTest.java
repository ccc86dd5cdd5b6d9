/*
 * Drives the headless game through play, language choice and a turn of the screen, reading private
 * fields through Host. turn resizes the emulator's display and then waits for the canvas's message
 * flag. This lets the landscape test read the message lines and then check that portrait builds
 * the main menu's node again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ScreensTest {

	@Test
	public void playLoadsThePlayGroupUnderTheClockThenPausesAndMutes() throws Exception {
		Host.start();
		final long start = System.currentTimeMillis();
		Host.press('5');
		boolean clock = false;
		// Polls every 20 ms for up to 8 s, noting whether the overlay was ever set before the play
		// node was reached.
		while (Host.scene().node != 0x20 && System.currentTimeMillis() - start < 8000) {
			clock |= Host.field(DCDay.class, DisplayManager.menuFactory, "overlay") != null;
			Thread.sleep(20);
		}
		Host.waitFor(0x20);
		// the clock shows while the group loads and 3 s after
		assertTrue(clock);
		assertTrue(System.currentTimeMillis() - start >= 3000);
		// the group's step, and those of each node in it
		assertNotNull(Game.unitStats);
		assertNotNull(Settings.hud);
		assertNotNull(DCDay.bottomLeftCorner);
		// hidden on a play node: paused and muted, then resumed with the sound back
		GameCanvas.setVolume(3);
		Host.canvas().hideNotify();
		assertTrue(((Boolean) Host.field(Game.class, Host.scene(), "paused")).booleanValue());
		assertEquals(0, GameCanvas.getVolume());
		Host.canvas().showNotify();
		assertFalse(((Boolean) Host.field(Game.class, Host.scene(), "paused")).booleanValue());
		assertEquals(3, GameCanvas.getVolume());
		GameCanvas.setVolume(0);
		Host.leaveLevel();
	}

	@Test
	public void choosingALanguageRestartsInIt() throws Exception {
		Host.start();
		// Chooses the second option of the main menu, then the second language, whose strings are
		// checked. Choosing from the language list again restores the first strings.
		Host.press('8');
		Host.press('5');
		Host.waitFor(0x01);
		Host.press('8');
		Host.press('5');
		Host.waitFor(0x00);
		assertEquals("Jugar", GameCanvas.loadString(100));
		assertEquals("Elegir", Host.field(GameCanvas.class, null, "leftItemText"));
		Host.press('8');
		Host.press('5');
		Host.waitFor(0x01);
		Host.press('5');
		Host.waitFor(0x00);
		assertEquals("Play", GameCanvas.loadString(100));
	}

	@Test
	public void landscapeShowsTheRotateMessageAndPortraitGoesOn() throws Exception {
		Host.start();
		final Menu before = Host.currentMenu();
		turn(220, 176);
		final String[] lines = (String[]) Host.field(GameCanvas.class, null, "messageLines");
		String message = "";
		// The lines are joined with spaces, so the word is found even when the message wraps.
		for (int i = 0; i < lines.length; i++) {
			message += lines[i] + " ";
		}
		assertTrue(message, message.indexOf("portrait") > 0);
		turn(176, 220);
		// the node is entered again, its menu built anew
		assertNotSame(before, Host.currentMenu());
		assertEquals(0, Host.scene().node);
	}

	private static void turn(int width, int height) throws Exception {
		// The display is made resizable and given the new size at the same origin, then the
		// MIDlet's display is told of the change.
		final J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setResizable(true);
		final Rectangle r = display.getDisplayRectangle();
		display.setDisplayRectangle(new Rectangle(r.x, r.y, width, height));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		// landscape shows the message, portrait ends it
		Host.waitFor(GameCanvas.class, null, "showingMessage", Boolean.valueOf(width > height));
	}
}
