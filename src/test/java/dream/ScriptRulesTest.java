/*
 * Calls DreamScriptAct's rule methods directly on the shared game instead of playing scripts: item
 * counts, whether an NPC lies in an area, the dialog's opening steps and the shop window's close.
 * Rows, equipment and scene id changed along the way are put back, because later tests use the
 * same static state.
 */
package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.DreamScriptAct;
import unnamed.Group;
import unnamed.Item;
import unnamed.Npc;

/** The rules the script commands rest on. */
public class ScriptRulesTest {
	private final Game game = Host.game();
	private final DreamScriptAct act = game.act;

	@Test
	public void hasItemReadsKeyItemsByTheirIndexAndCountsStacksWithWhatHeroesHold() {
		// Item 5 is held once, so asking for 2 fails.
		assertTrue(act.hasItem(5, 1));
		assertFalse(act.hasItem(5, 2));
		assertFalse(act.hasItem(6, 1));
		// A new table row plus count 2 makes item 150 a stack of 2.
		Game.itemTable.add(new int[]{150});
		Game.itemCounts.add(new int[]{150, 2});
		assertTrue(act.hasItem(150, 2));
		assertFalse(act.hasItem(150, 3));
		Group hero = (Group) Game.party.get(1);
		Item[] held = hero.equipment;
		// Equipment adds one more 150, so 2 stacked + 1 held = 3 counts and 4 does not.
		hero.equipment = new Item[]{new Item(150, 1), new Item(1, 1)};
		assertTrue(act.hasItem(150, 3));
		assertFalse(act.hasItem(150, 4));
		assertFalse(act.hasItem(300, 1));
		hero.equipment = held;
		Game.itemTable.remove(Game.itemTable.size() - 1);
		Game.itemCounts.remove(Game.itemCounts.size() - 1);
	}

	@Test
	public void isNpcInAreaCountsBothEdgesAndNotWhileTheMapIsHeldOrEntering() {
		Host.frames(1);
		Npc ferryman = (Npc) Game.npcs.get(Game.indexOf(Game.npcs, 23));
		// The ferryman stands at (312, 303); an area of size 0 there still holds him.
		assertTrue(act.isNpcInArea(23, 312, 303, 0, 0));
		// Edges count: 302 + 10 = 312 and 293 + 10 = 303 are inside, while starting at 313 or
		// ending at 302 + ... 292 + 10 = 302 leaves him out.
		assertTrue(act.isNpcInArea(23, 302, 293, 10, 10));
		assertFalse(act.isNpcInArea(23, 313, 293, 10, 10));
		assertFalse(act.isNpcInArea(23, 302, 292, 10, 10));
		// An id with no NPC gives false for any area.
		assertFalse(act.isNpcInArea(99, 0, 0, 999, 999));
		// State 17 during a running transition gives false; setting step to length ends it and the
		// answer is true again.
		ferryman.state = 17;
		Game.transition.start();
		assertFalse(act.isNpcInArea(23, 312, 303, 0, 0));
		Game.transition.step = Game.transition.length;
		assertTrue(act.isNpcInArea(23, 312, 303, 0, 0));
		// Scene 32 also gives false; scene 10 is restored.
		Game.sceneId = 32;
		assertFalse(act.isNpcInArea(23, 312, 303, 0, 0));
		Game.sceneId = 10;
	}

	@Test
	public void theDialogLoadsFramesOpensInFourStepsRestsAndStaysFinishedUntilReset() {
		Host.frames(1);
		act.startDialog(new int[]{100});
		act.markRedraw(0);
		boolean[] done = new boolean[8];
		// Of 8 updates only the last reports done; a redraw is requested on the first two.
		for (int i = 0; i < 8; i++) {
			done[i] = act.updateDialog();
			assertEquals(i < 2, game.needsRedraw);
		}
		assertArrayEquals(new boolean[]{false, false, false, false, false, false, false, true}, done);
		// The dialog ends with counter 4, waiting for 1, and stays finished until resetWait.
		assertEquals(4, act.counter);
		assertTrue(act.isWaitingFor(1));
		assertFalse(act.isWaitingFor(2));
		assertTrue(act.updateDialog());
		act.resetWait();
		assertFalse(act.isWaitingFor(1));
	}

	@Test
	public void theShopOffersItsStockedCategoriesAndClosesOnState2() {
		Host.frames(1);
		// Shop "0" stocks only the first two categories; its first page shows 6 items per page
		// with 1 as the last visible one.
		act.openShopWindow2("0");
		assertArrayEquals(new boolean[]{true, true, false, false}, game.shopAvailable);
		assertEquals(0, game.shopIndex);
		assertEquals(6, game.shopItem.pageSize);
		assertEquals(1, game.shopItem.lastVisible);
		assertFalse(act.updateShopWindow());
		assertEquals(1, act.state);
		game.saveNeeded = true;
		// In scene 11 an update leaves saveNeeded set.
		Game.sceneId = 11;
		act.updateShopWindow();
		assertTrue(game.saveNeeded);
		Game.sceneId = 10;
		// State 2 closes the shop: it unpauses, clears saveNeeded, and every later update returns
		// true.
		act.state = 2;
		assertTrue(act.updateShopWindow());
		assertFalse(game.shopOpen || Game.paused);
		assertFalse(game.saveNeeded);
		assertTrue(act.updateShopWindow());
	}
}
