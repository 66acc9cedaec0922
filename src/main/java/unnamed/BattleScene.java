package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file holds part 1 of 11 of the battle scene class. It covers the scene's fields,
// its construction and start-up, and the attack, damage and effect helpers shown here.
// Members this part uses but that are declared in other parts:
//   private void showTextById(int id)
//   private static boolean hasAnimation(Unit unit, int id)
//   showLabel, setStatus, applyStatus, clearAnimation, addEffects
public final class BattleScene implements Drawable {
    private static int screenW = 240;
    private static int screenH = 320;
    public boolean autoFight = false;
    public boolean once = false;
    private int panel_h = Game.My.getHeight() + 4;
    private SkillTable skillTable;
    public static boolean battleFinished;
    public static boolean battleWon;
    public static boolean battlePaused;
    private boolean started;
    public int phase;
    private int tick;
    private ObjectList heroList;
    private ObjectList enemyList;
    private ObjectList effects;
    public ObjectList actionList;
    private ObjectList actionQueue;
    private Image backgroundImage2;
    private Image MonsterHead;
    public static Image MonsterBust;
    public boolean ready;
    private int fieldWidth = 240;
    private int panelY = 218;
    private int originX = 0;
    private int originY = 0;
    private int scrollX = 0;
    private int headerH = 42;
    private int scrollY = 0;
    private int topY = 118;
    private int baseY = 260;
    private Image ui_cur;
    public Image ui_bg1;
    private Image ui_bg2;
    private Image ui_num;
    private ObjectList bufferList;
    private Painter bg;
    private Painter effectAnim;
    private Painter skillAnim;
    private Painter letters;
    private Painter hitAnim;
    private boolean alreadyMarked;
    public long startTime;
    private Graphics graphics;
    public int goldEarned;
    private ObjectList damageList;
    private ObjectList rewardList;
    // hero positions on the field, one row per party size
    private int[][] heroSlots = {{fieldWidth * 5 / 6 - 5, (topY + baseY >> 1) + 10},
            {fieldWidth * 5 / 6 - 5, topY + (baseY - topY) / 3 + 7, fieldWidth * 6 / 7 + 5, topY + (baseY - topY) * 3 / 4 + 10},
            {fieldWidth * 5 / 6 - 5, topY + (baseY - topY) / 4 + 13, fieldWidth * 7 / 8, (topY + baseY >> 1) + 13, fieldWidth * 5 / 6 - 5,
            topY + (baseY - topY) * 7 / 8 + 5}};
    // enemy positions on the field; four enemies pick one of the last two rows
    private int[][] enemySlots = {{fieldWidth / 5 + 5, (topY + baseY >> 1) + 10},
            {fieldWidth / 5 + 4, topY + (baseY - topY) / 3 + 13, fieldWidth / 5 + 10, topY + (baseY - topY) * 3 / 4 + 13},
            {fieldWidth / 5 + 10, topY + (baseY - topY) / 4 + 13, fieldWidth / 5 - 8, (topY + baseY >> 1) + 10, fieldWidth / 5 + 10, topY + (baseY - topY) * 7 / 8 + 5},
            {fieldWidth / 6 + 20, topY + (baseY - topY) / 4 + 13, fieldWidth / 6 - 8, topY + baseY >> 1, fieldWidth / 6 + 20, (topY + baseY >> 1) + 20, fieldWidth / 6 - 5,
            topY + (baseY - topY) * 7 / 8 + 5},
            {fieldWidth / 6 - 8, topY + (baseY - topY) / 4 + 13, fieldWidth / 6 + 24, (topY + baseY >> 1) - 4, fieldWidth / 6 + 14, (topY + baseY >> 1) + 24,
            fieldWidth / 6 - 5, topY + (baseY - topY) * 7 / 8 + 5}};
    private Game gameset;
    private int selectX;
    private int selectY;
    private boolean selecting;
    public static int[] order;
    private static int waitTicks;
    private boolean busy = false;
    private boolean locked = false;
    public static int alpha = 191;
    public static int color = 16777215;
    private static int frameCount;
    private String[] enemyNames;
    private int scrollLine;
    private boolean newRound = true;
    private int delay;
    private int speed = 5;
    private boolean showTip = true;
    public static int flyHeight = 35;
    private short[] atqPos = {76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167};
    private short[] hitPos = {16, 178, 36, 158, 75, 159, 92, 182, 84, 212, 82, 237, 54, 251, 17, 238, 31, 216};
    private static Image cacheImage;
    private int blinkCount;
    private boolean blink;
    private int shakeX;
    private int shakeY;
    private boolean shaking;
    public static int viewX;
    public static int viewY;
    private int effectFrame;
    private int effectX;
    private int effectY;
    private byte[] ADT;
    private boolean loaded;
    private Image tempImage;

    /**
     * The extra argument is ignored: type is always 0, and the bullet flies from the start point
     * to the same point.
     */
    private void spawnEffect(Painter painter, int posX, int posY, int startX, int startY, boolean positioned, boolean flipped,
            int motion, int frame, int offsetX, int offsetY, int anchor, int depth, int target, int timer, int extra) {
        spawnEffectAt(painter, posX, posY, startX, startY, startX, startY, positioned, flipped, motion, frame, offsetX, offsetY,
                anchor, depth, target, timer, 0);
    }

    private int spawnEffectAt(Painter painter, int posX, int posY, int startX, int startY, int targetX, int targetY,
            boolean positioned, boolean flipped, int motion, int frame, int offsetX, int offsetY, int anchor, int depth,
            int target, int timer, int type) {
        Bullet bullet;
        (bullet = new Bullet(painter, startX, startY, (byte) 0)).positioned = positioned;
        bullet.targetX = targetX;
        bullet.targetY = targetY;
        bullet.visible = true;
        bullet.animated = true;
        bullet.flipped = flipped;
        bullet.timer = timer;
        bullet.setMotion((byte) motion);
        bullet.setFrame(frame, (byte) motion);
        // A negative depth keeps the depth the Bullet already has.
        if (depth >= 0) {
            bullet.depth = depth;
        }
        bullet.type = type;
        bullet.offsetX = offsetX;
        bullet.offsetY = offsetY;
        bullet.anchor = anchor;
        bullet.target = target;
        if (positioned) {
            bullet.posX = posX;
            bullet.posY = posY;
        }
        // Target -200 makes the bullet also carry type as its target parameter.
        if (target == -200) {
            bullet.targetParam = type;
        }
        bufferList.add(bullet);
        effects.add(bullet);
        // Returns where the new bullet sits in bufferList.
        return bufferList.indexOf(bullet);
    }

    private void showCastEffect(Unit unit) {
        // Only units in mode 1 are handled. The step of 10 px toward the other side is not undone
        // here, so each call shifts the unit again.
        if (unit.mode != 1) {
            return;
        }
        if (unit.isPlayer) {
            unit.posX -= 10;
        } else {
            unit.posX += 10;
        }
        Painter painter = this.letters;
        int x = unit.posX;
        int y = unit.posY - unit.getHeight(unit.getAction()) / 2;
        int lift = unit.flying ? flyHeight : 0;
        int target = -100;
        int depth = 0;
        int motion = 2;
        int top = y - lift;
        int left = x;
        Unit caster = unit;
        Painter effect = painter;
        BattleScene self = this;
        // The caster's attackType is passed in the timer slot.
        spawnEffect(effect, left, top, caster.posX, caster.posY + 1, true, false, 2, 0, 0, 0, 0, 0, -100, caster.attackType, 0);
        // Units with showName set show the skill name as a label; others show the text for the
        // skill id.
        if (!unit.showName) {
            showTextById(unit.skillId);
            return;
        }
        showLabel(false, skillTable.getName(unit.skillId), 16777215, 16777215);
    }

    public BattleScene(Game game) {
        short[] skillSlots = {100, 3, 0, 101, 4, 2, 40, 2, 1, 200, 6, 0};
        short[] skillIds = {2057, 2061, 2065, 2075, 2086, 2094, 2102, 2105, 2112, 2114, 2120, 2121, 2126, 2131, 2136, 2140,
                2144, 2148, 2153, 2156, 2162, 2165, 2167, 2169, 2172, 2176, 2179, 2183, 2187, 2193, 2194, 2197, 2201,
                2206, 2215, 2221, 2225, 2234, 2243};
        ADT = new byte[]{0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
        byte[] shakeSteps = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
        this.gameset = game;
    }

    public final void start(Image background, ObjectList heroData, ObjectList enemyData) {
        // Memory is collected before the battle images are loaded, and again after.
        System.gc();
        if (Game.mapView.pending != null) {
            Game.mapView.pending = null;
        }
        // The lists are reused across battles: each one is created once and cleared on later
        // starts.
        if (effects == null) {
            effects = new ObjectList();
        } else {
            effects.clear();
        }
        if (actionList == null) {
            actionList = new ObjectList();
        } else {
            actionList.clear();
        }
        if (actionQueue == null) {
            actionQueue = new ObjectList();
        } else {
            actionQueue.clear();
        }
        if (damageList == null) {
            damageList = new ObjectList();
        } else {
            damageList.clear();
        }
        goldEarned = 0;
        skillTable = Game.skillTable;
        ObjectList heroes = heroData;
        BattleScene scene = this;
        this.heroList = new ObjectList();
        for (int index = 0; index < heroes.size(); index++) {
            Enemy hero;
            (hero = new Enemy(((HeroData) heroes.get(index)).template.getSprite(), (HeroData) heroes.get(index))).isPlayer = true;
            // The party's own position is kept in savedPosition, as a byte, while battle positions
            // are numbered 1..n for heroes and 4 and up for enemies.
            hero.savedPosition = (byte) hero.stats.position;
            hero.stats.position = index + 1;
            scene.heroList.add(hero);
        }
        if (bufferList == null) {
            bufferList = new ObjectList();
        } else {
            bufferList.clear();
        }
        ObjectList enemies = enemyData;
        BattleScene owner = this;
        enemyList = new ObjectList();
        for (int index = 0; index < enemies.size(); index++) {
            Fighter fighter;
            (fighter = new Fighter(((EnemyData) enemies.get(index)).template.getSprite(), (EnemyData) enemies.get(index), owner)).flying = ((EnemyData) enemies.get(index)).flying;
            fighter.isPlayer = false;
            fighter.savedPosition = (byte) fighter.stats.position;
            fighter.stats.position = index + 4;
            fighter.setAction(0);
            // Enemy id 3269 sets started.
            if (fighter.stats.id == 3269) {
                owner.started = true;
            }
            owner.enemyList.add(fighter);
        }
        this.backgroundImage2 = background;
        addEffects(this.heroList);
        addEffects(enemyList);
        BattleScene layout = this;
        int heroCount = this.heroList.size();
        if (layout.heroList.size() != 0) {
            for (int index = 0; index < heroCount; index++) {
                Enemy hero;
                (hero = (Enemy) layout.heroList.get(index)).posX = layout.heroSlots[heroCount - 1][index << 1];
                hero.posY = layout.heroSlots[heroCount - 1][(index << 1) + 1];
                hero.homeX = hero.posX;
                hero.homeY = hero.posY;
            }
        }
        BattleScene placer = this;
        int layoutRow = 0;
        int enemyCount;
        // One to three enemies use row count-1. Four enemies use a random row from the last two.
        // Rows hold x,y pairs, so more than four enemies would index past a row.
        if ((enemyCount = placer.enemyList.size()) == 4) {
            layoutRow = Draw.random(3, 4);
        }
        for (int index = 0; index < enemyCount; index++) {
            Fighter fighter = (Fighter) placer.enemyList.get(index);
            if (enemyCount == 4) {
                fighter.posX = placer.enemySlots[layoutRow][index << 1];
                fighter.posY = placer.enemySlots[layoutRow][(index << 1) + 1];
                fighter.homeX = fighter.posX;
                fighter.homeY = fighter.posY;
            } else {
                fighter.posX = placer.enemySlots[enemyCount - 1][index << 1];
                fighter.posY = placer.enemySlots[enemyCount - 1][(index << 1) + 1];
                fighter.homeX = fighter.posX;
                fighter.homeY = fighter.posY;
            }
        }
        bg = new Painter("/hero/jineng29.j10");
        ui_cur = Draw.loadImage("/ui.png");
        ui_num = Draw.loadImage("/ui_num.png");
        ui_bg1 = Draw.loadImage("/UI/ui_2.png");
        // The bar image already held by Game is reused when present.
        if (Game.barImage != null) {
            ui_bg2 = Game.barImage;
        } else {
            ui_bg2 = Draw.loadImage("/UI/ui_1.png");
        }
        skillAnim = new Painter("/hero/jineng04.j10");
        letters = new Painter("/hero/jineng27.j10");
        hitAnim = new Painter("/hero/jineng12.j10");
        MonsterHead = Draw.loadImage("/face/image.png");
        MonsterBust = Draw.loadImage("/estate.png");
        phase = 0;
        startTime = 0L;
        battleFinished = false;
        battleWon = false;
        enemyNames = new String[4];
        // Only the first four enemy names are kept.
        for (int index = 0; index < enemyList.size(); index++) {
            if (index < enemyNames.length) {
                enemyNames[index] = ((Fighter) enemyList.get(index)).stats.name;
            }
        }
        battleFinished = false;
        newRound = true;
        // With autoFight on, no gold or drops are gathered, so goldEarned stays at the 0 set above
        // and damageList stays empty.
        if (!autoFight) {
            BattleScene rewards = this;
            int levelSum = 0;
            int minLevel = 0;
            for (int index = 0; index < rewards.heroList.size(); index++) {
                if (index == 0) {
                    minLevel = ((Enemy) rewards.heroList.get(index)).stats.level;
                } else if (minLevel > ((Enemy) rewards.heroList.get(index)).stats.level) {
                    minLevel = ((Enemy) rewards.heroList.get(index)).stats.level;
                }
            }
            rewards.goldEarned = 0;
            for (int index = 0; index < rewards.enemyList.size(); index++) {
                Fighter fighter = (Fighter) rewards.enemyList.get(index);
                levelSum += fighter.stats.level;
                int gold = fighter.stats.getGold();
                rewards.goldEarned += gold;
            }
            int averageLevel;
            if (rewards.enemyList.size() > 0) {
                averageLevel = levelSum / rewards.enemyList.size();
            } else {
                averageLevel = 0;
            }
            for (int index = 0; index < rewards.enemyList.size(); index++) {
                // The level difference is the lowest hero level minus the enemies' average level,
                // with the average truncated by integer division.
                ObjectList drops = ((Fighter) rewards.enemyList.get(index)).stats.getDrops(minLevel - averageLevel);
                BattleScene collector = rewards;
                if (drops.size() != 0) {
                    for (int dropIndex = 0; dropIndex < drops.size(); dropIndex++) {
                        int[] drop;
                        int itemId = (drop = (int[]) drops.get(dropIndex))[0];
                        int count = drop[1];
                        // item 177 is never collected; equal items are merged by adding their counts
                        if (itemId != 177) {
                            int found = 0;
                            for (int entryIndex = 0; entryIndex < collector.damageList.size(); entryIndex++) {
                                int[] entry;
                                if ((entry = (int[]) collector.damageList.get(entryIndex))[0] == itemId) {
                                    entry[1] += count;
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                // The first array for an item is stored as it is, and later drops
                                // of that item add their counts into it.
                                collector.damageList.add(drop);
                            }
                        }
                    }
                }
            }
            // a party far above the enemies' level earns little or no gold
            if (minLevel - averageLevel > 10) {
                rewards.goldEarned = 0;
            } else if (minLevel - averageLevel > 5) {
                rewards.goldEarned /= 10;
            }
        }
        phase = 0;
        startTime = 0L;
        Game.controller.reset();
        battlePaused = false;
        System.gc();
    }

    private void showDeathMark(Unit unit) {
        // The mark is made only once until computeHitDamage resets marked on the next hit.
        if (unit.marked) {
            return;
        }
        unit.marked = true;
        Bullet mark;
        (mark = new Bullet(null, unit.homeX, unit.homeY + 1, (byte) 0)).timer = -18;
        mark.type = 2;
        if (unit.isPlayer) {
            // Hero marks move left by half the unit's width.
            mark.posX -= unit.getWidth(0) / 2;
        }
        mark.height = unit.getHeight(0);
        mark.velX = 0;
        mark.velY = -12;
        bufferList.add(mark);
        effects.add(mark);
    }

    private void showDamageText(Unit unit, boolean toLeft, int value, int row) {
        Bullet text;
        (text = new Bullet(null, unit.posX, baseY + 1, (byte) 0)).number = value;
        // Each row sits 14 px above the previous one, so several numbers on one unit do not
        // overlap.
        text.posY = unit.posY + 1 - row * 14;
        text.positioned = true;
        text.height = unit.getHeight(0) / 2;
        // Only the first row with bounce set flies sideways, toward toLeft at random speed. Other
        // rows rise straight up.
        if (text.bounce && row == 0) {
            text.velX = (toLeft ? -1 : 1) * Draw.random(4, 8);
            text.velY = -1 * Draw.random(5, 8);
        } else {
            text.velX = 0;
            text.velY = -12;
        }
        text.timer = -14;
        text.type = row;
        text.mode = 0;
        bufferList.add(text);
        effects.add(text);
    }

    // percent of value, never less than 1
    public static int calcDamage(int value, int percent) {
        // The result is value * percent / 100 in integer math, and only an exact zero is raised to
        // 1. For example, 37 at 150 gives 55, and 1 at 50 gives 0, so it returns 1. A negative
        // value stays negative here.
        return value * percent * 100 / 10000 == 0 ? 1 : value * percent * 100 / 10000;
    }

    private static void applySkill(int[] skill, int n, Unit target, int baseAtk) {
        // skill[3] counts the entries. skill[3]-1 values are read from skill[5] onward as percents
        // of baseAtk. For example, skill[3] = 3 reads skill[5] and skill[6].
        if (skill[3] > 1) {
            int[] values = new int[skill[3] - 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = calcDamage(baseAtk, skill[i + 4 + 1]);
            }
            applyStatus(target, 9, skill[3] - 1, values);
        }
    }

    // damage multiplier in percent: guarding halves, a critical hit raises it
    private static int rollDamage(boolean skill, Unit attacker, Unit defender) {
        // Guarding wins over a critical roll and clears it. A dodge also clears it and uses the
        // plain rate. This method only ever sets critical, never clears it otherwise;
        // computeHitDamage clears it beforehand only when autoFight is off.
        if (defender.guarding) {
            defender.critical = false;
            return 50;
        }
        if (defender.dodged) {
            defender.critical = false;
            return 100;
        }
        int roll;
        // The critical chance is capped at 43.
        if ((roll = Draw.random(0, 100)) < (attacker.attributes.critRate > 43 ? 43 : attacker.attributes.critRate)) {
            defender.critical = true;
        }
        if (defender.critical) {
            if (skill) {
                return 150;
            }
            return 200;
        }
        return 100;
    }

    private int computeHitDamage(Unit attacker, Unit defender) {
        ObjectList hitRates = null;
        int[] rates = null;
        int damage = 0;
        // These are reset on every hit, so the 10 px dodge lift and the death mark guard from the
        // previous hit do not carry over.
        defender.dodged = false;
        defender.marked = false;
        defender.posY = defender.homeY;
        // The dodge chance is capped at 15, and a unit with dodgeLevel 0 never dodges.
        if (Draw.random(0, 100) <= (defender.attributes.dodgeRate > 15 ? 15 : defender.attributes.dodgeRate) && defender.attributes.dodgeLevel > 0) {
            defender.dodged = true;
            defender.posY -= 10;
        }
        int attack;
        if (attacker.attackType == 1) {
            attack = attacker.getAttack();
        } else {
            int power = attacker.attributes.magic;
            SkillData skillData = Game.skillData;
            int skillId = attacker.skillId;
            SkillData table = skillData;
            int id = skillId;
            SkillData lookup = skillData;
            int elementRate;
            // The skill's element column picks the rate: 0 gives 50, 1 gives 100, 2 gives 200, and
            // any other value gives 100.
            switch (skillData.table[lookup.columns * lookup.rowOf(id) + lookup.elementColumn]) {
                case 0:
                    elementRate = 50;
                    break;
                case 1:
                    elementRate = 100;
                    break;
                case 2:
                    elementRate = 200;
                    break;
                default:
                    elementRate = 100;
                    break;
            }
            // Magic attack is the magic stat scaled by the element rate, plus half of getAttack(),
            // then raised by 20 percent per skill level, minus half of the defender's defense. For
            // example, magic 40 at rate 200 gives 80; getAttack() 30 adds 15 for 95; skill level 2
            // gives 140 percent, which is 133; defense 40 leaves 113.
            attack = calcDamage(calcDamage(power, elementRate) + attacker.getAttack() / 2, 100 + attacker.attributes.skillLevel(attacker.skillId) * 20) - defender.getDefense() / 2;
        }
        if (!autoFight) {
            defender.critical = false;
        }
        // Only non-physical attacks read the hit-rate table. Attack types 2, 3, 4 and 6 need that
        // table to be non-null, and only its first row is used.
        if (attacker.attackType != 1) {
            hitRates = Game.skillData.getHitRates(attacker.skillId);
        }
        if (hitRates != null) {
            rates = (int[]) hitRates.get(0);
        }
        switch (attacker.attackType) {
            case 1:
                // If attack is below defense, the difference is negative and stays negative
                // through calcDamage, so the final check turns it into 1.
                damage = calcDamage(attack - defender.getDefense(), rollDamage(false, attacker, defender));
                System.out.println("enemy.getDef() " + defender.getDefense());
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                {
                    int column;
                    // Per-hit rates start at index 4 of the row. Hits past the end of the row
                    // reuse the last rate.
                    if ((column = 4 + defender.hitIndex) >= rates.length) {
                        column = rates.length - 1;
                    }
                    damage = calcDamage(calcDamage(attack, rates[column]), rollDamage(true, attacker, defender));
                    break;
                }
            default:
                break;
        }
        // status effects are only tried on the last hit
        if (defender.hitIndex >= attacker.hitTotal - 1) {
            int triggered = 0;
            clearAnimation(defender, 0, false);
            if (defender.critical) {
                alreadyMarked = true;
            }
            if (hitRates != null) {
                // A status id of 11 means the skill has no status. Since hitRates stays null for
                // attack type 1, physical hits never trigger a status here.
                if (Game.skillData.getStatus(attacker.skillId)[0] != 11 && hitRates.size() > 0) {
                    int chance = Game.skillData.getStatus(attacker.skillId)[2];
                    if (Draw.random(0, 100) < chance) {
                        triggered = 1;
                    }
                }
                if (triggered != 0 && !defender.dodged) {
                    int status = 11;
                    if (attacker.attackType != 1) {
                        status = Game.skillData.getStatus(attacker.skillId)[0];
                        int value = Game.skillData.getStatusValue(attacker.skillId);
                        Unit target = defender;
                        Unit source = attacker;
                        int kind = status;
                        BattleScene self = this;
                        int turns = Game.skillData.getStatus(source.skillId)[1];
                        switch (kind) {
                            case 0:
                                // Status 0 always lasts a fixed 20 turns. It also sets status 6
                                // for one turn, at half the target's defense.
                                setStatus(target, 0, 20, value);
                                setStatus(target, 6, 1, target.attributes.defense / 2);
                                break;
                            case 1:
                                setStatus(target, 1, turns, value);
                                break;
                            case 2:
                                setStatus(target, 2, turns, value);
                                break;
                            case 3:
                                setStatus(target, 3, turns, value);
                                target.stunned = true;
                                break;
                            case 4:
                                // Statuses 4 and 6 store a percent of the target's strength or
                                // defense, not the raw value.
                                setStatus(target, 4, turns, calcDamage(target.attributes.strength, value));
                                break;
                            case 5:
                                setStatus(target, 5, turns, value);
                                break;
                            case 6:
                                setStatus(target, 6, turns, calcDamage(target.attributes.defense, value));
                                break;
                            case 7:
                                setStatus(target, 7, turns, value);
                                break;
                            default:
                                break;
                        }
                    }
                    // The label is shown, and the pending queue dropped, only while the defender
                    // has no animation 11 running.
                    if (!hasAnimation(defender, 11)) {
                        actionQueue.clear();
                        int kind = status;
                        Unit target = defender;
                        BattleScene self = this;
                        String name = target.attributes.name;
                        switch (kind) {
                            case 0:
                                self.showLabel(true, name + " \u7761\u7720\u4e86", 16711680, 16711680);
                                break;
                            case 1:
                                self.showLabel(true, name + " \u4e2d\u6bd2", 6669328, 6669328);
                                break;
                            case 2:
                                self.showLabel(true, name + " \u88ab\u5c01\u5370", 4091120, 4091120);
                                break;
                            case 3:
                                self.showLabel(true, name + " \u88ab\u9ebb\u75f9", 14857530, 14857530);
                                break;
                            case 4:
                                self.showLabel(true, name + " \u865a\u5f31", 6669328, 6669328);
                                break;
                            case 5:
                                self.showLabel(true, name + " \u70ed\u8840", 6669328, 6669328);
                                break;
                            case 6:
                                self.showLabel(true, name + " \u7834\u7532", 6669328, 6669328);
                                break;
                            case 7:
                                self.showLabel(true, name + " \u56fa\u4f53", 6669328, 6669328);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        if (defender.dodged) {
            // -999 marks a dodge, so callers can tell a miss from real damage. Any other zero or
            // negative damage is returned as 1.
            return -999;
        }
        if (damage <= 0) {
            return 1;
        }
        return damage;
    }
}
