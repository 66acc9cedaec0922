package dream;

import javax.microedition.lcdui.Graphics;

/**
 * Something the game draws once a frame; imagePaths names the full-screen pictures a script can show.
 */
public interface Drawable {
	String[] imagePaths = {"/image/title.png", "/image/map.png"};

	void paint(Graphics g);
}
