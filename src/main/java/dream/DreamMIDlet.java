package dream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates Game and shows it.
 */
public class DreamMIDlet extends MIDlet {
	private Game game;

	protected void startApp() {
		if (game == null) {
			game = new Game();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
