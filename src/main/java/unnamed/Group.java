package unnamed;

import dream.Game;

/**
 * A character record: a hero of the party, or (as EnemyData) a foe. A row of /data/hero.txt reads
 * "id name level hp mp attack defense magic crit dodgeRate dodgeLevel kind grade sprite skills equipment",
 * skills as skillId:level pairs and equipment as item ids, both comma separated, "-" for none.
 * A battle or party copy keeps the table row it was made from in template.
 */
public class Group {
	public int id;
	public String name;
	public int level;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int baseAttack;
	public int baseDefense;
	public int magic;
	public int critRate;
	public int dodgeRate;
	public int dodgeLevel;
	/** Class code 1001..1004: the card drawn on the status panel. */
	public int kind;
	public int grade;
	public int x;
	public int y;
	/** Party position, kept aside while a battle numbers the units. */
	public int position;
	/** int[] {skillId, level, skill experience}. */
	public ObjectList skills = new ObjectList();
	/** Lasting effects, cleared after a won battle. */
	public ObjectList statusEffects = new ObjectList();
	public Object[] conditions = new Object[1];
	/** Items the character holds. */
	public Item[] equipment = new Item[0];
	public int experience;
	public Group template;
	/** The player's purse, shared by the party. */
	public PlayerData player;
	protected String sprite;

	public Group() {
	}

	/** Reads the fields of a table row, in the order given at the top; returns the next field index. */
	protected int read(String[] f) {
		id = Integer.parseInt(f[0]);
		name = f[1];
		level = Integer.parseInt(f[2]);
		maxHp = hp = Integer.parseInt(f[3]);
		maxMp = mp = Integer.parseInt(f[4]);
		baseAttack = Integer.parseInt(f[5]);
		baseDefense = Integer.parseInt(f[6]);
		magic = Integer.parseInt(f[7]);
		critRate = Integer.parseInt(f[8]);
		dodgeRate = Integer.parseInt(f[9]);
		dodgeLevel = Integer.parseInt(f[10]);
		kind = Integer.parseInt(f[11]);
		grade = Integer.parseInt(f[12]);
		sprite = f[13];
		if (!f[14].equals("-")) {
			String[] pairs = Game.split(f[14], ',');
			for (int i = 0; i < pairs.length; i++) {
				String[] pair = Game.split(pairs[i], ':');
				skills.add(new int[]{Integer.parseInt(pair[0]), Integer.parseInt(pair[1]), 0});
			}
		}
		return 15;
	}

	public static Group parse(String line) {
		Group group = new Group();
		String[] f = Game.split(line, ' ');
		int next = group.read(f);
		if (f.length > next && !f[next].equals("-")) {
			int[] ids = Game.ints(f[next]);
			group.equipment = new Item[ids.length];
			for (int i = 0; i < ids.length; i++) {
				group.equipment[i] = new Item(ids[i], 1);
			}
		}
		return group;
	}

	/** A fresh copy of a table row, with full HP and MP and its own skill list. */
	public Group copy() {
		Group group = new Group();
		copyInto(group);
		return group;
	}

	protected void copyInto(Group group) {
		group.id = id;
		group.name = name;
		group.level = level;
		group.hp = hp;
		group.maxHp = maxHp;
		group.mp = mp;
		group.maxMp = maxMp;
		group.baseAttack = baseAttack;
		group.baseDefense = baseDefense;
		group.magic = magic;
		group.critRate = critRate;
		group.dodgeRate = dodgeRate;
		group.dodgeLevel = dodgeLevel;
		group.kind = kind;
		group.grade = grade;
		group.sprite = sprite;
		group.equipment = equipment;
		group.template = this;
		for (int i = 0; i < skills.size(); i++) {
			int[] skill = (int[]) skills.get(i);
			group.skills.add(new int[]{skill[0], skill[1], skill[2]});
		}
	}

	/** The battle sprite of this character. */
	public Painter getSprite() {
		return new Painter(sprite);
	}

	/** The level of a skill the character knows, 0 when it does not know it. */
	public int skillLevel(int skillId) {
		for (int i = 0; i < skills.size(); i++) {
			int[] skill = (int[]) skills.get(i);
			if (skill[0] == skillId) {
				return skill[1];
			}
		}
		return 0;
	}

	/** Portrait code 1..n: heroes are numbered by id. */
	public int getIconCode() {
		return id;
	}

	public Item getEquipment(int index) {
		return equipment[index];
	}

	/** Adds to the experience of the skill entry at index. */
	public void addSkillExperience(int index, int amount) {
		((int[]) skills.get(index))[2] += amount;
	}

	/** The skill's price (its row's price column): a use of the skill costs ten times it in gold. */
	public int getSkillCost(int skillId) {
		return Game.skillData.getPrice(skillId);
	}

	/** Sets the purse to gold less cost, never below 0. */
	public void setGold(int gold, int cost) {
		player.gold = gold - cost < 0 ? 0 : gold - cost;
	}

	/**
	 * Adds experience; each time it reaches level * 20 the level rises, with HP, MP, attack and
	 * defence. Returns the lines that tell of each new level, or null when there is none.
	 */
	public ObjectList addExperience(int amount) {
		ObjectList lines = null;
		experience += amount;
		while (experience >= level * 20) {
			experience -= level * 20;
			level++;
			maxHp += 10;
			maxMp += 5;
			baseAttack += 2;
			baseDefense += 2;
			hp = maxHp;
			mp = maxMp;
			if (lines == null) {
				lines = new ObjectList();
			}
			lines.add(name + " \u5347\u5230 " + level + " \u7ea7");
		}
		return lines;
	}
}
