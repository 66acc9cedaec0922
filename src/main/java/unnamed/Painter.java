package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set read from a .j10 file: numbered animation groups of frames, each frame with a time,
 * a hit flag, an image region and boxes. The .j10 files here are small text placeholders in this
 * format (words are separated by blanks; a line that starts with "# " is a comment):
 *
 *   image PATH           the image the frames draw from; optional, loaded on the first draw
 *   stat V               one sprite value, read back by Unit.getStat(0), (1), ... in file order;
 *                        stat 0 is the number of pieces a fallen foe breaks into
 *   group                starts the next animation group; groups are numbered 0, 1, ... in order
 *   frame T H SX SY W H  a frame of the current group: shown T ticks (at least 1); H 1 marks a hit
 *                        frame; SX SY W H is its image region, and W x H is also the frame size,
 *                        drawn with its bottom centre on the anchor point (the unit's feet)
 *   box K DX DY W H      a box of the last frame: K 1 attack box, 0 body box; DX DY is its top-left
 *                        corner relative to the anchor point, W H its size
 *
 * Frame fields (Unit.getFrameValue): 0 T, 1 H, 2 SX, 3 SY, 4 W, 5 H.
 * Box fields (Unit.getBoxValue): 0 the box's number within its frame, 1 K, 2 DX, 3 DY, 4 W, 5 H.
 * A null or empty path gives an empty painter: no groups, nothing drawn.
 */
public class Painter {
	static final int[][] NO_BOXES = new int[0][];

	private String path;
	private String imagePath;
	private Image image;
	private int[] stats = new int[0];
	// frames[group][index] = {T, H, SX, SY, W, H}; boxes[group][index][n] = {n, K, DX, DY, W, H}
	private int[][][] frames = new int[0][][];
	private int[][][][] boxes = new int[0][][][];

	public Painter(String path) {
		this.path = path;
		if (path == null || path.length() == 0) {
			return;
		}
		String[] lines = Game.readLines(path);
		for (int i = 0; i < lines.length; i++) {
			parse(Game.split(lines[i], ' '));
		}
	}

	public String getPath() {
		return path;
	}

	/** Drops the image; the next draw loads it again. */
	public void release() {
		image = null;
	}

	int frameCount(int group) {
		if (group < 0 || group >= frames.length) {
			return 0;
		}
		return frames[group].length;
	}

	/** The fields of a frame, or null when the group has no such frame. */
	int[] frame(int group, int index) {
		if (index < 0 || index >= frameCount(group)) {
			return null;
		}
		return frames[group][index];
	}

	int[][] boxes(int group, int index) {
		if (index < 0 || index >= frameCount(group)) {
			return NO_BOXES;
		}
		return boxes[group][index];
	}

	/** The largest frame width (field 4) or height (field 5) of a group. */
	int size(int group, int field) {
		int size = 0;
		for (int i = 0; i < frameCount(group); i++) {
			if (frames[group][i][field] > size) {
				size = frames[group][i][field];
			}
		}
		return size;
	}

	int stat(int index) {
		if (index < 0 || index >= stats.length) {
			return 0;
		}
		return stats[index];
	}

	/** Draws a frame with its bottom centre at x, y; transform is a Sprite.TRANS_* value. */
	void draw(Graphics g, int group, int index, int x, int y, int transform) {
		int[] f = frame(group, index);
		if (f == null || imagePath == null) {
			return;
		}
		if (image == null) {
			image = Draw.loadImage(imagePath);
			if (image == null) {
				imagePath = null;
				return;
			}
		}
		// transforms 4..7 turn the region a quarter, which swaps its width and height on screen
		int w = transform >= 4 ? f[5] : f[4];
		int h = transform >= 4 ? f[4] : f[5];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x - w / 2, y - h, w, h);
		g.drawRegion(image, f[2], f[3], f[4], f[5], transform, x - w / 2, y - h, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}


	/** Reads one line, split into its words. */
	private void parse(String[] f) {
		String word = f[0];
		if (word.equals("image")) {
			imagePath = f[1];
		} else if (word.equals("stat")) {
			int[] grown = new int[stats.length + 1];
			System.arraycopy(stats, 0, grown, 0, stats.length);
			grown[stats.length] = Integer.parseInt(f[1]);
			stats = grown;
		} else if (word.equals("group")) {
			addGroup();
		} else if (word.equals("frame")) {
			if (frames.length == 0) {
				addGroup();
			}
			int g = frames.length - 1;
			int[] frame = new int[6];
			for (int i = 0; i < 6; i++) {
				frame[i] = Integer.parseInt(f[i + 1]);
			}
			if (frame[0] < 1) {
				frame[0] = 1;
			}
			int[][] grownFrames = new int[frames[g].length + 1][];
			System.arraycopy(frames[g], 0, grownFrames, 0, frames[g].length);
			grownFrames[frames[g].length] = frame;
			frames[g] = grownFrames;
			int[][][] grownBoxes = new int[boxes[g].length + 1][][];
			System.arraycopy(boxes[g], 0, grownBoxes, 0, boxes[g].length);
			grownBoxes[boxes[g].length] = NO_BOXES;
			boxes[g] = grownBoxes;
		} else if (word.equals("box")) {
			int g = frames.length - 1;
			int[][] list = boxes[g][boxes[g].length - 1];
			int[] b = new int[6];
			b[0] = list.length;
			for (int i = 1; i < 6; i++) {
				b[i] = Integer.parseInt(f[i]);
			}
			int[][] grown = new int[list.length + 1][];
			System.arraycopy(list, 0, grown, 0, list.length);
			grown[list.length] = b;
			boxes[g][boxes[g].length - 1] = grown;
		}
	}

	private void addGroup() {
		int[][][] grownFrames = new int[frames.length + 1][][];
		System.arraycopy(frames, 0, grownFrames, 0, frames.length);
		grownFrames[frames.length] = new int[0][];
		frames = grownFrames;
		int[][][][] grownBoxes = new int[boxes.length + 1][][][];
		System.arraycopy(boxes, 0, grownBoxes, 0, boxes.length);
		grownBoxes[boxes.length] = new int[0][][];
		boxes = grownBoxes;
	}


}
