/*
 * Drives the shared running game frame by frame and key by key to test the battle scene, and
 * supplies the helpers that the other Battle tests import statically. get and call reach private
 * fields and methods by reflection. party and battle build a fresh party, reseed the random
 * numbers and start a fight. frames and keys advance the host and run the onFrame hook after each
 * step. heroTurn, command, pick and act take one hero from choosing an action to the end of its
 * turn. Since the game is shared, each test starts from whatever the previous test left, apart
 * from what party resets.
 */
package dream;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import unnamed.*;

/** The battle's jobs, played with keys through the running game; helpers for the other Battle tests. */
public class BattleTest {
	/**
	 * Key codes sent to the game for the four directions, confirm and cancel.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
	/**
	 * Fetched once and shared by every test that imports these helpers.
	 */
	static Game g = Host.game();

	static Object get(Object o, String name) {
		try {
			// Starts at the object's class, or at the class itself when one is passed for a static
			// field, and climbs superclasses until a field with that name turns up; a static field
			// is read with a null receiver.
			for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o instanceof Class ? null : o);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		// Only methods declared on the object's own class are searched, and they are matched by
		// name and argument count alone, so among overloads of the same count the first one listed
		// is run.
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static BattleScene b() {
		return g.battle;
	}

	/**
	 * Reads a named list field of the current battle scene, such as heroList, enemyList or
	 * bulletList.
	 */
	static ObjectList list(String name) {
		return (ObjectList) get(b(), name);
	}

	static Unit hero(int i) {
		return (Unit) list("heroList").get(i);
	}

	static Unit foe(int i) {
		return (Unit) list("enemyList").get(i);
	}

	static int menu() {
		return (Integer) get(b(), "menuMode");
	}

	/** A party of fresh copies of the heroes (ids of /data/hero.txt); the random numbers seeded. */
	static void party(int... heroes) {
		// Drops any per-frame hook an earlier test left; the method ends by reseeding Draw's
		// RANDOM to 7, so every battle started after it rolls the same numbers from run to run.
		onFrame = NOTHING;
		ObjectList table = (ObjectList) get(Game.class, "heroTable");
		Game.party.clear();
		for (int id : heroes) {
			// Hero id n is row n - 1 of the table; each party member is taken through copy() and
			// tied to the shared player data.
			Group h = ((Group) table.get(id - 1)).copy();
			h.player = Game.playerData;
			Game.party.add(h);
		}
		((Random) get(Draw.class, "RANDOM")).setSeed(7);
	}

	static void battle(int[] heroes, int... foes) {
		party(heroes);
		g.startBattle(foes, false);
	}

	static String labels() {
		StringBuilder s = new StringBuilder();
		// Joins the texts of the shown and the queued message bullets, each followed by '|', so
		// tests can search for a label with contains; a list that is null is skipped.
		for (String name : new String[]{"messageList", "messageQueue"}) {
			ObjectList l = list(name);
			for (int i = 0; l != null && i < l.size(); i++) {
				s.append(((Bullet) l.get(i)).text).append('|');
			}
		}
		return s.toString();
	}

	/** Plays until the label shows; false if it did not within the frames. */
	static boolean until(String label, int frames) {
		for (int i = 0; i < frames && !labels().contains(label); i++) {
			frames(1);
		}
		return labels().contains(label);
	}

	/** Plays until a hero can be chosen: the hero turn, no foe hit or falling. */
	static void heroTurn() {
		// Each pass checks one frame, for up to 2000 frames.
		for (int i = 0; i < 2000; i++) {
			Unit h = hero(list("heroList").selectedIndex);
			// A hero can act only in battle state 1 with menu 5 open on the player's turn, when
			// the selected hero is in phase 0, has not acted this turn and is not down (action 8).
			boolean busy = b().battleState != 1 || menu() != 5 || !(Boolean) get(b(), "playerTurn") || h.phase != 0
					|| h.turnDone || h.action == 8;
			// A foe reacting to a hit, falling or still owed damage also keeps the heroes waiting.
			for (int k = 0; busy == false && k < list("enemyList").size(); k++) {
				busy = foe(k).action == 6 || foe(k).action == 8 || ((Fighter) foe(k)).pendingDamage != 0;
			}
			if (!busy) {
				return;
			}
			frames(1);
		}
		// Reaching this point means 2000 frames passed with no moment where a hero could act.
		fail("no hero turn");
	}

	static final Runnable NOTHING = new Runnable() {
		public void run() {
		}
	};

	/** Runs after every frame a test plays. */
	static Runnable onFrame = NOTHING;

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each step advances the host one frame and then runs the hook, which may assert on
			// the state of that frame.
			Host.frames(1);
			onFrame.run();
		}
	}

	static void keys(int... codes) {
		for (int code : codes) {
			// Each key gets the hook run and three frames, so the game reacts before the next key
			// arrives.
			Host.press(code);
			onFrame.run();
			frames(3);
		}
	}

	/** Chooses hero i and its command (0 attack, else the key that moves to it). */
	static void command(int i, int key) {
		heroTurn();
		// Presses DOWN until hero i is selected; failing after three presses means that hero never
		// came round in the selection.
		for (int n = 0; list("heroList").selectedIndex != i; n++) {
			assertTrue("hero " + i + " cannot act", n < 3);
			keys(DOWN);
		}
		// The first OK opens the command cross, the optional key moves to a command other than
		// attack, and the last OK confirms it.
		keys(OK);
		if (key != 0) {
			keys(key);
		}
		keys(OK);
	}

	/** Chooses row of the skill (UP) or item (LEFT) list of hero i. */
	static void pick(int i, int key, int row) {
		command(i, key);
		// Waits 20 frames for the list to open before moving down to the row.
		frames(20);
		for (int r = 0; r < row; r++) {
			keys(DOWN);
		}
		keys(OK);
	}

	static StringBuilder seen = new StringBuilder();

	/** Confirms the target and plays hero i's action to the end of its turn (labels kept in seen). */
	static void act(int i) {
		// The OK confirms the target; the loop returns as soon as the hero leaves phase 2 and
		// fails after 296 frames.
		keys(OK);
		for (int n = 4; n < 300; n++) {
			if (hero(i).phase != 2) {
				return;
			}
			frames(1);
			// Labels are collected every frame, so later asserts can find messages that have
			// already left the screen.
			seen.append(labels());
		}
		throw new AssertionError("turn did not end: skill " + hero(i).skillId);
	}

	@Test
	public void theSlotTablesPlaceTheUnitsAndTheHeroTurnOpens() {
		battle(new int[]{1, 2, 3}, 1, 2, 3, 5);
		frames(1);
		// One frame in, the entry transition is still running; it must be over once the turn label
		// shows, within 40 frames.
		assertTrue(g.transitioning);
		int[][] heroes = {{195, 166}, {210, 202}, {195, 247}};
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(heroes[i], new int[]{hero(i).posX, hero(i).posY});
		}
		// The foes use one of two slot layouts, and the first foe's x tells which one this battle
		// got.
		int row = foe(0).posX == 60 ? 0 : 1;
		int[][][] foes = {{{60, 166}, {32, 189}, {60, 209}, {35, 247}}, {{32, 166}, {64, 185}, {54, 213}, {35, 247}}};
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(foes[row][i], new int[]{foe(i).posX, foe(i).posY});
		}
		assertTrue(until("\u6211\u65b9\u884c\u52a8", 40));
		assertFalse(g.transitioning);
		// One hero against one foe uses different slots from the larger battle.
		battle(new int[]{2}, 1);
		assertArrayEquals(new int[]{195, 199, 53, 199}, new int[]{hero(0).posX, hero(0).posY, foe(0).posX, foe(0).posY});
	}

	@Test
	public void upAndDownChooseTheHeroOkOpensTheCrossCancelGoesBack() {
		battle(new int[]{1, 2, 3}, 5);
		heroTurn();
		// DOWN from hero 0 goes to 1 and 2, then wraps to 0; UP from 0 wraps to 2.
		int[] expected = {1, 2, 0, 2};
		int[] key = {DOWN, DOWN, DOWN, UP};
		for (int i = 0; i < 4; i++) {
			keys(key[i]);
			assertEquals(expected[i], list("heroList").selectedIndex);
		}
		keys(OK);
		// OK opens menu 0 with its label, and BACK returns to menu 5, the hero list.
		assertEquals(0, menu());
		assertTrue(labels().contains("\u53d1\u8d77\u666e\u901a\u653b\u51fb"));
		keys(BACK);
		assertEquals(5, menu());
	}

	@Test
	public void anAttackRunsToTheChosenFoeHitsAndAFoeAtZeroFalls() {
		battle(new int[]{1, 3}, 1, 5);
		// Fixed HP, no dodge and no criticals make the hit exact: 22 damage leaves 18 of 40.
		foe(0).data.hp = 40;
		foe(0).data.dodgeLevel = 0;
		((Group) Game.party.get(0)).critRate = 0;
		((Group) Game.party.get(1)).critRate = 0;
		command(0, 0);
		assertEquals(1, menu());
		assertTrue(foe(0).targeted);
		// DOWN moves the target mark to the second foe; UP then brings it back before OK.
		keys(DOWN);
		assertTrue(foe(1).targeted && !foe(0).targeted);
		keys(UP, OK);
		// Over 60 frames, records how far left the hero ran, whether a pixel above the foe's
		// HP-bar anchor shows the bar colour, and the number on the last damage bullet (kind -14).
		int nearest = 240, shown = 0;
		boolean bar = false;
		for (int n = 0; n < 60; n++) {
			frames(1);
			nearest = Math.min(nearest, hero(0).posX);
			bar |= Host.pixel(foe(0).hpBarX - 14, foe(0).hpBarY - 42) == 0x9DFF06;
			for (int k = 0; k < list("bulletList").size(); k++) {
				Bullet e = (Bullet) list("bulletList").get(k);
				shown = e.kind == -14 ? e.number : shown;
			}
		}
		// The attacker must stop 26 pixels to the right of the foe's formation spot.
		assertEquals(foe(0).homeX + 26, nearest);
		assertEquals(18, foe(0).data.hp);
		assertEquals(22, shown);
		assertTrue(bar);
		command(1, 0);
		act(1);
		// The second hero finishes the foe; 20 frames after it falls, it is gone from enemyList
		// and the other foe is first.
		assertTrue(until("\u5012\u4e0b\u4e86", 60));
		Unit fallen = foe(0);
		frames(20);
		assertEquals(0, fallen.data.hp);
		assertEquals(1, list("enemyList").size());
		assertNotSame(fallen, foe(0));
	}

	@Test
	public void skillsCostMpAndGoldAreRefusedWithoutMpOrSealedAndEveryHandlerActsOnTheChosenTargets() {
		// foe 2, the bat, flies: skill 8 aims its hit barRaise higher and must still meet its body
		battle(new int[]{1, 2, 3}, 5, 2);
		// Huge HP keeps both foes alive through every skill, and large HP and MP let each hero
		// cast anything.
		foe(0).data.hp = foe(1).data.hp = 99999;
		foe(1).data.dodgeLevel = 0;
		for (int i = 0; i < 3; i++) {
			Group h = (Group) Game.party.get(i);
			h.hp = h.maxHp = 9999;
			h.mp = h.maxMp = 999;
		}
		Group swordsman = (Group) Game.party.get(0);
		// At 0 MP, the fourth skill is refused with a label and the skill list, menu 6, stays
		// open.
		swordsman.mp = 0;
		pick(0, UP, 3);
		assertTrue(labels().contains("\u7075\u529b\u4e0d\u8db3"));
		assertEquals(6, menu());
		swordsman.mp = 999;
		keys(BACK, BACK);
		// Seal (status 2) blocks the skill command with a message box and leaves the cross, menu
		// 0, open.
		BattleScene.setStatus(hero(0), 2, 1, 0);
		command(0, UP);
		assertEquals("\u6280\u80fd\u88ab\u5c01\u5370\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528", get(Game.messageBox, "text"));
		assertEquals(0, menu());
		// Kind 11 empties every status slot, which lifts the seal.
		BattleScene.setStatus(hero(0), 11, 1, 1);
		frames(12);
		keys(BACK);
		// hero, row, target menu (1 foes, 2 heroes), label of a menu for all; a single target is moved on
		String all = "\u5bf9\u5168\u4f53\u653b\u51fb", allies = "\u4f5c\u7528\u5168\u4f53";
		Object[][] plan = {{0, 0, 1, "\u6728\u6869"}, {1, 0, 2, ""}, {2, 0, 1, all}, {0, 1, 1, ""}, {1, 1, 2, allies},
				{2, 1, 1, all}, {0, 2, 1, all}, {1, 2, 2, allies}, {2, 2, 1, all}, {0, 3, 1, all}, {1, 3, 1, all},
				{2, 3, 1, ""}, {0, 4, 1, ""}};
		// 25 gold is set here, and the gold check after the plan expects all of it spent.
		Game.playerData.gold = 25;
		for (Object[] step : plan) {
			int i = (Integer) step[0];
			Group h = (Group) Game.party.get(i);
			// The skill id is element 0 of the hero's skill entry at that row.
			int id = ((int[]) h.skills.get((Integer) step[1]))[0];
			pick(i, UP, (Integer) step[1]);
			assertEquals(step[2], menu());
			assertTrue(labels().contains((String) step[3]));
			boolean one = !all.equals(step[3]) && !allies.equals(step[3]);
			if (one) {
				keys(DOWN);
			}
			// Menu 1 aims at the two foes, any other menu at the three heroes; heroes get 5000 HP
			// so that both healing and harm show as a change.
			Unit[] side = menu() == 1 ? new Unit[]{foe(0), foe(1)} : new Unit[]{hero(0), hero(1), hero(2)};
			int[] before = new int[side.length];
			int chosen = 0;
			for (int k = 0; k < side.length; k++) {
				side[k].data.hp = menu() == 2 ? 5000 : side[k].data.hp;
				side[k].statusQueue = new int[11][];
				before[k] = side[k].data.hp;
				chosen += side[k].targeted ? 1 : 0;
			}
			// Exactly one unit is marked for a single target, or every unit on that side for an
			// all-target skill.
			assertEquals(one ? 1 : side.length, chosen);
			act(i);
			// MP must drop by exactly the table's level-1 cost of the skill.
			assertEquals("skill " + id, 999 - Game.skillData.cost(id, 1), h.mp);
			frames(20);
			for (int k = 0; k < side.length; k++) {
				// A unit counts as touched when its HP changed or any status slot was filled; only
				// the marked units may be touched, and each of them must be.
				boolean touched = side[k].data.hp != before[k] || !Arrays.deepEquals(side[k].statusQueue, new int[11][]);
				assertEquals("skill " + id + " on " + k, side[k].targeted, touched);
			}
			h.mp = 999;
		}
		assertEquals(0, Game.playerData.gold);
		// Over the whole plan, each status label must have appeared after one of the two foes'
		// names in the labels act gathered.
		for (String status : new String[]{"\u4e2d\u6bd2", "\u88ab\u9ebb\u75f9", "\u88ab\u5c01\u5370", "\u7761\u7720\u4e86"}) {
			assertTrue(status, seen.toString().contains("\u6728\u6869 " + status) || seen.toString().contains("\u5927\u8759\u8760 " + status));
		}
		// skill 18 marks three of four foes; its round ends once those three are done
		battle(new int[]{3}, 5, 5, 5, 5);
		pick(0, UP, 2);
		act(0);
		frames(20);
		// Foe 2, the last one marked, has lost HP, while foe 3 keeps its 80.
		assertTrue(foe(2).data.hp < 80 && foe(3).data.hp == 80);
	}


	/**
	 * How many of the item the bag holds, or 0 when there are none.
	 */
	static int count(int id) {
		for (int i = 0; i < Game.items.size(); i++) {
			if (((Item) Game.items.get(i)).id == id) {
				return ((Item) Game.items.get(i)).count;
			}
		}
		return 0;
	}

	@Test
	public void itemsOfTheBagHealRestoreBuffAndReviveAndAreUsedUp() {
		battle(new int[]{1, 2, 3}, 5);
		Group swordsman = (Group) Game.party.get(0), mage = (Group) Game.party.get(1), warrior = (Group) Game.party.get(2);
		swordsman.hp = mage.hp = 10;
		mage.mp = 0;
		warrior.hp = 0;
		// With an empty bag, the item command shows a label within 20 frames.
		Game.items.clear();
		command(0, LEFT);
		assertTrue(until("\u65e0\u53ef\u7528\u9053\u5177", 20));
		keys(BACK, BACK);
		for (int id : new int[]{1, 2, 3, 4, 16, 20}) {
			Game.addItem(id, 1);
		}
		pick(0, LEFT, 0);
		ObjectList bag = list("itemList");
		// Six items were added, but the battle's list holds only five, with item 16 last.
		assertEquals(5, bag.size());
		assertEquals(16, ((Item) bag.get(4)).id);
		act(0);
		// The first item raises the swordsman from 10 to 46 and leaves the mage at 10.
		assertEquals(46, swordsman.hp);
		assertEquals(10, mage.hp);
		pick(1, LEFT, 1);
		keys(DOWN);
		act(1);
		// The fallen warrior comes back from 0 to 23.
		assertEquals(23, warrior.hp);
		pick(0, LEFT, 0);
		keys(DOWN);
		act(0);
		// The mage's MP goes from 0 to 18.
		assertEquals(18, mage.mp);
		pick(1, LEFT, 0);
		keys(UP);
		act(1);
		// The buff item adds 6 to the swordsman's attack modifier.
		assertEquals(6, hero(0).attackModifier);
		pick(2, LEFT, 0);
		// The last item opens the foe menu and puts statuses 4 and 6 on the foe; afterwards a
		// single bag entry remains.
		assertEquals(1, menu());
		act(2);
		assertNotNull(foe(0).statusQueue[4]);
		assertNotNull(foe(0).statusQueue[6]);
		assertEquals(1, Game.items.size());
	}

	@Test
	public void aGuardingHeroTakesHalfDamage() {
		battle(new int[]{2}, 2);
		Group mage = (Group) Game.party.get(0);
		mage.dodgeLevel = 0;
		command(0, RIGHT);
		assertTrue(hero(0).guarding);
		heroTurn();
		// Guarding halves the hit of 18 attack against 10 defence: 90 - 4 = 86.
		assertEquals(90 - (18 - 10) / 2, mage.hp);
	}

	@Test
	public void inTheFoesTurnEachLivingFoeAttacksOrUsesASkillOnLivingHeroes() {
		battle(new int[]{1, 2, 3}, 1, 2, 4);
		((Group) Game.party.get(0)).hp = 0;
		for (int i = 1; i < 3; i++) {
			((Group) Game.party.get(i)).hp = 9999;
		}
		StringBuilder acts = new StringBuilder();
		int[] turns = {0};
		onFrame = new Runnable() {
			public void run() {
				// Counts a foe turn at the second frame of battle state 6, logs each foe's action
				// type on its first executing tick, and asserts the downed hero is never marked.
				if (b().battleState == 6 && b().frameCounter == 2) {
					assertTrue(labels().contains("\u654c\u4eba\u884c\u52a8"));
					turns[0]++;
				}
				for (int k = 0; k < 3; k++) {
					acts.append(foe(k).phase == 2 && foe(k).tick == 1 ? k + ":" + foe(k).actionType + " " : "");
				}
				assertFalse(hero(0).targeted);
			}
		};
		// Every hero turn is spent guarding (OK, RIGHT, OK) until three foe turns have passed.
		while (turns[0] < 3) {
			heroTurn();
			keys(OK, RIGHT, OK);
		}
		heroTurn();
		assertEquals(0, ((Group) Game.party.get(0)).hp);
		// Three foes over three turns give nine log entries; foe 1 only ever attacks (type 1),
		// while foe 2 uses something else at least once.
		assertEquals(9, acts.toString().split(" ").length);
		assertFalse(acts.toString().replace("1:1", "").contains("1:"));
		assertTrue(acts.toString().replace("2:1", "").contains("2:"));
	}

	@Test
	public void statusesTakeTheirEffectEachTurnUntilTheirTurnsRunOut() {
		battle(new int[]{1, 2}, 1);
		Group swordsman = (Group) Game.party.get(0);
		swordsman.hp = 50;
		// Slot 9 with value 7 adds 7 HP a turn, slot 4 with 5 lowers attack by 5, the second hero
		// sleeps for 20 turns, and the foe gets 3 turns of poison and 1 of paralysis.
		BattleScene.setStatus(hero(0), 9, 2, 7);
		BattleScene.setStatus(hero(0), 4, 2, 5);
		BattleScene.setStatus(hero(1), 0, 20, 0);
		BattleScene.setStatus(foe(0), 1, 3, 0);
		BattleScene.setStatus(foe(0), 3, 1, 0);
		boolean[] acted = {false};
		onFrame = new Runnable() {
			public void run() {
				acted[0] |= foe(0).phase == 2;
			}
		};
		heroTurn();
		// After the first round of ticks: 50 + 7 = 57 HP, attack -5, and the sleeping hero has
		// lost its turn with 19 turns left.
		assertEquals(57, swordsman.hp);
		assertEquals(-5, hero(0).attackModifier);
		assertTrue(hero(1).turnDone);
		assertEquals(19, hero(1).statusQueue[0].length);
		keys(OK, RIGHT, OK);
		heroTurn();
		// Paralysis kept the foe from acting; its slot is empty after one turn, and poison has 2
		// turns left.
		assertFalse(acted[0]);
		assertEquals(57, foe(0).data.hp);
		assertNull(foe(0).statusQueue[3]);
		assertEquals(2, foe(0).statusQueue[1].length);
		// Another 7 brings the swordsman to 64, and both of his two-turn statuses have run out.
		assertEquals(64, swordsman.hp);
		assertEquals(0, hero(0).attackModifier);
		assertNull(hero(0).statusQueue[4]);
		assertNull(hero(0).statusQueue[9]);
	}

	@Test
	public void victoryGivesExpLevelsGoldAndDropsThenTheMap() {
		battle(new int[]{1, 2, 3}, 4);
		foe(0).data.hp = 1;
		foe(0).data.dodgeLevel = 0;
		((Group) Game.party.get(0)).experience = 59;
		int gold = Game.playerData.gold;
		// Every id but 177 is expected to gain one from the drops.
		int[] ids = {1, 2, 3, 4, 16, 177};
		int[] before = new int[6];
		for (int i = 0; i < 6; i++) {
			before[i] = count(ids[i]);
		}
		int[] lastPage = {0};
		onFrame = new Runnable() {
			// Counts the frames that show this label, which must stay up for more than 10 frames.
			public void run() {
				lastPage[0] += labels().contains("\u5f31\u5316\u7c89") ? 1 : 0;
			}
		};
		command(0, 0);
		act(0);
		// The experience, level-up and gold labels must come in this order, each within its frame
		// limit.
		assertTrue(until("\u5251\u58eb \u7ecf\u9a8c + 50", 60));
		assertTrue(until("\u5251\u58eb \u5347\u5230 4 \u7ea7", 30));
		assertTrue(until("\u83b7\u5f97\u91d1\u94b1", 30));
		assertTrue(labels().contains("200"));
		for (int n = 0; n < 100 && g.state == 4; n++) {
			frames(1);
		}
		// After the victory the game leaves battle state 4 for state 10, the map.
		assertEquals(10, g.state);
		assertTrue(lastPage[0] > 10);
		assertEquals(gold + 200, Game.playerData.gold);
		for (int i = 0; i < 6; i++) {
			assertEquals(before[i] + (i < 5 ? 1 : 0), count(ids[i]));
		}
	}

	@Test
	public void whenEveryHeroIsDownTheScreenFadesToGameOver() {
		battle(new int[]{2}, 1);
		Group mage = (Group) Game.party.get(0);
		mage.hp = 1;
		mage.dodgeLevel = 0;
		command(0, RIGHT);
		boolean faded = false;
		for (int n = 0; n < 200 && g.state == 4; n++) {
			frames(1);
			// Battle state 4 with fading set is the fade, and state 36 follows once it ends.
			faded |= b().battleState == 4 && (Boolean) get(b(), "fading");
		}
		assertTrue(faded);
		assertEquals(36, g.state);
	}

	@Test
	public void theStoreOnTheCrossAnswersUnpaidAndGrantsNothing() {
		battle(new int[]{1}, 5);
		int gold = Game.playerData.gold, items = Game.items.size();
		heroTurn();
		// DOWN on the cross shows the store label; OK pauses the game, and the battle's frame
		// counter does not move over 10 frames.
		keys(OK, DOWN);
		assertTrue(labels().contains("\u6e38\u620f\u5546\u57ce"));
		keys(OK);
		assertTrue(Game.paused);
		long frame = b().frameCounter;
		frames(10);
		assertEquals(frame, b().frameCounter);
		// A second OK unpauses the game onto menu 0, with gold and the bag unchanged.
		keys(OK);
		assertFalse(Game.paused);
		assertEquals(0, menu());
		assertEquals(gold, Game.playerData.gold);
		assertEquals(items, Game.items.size());
	}
}
