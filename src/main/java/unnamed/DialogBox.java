package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * The lines of text the map shows at the bottom of the screen.
 */
public final class DialogBox {
	private static ObjectList lines = new ObjectList();

	/** Removes the oldest line. */
	public static void removeOldest() {
		if (lines.size() > 0) {
			lines.remove(0);
		}
	}

	public static void add(String text) {
		lines.add(text);
	}

	public static void draw(Graphics g) {
		int lineHeight = Game.font.getHeight() + 4;
		int top = 320 - lines.size() * lineHeight - 4;
		if (lines.size() == 0) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0x202040);
		g.fillRect(0, top - 2, 240, 320 - top + 2);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.get(i), 6, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
