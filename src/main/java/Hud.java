/*
 * Draws the four frames split from one strip as a column 32 pixels apart, outlining in white the
 * one chosen for the current game.
 */
import javax.microedition.lcdui.Graphics;

public class Hud {
	public AnsImage[] icons;

	public Hud() {
		icons = new AnsImage(Main.loadResource(65539)).split(4);
	}

	public void draw(Graphics g, int x, int y) {
		int current = PuzzleScreen.iconIndexes[GameCore.gameIndex];
		for (int i = 0; i < icons.length; i++) {
			icons[i].draw(g, x + 204, y + 90 + i * 32);
			if (i == current) {
				g.setColor(0xFFFFFF);
				g.drawRect(x + 202, y + 88 + i * 32, 27, 27);
			}
		}
	}
}
