/*
 * Checks the battle's arithmetic on battles started with BattleTest's static helpers. Hit damage
 * is read by calling the scene's private computeHitDamage through reflection, and critical and
 * dodge rates are counted over many seeded hits. It also covers how status slots fill, replace and
 * clear, and the gold and experience handed out after a win.
 */
package dream;

import static dream.BattleTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.*;

/** The rules the battle's jobs rest on: damage, criticals and dodges, statuses, rewards. */
public class BattleRulesTest {
	/**
	 * Runs the current battle scene's private computeHitDamage by reflection; the boxed result is
	 * unboxed as an Integer.
	 */
	static int hit(Unit attacker, Unit defender) throws Exception {
		return (Integer) call(b(), "computeHitDamage", attacker, defender);
	}

	@Test
	public void damageIsAttackLessDefenceOrMagicByElementAndHitRateHalvedByGuard() throws Exception {
		battle(new int[]{1}, 5);
		Unit swordsman = hero(0), dummy = foe(0);
		swordsman.data.critRate = 0;
		swordsman.actionType = 1;
		swordsman.maxHits = 1;
		// With criticals off and one hit, a plain attack deals the swordsman's attack less the
		// dummy's defence: 25.
		assertEquals(30 - 5, hit(swordsman, dummy));
		dummy.guarding = true;
		// A guarding target takes half of that, 12.
		assertEquals(12, hit(swordsman, dummy));
		dummy.guarding = false;
		swordsman.actionType = 2;
		swordsman.skillId = 2;
		// magic 20 at element 1 (100 %) plus half the attack, 120 % at skill level 1, less half the
		// defence: 40; hit rate 150 %
		assertEquals(60, hit(swordsman, dummy));
		swordsman.skillId = 5;
		// element 2 doubles the magic: (40 + 15) * 120 % - 2 = 64; hit rate 40 %
		assertEquals(25, hit(swordsman, dummy));
		assertEquals(1, BattleScene.percentOf(1, 50));
	}

	@Test
	public void criticalsDoubleAndDodgesMissUpToTheirCaps() throws Exception {
		battle(new int[]{1}, 2);
		Unit swordsman = hero(0), bat = foe(0);
		swordsman.data.critRate = 100;
		bat.data.dodgeRate = 100;
		swordsman.actionType = 1;
		swordsman.maxHits = 1;
		int crits = 0, dodges = 0;
		for (int i = 0; i < 1000; i++) {
			// A dodge comes back as -999, and a critical doubles the plain 30 - 6 damage.
			int damage = hit(swordsman, bat);
			dodges += damage == -999 ? 1 : 0;
			crits += damage == 2 * (30 - 6) ? 1 : 0;
		}
		// Over 1000 seeded hits with both rates at 100, the counts must fall inside these bands,
		// so neither rate reaches 100 %.
		assertTrue(dodges > 120 && dodges < 200);
		assertTrue(crits > 300 && crits < 420);
		// With dodgeLevel 0, no hit may be dodged, even at dodgeRate 100.
		bat.data.dodgeLevel = 0;
		for (int i = 0; i < 200; i++) {
			assertNotEquals(-999, hit(swordsman, bat));
		}
	}

	@Test
	public void statusesHoldAValueATurnOpposedOnesReplaceEachOtherAndClearing() throws Exception {
		battle(new int[]{1}, 5);
		Unit u = hero(0);
		// setStatus(unit, kind, turns, value) fills the slot with one value per turn; kind 5
		// raises the base 30 attack by 10.
		BattleScene.setStatus(u, 5, 3, 10);
		assertArrayEquals(new int[]{10, 10, 10}, u.statusQueue[5]);
		assertEquals(40, u.getAttack());
		// The opposing kind 4 empties slot 5 and lowers the attack by its own 6, to 24.
		BattleScene.setStatus(u, 4, 2, 6);
		assertNull(u.statusQueue[5]);
		assertEquals(24, u.getAttack());
		BattleScene.setStatus(u, 7, 1, 4);
		BattleScene.setStatus(u, 1, 2, 0);
		// Clearing with code 12 drops the poison just set but keeps slot 7; setting kind 11 then
		// empties every slot.
		call(b(), "clearStatus", u, 12, false);
		assertNull(u.statusQueue[1]);
		assertNotNull(u.statusQueue[7]);
		BattleScene.setStatus(u, 11, 1, 1);
		for (int[] slot : u.statusQueue) {
			assertNull(slot);
		}
	}

	@Test
	public void goldIsCutForAPartyAboveTheFoesAndExpIsSharedByHeadAndLevelGap() {
		// one case a branch: 1, 6 and 11 levels above the foe give the full gold, a tenth, none
		int[] levels = {3, 8, 13}, gold = {30, 3, 0};
		for (int i = 0; i < 3; i++) {
			// Each pass rebuilds the party, which also reseeds the random numbers, so the three
			// gold checks are independent.
			party(1);
			((Group) Game.party.get(0)).level = levels[i];
			g.startBattle(new int[]{1}, false);
			assertEquals(gold[i], b().goldEarned);
		}
		party(1, 2, 3);
		for (int i = 0; i < 3; i++) {
			((Group) Game.party.get(i)).level = levels[i];
		}
		g.startBattle(new int[]{1}, false);
		foe(0).data.hp = 1;
		foe(0).data.dodgeLevel = 0;
		command(0, 0);
		act(0);
		// The single hit must fell the one-HP foe within 60 frames.
		assertTrue(until("\u5012\u4e0b\u4e86", 60));
		// The foe's 20 experience split over three heroes gives 6 to the hero one level above it;
		// the hero six levels above gets half of that, and the one eleven above gets only 1.
		int[] share = {20 / 3, 20 / 3 / 2, 1};
		for (int i = 0; i < 3; i++) {
			assertEquals(share[i], ((Enemy) hero(i)).expGained);
		}
	}
}
