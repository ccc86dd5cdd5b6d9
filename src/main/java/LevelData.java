import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelData {

	public static int[][] rules;
	public static int[][] tiers;
	public static int[][] speedTiers;
	public static int[][] spawnTiers;
	public static int[] maxCounts;
	public static int introSound;
}
