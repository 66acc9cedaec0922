package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * A message shown over the screen for a number of frames.
 */
public final class MessageBox {
	private String text;
	private int timer;
	private boolean framed;

	public void show(String text, int frames, boolean framed) {
		this.text = text;
		this.timer = frames;
		this.framed = framed;
	}

	/** True when no message is showing. */
	public boolean isReady() {
		return timer <= 0;
	}

	/** Draws the message, if one shows, and counts its frames down. */
	public void update() {
		if (timer <= 0) {
			return;
		}
		timer--;
		Graphics g = Game.graphics;
		int w = Game.font.stringWidth(text) + 16;
		int h = Game.font.getHeight() + 12;
		g.setClip(0, 0, 240, 320);
		if (framed) {
			g.setColor(0x102030);
			g.fillRect((240 - w) / 2, (320 - h) / 2, w, h);
			g.setColor(0xFFFFFF);
			g.drawRect((240 - w) / 2, (320 - h) / 2, w - 1, h - 1);
		}
		g.setColor(0xFFFFFF);
		g.drawString(text, 120, (320 - h) / 2 + 6, Graphics.TOP | Graphics.HCENTER);
	}
}
