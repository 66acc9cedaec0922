package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: random numbers, distances, digits, image loading and region drawing.
 */
public final class Draw {
	private static final Random RANDOM = new Random();
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/** A random number from lo to hi, both included. */
	public static int random(int lo, int hi) {
		return lo + RANDOM.nextInt(hi - lo + 1);
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/** The decimal digits of the value's magnitude, most significant first; 0 gives {0}. */
	public static byte[] toDigits(int value) {
		String text = String.valueOf(Math.abs(value));
		byte[] digits = new byte[text.length()];
		for (int i = 0; i < digits.length; i++) {
			digits[i] = (byte) (text.charAt(i) - '0');
		}
		return digits;
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println("no image " + path);
			return null;
		}
	}

	public static void drawImage(Graphics g, Image image, int x, int y) {
		g.drawImage(image, x, y, TOP_LEFT);
	}

	public static void drawRegion(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h) {
		g.drawRegion(image, sx, sy, w, h, 0, dx, dy, TOP_LEFT);
	}

	/** Draws the region {sx, sy, w, h} of a frame table row at x, y. */
	public static void drawFrame(Graphics g, Image image, int x, int y, short[] frame) {
		drawRegion(g, image, x, y, frame[0], frame[1], frame[2], frame[3]);
	}

	/** A gauge of width fill inside a w by h bar at x, y: a dark edge row over the filled part. */
	public static void drawGauge(Graphics g, int edgeColor, int fillColor, int x, int y, int w, int fill, int h, boolean inset) {
		int left = inset ? x + 2 : x;
		int top = inset ? y + 2 : y;
		g.setColor(fillColor);
		g.fillRect(left, top, fill < w ? fill : w, h);
		g.setColor(edgeColor);
		g.fillRect(left, top + h - 1, fill < w ? fill : w, 1);
	}

	/** A w by h bar with rounded corners of radius r, filled with color and outlined with edgeColor. */
	public static void drawRoundedBar(Graphics g, int color, int edgeColor, int x, int y, int w, int h, int r, boolean open) {
		g.setColor(color);
		g.fillRoundRect(x + 2, y + 2, w, h, r, r);
		if (!open) {
			g.setColor(edgeColor);
			g.drawRoundRect(x + 2, y + 2, w - 1, h - 1, r, r);
		}
	}
}
