import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {

	public int getHeight() {
		return -1;
	}
	public int measure(String text) {
		return -1;
	}
	public void draw(Graphics g, String text, int x, int y, int anchor) {
	}
}
