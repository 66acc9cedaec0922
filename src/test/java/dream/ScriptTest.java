/*
 * Plays the village and house scripts as the player meets them: the helpers place the player below
 * a person or on a tile and press OK, and the tests check map travel, flags, dialog text, the view
 * and the save record. All tests share one game, so those that enter the house come back out
 * through leaveHouse to leave the village map for the tests after them.
 */
package dream;

import static dream.BattleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import unnamed.Camera;
import unnamed.DreamScriptAct;
import unnamed.Item;
import unnamed.Npc;

/** The events of /script/village.txt and /script/house.txt, played as the player meets them. */
public class ScriptTest {
	private final Game game = Host.game();
	private final DreamScriptAct act = game.act;


	/** Stands below the person once no other one is near, lets the view follow, and presses OK. */
	private static void talk(int id) {
		// Waits up to 2000 frames until no other NPC is within 48 pixels on both axes, so the OK
		// press reaches this person.
		for (int i = 0; i < 2000 && crowded(Host.npc(id)); i++) {
			Host.frames(1);
		}
		// Places the player one tile below twice: frames(1 - i) plays one frame the first time so
		// the view follows, and none the second, so the person cannot move away before the press.
		for (int i = 0; i < 2; i++) {
			Game.player.x = Host.npc(id).x;
			Game.player.y = Host.npc(id).y + 16;
			Host.frames(1 - i);
		}
		Host.press(OK);
	}

	private static boolean crowded(Npc n) {
		for (int i = 0; i < Game.npcs.size(); i++) {
			Npc other = (Npc) Game.npcs.get(i);
			// 48 pixels is three 16-pixel tiles.
			if (other != n && Math.abs(other.x - n.x) <= 48 && Math.abs(other.y - n.y) <= 48) {
				return true;
			}
		}
		return false;
	}

	/** Talks with the person and closes the dialog of one page; the line it showed. */
	private String heard(int id) {
		talk(id);
		Host.frames(1);
		// The first dialog line is read one frame after talking; the fields are read through
		// BattleTest.get.
		String line = ((String[]) BattleTest.get(game, "dialogLines"))[0];
		// Presses OK every 5 frames, at most 20 times, until no script runs.
		for (int i = 0; i < 20 && BattleTest.get(game, "script") != null; i++) {
			Host.frames(5);
			Host.press(OK);
		}
		return line;
	}

	/** Stands on tile x, y and presses OK. */
	private void use(int x, int y) {
		game.moveTo(x, y);
		Host.frames(1);
		Host.press(OK);
	}


	/** Back from the house: the exit below its door. */
	private void leaveHouse() {
		// Waits out the entering transition, uses the exit tile (7, 18), then gives the travel 20
		// frames.
		Host.frames(40);
		use(7, 18);
		Host.frames(20);
		assertEquals("/map/village.txt", Game.saveData.mapName);
	}

	@Test
	public void conditionsGuardTheirLines() {
		Host.frames(2);
		use(19, 12);
		int[] key = (int[]) Game.itemCounts.get(0);
		// Setting the key's count to 0 keeps the door at (20, 12) shut; setting it back to 1 opens
		// it into the house.
		key[1] = 0;
		use(20, 12);
		Host.frames(20);
		assertEquals("/map/village.txt", Game.saveData.mapName);
		key[1] = 1;
		use(20, 12);
		Host.frames(12);
		assertEquals("/map/house.txt", Game.saveData.mapName);
		assertFalse(Game.messageBox.isReady());
		leaveHouse();
	}

	@Test
	public void mapTravelGoesThroughTheDoorIntoTheHouseItsCellarAndBack() {
		Host.frames(2);
		// Talking to 404 and 441 sets their kinds to 21 and 22 and stores 0 for each in usedItems.
		talk(404);
		talk(441);
		assertEquals(21, Host.npc(404).kind);
		assertEquals(22, Host.npc(441).kind);
		assertEquals(0, ((int[]) Game.saveData.usedItems.get(Game.saveData.indexOfItem(404)))[1]);
		assertEquals(0, ((int[]) Game.saveData.usedItems.get(Game.saveData.indexOfItem(441)))[1]);
		Npc door = Host.npc(481);
		// The door is set to frame 1 before use, so the check that using it sets its group back to
		// 0 means something.
		door.frame = 1;
		door.animation.setup(1, 1, (byte) 0);
		use(20, 12);
		assertEquals(23, door.kind);
		assertEquals(0, door.animation.getGroup());
		int[] used = (int[]) Game.saveData.usedItems.get(Game.saveData.indexOfItem(481));
		assertEquals(1, used[1]);
		assertEquals("/map/house.txt", Game.saveData.mapName);
		assertEquals("village", game.previousMap);
		Host.frames(3);
		assertTrue(Game.transition.isRunning());
		// The label shown changes once the transition has run 10 more frames.
		assertEquals("\u6751\u5e84", Game.dialogText);
		assertEquals(7, Game.player.x / 16);
		Host.frames(10);
		assertEquals("\u5c4b\u5185", Game.dialogText);
		Host.frames(40);
		// Talking to 22 in the house leads to the cellar map, house2.
		talk(22);
		Host.frames(20);
		assertEquals("/map/house2.txt", Game.saveData.mapName);
		assertFalse(Game.saveData.isWalkable(7, 4));
		assertEquals(10 * 16 + 8, Host.npc(22).x);
		// (120, 72) on screen is the middle of tile (7, 4).
		assertEquals(0x3060C0, Host.pixel(7 * 16 + 8, 4 * 16 + 8));
		leaveHouse();
		assertEquals("house", game.previousMap);
		// Back in the village the player stands on tile (20, 12), the door tile.
		assertEquals(20, Game.player.x / 16);
		assertEquals(12, Game.player.y / 16);
	}

	@Test
	public void theVillagerOpensADialogWindowAndItsPagesTurnWithOk() {
		Host.frames(2);
		talk(401);
		assertEquals("\u6751\u5e84", Game.dialogText);
		// needsRedraw is set on opening and cleared two frames later.
		assertTrue(game.needsRedraw);
		Host.frames(2);
		assertFalse(game.needsRedraw);
		assertFalse(act.finished);
		Host.frames(5);
		assertTrue(act.isWaitingFor(1));
		// Colour at (20, 40) while the window is open; each OK turns a page until the last press
		// ends the dialog and the colour goes.
		assertEquals(0xE0D8A0, Host.pixel(20, 40));
		Host.press(OK);
		assertTrue(act.isWaitingFor(1));
		Host.press(OK);
		assertTrue(act.isWaitingFor(1));
		Host.frames(1);
		Host.press(OK);
		assertFalse(act.finished);
		assertEquals(0, game.phaseTarget);
		Host.frames(1);
		assertTrue(Host.pixel(20, 40) != 0xE0D8A0);
	}

	@Test
	public void theElderShowsAPictureOnceThenTriggersTheFordEventOnceWhichOthersHearOf() {
		Host.frames(2);
		// Person 21's line before the elder's event.
		assertEquals("\u6751\u5916\u6709\u5996\u602a\u51fa\u6ca1\uff0c\u5c0f\u5fc3\u3002", heard(21));
		talk(20);
		// First talk sets flag 1 and shows a picture; (120, 160) is the screen centre.
		assertTrue(Game.checkFlag(1));
		assertEquals(0x101020, Host.pixel(120, 160));
		Host.press(OK);
		assertFalse(Game.checkFlag(2));
		talk(20);
		// Second talk sets flag 2 and switch 0, pans the view to (48, 112) and makes tile (8, 16)
		// walkable; OK brings the view back to the top.
		assertTrue(Game.checkFlag(2));
		assertTrue(Game.flagValue);
		assertTrue(game.switchFlags[0]);
		Host.frames(40);
		assertEquals(48, Camera.viewX);
		assertEquals(112, Camera.viewY);
		assertTrue(Game.saveData.isWalkable(8, 16));
		Host.press(OK);
		Host.frames(1);
		assertEquals(0, Camera.viewY);
		// A third talk pans nothing, and person 21 then says another line.
		talk(20);
		Host.frames(20);
		assertEquals(0, Camera.viewY);
		assertEquals("\u6cb3\u4e0a\u7684\u6d45\u6ee9\u53ef\u4ee5\u8d70\u4e86\u3002", heard(21));
	}

	@Test
	public void theFerrymanWaitsForTheFordThenGoesToHisPathAndTheViewFollowsHimUntilTheDialogEnds() {
		Host.frames(2);
		Npc ferryman = Host.npc(23);
		// With switch 0 off he only answers and stays at y 303.
		game.switchFlags[0] = false;
		assertEquals("\u6c34\u8fd8\u592a\u6df1\uff0c\u6e21\u4e0d\u4e86\u6cb3\u3002", heard(23));
		assertEquals(303, ferryman.y);
		game.switchFlags[0] = true;
		// With it on the view follows him: he is sent to y 495 at speed 3, and the view is clamped
		// to the map's bottom, height * 16 - 320.
		talk(23);
		assertSame(ferryman, Game.focus);
		assertEquals(495, ferryman.y);
		assertEquals(3, ferryman.speed);
		Host.frames(30);
		assertTrue(ferryman.x >= 328 && ferryman.x <= 392);
		assertEquals(Game.saveData.height * 16 - 320, Camera.viewY);
		// OK ends the dialog; focus returns to the player and one frame later the view centres him
		// again.
		Host.press(OK);
		assertSame(Game.player, Game.focus);
		Host.frames(1);
		assertEquals(Game.player.y - 160, Camera.viewY);
	}

	@Test
	public void theShopSellsForGoldSavesAndCloses() throws Exception {
		Host.frames(2);
		int gold = Game.playerData.gold;
		Item bag = (Item) Game.items.get(1);
		int count = bag.count;
		// Talking to 402 opens the shop and pauses play; DOWN then OK buys item 2 for 30 gold.
		talk(402);
		assertEquals("\u6742\u8d27\u5e97", Game.labelText);
		assertTrue(game.shopOpen && Game.paused);
		assertEquals(gold, Game.playerData.gold);
		Host.press(DOWN);
		Host.press(OK);
		assertEquals(gold, Game.playerData.gold + 30);
		assertEquals(2, bag.id);
		assertEquals(count + 1, bag.count);
		// One frame later record 1 of "save0" holds gold as its fourth field, after a UTF string
		// and two ints.
		Host.frames(1);
		RecordStore store = RecordStore.openRecordStore("save0", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		in.readUTF();
		in.readInt();
		in.readInt();
		assertEquals(gold - 30, in.readInt());
		store.closeRecordStore();
		assertTrue(game.dialogPending);
		Host.press(OK);
		assertFalse(game.dialogPending);
		// LEFT moves to category 1, whose first item is 3; BACK then closes the shop.
		Host.press(LEFT);
		assertEquals(1, game.shopIndex);
		assertEquals(3, ((Item) game.shopItem.get(0)).id);
		Host.press(BACK);
		Host.frames(1);
		assertFalse(game.shopOpen || Game.paused);
	}
}
