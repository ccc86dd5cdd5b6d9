/*
 * Opens the message screen from the main menu and drives its states: a prompt, a form with a
 * number field, and the menus that follow a send. Commands are fired straight at the form by
 * reflection. waitForState waits for a state's screen and then for the platform's queued events,
 * so the next key or command is not lost.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MessageSenderTest {

	@Test
	public void sendsTheMessageToTheNumber() throws Exception {
		openForm();
		// Printed output is captured during the send, and System.out is restored even if the wait
		// fails.
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			formCommand("5551234", "sendCommand");
			waitForState(3);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().indexOf(
				"SMS to sms://5551234: " + GameCanvas.loadString(313)) >= 0);
		Host.press('5');
		Host.waitFor(0x00);
	}

	@Test
	public void anEmptyNumberGoesBackToTheFormAndBackCancels() throws Exception {
		openForm();
		formCommand("", "sendCommand");
		// An empty number leads to state 5, and a key there brings back the form, state 1.
		waitForState(5);
		Host.press('5');
		waitForState(1);
		formCommand("", "exitCommand");
		Host.waitFor(0x00);
	}

	@Test
	public void backOnThePromptCancels() throws Exception {
		openPrompt();
		Host.press(-7);
		Host.waitFor(0x00);
	}

	// From the main menu's fifth option
	private static void openPrompt() throws Exception {
		Host.start();
		for (int i = 0; i < 4; i++) {
			Host.press('8');
		}
		Host.press('5');
		Host.waitFor(0x03);
		waitForState(0);
	}

	private static void openForm() throws Exception {
		openPrompt();
		Host.press('5');
		waitForState(1);
	}

	// The number typed, then a command of the form
	private static void formCommand(String number, String command) throws Exception {
		((TextField) Host.field(MessageSender.class, null, "numberField")).setString(number);
		((MessageSender) Host.field(MessageSender.class, null, "instance")).commandAction(
				(Command) Host.field(MessageSender.class, null, command),
				(Displayable) Host.field(MessageSender.class, null, "form"));
	}

	// Waits until the state's screen shows (a key or command before it is lost): its menu, or the form for state 1
	private static void waitForState(int state) throws Exception {
		new Host.Wait("the screen shown") {
			Object value() throws Exception {
				final Object menu = Host.field(MessageSender.class, null, "currentMenu");
				final Object[] menus = (Object[]) Host.field(MessageSender.class, null, "menus");
				final Form form = (Form) Host.field(MessageSender.class, null, "form");
				// This is 1 when no menu is current and the form is shown; otherwise it is the
				// index of the current menu in menus, or -1 if neither matches.
				int shown = menu == null && form != null && form.isShown() ? 1 : -1;
				for (int i = 0; menu != null && menus != null && i < menus.length; i++) {
					shown = menus[i] == menu ? i : shown;
				}
				return new Integer(shown);
			}
		}.until(new Integer(state), 5000);
		// and the events queued by then have run: the canvas knows it is hidden
		final StringBuffer ran = new StringBuffer();
		// callSerially runs the Runnable after the events already queued, so once it has appended,
		// those events have run.
		Display.getDisplay(DisplayManager.midletApp).callSerially(new Runnable() {
			public void run() {
				ran.append(1);
			}
		});
		new Host.Wait("the platform's events run") {
			Object value() {
				return ran.toString();
			}
		}.until("1", 5000);
	}
}
