import java.io.DataInputStream;
import java.io.IOException;

/** The tables of the level played. */
public final class LevelData {

	/** Objectives: {id, count needed}. */
	public static int[][] rules;
	/** Banner of each phase and count of rules met; 17 shows none. */
	public static int[][] tiers;
	/** Patrol: {health percent at least, mode 0 chase or 1 patrol}, high to low. */
	public static int[][] speedTiers;
	/** Swinging enemy: {health percent at least, pattern 0, 1 or 2}, high to low. */
	public static int[][] spawnTiers;
	/** Most attacks of each unit type. */
	public static int[] maxCounts;
	public static int introSound;

	/** Each table: rows, columns, then the values as shorts; then the intro sound. */
	public static void load(DataInputStream in) throws IOException {
		rules = table(in);
		tiers = table(in);
		speedTiers = table(in);
		spawnTiers = table(in);
		// Only the first row of this table is kept.
		maxCounts = table(in)[0];
		introSound = in.readShort();
	}

	static int[][] table(DataInputStream in) throws IOException {
		// Rows are read before columns, as Java sizes the dimensions left to right; a count of 0
		// gives an empty table, and a negative one throws.
		final int[][] table = new int[in.readShort()][in.readShort()];
		for (int i = 0; i < table.length; ++i) {
			for (int j = 0; j < table[i].length; ++j) {
				table[i][j] = in.readShort();
			}
		}
		return table;
	}
}
