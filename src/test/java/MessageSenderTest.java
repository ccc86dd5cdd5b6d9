import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MessageSenderTest {

	@Test
	public void sendsTheMessageToTheNumber() throws Exception {
		openForm();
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
		Thread.sleep(100);
	}

	private static void openForm() throws Exception {
		openPrompt();
		Host.press('5');
		waitForState(1);
		while (Host.field(MessageSender.class, null, "form") == null) {
			Thread.sleep(20);
		}
	}

	// The number typed, then a command of the form
	private static void formCommand(String number, String command) throws Exception {
		((TextField) Host.field(MessageSender.class, null, "numberField")).setString(number);
		((MessageSender) Host.field(MessageSender.class, null, "instance")).commandAction(
				(Command) Host.field(MessageSender.class, null, command),
				(Displayable) Host.field(MessageSender.class, null, "form"));
	}

	private static void waitForState(int state) throws Exception {
		for (int i = 0; i < 100 && ((Integer) Host.field(MessageSender.class, null, "state")).intValue() != state; i++) {
			Thread.sleep(25);
		}
		assertEquals(state, ((Integer) Host.field(MessageSender.class, null, "state")).intValue());
		// a state's screen shows one frame after the state is set
		Thread.sleep(100);
	}
}
