import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LevelTest {

	@Test
	public void aLevelIsPlayedIntoTheNextHour() throws Exception {
		Host.start();
		// The level moves the clock on an hour, so it is put back at the end for the tests that
		// follow.
		final int hour = Settings.clockOffset;
		Host.press('5');
		Host.waitFor(0x20);
		final Sprite hero = Settings.sprites[0];
		// the view is about the hero, not shifted by a scene
		assertEquals(0, Assets.scrollOffset());
		// facing down: a bolt, then a second shot, break the breakable below
		cast('1', 1);
		// Each skill waits until spellActive, and the count of hits in pickupCounts[3] must reach
		// the given number.
		cast('0', 2);
		// three cells down, where it stood, then a dash of two cells, in which fire does nothing
		for (int row = 5; row <= 7; row++) {
			Host.press('8');
			position(hero, row);
		}
		// Two presses of 5 make the dash of two cells from row 7 to row 9.
		Host.press('5');
		Host.press('5');
		position(hero, 9);
		// the target below: the third hit meets the rules, and the last stage plays out alone
		cast('3', 3);
		// The last stage can take up to 12 s to play out.
		Host.waitFor(0x29, 12000);
		assertEquals(hour + 1, Settings.clockOffset);
		Host.waitFor(0x20, 8000);
		Host.leaveLevel();
		Settings.clockOffset = hour;
	}

	// A skill once it is ready, then the hit it counts
	private static void cast(int key, final int hits) throws Exception {
		Host.waitFor(Settings.class, null, "spellActive", Boolean.TRUE);
		Host.press(key);
		new Host.Wait("the hits") {
			Object value() {
				return new Integer(Assets.pickupCounts[3]);
			}
		}.until(new Integer(hits), 5000);
	}

	// The hero stands in the middle of the row's cell.
	private static void position(final Sprite hero, int row) throws Exception {
		new Host.Wait("the hero's position") {
			Object value() {
				return new Integer(hero.posY);
			}
		}.until(new Integer(row << 16 | 0x8000), 3000);
	}

	@Test
	public void rulesCountPickupsAndMeetEventsOnce() {
		// Rule 7 needs three pickups of 7, and rule 20 is an event that needs none.
		LevelData.rules = new int[][] { { 7, 3 }, { 20, 0 } };
		Assets.collected = new boolean[2];
		Assets.collectOrder = new int[8];
		Assets.pickupCounts = new int[18];
		Assets.pickupTotals = new int[18];
		Assets.resetCollection();
		Settings.alertSprite = new Sprite(new short[] { 1, 100, 0 }, false);
		Assets.collectBonus(7, -1, -1);
		Assets.collectBonus(7, -1, -1);
		assertEquals(0, Assets.countCollected());
		Assets.warningTimer = 0;
		Assets.collectBonus(7, -1, -1);
		assertEquals(1, Assets.countCollected());
		// Meeting a rule starts a warning of 3000.
		assertEquals(3000, Assets.warningTimer);
		// a rule is met once: no new alert
		Assets.warningTimer = 0;
		Assets.collectBonus(7, -1, -1);
		assertEquals(0, Assets.warningTimer);
		// an event meets its rule by its id alone, and is not counted
		Assets.collectBonus(20, -1, -1);
		assertEquals(2, Assets.countCollected());
		// The total counts all four pickups, even the one after the rule was met.
		assertEquals(4, Assets.pickupTotals[7]);
	}

	@Test
	public void aDashNeedsAWalkThatWayAnOpenMiddleAndRoom() throws Exception {
		map("#####" + "#...#" + "#...#" + "#.#.#" + "#...#" + "#...#" + "#####");
		final Sprite hero = hero(1, 1);
		// not walking: no dash
		assertFalse(Assets.tryDash(4));
		// With vars[6] at 2 and vars[1] at 4, the hero walks in direction 4, so a dash in
		// direction 2 fails.
		hero.vars[6] = 2;
		hero.vars[1] = 4;
		assertFalse(Assets.tryDash(2));
		assertTrue(Assets.tryDash(4));
		// vars[4] holds the dash's end in 16.16: row 3, two cells on from row 1.
		assertEquals(3, hero.vars[4] >> 16);
		// a wall in the middle cell
		hero(2, 1).vars[6] = 2;
		Settings.sprites[0].vars[1] = 4;
		assertFalse(Assets.tryDash(4));
		// two cells from the edge at least
		hero(1, 4).vars[6] = 2;
		Settings.sprites[0].vars[1] = 4;
		assertFalse(Assets.tryDash(4));
	}

	@Test
	public void moveStepGoesACellAtATimeAndNoFurtherThanTheMiddleBeforeAWall() throws Exception {
		map("#####" + "#...#" + "#####");
		final Sprite hero = hero(3, 1);
		// At the middle of the last free cell, facing the wall, the hero stays put and all 50 ms
		// are used.
		assertEquals(50, Settings.moveStep(0, 1000, 50, 0, 0));
		assertEquals(3 << 16 | 0x8000, hero.posX);
		// just into the next cell, then the rest of the time up to the middle of the last free cell
		hero.posX = 2 << 16 | 0x8000;
		// Speed is in 1/65536 of a cell per ms. Half a cell is 32768, which at 1000 takes 33 ms,
		// so the step returns as the hero enters cell 1.
		assertEquals(33, Settings.moveStep(0, -1000, 200, 0, 0));
		assertEquals(1, hero.posX >> 16);
		// All 167 ms are used, and the hero stops in the middle of cell 1 because cell 0 is a
		// wall.
		assertEquals(167, Settings.moveStep(0, -1000, 167, 0, 0));
		assertEquals(1 << 16 | 0x8000, hero.posX);
	}

	// A map five cells wide
	private static void map(String rows) throws Exception {
		final byte[] data = new byte[2 + rows.length()];
		data[0] = 5;
		data[1] = (byte) (rows.length() / 5);
		System.arraycopy(rows.getBytes(), 0, data, 2, rows.length());
		TileMap.load(new DataInputStream(new ByteArrayInputStream(data)));
	}

	// The hero alone, in the middle of a cell
	private static Sprite hero(int x, int y) {
		final Sprite hero = new Sprite(new short[] { 1, 0, 0 }, true);
		hero.posX = x << 16 | 0x8000;
		hero.posY = y << 16 | 0x8000;
		// With cell -1, syncActor has nothing to unlink.
		hero.cell = -1;
		hero.health = 1;
		Settings.sprites = new Sprite[] { hero };
		Settings.spriteCount = 1;
		TileMap.syncActor(0);
		return hero;
	}
}
