/*
 * Plays the scripted battle through keys alone. It steps the player next to the person and talks
 * to start the event. At each script line the game waits on, it checks that a wrong choice leaves
 * the script on that line and that the scripted choice moves it on. The run ends when the foe
 * falls and the game is back in state 10 with no script running.
 */
package dream;

import static dream.BattleTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.*;

/** The scripted battle of /script/village.txt (event 30), met by talking to its person. */
public class BattleScriptTest {
	/** The script line the game waits on, or null when no event runs. */
	static String waiting() {
		// Reads the game's private script array and current line index by reflection.
		String[] script = (String[]) get(g, "script");
		return script == null ? null : script[(Integer) get(g, "scriptLine")];
	}

	static void waitFor(String line) {
		// Gives the script up to 300 frames to reach the line; the assert then fails if it never
		// did.
		for (int n = 0; n < 300 && !line.equals(waiting()); n++) {
			frames(1);
		}
		assertEquals(line, waiting());
		frames(6);
	}

	@Test
	public void aPersonStartsAScriptedBattleWhoseMenusTakeOnlyTheScriptedChoice() {
		frames(20);
		g.keyPressed(RIGHT);
		frames(3);
		g.keyReleased(RIGHT);
		keys(OK);
		assertEquals(4, g.state);
		assertTrue(b().autoFight);
		waitFor("isCommandSelected");
		keys(RIGHT, OK);
		// A command other than the scripted one leaves the script waiting on the same line.
		assertEquals("isCommandSelected", waiting());
		keys(LEFT, OK);
		waitFor("isTargetSelected");
		keys(DOWN, OK);
		assertTrue(labels().contains("\u9009\u9519\u4e86"));
		assertEquals("isTargetSelected", waiting());
		keys(UP, OK);
		Unit dummy = foe(0);
		waitFor("isCommandSelected");
		keys(LEFT, OK);
		waitFor("isItemSelected");
		keys(DOWN, OK);
		assertEquals("isItemSelected", waiting());
		keys(UP, OK);
		waitFor("isTargetSelected");
		for (int n = 0; n < 3 && !hero(1).targeted; n++) {
			keys(DOWN);
		}
		keys(OK);
		waitFor("isCommandSelected");
		// The item went to a hero, so the dummy still has its 80 HP.
		assertEquals(80, dummy.data.hp);
		keys(UP, OK);
		waitFor("isSkillSelected");
		keys(OK);
		assertEquals("isSkillSelected", waiting());
		keys(DOWN, DOWN, DOWN, OK);
		waitFor("isTargetSelected");
		keys(OK);
		waitFor("isSkillDone");
		waitFor("isHurtDone");
		for (int n = 0; n < 100 && g.state == 4; n++) {
			frames(1);
		}
		assertTrue(dummy.marked);
		assertEquals(0, dummy.data.hp);
		assertEquals(10, g.state);
		assertNull(waiting());
	}
}
