package unnamed;

import dream.Game;

/**
 * The skill table or the item table, one row per id. A row of /data/skill.txt or /data/item.txt reads
 * "id type targetType targetCount element maxHits cost costStep status turns chance statusValue price name effects":
 * numbers in the flat data array, columns per row; effects are rows of comma separated numbers
 * {effectId, mode, amount, count, percent...} split by ';', "-" for none.
 * Types: 5 works on the user's own side, 8 revives. Elements: 0 half, 1 full, 2 double damage.
 * Status kinds: 0 sleep, 1 poison, 2 seal, 3 paralysis, 4..7 attack and defence down and up, 11 none.
 */
public final class SkillTable {
	public short[] data;
	public int columns = 13;
	/** Column of the type code. */
	public int typeColumn = 1;
	public int elementColumn = 4;
	public static final int PRICE = 12;
	private String[] names;
	private ObjectList[] effects;

	public SkillTable(String path) {
		String[] lines = Game.readLines(path);
		data = new short[lines.length * columns];
		names = new String[lines.length];
		effects = new ObjectList[lines.length];
		for (int row = 0; row < lines.length; row++) {
			String[] f = Game.split(lines[row], ' ');
			for (int c = 0; c < columns; c++) {
				data[row * columns + c] = Short.parseShort(f[c]);
			}
			names[row] = f[columns];
			if (f.length > columns + 1 && !f[columns + 1].equals("-")) {
				effects[row] = new ObjectList();
				String[] rows = Game.split(f[columns + 1], ';');
				for (int r = 0; r < rows.length; r++) {
					effects[row].add(Game.ints(rows[r]));
				}
			}
		}
	}

	public int rowOf(int id) {
		for (int row = 0; row < names.length; row++) {
			if (data[row * columns] == id) {
				return row;
			}
		}
		return -1;
	}

	private int value(int id, int column) {
		return data[rowOf(id) * columns + column];
	}

	public String getName(int id) {
		return names[rowOf(id)];
	}

	public int getType(int id) {
		return value(id, typeColumn);
	}

	public int targetType(int id) {
		return value(id, 2);
	}

	public int targetCount(int id) {
		return value(id, 3);
	}

	public int getMaxHits(int id) {
		return value(id, 5);
	}

	/** The MP cost at a skill level: the base cost plus costStep for each level above 1. */
	public int cost(int id, int level) {
		return value(id, 6) + value(id, 7) * (level > 1 ? level - 1 : 0);
	}

	/** {status kind, turns, chance in percent}. */
	public int[] getStatus(int id) {
		return new int[]{value(id, 8), value(id, 9), value(id, 10)};
	}

	public int getPrice(int id) {
		return value(id, PRICE);
	}

	public int getStatusValue(int id) {
		return value(id, 11);
	}

	/** The effect rows, or null for a row that has none. */
	public ObjectList getEffects(int id) {
		return effects[rowOf(id)];
	}
}
