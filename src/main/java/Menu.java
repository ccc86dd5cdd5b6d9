import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {

	public static int pendingAction;
	public static Image[] shadowFrames;
	public static int offset;
	public static int getTextHeight() {
		return -1;
	}
	public static String[] wrapLines(String text, TextRenderer renderer, int width) {
		return null;
	}
	public static void setLeftSlots(Sprite a, Sprite b) {
	}
	public static void setRightSlots(Sprite a, Sprite b) {
	}
	public Menu() {
	}
	public void setGrid(int a, int b, int c) {
	}
	public void setTitle(String title, Image image, int a) {
	}
	public void addText(int a, int b, String text, Image[] icons, int c) {
	}
	public void setSpacing(int spacing) {
	}
	public void setColors(int c1, int c2, int c3) {
	}
	public void setSize(int width, int height) {
	}
	public void setCommand(int commandId, int slot) {
	}
	public void layout() {
	}
	public void activate() {
	}
	public int getState() {
		return -1;
	}
	public void setState(int state) {
	}
	public int[] getAction(int ticks) {
		return null;
	}
	public int[] select(int button) {
		return null;
	}
	public void handlePointer(int x, int y) {
	}
	public void paint(Graphics g, int x, int y) {
	}
	public void paintFrame(Graphics g, int x, int y, int percent) {
	}
}
