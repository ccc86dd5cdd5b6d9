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
		final Sprite hero = Settings.sprites[0];
		final Sprite patrol = find(18), swing = find(19), wanderer = find(5), unit = find(1), bomb = find(7);
		final int patrolX = patrol.posX, swingState = swing.vars[8];
		// the hero next to the units: they plan their way and attack
		move(unit.posX - (3 << 16), unit.posY);
		Thread.sleep(1200);
		assertTrue(patrolX != patrol.posX);
		assertTrue(swingState != swing.vars[8] || swing.vars[10] != 0);
		// the wanderer rests or walks: out of its first mode
		assertTrue(wanderer.mode != 0);
		assertTrue(unit.cooldown <= 1000 && unit.cooldown > 0);
		// a hit on a unit pushes it and counts as category 3
		final int hits = Assets.pickupCounts[3];
		final int health = unit.health;
		Settings.hit(index(unit), 0, 0, 0);
		assertEquals(health - 1, unit.health);
		assertEquals(hits + 1, Assets.pickupCounts[3]);
		// the bomb arms as the hero comes near, and bursts
		move(bomb.posX - (1 << 16), bomb.posY);
		final int before = hero.health;
		Thread.sleep(2400);
		assertEquals(2, bomb.vars[0]);
		assertTrue(hero.health < before);
		// the turret fires at the hero in its corner of the map
		final Sprite turret = find(6);
		move(turret.posX + (2 << 16), turret.posY);
		Thread.sleep(300);
		assertTrue(turret.vars[6] > 2000);
		Host.leaveLevel();
	}

	@Test
	public void thePatrolChoosesItsModeByTheTierOfItsHealth() throws Exception {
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
		Settings.sprites[0].posX = 4 << 16 | 0x8000;
		Settings.sprites[0].posY = 2 << 16 | 0x8000;
		TileMap.syncActor(0);
		Settings.unitOrder = new int[] { 0, 1 };
		Settings.unitCount = 2;
		actor.health = 1;
		assertTrue(Assets.planPath(1));
		final int cell = actor.cellPos[0];
		assertTrue(Settings.pathCost(0, 4, 2, 1, cell % 9, cell / 9, false, 0) != 2);
	}

	@Test
	public void aPushGoesTheFreeWay() throws Exception {
		map("#####" + "#..##" + "#...#" + "#####");
		final Sprite actor = alone(5, 2, 1);
		final short[][] actions = new short[16][];
		for (int i = 0; i < 16; i++) {
			actions[i] = new short[] { 1, 100, 0 };
		}
		Settings.sprites[1] = new Sprite(actions, true);
		Settings.sprites[1].posX = actor.posX;
		Settings.sprites[1].posY = actor.posY;
		Settings.sprites[1].cell = -1;
		// pushed right into a wall: it goes down
		Settings.sprites[1].vars[1] = 2;
		Assets.steerActor(Settings.sprites[1], 1, -1, 0, 0);
		assertEquals(Game.steerAnimBase + 2, Settings.sprites[1].getState());
	}

	private static Sprite find(int kind) {
		for (int i = 0; i < Settings.spriteCount; i++) {
			if (Settings.sprites[i].kind == kind) {
				return Settings.sprites[i];
			}
		}
		throw new AssertionError("no kind " + kind);
	}

	private static int index(Sprite s) {
		for (int i = 0; ; i++) {
			if (Settings.sprites[i] == s) {
				return i;
			}
		}
	}

	private static void move(int x, int y) {
		Settings.spawnAt(0, x, y);
		TileMap.syncActor(0);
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
		final int width = rows.startsWith("#########") ? 9 : 5;
		final byte[] data = new byte[2 + rows.length()];
		data[0] = (byte) width;
		data[1] = (byte) (rows.length() / width);
		System.arraycopy(rows.getBytes(), 0, data, 2, rows.length());
		TileMap.load(new DataInputStream(new ByteArrayInputStream(data)));
	}
}
