import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {

	@Test
	public void movesSelectsGoesBackAndKeepsTheSelection() throws Exception {
		Host.start();
		// The third option leads to node 0x02.
		Host.press('8');
		Host.press('8');
		Host.press('5');
		Host.waitFor(0x02);
		// the right soft key is back
		Host.press(-7);
		Host.waitFor(0x00);
		// Back on the main menu, the third option is still selected.
		assertEquals(2, Host.currentMenu().getState());
		Host.press('2');
		Host.press('2');
		assertEquals(0, Host.currentMenu().getState());
	}

	@Test
	public void leftSoftKeyAndPointerChooseAnOption() throws Exception {
		Host.start();
		final Menu menu = Host.currentMenu();
		// a press on the second option (Language)
		final int top = ((Integer) Host.field(Menu.class, menu, "top")).intValue();
		// One row's pitch is its height plus spacing. One pixel past it lands inside the second
		// option.
		final int row = ((Integer) Host.field(Menu.class, menu, "rowHeight")).intValue()
				+ ((Integer) Host.field(Menu.class, menu, "spacing")).intValue();
		Host.canvas().pointerPressed(GameCanvas.getScreenWidth() / 2, top + row + 1);
		Host.waitFor(0x01);
		// the left soft key chooses the selected language, the first, which leads back
		Host.press(-6);
		Host.waitFor(0x00);
		assertEquals("Play", GameCanvas.loadString(100));
	}

	@Test
	public void keysSkipTextLinesWrapRoundAndGiveDestinationsOrCommands() throws Exception {
		Host.start();
		final Menu menu = new Menu();
		// Row 0 is a text line, so keys skip it. The last argument is the destination.
		menu.addText(0, 1, "a line of text", null, -1);
		menu.addText(1, 0, "to link 7", null, 7);
		menu.addText(2, 0, "nowhere", null, -1);
		menu.setCommand(1, 0);
		menu.setState(0);
		// Asking for row 0 selects row 1, the first option.
		assertEquals(1, menu.getState());
		assertArrayEquals(new int[] { 1, 7 }, menu.select('5'));
		// soft key items: 1 chooses like 5, others are commands
		assertArrayEquals(new int[] { 1, 7 }, menu.select(-2));
		assertArrayEquals(new int[] { 0, 5 }, menu.select(-6));
		// up from the first option wraps round to the last, which has no destination
		assertNull(menu.select('2'));
		assertEquals(2, menu.getState());
		assertArrayEquals(new int[] { 0, 1 }, menu.select('5'));
	}

	@Test
	public void wrapLinesBreaksAtMarkersAndSpaces() throws Exception {
		Host.start();
		final TextRenderer text = Settings.textRenderer;
		// "\\n" in the source is a backslash and n, the line marker, not a newline. The width is
		// one pixel more than "one two", so "three" starts a new line.
		final String[] lines = Menu.wrapLines("one two three\\nfour", text, text.measure("one two") + 1);
		assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
	}
}
