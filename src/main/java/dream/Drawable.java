package dream;

import javax.microedition.lcdui.Graphics;

/**
 * Something the game draws once a frame; imageIds names the full-screen pictures a script can show.
 */
public interface Drawable {
	String[] imageIds = {"/image/title.png", "/image/map.png"};

	void paint(Graphics g);
}
