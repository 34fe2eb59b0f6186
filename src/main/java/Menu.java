/*
 * A selectable list shown either as a full scrolling screen or as a centred dialog. update turns
 * one poll of GameCore.hasKey into a result: the cursor index on confirm, BACK, NONE while nothing
 * is chosen, or 0 for any dismissal key in dialog mode. draw paints the same state, striking
 * through items flagged in closed and putting the soft-key labels in the bottom corners.
 */
import javax.microedition.lcdui.Graphics;

public class Menu {
	public static final int NONE = -1;
	public static final int BACK = -2;
	public static final int ROWS = 9;
	public int screenId;
	public String title;
	public String[] items;
	public boolean[] closed;
	public int cursor;
	public boolean dialog;
	public String left;
	public String right;

	public Menu(int screenId, String title, String[] items, String left, String right) {
		this.screenId = screenId;
		this.title = title;
		this.items = items;
		this.left = left;
		this.right = right;
		closed = new boolean[items.length];
	}

	public int update() {
		if (dialog) {
			return GameCore.hasKey(16 | 64 | 128) ? 0 : NONE;
		}
		if (GameCore.hasKey(1)) {
			// Adding items.length before subtracting keeps the remainder non-negative, so moving
			// up from 0 wraps to the last item.
			cursor = (cursor + items.length - 1) % items.length;
		} else if (GameCore.hasKey(2)) {
			cursor = (cursor + 1) % items.length;
		} else if (GameCore.hasKey(16 | 64)) {
			return cursor;
		} else if (GameCore.hasKey(128)) {
			return BACK;
		}
		return NONE;
	}

	public void draw(Graphics g) {
		int rowHeight = Main.lineAdvance[1] + 6;
		if (dialog) {
			int h = Main.lineAdvance[5] + items.length * rowHeight + 20;
			int y = 160 - (h >> 1);
			GameCore.drawPanel(g, 10, y, 220, h, true);
			Main.drawText(3, g, title, 120, y + 6, 17);
			y += Main.lineAdvance[5] + 12;
			for (int i = 0; i < items.length; i++) {
				Main.drawText(3, g, items[i], 120, y + i * rowHeight, 17);
			}
			g.setColor(0x283593);
			g.fillRect(0, 316 - Main.lineAdvance[7], 240, 4 + Main.lineAdvance[7]);
		} else {
			GameCore.drawBackground(g);
			Main.drawText(5, g, title, 120, GameCore.layoutY(10), 17);
			// Keeps the cursor near the middle of a ROWS-high window clamped to the list: with 20
			// items, cursor 2 starts the window at 0, cursor 8 at 4, and cursor 15 at 11.
			int first = Math.max(0, Math.min(cursor - ROWS / 2, items.length - ROWS));
			int y = GameCore.layoutY(40);
			for (int i = first; i < items.length && i < first + ROWS; i++) {
				if (i == cursor) {
					g.setColor(0x5C6BC0);
					g.fillRect(10, y - 3, 220, rowHeight);
				}
				Main.drawText(1, g, items[i], 120, y, 17);
				if (closed[i]) {
					g.setColor(0x808080);
					g.fillRect(40, y + (rowHeight >> 1) - 2, 160, 2);
				}
				y += rowHeight;
			}
		}
		if (left != null) {
			Main.drawText(7, g, left, 2, 318, 36);
		}
		if (right != null) {
			Main.drawText(7, g, right, 238, 318, 40);
		}
	}
}
