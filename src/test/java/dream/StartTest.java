/*
 * Starts the MIDlet through the headless emulator without Host, waits half a second while its own
 * frame loop runs, then checks the first screen: a 240 by 320 canvas in state 10 on the village
 * map with NPCs loaded.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
	@Test
	public void theMidletShowsTheGameOnItsFirstMap() throws Exception {
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/large/device.xml", "dream.DreamMIDlet"});
		Game game = Host.shown(MIDletBridge.getCurrentMIDlet());
		Thread.sleep(500);
		assertEquals(240, game.getWidth());
		assertEquals(320, game.getHeight());
		assertEquals(10, game.state);
		assertEquals("/map/village.txt", Game.saveData.mapName);
		assertTrue(Game.npcs.size() > 0);
	}
}
