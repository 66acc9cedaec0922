package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads an image as it is (mode 0) or dimmed (mode 1). The battle uses a dimmed copy of /ui.png
 * to show a command other than the one a script expects.
 */
public class ImageLoader {
	private String path;
	private byte mode;
	private Image image;

	public ImageLoader(String path, byte mode) {
		this.path = path;
		this.mode = mode;
	}

	/**
	 * Loads the image; in mode 1 each colour channel is shifted right by shift, so 2 leaves a
	 * quarter of the brightness. A missing image leaves getImage() null.
	 */
	public void prepare(int shift) {
		image = Draw.loadImage(path);
		if (image == null || mode != 1) {
			return;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i];
			int r = ((c >> 16) & 0xff) >> shift;
			int g = ((c >> 8) & 0xff) >> shift;
			int b = (c & 0xff) >> shift;
			rgb[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		image = Image.createRGBImage(rgb, w, h, true);
	}

	public Image getImage() {
		return image;
	}
}
