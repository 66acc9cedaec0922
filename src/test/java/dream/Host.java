package dream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import unnamed.Input;
import unnamed.Npc;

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

	/** A pixel of the screen the last frame drew. */
	static int pixel(int x, int y) {
		Image screen = Image.createImage(240, 320);
		game.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The person or monster of the map with that id. */
	static Npc npc(int id) {
		return (Npc) Game.npcs.get(Game.indexOf(Game.npcs, id));
	}
}
