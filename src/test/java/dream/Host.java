package dream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import unnamed.Input;

/**
 * Starts the game's MIDlet in MicroEmulator once per test JVM, as the phone does, and gives tests
 * its Game with the frame loop stopped, so that they can play frame by frame.
 */
final class Host {
	private static Game game;

	static synchronized Game game() {
		if (game == null) {
			Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
					"--device", "org/microemu/device/large/device.xml", "dream.DreamMIDlet"});
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			game = shown(midlet);
			Display.getDisplay(midlet).setCurrent(new Form("tests"));
			synchronized (game) {
				Input.endFrame();
			}
		}
		return game;
	}

	/** The Game the MIDlet shows, once the display has shown it. */
	static Game shown(MIDlet midlet) {
		for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof Game); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return (Game) Display.getDisplay(midlet).getCurrent();
	}

	/** Plays n frames. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.frame();
		}
	}

	/** Presses a key (a MIDP key code) and plays one frame with it, then lets it go. */
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		game.frame();
		game.keyReleased(keyCode);
	}
}
