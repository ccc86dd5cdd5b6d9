/*
 * Walks the game from its main menu to the credits, waits until they scroll, and checks that one
 * key ends and unloads them.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void creditsScrollAndAKeyEndsThemAtOnce() throws Exception {
		Host.start();
		for (int i = 0; i < 3; i++) {
			Host.press('8');
		}
		Host.press('5');
		Host.waitFor(0x21);
		assertTrue(Assets.creditsLoaded);
		// they scroll
		Host.waitFor(Assets.class, null, "creditsRunning", Boolean.TRUE);
		Host.press('5');
		Host.waitFor(0x00);
		assertFalse(Assets.creditsLoaded);
	}
}
