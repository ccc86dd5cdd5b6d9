import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {

	@Test
	public void theBossHourPlaysTheSceneIntoTheBattleItStarts() throws Exception {
		Host.start();
		final int hour = Settings.clockOffset;
		// One hour before clockFormat makes play start the boss hour. The clock is put back at the
		// end.
		Settings.clockOffset = Settings.clockFormat - 1;
		Host.press('5');
		// Reaching the scene node can take up to 10 s.
		Host.waitFor(0x2C, 10000);
		assertTrue(Assets.playing);
		// a key skips the flight of the bodies
		Host.press('5');
		Host.waitFor(0x2A, 12000);
		// the boss it started: led by the boss, aimed at the hero
		assertEquals(Settings.bossIndex, Settings.leadIndex);
		// The battle aims at the hero's position.
		assertEquals(Settings.sprites[0].posX, Settings.targetX);
		assertFalse(Assets.playing);
		// paused, Resume goes back to the battle
		Host.press(-6);
		Host.waitFor(0x23);
		Host.press('5');
		Host.waitFor(0x2A);
		Host.leaveLevel();
		Settings.clockOffset = hour;
	}
}
