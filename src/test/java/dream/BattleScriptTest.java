package dream;

import static dream.BattleTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.*;

/** The scripted battle of /script/village.txt (event 30), met by talking to its person. */
public class BattleScriptTest {
	static void waitFor(String line) {
		for (int n = 0; n < 300 && !line.equals(String.valueOf(g.scriptHandle)); n++) {
			frames(1);
		}
		assertEquals(line, String.valueOf(g.scriptHandle));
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
		assertEquals("isCommandSelected", g.scriptHandle);
		keys(LEFT, OK);
		waitFor("isTargetSelected");
		keys(DOWN, OK);
		assertTrue(labels().contains("\u9009\u9519\u4e86"));
		assertEquals("isTargetSelected", g.scriptHandle);
		keys(UP, OK);
		Unit dummy = foe(0);
		waitFor("isCommandSelected");
		assertEquals(80, dummy.data.hp);
		keys(UP, OK);
		waitFor("isSkillSelected");
		keys(OK);
		assertEquals("isSkillSelected", g.scriptHandle);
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
		assertNull(g.scriptHandle);
	}
}
