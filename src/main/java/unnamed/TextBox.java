package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Numbered text slots drawn in one colour. A slot holds a text and its font, or an area w wide
 * (h is not used) that shows the text of the slot before it.
 */
public final class TextBox {
	public int textColor = 0xFFFFFF;
	private String[] texts = new String[8];
	private Font[] fonts = new Font[8];
	private int[] widths = new int[8];

	public void addText(Font font, int slot, String text) {
		fonts[slot] = font;
		texts[slot] = text;
	}

	public void addText(Font font, int slot, int w, int h) {
		fonts[slot] = font;
		texts[slot] = texts[slot - 1];
		widths[slot] = w;
	}

	/** Draws the slot's text at y; align 1 centres it in the slot's width, moved by dx. */
	public void drawText(Graphics g, int align, int dx, int y, int slot) {
		if (texts[slot] == null) {
			return;
		}
		Font font = g.getFont();
		g.setFont(fonts[slot]);
		g.setColor(textColor);
		if (align == 1) {
			g.drawString(texts[slot], widths[slot] / 2 + dx, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(texts[slot], dx, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(font);
	}
}
