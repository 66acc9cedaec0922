/*
 * Plays a MIDI resource on an endless loop: play() builds the media player once and reuses it,
 * stop() halts it, and load or playback errors are only printed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A looping tune played through the phone's media player.
 */
public final class Music {
	private String path;
	private Player player;

	public Music(String path) {
		this.path = path;
	}

	public void play() {
		try {
			// Built only once, so a play() after stop() restarts the same player.
			if (player == null) {
				InputStream in = getClass().getResourceAsStream(path);
				player = Manager.createPlayer(in, "audio/midi");
				player.setLoopCount(-1);
			}
			player.start();
		} catch (IOException e) {
			System.out.println("no music " + path + ": " + e);
		} catch (MediaException e) {
			System.out.println("no music " + path + ": " + e);
		}
	}

	public void stop() {
		// Nothing has been loaded yet.
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (MediaException e) {
			System.out.println("music: " + e);
		}
	}
}
