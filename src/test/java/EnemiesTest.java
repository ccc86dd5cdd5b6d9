/*
 * Tests the enemy kinds, first in a real level through Host's keys and then one sprite at a time
 * on small maps built in memory. Each one-sprite test calls map before alone, because alone's
 * syncActor calls read the width and cell lists that TileMap.load sets up. It then drives one
 * Assets or Settings method directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class EnemiesTest {

	@Test
	public void eachKindRunsItsRoutineInTheLevel() throws Exception {
		Host.start();
		Host.press('5');
		Host.waitFor(0x20, 8000);
		// Each is the first sprite of its kind in the loaded level; find fails the test if a kind
		// is missing.
		final Sprite patrol = find(18), swing = find(19), wanderer = find(5), unit = find(1), respawner = find(22);
		final int patrolX = patrol.posX, respawnerX = respawner.posX, respawnerY = respawner.posY;
		// a walk and a dash right bring the first unit near enough to plan its way to a cell it holds
		Host.press('6');
		Host.waitFor(Settings.class, null, "walking", Boolean.FALSE);
		Host.press('5');
		// Polls for up to 5 s until all five changes hold at once, the positions being compared
		// with those saved above.
		new Host.Wait("the state of each kind") {
			Object value() {
				return Boolean.valueOf(patrol.posX != patrolX && swing.vars[10] != 0 && wanderer.mode != 0
						&& (respawner.posX != respawnerX || respawner.posY != respawnerY) && unit.cellPos[1] != 0);
			}
		}.until(Boolean.TRUE, 5000);
		Host.leaveLevel();
	}

	@Test
	public void thePatrolChoosesItsModeByTheTierOfItsHealth() throws Exception {
		// Two tiers replace the level's: at full health the patrol's vars[4] must come out 1, and
		// at a quarter of it 0.
		LevelData.speedTiers = new int[][] { { 50, 1 }, { 0, 0 } };
		map(OPEN);
		final Sprite patrol = alone(18, 5, 1);
		patrol.health = Game.unitStats[18][9];
		Assets.updateActor(1, 10);
		assertEquals(1, patrol.vars[4]);
		patrol.vars[8] = 0;
		patrol.health = Game.unitStats[18][9] / 4;
		Assets.updateActor(1, 10);
		assertEquals(0, patrol.vars[4]);
	}

	@Test
	public void aSwingTurnsAtItsUpperLimit() throws Exception {
		map(OPEN);
		final Sprite swing = alone(19, 5, 1);
		Settings.phase = 1;
		swing.vars[8] = 2;
		swing.vars[10] = 1310720 - 1000;
		Assets.updateActorAi(1, 50);
		assertEquals(1310720, swing.vars[10]);
		assertEquals(1, swing.vars[7]);
	}

	@Test
	public void aUnitPlansItsWayOutOfTheHerosLineOfFire() throws Exception {
		// the hero above a wall with a gap, the units below it
		map("#########" + "#.......#" + "#.......#" + "#.......#" + "####.####" + "#.......#" + "#.......#" + "#.......#" + "#########");
		final Sprite actor = alone(1, 4, 5);
		// The hero is in the middle of cell 4, 2. syncActor takes the cell from the high 16 bits
		// by shifting, and 0x8000 is half a cell.
		Settings.sprites[0].posX = 4 << 16 | 0x8000;
		Settings.sprites[0].posY = 2 << 16 | 0x8000;
		TileMap.syncActor(0);
		Settings.unitOrder = new int[] { 0, 1 };
		Settings.unitCount = 2;
		actor.health = 1;
		assertTrue(Assets.planPath(1));
		final int cell = actor.cellPos[0];
		// The chosen cell, kept in cellPos[0], splits into x and y by the map's width of 9. The
		// hero's pathCost to it must not be 2.
		assertTrue(Settings.pathCost(0, 4, 2, 1, cell % 9, cell / 9, false, 0) != 2);
	}

	@Test
	public void aUnitInCoverIsOutOfTheHerosReachButTheHeroIsInItsOwn() throws Exception {
		map(OPEN);
		alone(1, 5, 2);
		Assets.faceDirection(1, 6);
		// With the sprite turned by faceDirection, the cost from the hero at 1, 1 to it is 0, and
		// from it back to the hero 2.
		assertEquals(0, Settings.pathCost(0, 1, 1, 1, 5, 2, false, 0));
		assertEquals(2, Settings.pathCost(1, 5, 2, 0, 1, 1, false, 0));
	}

	@Test
	public void aPushGoesTheFreeWay() throws Exception {
		map("#####" + "#..##" + "#...#" + "#####");
		final Sprite actor = alone(5, 2, 1);
		// pushed right into a wall: it goes down
		actor.vars[1] = 2;
		Assets.applyHit(actor, 1, -1, 0, 0);
		assertEquals(Game.steerAnimBase + 2, actor.getState());
	}

	private static Sprite find(int kind) {
		for (int i = 0; i < Settings.spriteCount; i++) {
			if (Settings.sprites[i].kind == kind) {
				return Settings.sprites[i];
			}
		}
		throw new AssertionError("no kind " + kind);
	}

	private static final String OPEN = "#########" + "#.......#" + "#.......#" + "#.......#" + "#########";

	// A hero at 1, 1 and one sprite of the kind, on the map loaded
	private static Sprite alone(int kind, int x, int y) throws Exception {
		Host.start();
		if (Game.unitStats == null) {
			Game.unitStats = LevelData.table(GameCanvas.openResourceStream(0));
		}
		Settings.resetAll();
		Settings.sprites = new Sprite[] { new Sprite(new short[] { 1, 0, 0 }, true), new Sprite(new short[] { 1, 100, 0 }, true) };
		Settings.spriteCount = 2;
		final java.lang.reflect.Field hidden = Settings.class.getDeclaredField("hidden");
		hidden.setAccessible(true);
		hidden.set(null, new boolean[2]);
		for (int i = 0; i < 2; i++) {
			// A cell of -1 makes syncActor skip unlinking the sprite from a cell it was never in.
			Settings.sprites[i].cell = -1;
			Settings.sprites[i].health = 1;
		}
		final Sprite s = Settings.sprites[1];
		s.kind = kind;
		s.posX = x << 16 | 0x8000;
		s.posY = y << 16 | 0x8000;
		Settings.sprites[0].posX = Settings.sprites[0].posY = 1 << 16 | 0x8000;
		TileMap.syncActor(0);
		TileMap.syncActor(1);
		return s;
	}

	private static void map(String rows) throws Exception {
		// Rows that open with nine walls give width 9 and any others give 5. The push map starts
		// "######..#", so it is 5 wide.
		final int width = rows.startsWith("#########") ? 9 : 5;
		// A width byte, a height byte, then the cells, as TileMap.load reads them; the height is
		// length over width, 45 / 9 = 5 for OPEN.
		final byte[] data = new byte[2 + rows.length()];
		data[0] = (byte) width;
		data[1] = (byte) (rows.length() / width);
		System.arraycopy(rows.getBytes(), 0, data, 2, rows.length());
		TileMap.load(new DataInputStream(new ByteArrayInputStream(data)));
	}
}
