package unnamed;

import dream.Game;

/**
 * A foe's record. A row of /data/enemy.txt holds the Group fields, then
 * "gold exp flying drops": drops as itemId:count:chance, comma separated, "-" for none.
 */
public final class EnemyData extends Group {
	/** A flying foe: its HP bar is lifted. */
	public boolean raisedBar;
	private int gold;
	private int expReward;
	/** int[] {itemId, count, chance in percent}. */
	private int[][] drops;

	public static EnemyData parseEnemy(String line) {
		EnemyData data = new EnemyData();
		String[] f = Game.split(line, ' ');
		int next = data.read(f);
		data.gold = Integer.parseInt(f[next]);
		data.expReward = Integer.parseInt(f[next + 1]);
		data.raisedBar = f[next + 2].equals("1");
		data.drops = new int[0][];
		if (!f[next + 3].equals("-")) {
			String[] entries = Game.split(f[next + 3], ',');
			data.drops = new int[entries.length][];
			for (int i = 0; i < entries.length; i++) {
				data.drops[i] = Game.ints(entries[i].replace(':', ','));
			}
		}
		return data;
	}

	public Group copy() {
		EnemyData data = new EnemyData();
		copyInto(data);
		data.raisedBar = raisedBar;
		data.gold = gold;
		data.expReward = expReward;
		data.drops = drops;
		return data;
	}

	public int getGold() {
		return gold;
	}

	public int getExpReward() {
		return expReward;
	}

	/**
	 * Rolls each drop by its chance. levelDiff is the party's lowest level less the foes' average:
	 * each level above 0 takes 5 points off every chance.
	 */
	public ObjectList getDrops(int levelDiff) {
		ObjectList list = new ObjectList();
		for (int i = 0; i < drops.length; i++) {
			int chance = drops[i][2] - (levelDiff > 0 ? levelDiff * 5 : 0);
			if (Draw.random(1, 100) <= chance) {
				list.add(new int[]{drops[i][0], drops[i][1]});
			}
		}
		return list;
	}
}
