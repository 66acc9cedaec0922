/*
 * Tests map play on the single Game that Host keeps per test JVM, driving it frame by frame:
 * walking and the view following the player, a roaming monster that starts a battle and later
 * blinks back, people roaming inside their boxes, and per-save-key values of objects 401 to 500.
 * Positions, save key and save records are static and seen by later tests, so the save-key test
 * restores the key and removes the record it adds.
 */
package dream;

import static dream.BattleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import unnamed.Camera;
import unnamed.Npc;
import unnamed.PlayerData;

public class MapTest {
	private final Game game = Host.game();


	/**
	 * Holds the key for the given frames, then plays one frame after the release so the game has
	 * seen it before the next step.
	 */
	private static void hold(int keyCode, int frames) {
		Host.game().keyPressed(keyCode);
		Host.frames(frames);
		Host.game().keyReleased(keyCode);
		Host.frames(1);
	}


	@Test
	public void thePlayerWalksOnWalkableTilesAndTheViewFollows() {
		Host.frames(20);
		game.moveTo(14, 10);
		hold(DOWN, 20);
		// 255 is tile row 10 starting at pixel 160, plus 15 pixels into that row, plus 80 pixels
		// walked while DOWN was held.
		assertEquals(10 * 16 + 15 + 80, Game.player.y);
		// The view keeps the player 160 pixels below its top edge, half the 320-pixel screen.
		assertEquals(Game.player.y - 160, Camera.viewY);
		// Both holds last long enough to reach the edge; the player stops on tile 1, next to the
		// non-walkable tile (0, 1).
		hold(LEFT, 200);
		assertEquals(1, Game.player.x / 16);
		hold(UP, 200);
		assertEquals(1, Game.player.y / 16);
		assertFalse(Game.saveData.isWalkable(0, 1));
		Npc person = Host.npc(20);
		// Screen point of the person: its map position minus the view origin, 4 pixels higher.
		assertNotEquals(0x5A9A3A, Host.pixel(person.x - Camera.viewX, person.y - Camera.viewY - 4));
	}

	@Test
	public void aRoamingMonsterStartsABattleThenHidesAndComesBackBlinking() {
		Host.frames(20);
		Npc monster = null;
		for (int i = 0; i < Game.npcs.size() && monster == null; i++) {
			monster = ((Npc) Game.npcs.get(i)).mapId == 0 ? (Npc) Game.npcs.get(i) : null;
		}
		int tileX = monster.x / 16;
		int tileY = monster.y / 16;
		Host.frames(40);
		assertTrue(monster.x / 16 != tileX || monster.y / 16 != tileY);
		// The x range may be overshot by up to 8 pixels while moving.
		assertTrue(monster.x >= monster.minX && monster.x <= monster.maxX + 8);
		// One tile to the right of the monster, so walking left for 4 frames runs into it.
		Game.player.x = monster.x + 16;
		Game.player.y = monster.y;
		hold(LEFT, 4);
		assertEquals(4, game.state);
		assertTrue(monster.hidden);
		// Leaving with 10 puts the game back in state 10, the state of play on the map.
		game.battle.exitBattle(10);
		Host.frames(1);
		assertEquals(10, game.state);
		game.moveTo(14, 10);
		Host.frames(250);
		assertTrue(monster.hidden && !monster.blinking);
		Host.frames(2);
		assertTrue(monster.blinking);
		// Records whether the monster was visible on any frame of its blink, which must end within
		// 30 frames.
		boolean blinked = false;
		for (int i = 0; i < 30 && monster.blinking; i++) {
			Host.frames(1);
			blinked |= !monster.hidden;
		}
		assertTrue(blinked);
		assertFalse(monster.blinking || monster.hidden);
		assertTrue(monster.x >= monster.minX && monster.x <= monster.maxX && monster.y >= monster.minY && monster.y <= monster.maxY);
	}

	@Test
	public void peopleRoamTheirBoxFacingTheirWayAndThingsOfKind20NeitherMoveNorShow() {
		Npc walker = Host.npc(20);
		boolean walked = false;
		for (int i = 0; i < 200; i++) {
			Host.frames(1);
			assertTrue(walker.x >= walker.minX && walker.x <= walker.maxX && walker.y >= walker.minY && walker.y <= walker.maxY);
			// Records a frame where the walker is in state 1 showing its base frame plus 4.
			walked |= walker.state == 1 && walker.frame == walker.baseFrame + 4;
		}
		assertTrue(walked);
		Npc thing = Host.npc(403);
		assertEquals(20, thing.kind);
		assertNull(thing.animation);
		// 104 is the middle of tile column 6.
		assertEquals(6 * 16 + 8, thing.x);
	}

	@Test
	public void objects401To500KeepTheirPosePerSaveKey() {
		Host.frames(1);
		// Record count before a new save key adds one.
		int records = Game.saveData.players.size();
		PlayerData data = (PlayerData) Game.saveData.players.get(0);
		assertEquals(Camera.saveKey, data.key);
		assertEquals(0, data.getValue(401));
		assertEquals(-1, data.getValue(490));
		Npc villager = Host.npc(401);
		// setState(1) sets the frame back to 0; reloadSprite then takes the group from frame 2.
		villager.setState(1);
		assertEquals(0, villager.frame);
		villager.frame = 2;
		villager.reloadSprite();
		assertEquals(2, villager.animation.getGroup());
		String key = Camera.saveKey;
		// Entering the map under another key creates a new record holding 0 for 401; the key is
		// restored and the record removed.
		Camera.saveKey = "other";
		game.act.enterMap("village");
		Host.frames(1);
		Camera.saveKey = key;
		assertEquals(records + 1, Game.saveData.players.size());
		PlayerData other = (PlayerData) Game.saveData.players.get(records);
		assertEquals("other", other.key);
		assertEquals(0, other.getValue(401));
		Game.saveData.players.remove(other);
	}
}
