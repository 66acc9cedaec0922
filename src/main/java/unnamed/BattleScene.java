package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The turn-based battle screen: the heroes (Enemy units) on the right against the foes (Fighter units)
 * on the left. start() sets a battle up; the game calls update() and paint() every frame until
 * exitBattle() hands back to the map.
 */
public final class BattleScene implements Drawable {
    /**
     * Static so that the static helpers can work without an instance: drawStatusIcons clips to it,
     * collides treats units 120 or more pixels apart as out of reach, and setPosition shifts
     * casters by a quarter of it. The slot tables are built from fieldWidth instead.
     */
    private static int screenWidth = 240; // 屏幕宽度
    /**
     * Also static. collides uses half of it, 160 pixels, as the vertical reach, and the opening
     * and closing transitions use screenHeight / 20, which is 16, as their length.
     */
    private static int screenHeight = 320; // 屏幕高度
    /**
     * Set by every script* entry point. While it is on, applyAttack and performAttack apply the
     * stored damageAmount instead of computing damage, start gathers no gold and no drops, command
     * and list confirms only go through when they match the hero's scriptChoice, and paint leaves
     * out the hero panels.
     */
    public boolean autoFight = false;
    /**
     * Only read in this class. It starts Game.autoTimer in update, and in drawHeroPanel it hides
     * the icon, bars and numbers so that only the panel border is drawn.
     */
    public boolean paused = false;
    /**
     * Row pitch of the message box and the menus: the font height plus 4 pixels. It is computed
     * once when the scene is constructed from Game.font.
     */
    private int lineHeight = Game.font.getHeight() + 4;
    /**
     * Copied from Game.itemData in start. It supplies item names, item target counts and item
     * effect rows, and showCastEffect uses it for the name when the caster's showName is set.
     */
    private SkillTable itemData;
    /**
     * Once this is true, update returns at its top without touching any state. start clears it;
     * the defeat path and exitBattle set it.
     */
    public static boolean battleFinished;//战斗结束
    /**
     * True only after rewardPage 2 has committed the drops to the inventory. start and the defeat
     * path leave it false.
     */
    public static boolean battleWon;//战斗胜利
    public static boolean autoBattle;
    /**
     * Set in start when any foe has stats.id 3269. paint then fills the screen black in place of
     * the background image.
     */
    private boolean darkBackground;
    /**
     * The battle runs as a state machine on battleState. 0 is the intro, 1 the turn loop, 2 automatic
     * play, 3 rewards, 4 defeat, 5 and 6 the hero and enemy turn starts, 7 the exit, and 8 random
     * target picking. frameCounter counts frames within the current state.
     */
    public int battleState;
    /**
     * Step of a scripted action in battleState 2: 1 runs the acting unit, 2 waits for hurt
     * effects, 3 routes input to the menu handlers. Handlers and endRound put it back to 0, and
     * that is the value the is* queries wait for.
     */
    private int scriptStep;
    /**
     * Holds Enemy objects with playerSide true. start builds it fresh each battle and clearScene
     * sets it to null.
     */
    private ObjectList heroList;// 英雄列表
    /**
     * Holds Fighter objects. removeDeadEntries drops a foe once its action is 11, and an empty
     * list ends battleState 1 with the rewards.
     */
    private ObjectList enemyList;// 敌军列表
    /**
     * Every hero, every foe and every Bullet effect. paint re-sorts it by depth each frame and
     * prunes the entries whose action is 11.
     */
    private ObjectList drawList;// 所有角色列表
    /**
     * Labels for the message box, each a Bullet used as a record built by addTextEntry. Most
     * handlers add their hint only while this list is empty, so clearing it is how they ask for a
     * fresh label on the next call.
     */
    public ObjectList messageList;
    /**
     * Labels that take over the message box one at a time. While it holds anything, paint draws
     * only its first entry, and messageTimer decides when the next entry moves up.
     */
    private ObjectList messageQueue;
    /**
     * Its height sets the size of the hero panel area: paint uses screenHeight minus this height
     * as the panel height.
     */
    private Image battleBackground;
    /**
     * Face strip from /face/image.png. drawHeroPanel copies a 42 by 26 cell from it at source x 0,
     * 43 or 86, chosen by the hero's stats.kind.
     */
    private Image cardIcons;
    /**
     * Status icon sheet; static because drawStatusIcons is static. clearScene sets it to null and
     * start loads it again.
     */
    public static Image spriteSheet;
    /**
     * Read when every hero is in action 8. When set, the party is restored and the round replays;
     * when clear, the game changes to state 0. The restore clears it, so it works only once.
     */
    public boolean retryOnDefeat;
    /**
     * Width of the formation the slot tables are built from. paint centres the panel frame with
     * (screenWidth - fieldWidth) / 2, which is 0 while both are 240.
     */
    private int fieldWidth = 240;
    /**
     * Field height used by skill 9. Half of it places the opening effect in updateMove2 at y 151,
     * and a quarter places the opening strike in updateState at y 206.
     */
    private int fieldHeight = 218;
    private int offsetX = 0;
    /**
     * Downward slide of the message box centre on the results screen. paint raises it by 80 per
     * frame up to screenHeight - barHeight, which is 278, and clearScene sets it back to 0.
     */
    private int offsetY = 0;
    /**
     * Extra height of the results darkening band. paint sets it to screenHeight - barHeight on
     * results frames, so the band reaches the bottom of the screen.
     */
    private int bandGrowth = 0;
    /**
     * Height of the top message bar. It is also where the white hit flash starts, and it is part
     * of several caster positions such as baseY - barHeight - 10, which is 208.
     */
    private int barHeight = 42;
    /**
     * Extra height of the message box. On the results screen it grows by 40 per frame until every
     * line fits.
     */
    private int boxGrowth = 0;
    /**
     * Top of the standing area. Together with baseY it spans 142 pixels, which the slot tables
     * divide into thirds, quarters and eighths.
     */
    private int topY = 118;
    /**
     * Bottom of the standing area and lower edge of the white flash. Effects aimed at baseY land
     * on this floor line.
     */
    private int baseY = 260;
    /**
     * /ui.png: the command icons in both sizes and the 14 by 18 target arrow at source 86, 33.
     */
    private Image cursorImage;
    /**
     * /UI/ui_2.png: panel frame pieces, message box corners, hero icons and the style 0 and style
     * 2 digit fonts.
     */
    public Image uiImage;
    /**
     * Reuses Game.uiImage1 when it is already loaded, and loads /UI/ui_1.png otherwise.
     */
    private Image backImage;
    /**
     * /ui_num.png: the style 1 floating digits and the level icons in the selected hero's panel.
     */
    private Image iconImage;
    /**
     * All live effects. Skill handlers find their own bullets by an ownerSkill equal to the
     * caster's skillId, and updateProjectiles steps the bullets whose kind it knows.
     */
    private ObjectList bulletList;
    /**
     * Hit spark sprite /hero/jineng29.j10, played by spawnHitEffect.
     */
    private Painter attackAnim;
    /**
     * Replaced by loadSkillAnimation at the start of each cast; every effect of that cast draws
     * from it.
     */
    private Painter skillAnim;
    /**
     * Used instead of skillAnim by spawnSkillEffect for item use and for skills of type 5.
     */
    private Painter buffAnim;
    /**
     * Played by showCastEffect over a unit whose tick is 1.
     */
    private Painter castAnim;
    /**
     * Played for a hero with spawnsOnDeath on the first frame of its hit reaction in updateDying.
     */
    private Painter bulletSprite;
    /**
     * Set by computeHitDamage when the last hit is critical. paint fills the field white for
     * exactly one frame and then clears it.
     */
    private boolean whiteFlash;
    /**
     * Counts passes through update's state machine; it does not advance while a dialog or menu is
     * open. States compare it with small thresholds, paint uses it for blinking, bobbing and
     * even-frame steps, and startScreenShake resets it.
     */
    public long frameCounter;
    private Graphics graphics;
    /**
     * Gold summed from the foes in start and cut by the level gap; shown on the results page.
     * clearScene sets it to 0 under autoFight.
     */
    public int goldEarned;
    /**
     * int[] {itemId, count} pairs merged by id. On the results screen its selectedIndex counts how
     * many items have already been listed.
     */
    private ObjectList dropList;
    /**
     * Usable items rebuilt by loadItemList. stepActor consumes the entry at its selectedIndex.
     */
    private ObjectList itemList;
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
    /**
     * Host game object: transitions, state changes, pause and shop flags.
     */
    private Game game;
    /**
     * Frames left in the coloured flash. startFlash sets it to 6, and paint counts it down and
     * picks the overlay alpha from its value.
     */
    private int flashTimer;
    /**
     * Steps left in the defeat fade. The defeat state sets it to 18 and paint lowers it on even
     * frames.
     */
    private int fadeTimer;
    /**
     * When set, paint covers the background with black right after drawing it. Several skill
     * openings set it; endRound, the end of stepActor, the defeat retry and the win path clear it.
     */
    private boolean hideBackground;
    public static int[] cachedStats;
    /**
     * Width of the last one-colour buffer drawGradientBand built.
     */
    private static int bandWidth;
    /**
     * When set, flashTimer only drops on even frames. startFlash clears it.
     */
    private boolean slowFlash = false;
    /**
     * Defeat fade in progress. paint clears it once fadeTimer has reached 0, and the defeat state
     * clears it when it ends the battle.
     */
    private boolean fading = false;
    /**
     * Shared overlay alpha before inversion. drawGradientBand puts ~alphaLevel in the top byte, so
     * 255 is transparent and 0 is opaque. The results band, the flash and the fade each set it
     * before they draw.
     */
    public static int alphaLevel = 191;
    /**
     * Shared RGB colour for drawGradientBand. The results band and the fade use black, and the
     * flash uses flashColor.
     */
    public static int overlayColor = 16777215;
    /**
     * Colour of the flashTimer overlay. The skill 5 sequence sets 16711680; endRound and the
     * defeat retry set 16777215.
     */
    private static int flashColor;
    /**
     * Names of the first four foes, filled in by start. Foes after the fourth are not recorded.
     */
    private String[] enemyNames;
    /**
     * Frames the front queued label still has. addTextEntry sets 12 for every queued label.
     */
    private int messageTimer;
    /**
     * Chooses which half of battleState 1 runs: true runs the hero block, false the foe block.
     * State 5 sets it true and state 6 sets it false.
     */
    private boolean playerTurn = true;
    /**
     * Results page: 1 experience, 2 gold and items, 3 the wait after level-up lines. Page 4 is
     * handled the same way as page 3.
     */
    private int rewardPage;
    /**
     * Set by the script methods: 0 command menu, 6 skills, 4 items, 1 enemy targets, 2 hero
     * targets, 3 after a scripted attack.
     * Values set by the input handlers: 1 starts enemy targeting after an attack, 6 is the skill
     * list, 4 the item list, 3 follows a confirmed target, 0 returns to the command choice, and 5
     * follows backing out of it.
     */
    private int menuMode = 5;
    /**
     * Handshake flag of handleCommandInput. It is false after a confirm, and true again once the
     * chosen command has run.
     */
    private boolean choosingCommand = true;
    /**
     * barRaise is the height a flying target's hit point is raised by.
     */
    public static int barRaise = 35;
    /**
     * Eight x, y pairs for the path effects of updateState case 3 when the skill is not 5. They
     * are stepped two entries every second tick, and for foes x is shifted right by screenWidth /
     * 2 + 20, which is 140.
     */
    private short[] enemyPath = {76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167};
    /**
     * Nine x, y pairs. A hero casting skill 5 spawns one effect at every pair at once when its
     * animation ends.
     */
    private short[] heroPath = {16, 178, 36, 158, 75, 159, 92, 182, 84, 212, 82, 237, 54, 251, 17, 238, 31, 216};
    /**
     * Loaded lazily by drawShadow and set to null by clearScene.
     */
    private static Image shadowImage;
    /**
     * Frames per shake cycle; startScreenShake sets 8.
     */
    private int shakeCycleLength;
    /**
     * A shake is running. While it is off, paint only pulls shakeY to 2 or -2.
     */
    private boolean shaking;
    /**
     * Shake direction: 0 moves y, 1 moves x, 2 moves y and jitters x.
     */
    private int shakeMode;
    /**
     * Number of cycles to run; startScreenShake sets 1.
     */
    private int shakeCycles;
    /**
     * Shake that ignores the cycle count and picks its offset by frameCounter parity.
     * resetListFlags, endRound and the win path clear it.
     */
    private boolean endlessShake;
    /**
     * Background y offset and accumulated vertical shake. It is static so that the static
     * resetPosition can set it back to 0.
     */
    public static int shakeY;
    /**
     * Background x offset of the shake.
     */
    public static int shakeX;
    /**
     * Frame within the current shake cycle.
     */
    private int shakeFrame;
    /**
     * Shake cycles finished so far.
     */
    private int shakeCyclesDone;
    /**
     * Mode 2 sideways step, either 4 or -4.
     */
    private int shakeJitter;
    /**
     * Shake offsets. paint reads them from the end of the table as a cycle counts down.
     */
    private byte[] offsetTable;
    /**
     * Side of the unit that a scripted attack or skill named. battleState 2 step 1 runs the
     * current unit of heroList or enemyList according to it.
     */
    private boolean playerSide;
    /**
     * Cursor image loaded by scriptSelectCommand. It is used for the highlight when the chosen
     * command differs from the scripted one, and dropped once the scripted command is confirmed.
     */
    private Image altCursorImage;

    /**
     * The extra argument is ignored: style is always 0, and the bullet flies from the start point
     * to the same point.
     */
    private void playAnimation(Painter painter, int posX, int posY, int startX, int startY, boolean positioned, boolean landed,
            int mode, int group, int velocityX, int velocityY, int speed, int targetIndex, int ownerSkill, int kind, int extra) {
        spawnEffectAt(painter, posX, posY, startX, startY, startX, startY, positioned, landed, mode, group, velocityX, velocityY,
                speed, targetIndex, ownerSkill, kind, 0);
    }

    /**
     * Builds one Bullet and copies every argument into it. It goes into bulletList for stepping
     * and hit tests and into drawList for painting, and the return value is its index in
     * bulletList.
     */
    private int spawnEffectAt(Painter painter, int posX, int posY, int startX, int startY, int targetX, int targetY,
            boolean positioned, boolean landed, int mode, int group, int velocityX, int velocityY, int speed, int targetIndex,
            int ownerSkill, int kind, int style) {
        Bullet bullet;
        (bullet = new Bullet(painter, startX, startY, (byte) 0)).positioned = positioned;
        bullet.targetX = targetX;
        bullet.targetY = targetY;
        bullet.visible = true;
        bullet.animated = true;
        bullet.landed = landed;
        bullet.kind = kind;
        bullet.setState((byte) mode);
        // group picks the animation group, and mode is used both as the state and as the
        // animation's state byte.
        bullet.setAnimation(group, (byte) mode);
        // A negative targetIndex keeps the one the Bullet already has.
        if (targetIndex >= 0) {
            bullet.targetIndex = targetIndex;
        }
        bullet.style = style;
        bullet.velocityX = velocityX;
        bullet.velocityY = velocityY;
        bullet.speed = speed;
        bullet.ownerSkill = ownerSkill;
        if (positioned) {
            bullet.posX = posX;
            bullet.posY = posY;
        }
        // ownerSkill -200 makes the bullet also carry style as its target parameter.
        if (ownerSkill == -200) {
            bullet.targetParam = style;
        }
        bulletList.add(bullet);
        drawList.add(bullet);
        // Returns where the new bullet sits in bulletList.
        return bulletList.indexOf(bullet);
    }

    /**
     * Does its work once per cast, when the unit's tick is 1: nudges the caster 10 pixels, plays
     * castAnim at mid-body and posts the name of the skill to messageList.
     */
    private void showCastEffect(Unit unit) {
        // Only units at tick 1 are handled. The step of 10 px toward the other side is not undone
        // here, so each call shifts the unit again.
        if (unit.tick != 1) {
            return;
        }
        if (unit.playerSide) {
            unit.posX -= 10;
        } else {
            unit.posX += 10;
        }
        int x = unit.posX;
        // Mid-body height; a flyer's effect is raised a further barRaise. A 40-pixel unit standing
        // at posY 200 gets top 180, or 145 when it flies.
        int y = unit.posY - unit.getHeight(unit.getSpriteGroup()) / 2;
        int lift = unit.flying ? barRaise : 0;
        int top = y - lift;
        // The caster's actionType is passed as the kind.
        playAnimation(castAnim, x, top, unit.posX, unit.posY + 1, true, false, 2, 0, 0, 0, 0, 0, -100, unit.actionType, 0);
        // showName picks the source of the name: itemData by skillId when set, the shared text
        // table by skillId otherwise.
        if (!unit.showName) {
            showTextById(unit.skillId);
            return;
        }
        showLabel(false, itemData.getName(unit.skillId), 16777215, 16777215);
    }

    public BattleScene(Game game) {
        // Eighteen offsets in pairs of opposite sign whose size grows from 0 to 4. paint walks
        // them from the end of the table as a shake cycle counts down.
        offsetTable = new byte[]{0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
        this.game = game;
    }

    /**
     * Prepares one battle. Lists that already exist are cleared and reused, and the unit lists are
     * always built anew. It ends in battleState 0 with frameCounter 0, so the next update starts
     * the opening transition.
     */
    public final void start(Image background, ObjectList heroData, ObjectList enemyData) {
        System.gc();
        // The map image is dropped before the battle images load, and the two System.gc calls
        // bracket the loading.
        if (Game.scene.mapImage != null) {
            Game.scene.mapImage = null;
        }
        if (drawList == null) {
            drawList = new ObjectList();
        } else {
            drawList.clear();
        }
        if (messageList == null) {
            messageList = new ObjectList();
        } else {
            messageList.clear();
        }
        if (messageQueue == null) {
            messageQueue = new ObjectList();
        } else {
            messageQueue.clear();
        }
        if (dropList == null) {
            dropList = new ObjectList();
        } else {
            dropList.clear();
        }
        goldEarned = 0;
        itemData = Game.itemData;
        this.heroList = new ObjectList();
        // Heroes take positions 1, 2 and 3 in list order. Their previous stats.position is kept in
        // savedPosition so that clearScene can restore it.
        for (int index = 0; index < heroData.size(); index++) {
            Enemy hero;
            (hero = new Enemy(((Group) heroData.get(index)).template.getSprite(), (Group) heroData.get(index))).playerSide = true;
            hero.savedPosition = (byte) hero.stats.position;
            hero.stats.position = index + 1;
            heroList.add(hero);
        }
        if (bulletList == null) {
            bulletList = new ObjectList();
        } else {
            bulletList.clear();
        }
        enemyList = new ObjectList();
        // Foes take positions 4, 5 and so on and start idle in action 0. flying comes from the
        // data's raisedBar and raises their icons, cursor and hit points by barRaise.
        for (int index = 0; index < enemyData.size(); index++) {
            Fighter fighter;
            (fighter = new Fighter(((EnemyData) enemyData.get(index)).template.getSprite(), (EnemyData) enemyData.get(index), this)).flying = ((EnemyData) enemyData.get(index)).raisedBar;
            fighter.playerSide = false;
            fighter.savedPosition = (byte) fighter.stats.position;
            fighter.stats.position = index + 4;
            fighter.setAction(0);
            // Enemy id 3269 sets darkBackground.
            if (fighter.stats.id == 3269) {
                darkBackground = true;
            }
            enemyList.add(fighter);
        }
        this.battleBackground = background;
        // Heroes enter drawList before foes; paint re-sorts by depth anyway.
        addEffects(this.heroList);
        addEffects(enemyList);
        int heroCount = this.heroList.size();
        // Row heroCount - 1 holds heroCount x, y pairs. Two heroes stand at (195, 172) and (210,
        // 234); homeX and homeY keep the slot so that resetPosition can return the unit there.
        if (heroList.size() != 0) {
            for (int index = 0; index < heroCount; index++) {
                Enemy hero;
                (hero = (Enemy) heroList.get(index)).posX = heroSlots[heroCount - 1][index << 1];
                hero.posY = heroSlots[heroCount - 1][(index << 1) + 1];
                hero.homeX = hero.posX;
                hero.homeY = hero.posY;
            }
        }
        // Four foes use row 3 or row 4, chosen with Draw.random(3, 4). Any other count uses row
        // enemyCount - 1, so a single foe stands at (53, 199).
        int layoutRow = 0;
        int enemyCount;
        if ((enemyCount = enemyList.size()) == 4) {
            layoutRow = Draw.random(3, 4);
        }
        for (int index = 0; index < enemyCount; index++) {
            Fighter fighter = (Fighter) enemyList.get(index);
            if (enemyCount == 4) {
                fighter.posX = enemySlots[layoutRow][index << 1];
                fighter.posY = enemySlots[layoutRow][(index << 1) + 1];
                fighter.homeX = fighter.posX;
                fighter.homeY = fighter.posY;
            } else {
                fighter.posX = enemySlots[enemyCount - 1][index << 1];
                fighter.posY = enemySlots[enemyCount - 1][(index << 1) + 1];
                fighter.homeX = fighter.posX;
                fighter.homeY = fighter.posY;
            }
        }
        // The sprites and images of this battle. clearScene releases or nulls each of them.
        attackAnim = new Painter("/hero/jineng29.j10");
        cursorImage = Draw.loadImage("/ui.png");
        iconImage = Draw.loadImage("/ui_num.png");
        uiImage = Draw.loadImage("/UI/ui_2.png");
        if (Game.uiImage1 != null) {
            backImage = Game.uiImage1;
        } else {
            backImage = Draw.loadImage("/UI/ui_1.png");
        }
        buffAnim = new Painter("/hero/jineng04.j10");
        castAnim = new Painter("/hero/jineng27.j10");
        bulletSprite = new Painter("/hero/jineng12.j10");
        cardIcons = Draw.loadImage("/face/image.png");
        spriteSheet = Draw.loadImage("/estate.png");
        battleState = 0;
        frameCounter = 0L;
        battleFinished = false;
        battleWon = false;
        // At most four names are copied; a fifth foe and later ones are left out.
        enemyNames = new String[4];
        for (int index = 0; index < enemyList.size(); index++) {
            if (index < enemyNames.length) {
                enemyNames[index] = ((Fighter) enemyList.get(index)).stats.name;
            }
        }
        battleFinished = false;
        playerTurn = true;
        // With autoFight on, no gold or drops are gathered, so goldEarned stays at the 0 set above
        // and dropList stays empty.
        if (!autoFight) {
            int levelSum = 0;
            int minLevel = 0;
            // minLevel is the lowest hero level, or 0 when there are no heroes.
            for (int index = 0; index < heroList.size(); index++) {
                if (index == 0) {
                    minLevel = ((Enemy) heroList.get(index)).stats.level;
                } else if (minLevel > ((Enemy) heroList.get(index)).stats.level) {
                    minLevel = ((Enemy) heroList.get(index)).stats.level;
                }
            }
            goldEarned = 0;
            // Each foe adds its gold and its level. The level sum gives the integer average used
            // for the level gap.
            for (int index = 0; index < enemyList.size(); index++) {
                Fighter fighter = (Fighter) enemyList.get(index);
                levelSum += fighter.stats.level;
                int gold = fighter.stats.getGold();
                goldEarned += gold;
            }
            int averageLevel;
            if (enemyList.size() > 0) {
                averageLevel = levelSum / enemyList.size();
            } else {
                averageLevel = 0;
            }
            for (int index = 0; index < enemyList.size(); index++) {
                // getDrops receives the gap between the weakest hero and the average foe, the same
                // gap that scales the gold below.
                ObjectList drops = ((Fighter) enemyList.get(index)).stats.getDrops(minLevel - averageLevel);
                if (drops.size() != 0) {
                    for (int dropIndex = 0; dropIndex < drops.size(); dropIndex++) {
                        int[] drop;
                        // Each drop is int[] {itemId, count}. The first array seen for an id is
                        // stored as it is, so later drops of that id add their counts into that
                        // same array.
                        int itemId = (drop = (int[]) drops.get(dropIndex))[0];
                        int count = drop[1];
                        // item 177 is never collected; equal items are merged by adding their counts
                        if (itemId != 177) {
                            int found = 0;
                            for (int entryIndex = 0; entryIndex < dropList.size(); entryIndex++) {
                                int[] entry;
                                if ((entry = (int[]) dropList.get(entryIndex))[0] == itemId) {
                                    entry[1] += count;
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                dropList.add(drop);
                            }
                        }
                    }
                }
            }
            // a party far above the enemies' level earns little or no gold
            if (minLevel - averageLevel > 10) {
                // A gap of 11 or more sets the gold to 0, and a gap of 6 to 10 keeps a tenth: 250
                // gold with a gap of 8 becomes 25.
                goldEarned = 0;
            } else if (minLevel - averageLevel > 5) {
                goldEarned /= 10;
            }
        }
        battleState = 0;
        frameCounter = 0L;
        // Held keys are cleared before the first battle frame.
        Game.controller.resetKeys();
        autoBattle = false;
        System.gc();
    }

    private void showDodgeLabel(Unit unit) {
        // The label is shown only once until computeHitDamage resets marked on the next hit.
        if (unit.marked) {
            return;
        }
        unit.marked = true;
        Bullet label;
        (label = new Bullet(null, unit.homeX, unit.homeY + 1, (byte) 0)).kind = -18;
        label.style = 2;
        // A hero's label moves left by half the hero's width.
        if (unit.playerSide) {
            label.posX -= unit.getWidth(0) / 2;
        }
        label.altitude = unit.getHeight(0);
        label.startSpeedX = 0;
        label.startSpeedY = -12;
        bulletList.add(label);
        drawList.add(label);
    }

    /**
     * Posts a floating number over a unit. row stacks it 14 pixels higher per row, and callers use
     * row 0 for damage, 1 for hp gains and 2 for mp gains.
     */
    private void showDamageText(Unit unit, boolean toLeft, int value, int row) {
        Bullet text;
        (text = new Bullet(null, unit.posX, baseY + 1, (byte) 0)).number = value;
        text.posY = unit.posY + 1 - row * 14;
        text.positioned = true;
        // Altitude is drawn upward from posY. updateProjectiles raises it while speedY is
        // negative, so the number climbs before it ends.
        text.altitude = unit.getHeight(0) / 2;
        // Only the first row with falling set flies sideways, toward toLeft at random speed. Other
        // rows rise straight up.
        if (text.falling && row == 0) {
            text.startSpeedX = (toLeft ? -1 : 1) * Draw.random(4, 8);
            text.startSpeedY = -1 * Draw.random(5, 8);
        } else {
            text.startSpeedX = 0;
            text.startSpeedY = -12;
        }
        // kind -14 picks both the updateProjectiles branch and the paint case. paint draws it in
        // digit style 1 and passes style, which is the row, as the palette, so each row gets its
        // own colour row in iconImage.
        text.kind = -14;
        text.style = row;
        text.mode = 0;
        bulletList.add(text);
        drawList.add(text);
    }

    // percent of value, never less than 1
    public static int percentOf(int value, int percent) {
        // Integer percentage: percentOf(250, 30) is 75, and percentOf(3, 10) rounds 0.3 down to 0
        // and so returns 1. Negative results pass through unchanged, so percentOf(-20, 100) is
        // -20. The product value * percent * 100 is int arithmetic and wraps once value * percent
        // goes past 21474836.
        return value * percent * 100 / 10000 == 0 ? 1 : value * percent * 100 / 10000;
    }

    /**
     * Queues follow-up amounts for an effect row: skill[3] - 1 values, each skill[i + 5] percent
     * of baseAtk, stored in status slot 9, which applyEffects pays out one per turn as
     * pendingHeal. skill[3] = 3 with skill[5] = 50 and skill[6] = 25 on a base of 40 queues {20,
     * 10}; a skill[3] of 1 or less queues nothing.
     */
    private static void applySkill(int[] skill, int n, Unit target, int baseAtk) {
        if (skill[3] > 1) {
            int[] values = new int[skill[3] - 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = percentOf(baseAtk, skill[i + 4 + 1]);
            }
            applyStatus(target, 9, skill[3] - 1, values);
        }
    }

    // damage multiplier in percent: guarding halves, a critical hit raises it
    private static int rollDamage(boolean skill, Unit attacker, Unit defender) {
        // Guarding is checked first, so a guarding target takes 50 percent even when it also
        // dodged. Both of these cases clear critical.
        if (defender.guarding) {
            defender.critical = false;
            return 50;
        }
        if (defender.dodged) {
            defender.critical = false;
            return 100;
        }
        // The crit chance is the attacker's critRate capped at 43, so a critRate of 60 still hits
        // on 43 out of the range. critical is only ever set true here, and computeHitDamage clears
        // it before the roll outside autoFight.
        if (Draw.random(0, 100) < (attacker.data.critRate > 43 ? 43 : attacker.data.critRate)) {
            defender.critical = true;
        }
        // A critical hit gives 150 percent for skills and 200 percent for plain attacks.
        if (defender.critical) {
            if (skill) {
                return 150;
            }
            return 200;
        }
        return 100;
    }

    /**
     * Works out one hit. It rolls the dodge, builds an attack value, scales it by the skill's
     * per-hit rate and the damage roll, and on the last hit may add the skill's status. The result
     * is -999 for a dodge and at least 1 otherwise.
     */
    private int computeHitDamage(Unit attacker, Unit defender) {
        ObjectList hitRates = null;
        int[] rates = null;
        int damage = 0;
        // These are reset on every hit, so the 10 px dodge lift and the dodge label guard from the
        // previous hit do not carry over.
        defender.dodged = false;
        defender.marked = false;
        defender.posY = defender.homeY;
        // The dodge chance is dodgeRate capped at 15, and it needs a dodgeLevel above 0.
        if (Draw.random(0, 100) <= (defender.data.dodgeRate > 15 ? 15 : defender.data.dodgeRate) && defender.data.dodgeLevel > 0) {
            defender.dodged = true;
            defender.posY -= 10;
        }
        int attack;
        // Plain attacks use getAttack as they are. Skills start from magic scaled by the element
        // rate, add half the attack, raise the sum 20 percent per skill level and subtract half
        // the defense. Magic 40 at element 2 gives 80, plus 15 for attack 30 makes 95, level 2
        // makes 133, and minus 10 for defense 20 leaves 123.
        if (attacker.actionType == 1) {
            attack = attacker.getAttack();
        } else {
            int power = attacker.data.magic;
            SkillTable skillData = Game.skillData;
            int elementRate;
            // The element column of the skill's row picks 50, 100 or 200 percent; any other value
            // counts as 100.
            switch (skillData.data[skillData.columns * skillData.rowOf(attacker.skillId) + skillData.elementColumn]) {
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
            attack = percentOf(percentOf(power, elementRate) + attacker.getAttack() / 2, 100 + attacker.data.skillLevel(attacker.skillId) * 20) - defender.getDefense() / 2;
        }
        if (!autoFight) {
            defender.critical = false;
        }
        // Skills read their effect rows. In the first row, the columns from index 4 on are the
        // per-hit rates.
        if (attacker.actionType != 1) {
            hitRates = Game.skillData.getEffects(attacker.skillId);
        }
        if (hitRates != null) {
            rates = (int[]) hitRates.get(0);
        }
        switch (attacker.actionType) {
            // A plain attack subtracts defense here as well: attack 50 against defense 20 gives
            // 30, or 60 on a critical hit.
            case 1:
                // If attack is below defense, the difference is negative and stays negative
                // through percentOf, so the final check turns it into 1.
                damage = percentOf(attack - defender.getDefense(), rollDamage(false, attacker, defender));
                System.out.println("enemy.getDef() " + defender.getDefense());
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                {
                    // Hit n uses rate column 4 + n, and later hits reuse the last column. With
                    // rates of length 6, hits 0 and 1 use columns 4 and 5, and hit 2 uses column 5
                    // again. Attack 123 at a rate of 80 deals 98, or 147 as a critical skill hit.
                    int column;
                    if ((column = 4 + defender.hitCount) >= rates.length) {
                        column = rates.length - 1;
                    }
                    damage = percentOf(percentOf(attack, rates[column]), rollDamage(true, attacker, defender));
                    break;
                }
            // Other actionTypes, such as 5 and 7, leave damage at 0, which the end of the method
            // turns into 1.
            default:
                break;
        }
        // status effects are only tried on the last hit
        if (defender.hitCount >= attacker.maxHits - 1) {
            int triggered = 0;
            // Slot 0 is removed from the target on its last hit of the action, before any new
            // status is rolled.
            clearStatus(defender, 0, false);
            if (defender.critical) {
                whiteFlash = true;
            }
            if (hitRates != null) {
                // A status is rolled only when the skill's status id is not 11 and the skill has
                // effect rows. getStatus(skillId)[2] is the percent chance.
                if (Game.skillData.getStatus(attacker.skillId)[0] != 11 && hitRates.size() > 0) {
                    int chance = Game.skillData.getStatus(attacker.skillId)[2];
                    if (Draw.random(0, 100) < chance) {
                        triggered = 1;
                    }
                }
                if (triggered != 0 && !defender.dodged) {
                    int status = 11;
                    // getStatus(skillId) gives the status id in [0] and the turn count in [1], and
                    // getStatusValue gives its strength.
                    if (attacker.actionType != 1) {
                        status = Game.skillData.getStatus(attacker.skillId)[0];
                        int value = Game.skillData.getStatusValue(attacker.skillId);
                        int turns = Game.skillData.getStatus(attacker.skillId)[1];
                        switch (status) {
                            case 0:
                                // Status 0 always lasts a fixed 20 turns. It also sets status 6
                                // for one turn, at half the target's baseDefense.
                                setStatus(defender, 0, 20, value);
                                setStatus(defender, 6, 1, defender.data.baseDefense / 2);
                                break;
                            case 1:
                                setStatus(defender, 1, turns, value);
                                break;
                            case 2:
                                setStatus(defender, 2, turns, value);
                                break;
                            case 3:
                                setStatus(defender, 3, turns, value);
                                // Slot 3 also sets stunned at once, so drawStatusIcons shows its
                                // icon before the next turn start.
                                defender.stunned = true;
                                break;
                            case 4:
                                // Statuses 4 and 6 store a percent of the target's baseAttack or
                                // baseDefense, not the raw value.
                                setStatus(defender, 4, turns, percentOf(defender.data.baseAttack, value));
                                break;
                            case 5:
                                setStatus(defender, 5, turns, value);
                                break;
                            case 6:
                                setStatus(defender, 6, turns, percentOf(defender.data.baseDefense, value));
                                break;
                            case 7:
                                setStatus(defender, 7, turns, value);
                                break;
                            default:
                                break;
                        }
                    }
                    // The label is shown, and the pending queue dropped, only while the defender
                    // has no status 11.
                    if (!hasStatus(defender, 11)) {
                        messageQueue.clear();
                        // Each label is queued after the queue is emptied, so it shows ahead of
                        // the normal message list.
                        String name = defender.data.name;
                        switch (status) {
                            case 0:
                                showLabel(true, name + " \u7761\u7720\u4e86", 16711680, 16711680);
                                break;
                            case 1:
                                showLabel(true, name + " \u4e2d\u6bd2", 6669328, 6669328);
                                break;
                            case 2:
                                showLabel(true, name + " \u88ab\u5c01\u5370", 4091120, 4091120);
                                break;
                            case 3:
                                showLabel(true, name + " \u88ab\u9ebb\u75f9", 14857530, 14857530);
                                break;
                            case 4:
                                showLabel(true, name + " \u865a\u5f31", 6669328, 6669328);
                                break;
                            case 5:
                                showLabel(true, name + " \u70ed\u8840", 6669328, 6669328);
                                break;
                            case 6:
                                showLabel(true, name + " \u7834\u7532", 6669328, 6669328);
                                break;
                            case 7:
                                showLabel(true, name + " \u56fa\u4f53", 6669328, 6669328);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // The dodge marker is returned even though the last-hit step above may already have
        // cleared slot 0.
        if (defender.dodged) {
            return -999;
        }
        // Damage at or below 0 becomes 1, so every hit that is not dodged deals at least 1.
        if (damage <= 0) {
            return 1;
        }
        return damage;
    }

    /**
     * Draws one small icon per active status above the unit, left to right in slot order.
     */
    public static void drawStatusIcons(Graphics g, Unit actor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Flying units float barRaise higher, so their icons are raised by the same amount.
        int lift = actor.flying ? barRaise : 0;
        // Icons sit 12 pixels above the unit's height, then 8 more, measured from its feet.
        int headroom = actor.getHeight(0) + 12;
        int drawn = 0;

        for(int slot = 0; slot < actor.statusQueue.length; ++slot) {
            // slot 3 is shown by a flag instead of a statusQueue entry
            boolean visible = false;
            if(slot == 3) {
                if(actor.stunned) {
                    visible = true;
                }
            } else if(actor.statusQueue[slot] != null) {
                visible = true;
            }

            if(visible) {
                int frame = 0;
                // Slots map to frames counted from Game.spriteBase: slot 0 uses +3, 1 uses +0, 2
                // uses +1, 3 uses +2, 4 uses +7, 5 uses +5, 6 uses +6 and 7 uses +4. A visible
                // slot with no case keeps frame 0 and draws Game.frameTable[0].
                switch(slot) {
                case 0:
                    frame = Game.spriteBase + 3;
                    break;
                case 1:
                    frame = Game.spriteBase;
                    break;
                case 2:
                    frame = Game.spriteBase + 1;
                    break;
                case 3:
                    frame = Game.spriteBase + 2;
                    break;
                case 4:
                    frame = Game.spriteBase + 7;
                    break;
                case 5:
                    frame = Game.spriteBase + 5;
                    break;
                case 6:
                    frame = Game.spriteBase + 6;
                    break;
                case 7:
                    frame = Game.spriteBase + 4;
                    break;
                default:
                    break;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                // "drawn" counts only visible icons, so hidden slots leave no gap. Each icon is
                // shifted right by its frame's third table entry from the unit's left edge.
                Draw.drawRegion(g, spriteSheet, actor.posX - actor.getWidth(0) / 2 + drawn * Game.frameTable[frame][2], actor.posY - lift - headroom - 8, Game.frameTable[frame][0], Game.frameTable[frame][1], Game.frameTable[frame][2], Game.frameTable[frame][3]);
                ++drawn;
            }
        }

    }

    /**
     * Only x, y, fill, backColor and fillColor are read. The gauge is drawn 2 pixels up and left of
     * the 30 by 7 backing box.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int fill, int height, int backColor, int edgeColor, int fillColor) {
        g.setColor(backColor);
        g.setClip(x, y, 32, 8);
        g.fillRect(x, y, 30, 7);
        Draw.drawGauge(g, 32356, fillColor, x - 2, y - 2, 30, fill, 6, true);
    }

    /**
     * Plays the hit spark at the target's mid-body, raised barRaise for flyers. quick sets the
     * spark's timer to target.timer + 1, otherwise it is target.timer + 10, and kind -10 keeps the
     * spark until its animation finishes.
     */
    private void spawnHitEffect(Unit target, boolean quick) {
        Bullet bullet;
        if(quick) {
            bullet = new Bullet(this.attackAnim, target.posX, target.posY - target.getHeight(0) / 2, (byte)0);
            bullet.timer = target.timer + 1;
            if(target.flying) {
                bullet.posY -= barRaise;
            }

            bullet.visible = true;
        } else {
            bullet = new Bullet(this.attackAnim, target.posX, target.posY - target.getHeight(0) / 2, (byte)0);
            bullet.timer = target.timer + 10;
            if(target.flying) {
                bullet.posY -= barRaise;
            }

            bullet.visible = true;
        }

        bullet.setState((byte)2);
        bullet.setAnimation(0, (byte)2);
        bullet.kind = -10;
        // Kept in both lists: bulletList drives movement, drawList drives drawing.
        this.bulletList.add(bullet);
        this.drawList.add(bullet);
    }

    /**
     * Steps the effects once per update call, after removing the ones retired to action 11 in the
     * previous pass. The kind decides how an effect moves; an effect whose kind has no case here
     * is left to its own handler.
     */
    private void updateProjectiles() {
        removeDeadEntries(this.bulletList);

        for(int index = 0; index < this.bulletList.size(); ++index) {
            Bullet bullet;
            // kind selects how each effect moves; action 11 ends it
            switch((bullet = (Bullet)this.bulletList.get(index)).kind) {
            case -18:
            case -14:
                // A falling bullet with style 0 flies a full arc with gravity 4 per move until
                // altitude reaches 0. Any other hop only rises and falls in place and ends by age.
                if(bullet.falling && bullet.style == 0) {
                    ++bullet.age;
                    // The first call only loads the start speeds; movement begins on the second
                    // call.
                    if(bullet.age == 1) {
                        bullet.speedX = bullet.startSpeedX;
                        bullet.speedY = bullet.startSpeedY;
                    } else if(bullet.age >= 1) {
                        // age is at least 2 here. speedY grows by 4 per call, so a start speed of
                        // -6 lifts the altitude by 6 and then 2, and then lowers it by 2, 6, 10
                        // and so on until it reaches 0.
                        bullet.posX += bullet.speedX;
                        bullet.altitude -= bullet.speedY;
                        bullet.speedY += 4;
                        if(bullet.altitude <= 0) {
                            bullet.action = 11;
                        }
                    }
                } else {
                    ++bullet.age;
                    if(bullet.age == 1) {
                        bullet.speedY = bullet.startSpeedY;
                    } else if(bullet.age >= 1) {
                        // Altitude and speed change only on even frames. Action 11 is set once age passes
                        // 10, on the eleventh call.
                        if(frameCounter % 2L == 0L) {
                            bullet.altitude -= bullet.speedY;
                            ++bullet.speedY;
                        }

                        if(bullet.age > 10) {
                            bullet.action = 11;
                        }
                    }
                }
                break;
            case -10:
                // Hit sparks from spawnHitEffect end with their animation.
                if(bullet.isFinished()) {
                    bullet.action = 11;
                }
                break;
            case -16:
                // kind -16 ends once age passes lifetime.
                ++bullet.age;
                if(bullet.age > bullet.lifetime) {
                    bullet.action = 11;
                }
                break;
            case -11:
                // kind -11 is drawn by paint as a one-pixel red spark. It drifts by speedX, arcs
                // with a gravity of 1 per call and ends when age reaches 10.
                ++bullet.age;
                if(bullet.age == 1) {
                    bullet.speedX = bullet.startSpeedX;
                    bullet.speedY = bullet.startSpeedY;
                } else if(bullet.age >= 1) {
                    bullet.posX += bullet.speedX;
                    bullet.altitude -= bullet.speedY;
                    ++bullet.speedY;
                    if(bullet.age > 9) {
                        bullet.action = 11;
                    }
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Adds every unit of the list to drawList. Bullets reach drawList separately, through the
     * effect spawners.
     */
    private void addEffects(ObjectList list) {
        for(int index = 0; index < list.size(); ++index) {
            Unit actor = (Unit)list.get(index);
            this.drawList.add(actor);
        }

    }

    /**
     * Tears the battle down: restores each unit's stats.position, clears all statuses with status
     * 11, sets sprite.layerId to 11, releases the painters and drops the lists and images.
     * drawList, bulletList and messageQueue stay as they are, and start clears them next time.
     */
    private void clearScene() {
        if(this.autoFight) {
            this.goldEarned = 0;
        }

        Enemy hero;
        if(this.heroList != null) {
            for(int index = 0; index < this.heroList.size(); ++index) {
                hero = (Enemy)this.heroList.get(index);
                hero.stats.position = hero.savedPosition;
                setStatus(hero, 11, 1, 1);
                hero.sprite.layerId = 11;
                hero.getPainter().release();
            }
        }

        Fighter enemy;
        if(this.enemyList != null) {
            for(int index = 0; index < this.enemyList.size(); ++index) {
                enemy = (Fighter)this.enemyList.get(index);
                enemy.stats.position = enemy.savedPosition;
                setStatus(enemy, 11, 1, 1);
                enemy.sprite.layerId = 11;
                if(enemy.getPainter() != null) {
                    enemy.getPainter().release();
                }
            }
        }

        this.enemyList = null;
        this.messageList = null;
        this.heroList = null;
        this.battleBackground = null;
        this.offsetY = 0;
        this.boxGrowth = 0;
        this.bandGrowth = 0;
        this.dropList = null;
        // menuMode 5, the idle hero cursor, is the mode the next battle begins with.
        this.menuMode = 5;
        if(this.attackAnim != null) {
            this.attackAnim.release();
        }

        this.attackAnim = null;
        if(this.bulletSprite != null) {
            this.bulletSprite.release();
        }

        this.bulletSprite = null;
        if(this.buffAnim != null) {
            this.buffAnim.release();
        }

        this.buffAnim = null;
        if(this.castAnim != null) {
            this.castAnim.release();
        }

        this.castAnim = null;
        if(this.skillAnim != null) {
            this.skillAnim.release();
        }

        this.skillAnim = null;
        this.cursorImage = null;
        this.backImage = null;
        this.uiImage = null;
        this.iconImage = null;
        this.cardIcons = null;
        spriteSheet = null;
        shadowImage = null;
        System.gc();
    }

    // Paints the battle screen: the background, the actors, the hero panels, the cursors,
    // the message box and the screen effects.
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        // While the game is paused and the scene is not dirty, only the shop screen is rendered
        // and the battle frame is skipped; a pending state change goes to state 4.
        if (game.paused && !game.sceneDirty) {
            Game.shopScreen.render();
            if (game.stateChanged) {
                game.changeState(4);
            }
            return;
        }
        // Effects retired during update are dropped before the sort.
        removeDeadEntries(drawList);
        // Screen shake: moves the background by the offsets in offsetTable
        if (!shaking) {
            if (shakeY != 0) {
                // Outside a shake, shakeY jumps to 2 or -2 and stays there: 7 becomes 2, -5
                // becomes -2, and 1 or 2 is left as it is. endRound and resetPosition set it back
                // to 0.
                shakeY -= (2 <= Math.abs(shakeY) && Math.abs(shakeY) > 0 ? shakeY > 0 ? shakeY - 2 : shakeY + 2 : 0);
            }
        } else {
            if (!endlessShake) {
                shakeFrame++;
            }
            // With endlessShake the shake runs until something else clears shaking. Otherwise it runs
            // for shakeCycles cycles of shakeCycleLength frames each.
            if (endlessShake || shakeCyclesDone < shakeCycles) {
                int step = (endlessShake ? (int) frameCounter : shakeCycleLength - shakeFrame);
                // Without endlessShake, step counts down from shakeCycleLength as shakeFrame rises. A step past
                // the table end alternates between the last two entries by parity, and a negative
                // step clamps to 0. With a 5-entry table and shakeCycleLength 8, shakeFrame 1 gives step 7
                // and entry 4, and shakeFrame 8 gives entry 0.
                int offset = (endlessShake ? offsetTable[step % 2 == 0 ? offsetTable.length - 2 : offsetTable.length - 1] : step > offsetTable.length - 1 ? offsetTable[step % 2 == 0 ? offsetTable.length - 2 : offsetTable.length - 1] : offsetTable[(step < 0 ? 0 : step)]);
                switch (shakeMode) {
                    case 0:
                        // Offsets accumulate into the shake position rather than replacing it.
                        // shakeY is the background y and shakeX is the background x, both
                        // used at the drawImage call below.
                        shakeY += offset;
                        break;
                    case 1:
                        shakeX += offset;
                        break;
                    case 2:
                        shakeY += offset;
                        // Mode 2 also jitters x by ±shakeJitter, with the sign alternating with the
                        // parity of shakeFrame.
                        if (shakeFrame % 2 == 0) {
                            shakeX -= shakeJitter;
                        } else {
                            shakeX += shakeJitter;
                        }
                        break;
                    default:
                        break;
                }
                // A cycle ends when shakeFrame reaches shakeCycleLength. With the single 8-frame
                // cycle from startScreenShake, the shake stops on the frame after the eighth.
                if (shakeFrame >= shakeCycleLength) {
                    shakeFrame = 0;
                    shakeCyclesDone++;
                }
            } else {
                shaking = false;
                shakeCyclesDone = 0;
                shakeFrame = 0;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The whole screen is cleared to black first, so a shifted background leaves black edges.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (darkBackground) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            Draw.drawImage(graphics, battleBackground, shakeX, shakeY);
        }
        if (hideBackground) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Insertion sort of the actors into drawing order
        // An in-place, stable insertion sort. The inner loop stops at the first pair already in
        // order, so a list kept sorted from the previous frame costs one comparison per actor.
        for (int i = 1; i < drawList.size(); ++i) {
            for (int k = i; k > 0; --k) {
                Unit current = (Unit) drawList.get(k);
                Unit previous = (Unit) drawList.get(k - 1);
                // Each actor sorts by clipHeight when sortByHeight is set and by posY otherwise. In a
                // mixed pair, the clipHeight of one is compared with the posY of the other. A lower key
                // is drawn earlier and so ends up behind.
                if ((current.sortByHeight && previous.sortByHeight) ? current.clipHeight < previous.clipHeight : current.sortByHeight ? current.clipHeight < previous.posY : (previous.sortByHeight ? current.posY < previous.clipHeight : current.posY < previous.posY)) {
                    Unit swap = (Unit) drawList.get(k);
                    drawList.set(k, drawList.get(k - 1));
                    drawList.set(k - 1, swap);
                } else {
                    break;
                }
            }
        }
        // Draw pass in sorted order. Units and kinds without a case of their own fall to the
        // default case, which also draws the target cursors.
        for (int i = 0; i < drawList.size(); ++i) {
            Bullet bullet;
            Unit actor = (Unit) drawList.get(i);
            // Animated bullets, except those owned by skill 41, move by velocityX and velocityY
            // here in paint, so their speed is in pixels per painted frame.
            if (actor.isBullet && (bullet = (Bullet) actor).animated && bullet.ownerSkill != 41) {
                bullet.posX += bullet.velocityX;
                bullet.posY += bullet.velocityY;
            }
            switch (actor.kind) {
                case -18: {
                    Bullet label = (Bullet) drawList.get(i);
                    graphics.setColor(0xffffff);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The label rises with its altitude.
                    graphics.drawString("闪避", label.posX, label.posY - label.altitude, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                case -12: {
                    // Death pieces from spawnDeathPieces. Only mode 3 is animated, and only while
                    // foes remain.
                    if ((bullet = (Bullet) drawList.get(i)) != null) {
                        switch (bullet.mode) {
                            case 3: {
                                if (enemyList.size() > 0) {
                                    bullet.ticks += 2;
                                    if (!bullet.invisible) {
                                        bullet.drawFrame(graphics, bullet.posX, bullet.posY, 0, bullet.getFrame(), 0, bullet.group, 0, bullet.facing);
                                    }
                                    if (bullet.velocityX == 0 && !bullet.invisible) {
                                        // velocityX is picked once, while it is still 0. Below 10 gives
                                        // -5, above 90 gives 5, 10–19 and 30–39 give -3, 20–29
                                        // gives -6, 40–49 gives 3, 60–69 gives 4, and 50–59 and
                                        // 70–90 give 6.
                                        final int roll = Draw.random(0, 100);
                                        if (roll < 10) {
                                            bullet.velocityX = -5;
                                        } else if (roll > 90) {
                                            bullet.velocityX = 5;
                                        } else if (roll < 20) {
                                            bullet.velocityX = -3;
                                        } else if (roll < 30) {
                                            bullet.velocityX = -6;
                                        } else if (roll < 40) {
                                            bullet.velocityX = -3;
                                        } else if (roll < 50) {
                                            bullet.velocityX = 3;
                                        } else if (roll >= 60 && roll < 70) {
                                            bullet.velocityX = 4;
                                        } else {
                                            bullet.velocityX = 6;
                                        }
                                    }
                                    // A visible piece ends once it has drifted more than 18 pixels
                                    // from originX. The invisible first piece ends once ticks,
                                    // raised by 2 per frame, passes 15.
                                    bullet.posX += bullet.velocityX;
                                    bullet.posY += bullet.velocityY;
                                    if (Math.abs(bullet.posX - bullet.originX) > 18) {
                                        bullet.action = 11;
                                    }
                                    if (bullet.invisible && bullet.ticks > 15) {
                                        bullet.action = 11;
                                    }
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    } else {
                        continue;
                    }
                }
                case -14: {
                    final Bullet number = (Bullet) drawList.get(i);
                    // Floating numbers use digit style 1, centred on posX, with their row as the
                    // palette.
                    drawNumber(graphics, number.number, number.posX, number.posY - number.altitude, 1, number.style);
                    continue;
                }
                case -11: {
                    Bullet spark = (Bullet) drawList.get(i);
                    graphics.setColor(0xff0000);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawLine(spark.posX, spark.posY - spark.altitude, spark.posX + 1, spark.posY - spark.altitude);
                    continue;
                }
                default: {
                    // Units and effects without a special kind draw themselves.
                    actor.paint(graphics);
                    if (battleState == 1) {
                        // Under battleState 1, cursors need playerTurn. Under battleState 2 they do not,
                        // and menuMode 6 gets no cursor there.
                        if (playerTurn && battleState != 3 && battleState != 4 && battleState != 0) {
                            switch (menuMode) {
                                // Every targeted foe gets its own arrow, so a multi-target skill
                                // shows several arrows.
                                case 1:
                                    if (enemyList.size() > 0 && actor.targeted && !actor.playerSide) {
                                        drawEnemyCursor(graphics, actor);
                                    }
                                    break;
                                case 2:
                                    if (heroList.size() > 0 && actor.targeted && actor.playerSide) {
                                        drawHeroCursor(graphics, actor);
                                    }
                                    break;
                                // menuMode 5 marks the hero whose turn it is, as long as it still
                                // has to act.
                                case 5:
                                    if (actor == heroList.get(heroList.selectedIndex) && !actor.turnDone) {
                                        drawHeroCursor(graphics, actor);
                                    }
                                    break;
                                case 6:
                                    if (heroList.size() > 0 && !actor.turnDone && actor == heroList.get(heroList.selectedIndex)) {
                                        drawHeroCursor(graphics, actor);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (battleState == 2) {
                        switch (menuMode) {
                            case 1:
                                if (enemyList.size() > 0 && actor.targeted && !actor.playerSide) {
                                    drawEnemyCursor(graphics, actor);
                                }
                                break;
                            case 2:
                                if (heroList.size() > 0 && actor.targeted && actor.playerSide) {
                                    drawHeroCursor(graphics, actor);
                                }
                                break;
                            case 5:
                                if (actor == heroList.get(heroList.selectedIndex) && !actor.turnDone) {
                                    drawHeroCursor(graphics, actor);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        }
        // Frame and hero panels below the background
        final int panelHeight = screenHeight - battleBackground.getHeight();
        final int left = (screenWidth - fieldWidth) / 2;
        drawFramedPanel(graphics, left + 2, screenHeight - panelHeight, 235, panelHeight - 6);
        int panelX = 0;
        // Three panel slots from left to right. The selected hero's panel is 125 wide and advances
        // 127, the others are 50 wide and advance 52, so the row spans 231 of the 235-pixel frame.
        // A slot without a hero gets an empty panel; autoFight skips the panels but keeps the
        // spacing.
        for (int k = 0; k < 3; ++k) {
            int panelY = screenHeight - panelHeight + 4;
            int slotX = left + 5 + panelX;
            if (!autoFight) {
                if (k >= heroList.size()) {
                    drawHeroPanel(graphics, slotX, panelY, 50, panelHeight - 12, null, false);
                } else {
                    Enemy hero = (Enemy) heroList.get(k);
                    if (k == heroList.selectedIndex) {
                        drawHeroPanel(graphics, slotX, panelY, 125, panelHeight - 12, hero, true);
                    } else {
                        drawHeroPanel(graphics, slotX, panelY, 50, panelHeight - 12, hero, false);
                    }
                }
            }
            if (k == heroList.selectedIndex) {
                panelX += 127;
            } else {
                panelX += 52;
            }
        }
        if (playerTurn) {
            switch (menuMode) {
                case 0: {
                    // Direction cursor around the selected hero
                    Enemy hero;
                    if (heroList.size() > 0 && (hero = (Enemy) heroList.get(heroList.selectedIndex)).phase == 0) {
                        // The cross is centred on the hero's top-left corner: posX minus half the
                        // width, posY minus the full height.
                        final int cx = hero.posX - hero.getWidth(0) / 2;
                        final int cy = hero.posY - hero.getHeight(0);
                        // The arrow spread widens with waitCounter: 4, then 10, then 18 pixels.
                        // Direction 1 is right, 2 up, 3 left, 4 down and 0 the centre.
                        if (hero.waitCounter >= 1 && hero.waitCounter < 2) {
                            drawCommandIcon(graphics, this.cursorImage, cx - 4, cy - 4, 2, false);
                            drawCommandIcon(graphics, this.cursorImage, cx + 4, cy - 4, 1, false);
                            drawCommandIcon(graphics, this.cursorImage, cx + 4, cy + 4, 4, false);
                            drawCommandIcon(graphics, this.cursorImage, cx - 4, cy + 4, 3, false);
                            drawCommandIcon(graphics, this.cursorImage, cx, cy, 0, false);
                        } else if (hero.waitCounter >= 2 && hero.waitCounter < 3) {
                            drawCommandIcon(graphics, this.cursorImage, cx - 10, cy + 6, 1, false);
                            drawCommandIcon(graphics, this.cursorImage, cx - 6, cy - 10, 3, false);
                            drawCommandIcon(graphics, this.cursorImage, cx + 10, cy - 6, 2, false);
                            drawCommandIcon(graphics, this.cursorImage, cx + 6, cy + 10, 4, false);
                            drawCommandIcon(graphics, this.cursorImage, cx, cy, 0, false);
                        } else if (hero.waitCounter >= 3) {
                            drawCommandIcon(graphics, this.cursorImage, cx, cy - 18, 2, false);
                            drawCommandIcon(graphics, this.cursorImage, cx - 18, cy, 3, false);
                            drawCommandIcon(graphics, this.cursorImage, cx + 18, cy, 1, false);
                            drawCommandIcon(graphics, this.cursorImage, cx, cy + 18, 4, false);
                            drawCommandIcon(graphics, this.cursorImage, cx, cy, 0, false);
                            // Under autoFight, when scriptChoice differs from command, the
                            // highlight uses altCursorImage if it is loaded and cursorImage otherwise.
                            Image image = (autoFight && hero.scriptChoice != hero.command) ? ((altCursorImage != null) ? altCursorImage : cursorImage) : cursorImage;
                            // The highlighted command also gets the large icon in its own arm of
                            // the cross.
                            switch (hero.command) {
                                case 0:
                                    drawCommandIcon(graphics, image, cx, cy, 0, true);
                                    break;
                                case 1:
                                    drawCommandIcon(graphics, image, cx + 18, cy, 1, true);
                                    break;
                                case 2:
                                    drawCommandIcon(graphics, image, cx, cy - 18, 2, true);
                                    break;
                                case 3:
                                    drawCommandIcon(graphics, image, cx - 18, cy, 3, true);
                                    break;
                                case 4:
                                    drawCommandIcon(graphics, image, cx, cy + 18, 4, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Game.messageBox.update also runs at the top of update, so it is stepped
                        // in both passes while the command cross is shown.
                        Game.messageBox.update();
                    }
                    break;
                }
                case 4: {
                    drawMenu(itemList, graphics);
                    break;
                }
                // The skill menu lists the rows of the selected hero's stats.skills.
                case 6:
                    drawMenu(((Enemy) heroList.get(heroList.selectedIndex)).stats.skills, graphics);
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // overlayColor and alphaLevel are shared statics, and each effect overwrites whatever the
        // previous one left.
        if (battleState == 3) {
            overlayColor = 0;
            // alphaLevel 85 inverts to alpha 170, a dark band over the top barHeight + bandGrowth
            // rows.
            alphaLevel = 85;
            drawGradientBand(null, graphics, 0, 0, screenWidth, barHeight + bandGrowth);
        }

        final int centreX = screenWidth / 2;
        // centreY is 21 until the results screen starts moving offsetY.
        final int centreY = (barHeight + offsetY) / 2;

        // Queued messages are shown one at a time, each for a few frames
        if (messageQueue.size() > 0) {
            // messageTimer counts the frames left for the front message. At 1 the queue advances, and
            // each following message gets 12 frames. While messageTimer is 0 the queue never advances.
            if (messageTimer > 1) {
                --messageTimer;
            } else if (messageTimer == 1) {
                if (messageQueue.size() == 1) {
                    messageQueue.clear();
                    messageTimer = 0;
                } else {
                    for (int k = 0; k < messageQueue.size() - 1; ++k) {
                        messageQueue.set(k, messageQueue.get(k + 1));
                    }
                    messageQueue.remove(messageQueue.size() - 1);
                    messageTimer = 12;
                }
            }
        }
        int textOffset = 0;
        // Message box
        final int boxHeight = barHeight + boxGrowth - 4;
        final int boxWidth = screenWidth * 5 / 6;
        final int boxX = centreX - boxWidth / 2;
        final int boxY = centreY - boxHeight / 2;
        graphics.setClip(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        graphics.setColor(0);
        graphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        graphics.setColor(614470);
        graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        graphics.setColor(85302);
        // The lower half gets a second fill, which makes the box two-tone. The uiImage pieces at
        // source x 0 and 57 of row 69 are its top-left and bottom-right corners.
        graphics.fillRect(boxX + 2, boxY + 2 + (boxHeight - 4) / 2, boxWidth - 4, (boxHeight - 4) / 2);
        graphics.setColor(16181384);
        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        graphics.setColor(16181384);
        graphics.drawLine(boxX, boxY + boxHeight - 1, boxX + boxWidth - 2, boxY + boxHeight - 1);
        Draw.drawRegion(graphics, uiImage, boxX - 2, boxY - 2, 0, 69, 18, 18);
        Draw.drawRegion(graphics, uiImage, boxX + boxWidth - 18 + 2, boxY + boxHeight - 18 + 2, 57, 69, 18, 18);

        graphics.setClip(centreX - boxWidth / 2, centreY - boxHeight / 2, boxWidth, boxHeight);
        graphics.setColor(0);

        // The queue replaces the list while it holds anything.
        final ObjectList entries = (messageQueue.size() == 0) ? messageList : messageQueue;
        int textX;
        int textY;
        if (battleState == 3) {
            // Results stack the entries vertically around centreY: three 16-pixel lines give textY
            // = centreY - 12.
            int totalHeight = entries.size() * lineHeight;
            textY = centreY + lineHeight - 4 - totalHeight / 2;
            textX = 0;
        } else {
            // Otherwise the entries sit on one line, centred by their labelWidth plus 4-pixel
            // gaps: widths 40 and 60 total 108 and start at x 66.
            for (int k = 0; k < entries.size(); ++k) {
                textOffset += ((Unit) entries.get(k)).labelWidth + 4;
            }
            textX = (screenWidth - textOffset) / 2;
            // textY is half the bar height plus boxGrowth, 21 at rest.
            textY = (barHeight + boxGrowth) / 2;
            textOffset = 0;
        }
        for (int k = 0; k < entries.size(); ++k) {
            final Bullet entry = (Bullet) entries.get(k);
            if (battleState == 3) {
                // showLabel stores the text width in clipHeight, so each results line is centred
                // on the screen by its own width.
                textX = screenWidth / 2 - entry.clipHeight / 2;
                // In the results layout, fullHeight - barHeight is the final box growth when
                // entries is messageList. Nothing is drawn until boxGrowth reaches it, so the
                // text appears only once the box is fully open.
                if (boxGrowth < 60 + lineHeight * entries.size() - barHeight) {
                    break;
                }
                textOffset = 0;
            }
            switch (entry.kind) {
                // kind 0 is a text label.
                case 0: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (battleState == 3) {
                        // Results lines are outlined and stacked k * lineHeight apart.
                        Game.drawOutlinedString(entry.text, textX + textOffset, textY + k * lineHeight, Graphics.BASELINE | Graphics.LEFT, 9518848, entry.textColor);
                        break;
                    }
                    // The text colour blinks: textColor for 4 frames of every 10, altColor for the
                    // other 6.
                    if (frameCounter % 10L > 5L) {
                        graphics.setColor(entry.textColor);
                    } else {
                        graphics.setColor(entry.altColor);
                    }
                    // A queued label is centred on the screen instead of following the running
                    // offset.
                    if (messageQueue.size() > 0) {
                        graphics.drawString(entry.text, screenWidth / 2, textY + 5 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    // List labels run left to right on one line from the centred start.
                    graphics.drawString(entry.text, textX + textOffset, textY + 5 - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    // For kind 1 entries, posX and posY are source coordinates in entry.image, not
                    // screen positions.
                    Draw.drawRegion(graphics, entry.image, textX + textOffset, textY + k * lineHeight - entry.clipHeight / 2, entry.posX, entry.posY, entry.clipWidth, entry.clipHeight);
                    break;
                }
                case 2: {
                    // For kind 2 entries, posX holds the number itself; showSummary stores a level
                    // there.
                    drawNumber(graphics, entry.posX, textX + textOffset, ((battleState == 3) ? 5 : -5) + textY + k * lineHeight - lineHeight, 0, 0);
                    break;
                }
                case 3: {
                    // Outlined text: dark copies around the text, then the text in white
                    final int savedColor = Game.textBox.textColor;
                    Game.textBox.textColor = 9518848;
                    Game.textBox.drawText(graphics, 1, -1, textY - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, 1, textY - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, 0, textY - 1 - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, 0, textY + 1 - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, -1, textY - 1 - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, 1, textY - 1 - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, 1, textY + 1 - lineHeight / 2, 4);
                    Game.textBox.drawText(graphics, 1, -1, textY + 1 - lineHeight / 2, 4);
                    Game.textBox.textColor = 0xffffff;
                    Game.textBox.drawText(graphics, 1, 0, textY - lineHeight / 2, 4);
                    Game.textBox.textColor = savedColor;
                    break;
                }
                default:
                    break;
            }
            textOffset += entry.labelWidth + 4;
            // With a queue, only its first entry is drawn.
            if (messageQueue.size() > 0) {
                break;
            }
        }
        if (battleState == 3) {
            final int fullHeight = 60 + lineHeight * messageList.size();
            // From the second results frame on, the dark band covers the screen, 42 + 278 tall:
            // drawRGB in the host does not clip rows below the screen.
            bandGrowth = screenHeight - barHeight;
            // offsetY grows by 80 per frame up to 278, at which point centreY = (42 + 278) / 2 =
            // 160, the screen centre. Only then does the box height grow, by 40 per frame. With a
            // lineHeight of 16 and 3 entries, fullHeight is 108 and boxGrowth stops at 66.
            if (offsetY + 80 < screenHeight - barHeight) {
                offsetY += 80;
            } else {
                offsetY = screenHeight - barHeight;
                if (boxGrowth + 40 < fullHeight - barHeight) {
                    boxGrowth += 40;
                } else {
                    boxGrowth = fullHeight - barHeight;
                }
            }
        }
        // One-frame white flash over the field
        if (whiteFlash) {
            graphics.setClip(0, barHeight, screenWidth, baseY - barHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, barHeight, screenWidth, baseY - barHeight);
            whiteFlash = false;
        }
        // flashTimer runs down from 6. Calls that start at 6, 5, 4, 3, 2 and 1 draw a band of
        // alpha 128, 192, then a solid white fill, then 128, 0 and 0. The alpha is chosen from the
        // value before the decrement, while the white test uses the value after it.
        if (flashTimer > 0) {
            overlayColor = flashColor;
            switch (flashTimer) {
                case 1:
                    alphaLevel = 255;
                    break;
                case 2:
                    alphaLevel = 255;
                    break;
                case 3:
                    alphaLevel = 127;
                    break;
                case 4:
                    alphaLevel = 63;
                    break;
                case 5:
                    alphaLevel = 63;
                    break;
                case 6:
                    alphaLevel = 127;
                    break;
                default:
                    break;
            }
            // While slowFlash is set, the timer only drops on even frames, which doubles the flash length.
            if (!slowFlash) {
                --flashTimer;
            } else if (frameCounter % 2L == 0L) {
                --flashTimer;
                cachedStats = null;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (flashTimer == 3) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, baseY);
            } else {
                drawGradientBand(null, graphics, 0, 0, screenWidth, baseY);
            }
        }

        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Fade to black
        if (fading) {
            overlayColor = 0;

            if (frameCounter % 2 == 0L) {
                cachedStats = null;
                // alphaLevel is 255 / (20 / fadeTimer): fadeTimer 18 gives 255, which is
                // transparent after inversion, 10 gives 127, 5 gives 63 and 1 gives 12, so the
                // black deepens as the timer falls. At 0 it uses 255 / 5, which is 51.
                alphaLevel = 255 / (fadeTimer != 0 ? 20 / fadeTimer : 5);
                if (fadeTimer > 0) {
                    --fadeTimer;
                } else {
                    fading = false;
                }
            }
            drawGradientBand(null, graphics, 0, 0, screenWidth, screenHeight);
        }

        if (game.paused && game.sceneDirty) {
            game.sceneDirty = false;
            Game.shopScreen.render();
        }
        // A pending state change returns here, before the fall and dying steps.
        if (game.stateChanged) {
            game.changeState(Game.nextState);
            return;
        }
        // Hit reactions are stepped here in paint. battleState 2 also steps them in update, so in
        // that state they advance in both passes.
        for (int k = 0; k < enemyList.size(); k++) {
            updateFall((Fighter) enemyList.get(k), -8);
        }
        for (int k = 0; k < heroList.size(); k++) {
            updateDying((Enemy) heroList.get(k), 6);
        }
    }

    /**
     * Replaces messageList with three entries: the panel frame icon from uiImage, the unit's level
     * as a kind 2 number and the unit's name.
     */
    private void showSummary(Unit unit) {
        this.messageList.clear();
        addTextEntry(false, null, 1, uiImage, Game.frameTable[Game.panelRow][2], Game.frameTable[Game.panelRow][0], Game.frameTable[Game.panelRow][1], Game.frameTable[Game.panelRow][2], Game.frameTable[Game.panelRow][3], 0, 0);
        int level = unit.data.level;
        // The string literal becomes the entry's text, but paint's kind 2 case only draws the
        // number held in posX.
        addTextEntry(false, "\u738b\u5a55", 2, uiImage, 16, level, 10, 0, 0, 0, 0);
        showUnitName(false, unit);
    }

    /**
     * Starts the six-step flash at normal speed. A flash that is already running keeps its timer.
     */
    private void startFlash(boolean reset) {
        if (flashTimer == 0)
            flashTimer = 6;
        slowFlash = false;
    }

    /**
     * With colors null, builds a 2-row buffer of one ARGB colour and stores w in bandWidth. The
     * alpha byte is inverted: alphaLevel 191 gives ~191 = 0xFFFFFF40, so after <<24 the colour is
     * 0x40FFFFFF (alpha 64). Values above 255 skip the inversion.
     */
    public static void drawGradientBand(int colors[], Graphics g, int x, int y, int w, int h) {
        int grad[];
        if (colors != null) {
            grad = colors;
        } else {
            bandWidth = w;
            // The buffer holds two rows of w pixels, so the band is drawn as h / 2 strips two rows
            // high: h 260 takes 130 drawRGB calls, and an odd h leaves its last row undrawn. A
            // colors array from the caller must hold at least 2 * w values.
            grad = new int[w << 1];
            int alpha = alphaLevel;
            if (alpha <= 255)
                alpha ^= 0xFFFFFFFF;
            int gradColor = (alpha << 24) | overlayColor;
            for (int i = 0; i < grad.length; i++)
                grad[i] = gradColor;
        }
        // 每次绘制两行
        for (int line = 0; line < h / 2; line++)
            g.drawRGB(grad, 0, w, x, y + (line << 1), w, 2, true);
    }

    /**
     * Looks the text up by id in Game.textTable and posts it as a white label.
     */
    private void showTextById(int textId) {
        showLabel(false, Game.textTable.getText(textId), 0xFFFFFF, 0xFFFFFF);
    }

    private void showUnitName(boolean isQueue, Unit unit) {
        showLabel(isQueue, unit.data.name, 0xFFFFFF, 0xFFFFFF);
    }

    /**
     * Feeds Game.textBox the value in Game.messageFont plus a second call, then posts a kind 3
     * entry, which makes paint draw Game.textBox outlined inside the message bar.
     */
    private void showScore(int value) {
        messageList.clear();
        Game.textBox.addText(Game.messageFont, 3, String.valueOf(value));
        Game.textBox.addText(Game.font, 4, screenWidth, screenHeight - 10);
        addTextEntry(false, null, 3, null, 0, 0, 0, 0, 0, 0xFFFFFF, 0x0FFFFFFF);
    }

    /**
     * 向消息列表中添加一个文本条目（默认字体）。
     * @param isQueue 是否加入消息队列 true=队列 false=消息列表
     * @param text 文本
     * @param textColor 文字颜色
     * @param altColor 闪烁时的另一种颜色
     */
    private void showLabel(boolean isQueue, String text, int textColor, int altColor) {
        // The text width goes into both labelWidth and clipHeight. The first spaces labels on one
        // line; the second centres each line on the results page.
        addTextEntry(isQueue, text, 0, null, Game.font.stringWidth(text), 0, 0, 0, Game.font.stringWidth(text), textColor, altColor);
    }

    private void addTextEntry(boolean isQueue, String text, int type, Image iconSprite, int width, int x, int y, int clipW, int clipH, int textColor,
                              int altColor) {
        // A Bullet without a painter serves as the record. It is never added to drawList or
        // bulletList.
        Bullet bullet = new Bullet(null);
        bullet.kind = type;
        bullet.labelWidth = width;
        bullet.text = text;
        bullet.posX = x;
        bullet.posY = y;
        bullet.clipWidth = clipW;
        bullet.clipHeight = clipH;
        bullet.image = iconSprite;
        bullet.textColor = textColor;
        bullet.altColor = altColor;

        if (isQueue) {
            // Queued entries also set messageTimer to 0xC; list entries leave messageTimer unchanged.
            messageQueue.add(bullet);
            messageTimer = 0xC;
        } else {
            messageList.add(bullet);
        }
    }

    // 绘制图标框
    private void drawIcon(Graphics g, int x, int y, int code, boolean isSelected) {
        // Icons come in pairs counted from Game.rowOffset: code 3 uses row rowOffset + 4 when
        // selected and rowOffset + 5 otherwise.
        int row = Game.rowOffset + ((code - 1) << 1), state = isSelected ? 0 : 1;
        Draw.drawRegion(g, uiImage, x, y, Game.frameTable[row + state][0], Game.frameTable[row + state][1], Game.frameTable[row + state][2], Game.frameTable[row + state][3]);
    }

    public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int color, int edgeColor, int shadowColor) {
        // The clip is first widened by 4 so the one-pixel right-shifted shadow shows. It is then
        // narrowed so the bar stays inside w x h. The clip is left at the highlight row's bounds,
        // so callers must set their own.
        g.setClip(x, y, w + 4, h + 4);
        g.setColor(shadowColor);
        g.fillRect(x + 1, y, w, h);
        g.setClip(x, y, w, h);
        Draw.drawRoundedBar(g, color, edgeColor, x - 2, y - 2, w, h, h, false);
        g.setClip(x, y - 1, w, h + 1);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y - 1, w - 2, 1);
    }

    /**
     * Draws one hero panel. The border is always drawn; when a hero is given and the scene is not
     * paused, its icon, its hp and mp bars with numbers and, for the selected hero, a detail box
     * with face, level and icons follow.
     */
    private void drawHeroPanel(Graphics g, int x, int y, int w, int h, Enemy unit, boolean isSelected) {
        int borderColor;
        if (isSelected) {
            borderColor = 15204038;
        } else {
            borderColor = 10465159;
        }
        // The shadow colour gives the panel a one-pixel drop shadow.
        drawBorderedRect(g, x, y, w, h, borderColor, 26184);
        int innerY = y + 1, innerX = x + 5;
        if (unit != null && !paused) {
            drawIcon(g, innerX, innerY, unit.stats.getIconCode(), isSelected);
            // infoY is 5 pixels below the bottom of the icon's frame.
            int infoY = innerY + (5 + Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][3]);
            if (isSelected) {
                // 选中时显示详细信息框
                int boxY = infoY - 6;
                short boxW = Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][2];
                int boxH = screenHeight - infoY - 5;
                g.setClip(innerX, boxY, boxW, boxH);
                int top = boxY + 1;
                g.setClip(innerX, top, boxW, boxH);
                g.setColor(4147832);
                g.fillRect(innerX, top, boxW, boxH);
                // Face cell by stats.kind: 1001 takes the first, 1002 and 1004 the second, 1003
                // the third, and other kinds show none.
                switch (unit.stats.kind) {
                    case 1001:
                        Draw.drawRegion(g, cardIcons, innerX, top + 3, 0, 0, 42, 26);
                        break;
                    case 1002:
                    case 1004:
                        Draw.drawRegion(g, cardIcons, innerX, top + 3, 43, 0, 42, 26);
                        break;
                    case 1003:
                        Draw.drawRegion(g, cardIcons, innerX, top + 3, 86, 0, 42, 26);
                        break;
                    default:
                        break;
                }
                g.setColor(13868870);
                g.setClip(innerX, top, boxW, boxH);
                g.drawRect(innerX, top, boxW - 1, boxH - 1);
                g.setColor(8991744);
                g.setClip(innerX + 1, top + 1, boxW - 2, boxH - 2);
                g.drawRect(innerX + 1, top + 1, boxW - 3, boxH - 3);
                int frameY = y + 1;
                int frameX = innerX + (Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][2] + 4);
                // The frame at Game.panelRow is drawn right of the face box, followed by a
                // 27-pixel level box.
                Draw.drawFrame(g, uiImage, frameX, frameY, Game.frameTable[Game.panelRow]);
                drawPanel(g, frameX + Game.frameTable[Game.panelRow][2] + 3, frameY, 27, Game.frameTable[Game.panelRow][3], 11590548, 10406800,
                        11590548);
                // 计算数字宽度以右对齐
                int textWidth = 0;
                // Digit widths are 5 for a 1, 6 for a 2 and 7 for others. Level 12 takes 11 pixels
                // and starts 15 pixels right of frameX plus the frame width.
                byte[] digits = Draw.toDigits(unit.stats.level);
                for (int index = 0; index < digits.length; index++) {
                    if (digits[index] == 1) {
                        textWidth += 5;
                    } else if (digits[index] == 2) {
                        textWidth += 6;
                    } else {
                        textWidth += 7;
                    }
                }
                drawNumber(g, unit.stats.level, frameX + Game.frameTable[Game.panelRow][2] + 27 - textWidth - 1, frameY + 4, 2, 0);
                Draw.drawFrame(g, iconImage, frameX, frameY + 5 + Game.iconFrames[Game.upperIcon][3], Game.iconFrames[Game.upperIcon]);
                Draw.drawFrame(g, iconImage, frameX, frameY + 3 + Game.frameTable[Game.panelRow][3] + Game.frameTable[Game.panelRow][3],
                        Game.iconFrames[Game.lowerIcon]);
            }
            int barY = y + Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][3];
            barY += 4;
            // The bars are 40 wide and sit 5 pixels inside the panel's right edge.
            int barX = x + w - 5 - 40;
            // 生命条
            if (isSelected) {
                drawPanel(g, barX, barY, 40, 12, 11590548, 10406800, 10406800);
            } else {
                drawPanel(g, barX, barY, 40, 12, 5008463, 0, 11309161);
            }
            int hp = unit.stats.hp;
            // The fill is hp scaled to 32 pixels: 75 of 100 gives 24.
            int hpFill = (hp << 5) * 100 / (unit.stats.maxHp * 100);
            if (isSelected) {
                // drawFramedBox draws the bar at its fill width. Selected and unselected panels
                // differ only in the bar's shadow colour.
                drawFramedBox(g, barX + 5, barY + 7, hpFill, 5, 12593408, 16393216, 5785133);
            } else {
                drawFramedBox(g, barX + 5, barY + 7, hpFill, 5, 12593408, 16393216, 1443842);
            }
            drawNumber(g, hp, barX + 1, barY, 2, 0);
            // 法力条
            int mpY = barY + 4 + 12;
            int mp = unit.stats.mp;
            int mpFill = (mp << 5) * 100 / (unit.stats.maxMp * 100);
            if (isSelected) {
                drawPanel(g, barX, mpY, 40, 12, 11590548, 10406800, 10406800);
            } else {
                drawPanel(g, barX, mpY, 40, 12, 5008463, 0, 11309161);
            }
            if (isSelected) {
                drawFramedBox(g, barX + 5, mpY + 7, mpFill, 5, 28550, 51664, 5785133);
            } else {
                drawFramedBox(g, barX + 5, mpY + 7, mpFill, 5, 28550, 51664, 1443842);
            }
            drawNumber(g, mp, barX + 1, mpY, 2, 0);
        }
    }

    /**
     * Only mode 3 spawns anything: getStat(0) + 1 pieces of kind -12 drawn from the fighter's
     * painter, the first of them invisible.
     */
    public final void spawnDeathPieces(Fighter fighter, int mode) {
        switch (mode) {
            default:
                return;
            case 0:
            case 1:
            case 2:
                return;

            case 3:
                // If pieces <= 0, no effects are added.
                int pieces = fighter.getStat(0), firstHidden = 0;
                for (int index = 0; index < pieces; index++) {
                    Bullet piece;
                    (piece = new Bullet(fighter.getPainter(), fighter.posX, fighter.posY)).kind = -12;
                    piece.velocityX = 0;
                    // Every piece has velocityY -(pieces - 1), so with 3 pieces each rises 2 per
                    // painted frame. Because the first pass repeats its index, offsetY runs 0, 0,
                    // 1, 2.
                    piece.velocityY = -(pieces - 1);
                    piece.offsetX = 0;
                    piece.offsetY = index;
                    piece.accelX = 0;
                    piece.accelY = 0;
                    piece.group = fighter.group;
                    piece.facing = fighter.facing;
                    piece.mode = mode;
                    piece.targetIndex = enemyList.indexOf(fighter);
                    // 第一个效果标记后再重复一次
                    if (firstHidden == 0) {
                        piece.invisible = true;
                        index--;
                        firstHidden = 1;
                    }
                    // Each effect goes into both bulletList and drawList.
                    bulletList.add(piece);
                    drawList.add(piece);
                }
                break;
        }
    }

    /**
     * The battle runs as a state machine on battleState. 0 is the intro, 1 the turn loop, 2 automatic
     * play, 3 rewards, 4 defeat, 5 and 6 the hero and enemy turn starts, 7 the exit, and 8 random
     * target picking. frameCounter counts frames within the current state.
     */
    public final void update(Input input) {
        // Game.autoTimer is started whenever the scene is paused or scripted and the timer is not
        // running.
        if ((paused
                || autoFight)
                && (!Game.autoTimer.isRunning())) {
            Game.autoTimer.start();
        }
        //战斗结束后不进行所有逻辑
        if (battleFinished) {
            return;
        }
        // The message box is stepped before the state machine, even while a dialog or menu holds
        // it.
        Game.messageBox.update();
        //删除Dead的敌人
        removeDeadEntries(enemyList);
        removeDeadEntries(heroList);
        // An open dialog or menu freezes the state machine and frameCounter; only the effects keep
        // stepping.
        if (!game.dialogActive
                && !game.menuActive) {
            switch (battleState) {
            //战斗初始化
            case 0:
                // The first pass starts the opening transition, and the state then waits until the
                // game reports that it has finished.
                if (frameCounter == 0L) {
                    this.game.startTransition(screenHeight / 20, 0, 0, 1);
                }
                if (!game.transitioning) {
                    Game.music.play();
                    // Scripted battles go to battleState 2 without resetting frameCounter; normal
                    // ones go to the hero turn start.
                    if (autoFight) {
                        battleState = 2;
                        break;
                    }
                    battleState = 5;
                    frameCounter = 0L;
                }
                break;
            case 1: {
                //我方全部阵亡
                for (int i = 0; i < heroList.size() && ((Enemy) heroList.get(i)).action == 8; i++) {
                    if (i == heroList.size() - 1) {
                        // With retryOnDefeat set, a lost battle restores every hero to full HP and MP
                        // and restarts from the hero turn. Otherwise the game changes to state 0.
                        if (!retryOnDefeat) {
                            if (shaking) {
                                shaking = false;
                                shakeX = 0;
                                shakeY = 0;
                            }
                            game.changeState(0);
                        } else {
                            for (int heroIndex = 0; heroIndex < heroList.size(); heroIndex++) {
                                Enemy hero = (Enemy) heroList.get(heroIndex);
                                hero.stats.hp = hero.stats.maxHp;//战败回血
                                hero.stats.mp = hero.stats.maxMp;
                                hero.hitDamage = 0;
                                // resetting is true only for the spawnSkillEffect call, and is set
                                // back right after.
                                hero.resetting = true;
                                spawnSkillEffect(hero, heroIndex, hero, 0);
                                hero.resetting = false;
                                hero.action = 0;
                                messageList.clear();
                                hero.busy = false;
                                hero.setAction(0);
                                setStatus(hero, 11, 1, 1);
                                menuMode = 5;
                                hero.turnDone = false;
                            }
                            playerTurn = true;
                            // Both sides return to their home positions and idle poses, and foes
                            // in action 8 stay flagged turnDone.
                            resetList(heroList);
                            resetList(enemyList);
                            // Every buffered bullet is set to action 11 and moved into drawList.
                            for (int i2 = 0; i2 < bulletList.size(); i2++) {
                                Bullet bullet = (Bullet) bulletList.get(i2);
                                bullet.action = 11;
                                drawList.add(bullet);
                            }
                            whiteFlash = false;
                            hideBackground = false;
                            retryOnDefeat = false;
                            flashColor = 16777215;
                            // A white flash marks the restart.
                            startFlash(false);
                        }
                    }
                }
                //敌人行动
                Fighter fighter;
                // Foe block. It runs the foe at enemyList.selectedIndex: phase 0 chooses an
                // action, phase 1 picks the next foe or ends the foe turn, and phase 2 carries out
                // the action.
                if (!playerTurn && enemyList.size() > 0
                        && (fighter = (Fighter) enemyList.get(enemyList.selectedIndex)).damageCounter == 0) {
                    // Nothing runs unless playerTurn is false and the current enemy's damageCounter is
                    // 0.
                    enemyTurn: switch (fighter.phase) {
                    // A foe chooses only when it is not down, not busy, not retired and idle in
                    // action 0, and at least one hero remains.
                    case 0: {
                        if (fighter != null
                                && fighter.action != 8
                                && !fighter.busy
                                && fighter.action != 11
                                && (heroList.size() > 0 && fighter.action == 0)) {
                            if (fighter.busy) {
                                fighter.turnDone = true;
                                break;
                            }
                            int heroIndex = 0;
                            // The choice waits while any hero who is not down is busy or still has
                            // hitDamage to show; it is made on the first pass where none is.
                            while (true) {
                                if (heroIndex >= heroList.size()) {
                                    //普通敌人20%，精英40%，首领80%几率使用技能
                                    int skillChance = 20;
                                    if (Game.isElite(fighter.data.grade)) {
                                        skillChance = 40;
                                    } else if (Game.isBoss(fighter.data.grade)) {
                                        skillChance = 80;
                                    }
                                    if (!hasStatus(fighter, 2) && Draw.random(0, 100) <= skillChance
                                            && fighter.stats.skills.size() > 0) {
                                        // This picks skills in round-robin order. The index steps
                                        // forward and wraps to 0 past the last skill. With 3
                                        // skills and selectedIndex 2, the next index is 0.
                                        fighter.stats.skills.selectedIndex = ++fighter.stats.skills.selectedIndex > fighter.stats.skills.size() - 1 ? 0
                                                : fighter.stats.skills.selectedIndex;
                                        int skillId = ((int[]) fighter.stats.skills.get(fighter.stats.skills.selectedIndex))[0];
                                        // Skill targets are drawn at random from the heroes that
                                        // can be hit, as many as the skill's target count.
                                        pickRandomTargets(Game.skillData.targetCount(skillId));
                                        castSkill(fighter, skillId);
                                    } else {
                                        // A plain attack targets one random hero.
                                        pickRandomTargets(1);
                                        fighter.actionType = 1;
                                    }
                                    messageList.clear();
                                    // phase 2 hands the chosen action to processAction from the
                                    // next pass on.
                                    fighter.phase = 2;
                                    fighter.tick = 0;
                                    resetListFlags(heroList);//重置可行列表
                                    break;
                                }
                                Enemy unit;
                                if ((unit = (Enemy) heroList.get(heroIndex)).action != 8 && (unit.busy || unit.hitDamage > 0)) {
                                    break;
                                }
                                heroIndex++;
                            }
                        }
                        break;
                    }
                    case 1:
                        // This picks the first enemy that is neither turnDone nor busy as the next
                        // actor and stops for this frame.
                        for (int i = 0; i < enemyList.size(); i++) {
                            Fighter candidate = (Fighter) enemyList.get(i);
                            if (!candidate.turnDone && !candidate.busy) {
                                enemyList.selectedIndex = i;
                                candidate.setAction(0);
                                break enemyTurn;
                            }
                        }
                        // The foe turn ends only after every hero's pendingDamage is back to 0.
                        for (int i = 0; i < heroList.size(); i++) {
                            if (((Enemy) heroList.get(i)).pendingDamage != 0) {
                                break enemyTurn;
                            }
                        }
                        messageList.clear();
                        // State 5 starts the next hero turn.
                        battleState = 5;
                        frameCounter = 0L;
                        break;
                    case 2:
                        processAction(fighter);
                        break;
                    default:
                        break;
                    }
                }
                //我方执行命令
                heroTurn: {
                    if (heroList.size() >= 0) {
                        // Any enemy still in action 8 blocks all hero input and actions for this
                        // frame.
                        for (int i = 0; i < this.enemyList.size(); i++) {
                            if (((Fighter) this.enemyList.get(i)).action == 8) {
                                break heroTurn;
                            }
                        }
                        if (this.playerTurn) {
                            Enemy hero;
                            switch ((hero = (Enemy) (this.heroList.get(this.heroList.selectedIndex))).phase) {
                            case 0:
                                switch (this.menuMode) {
                                case 0:
                                    this.handleCommandInput(hero, input);
                                    break;
                                case 1:
                                    this.handleEnemyInput(hero, input);
                                    break;
                                case 2:
                                    this.handleHeroInput(hero, input);
                                    break;
                                case 4:
                                    this.handleSkillInput(this.itemList, hero, input);
                                    break;
                                case 5:
                                    this.handleWaitInput(hero, input);
                                    break;
                                case 6:
                                    this.handleSkillInput(hero.stats.skills, hero, input);
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 1://我方行动结束，更新为敌人行动
                                int k = 0;
                                Enemy candidate;
                                // Heroes in action 8 are marked turnDone so they never stop the search.
                                // The first hero that is not turnDone becomes selectedIndex. If none is
                                // left, the enemy turn begins.
                                while (k < this.heroList.size()) {
                                    if ((candidate = (Enemy) this.heroList.get(k)).action == 8) {
                                        candidate.turnDone = true;
                                    } else {
                                        if (!candidate.turnDone) {
                                            break;
                                        }
                                    }
                                    k++;
                                }
                                if (k == this.heroList.size()) {
                                    this.battleState = 6;
                                    this.frameCounter = 0L;
                                } else {
                                    this.heroList.selectedIndex = k;
                                    this.menuMode = 5;
                                }
                                break;
                            case 2:
                                if (this.enemyList.size() > 0) {
                                    this.updateState(hero);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                // This is checked after both the enemy and the hero blocks have run in the same
                // frame. An empty enemy list moves straight to rewards with rewardPage 1.
                if (enemyList.size() <= 0) {//我方赢了
                    endlessShake = false;
                    flashTimer = 0;
                    hideBackground = false;
                    whiteFlash = false;
                    battleState = 3;
                    rewardPage = 1;
                    frameCounter = 0L;
                    hideBackground = false;
                    whiteFlash = false;
                    flashTimer = 0;
                    messageList.clear();
                    messageQueue.clear();
                    resetList(heroList);
                }
                break;
            }
            case 2:
                for (int i = 0; i < this.heroList.size(); i++) {
                    this.updateDying((Enemy) this.heroList.get(i), 6);
                }
                for (int i = 0; i < this.enemyList.size(); i++) {
                    this.updateFall((Fighter) this.enemyList.get(i), -8);
                }
                // In automatic mode, scriptStep chooses the sub-step. 1 runs the current actor,
                // 2 waits for effects, 3 takes command input. Any other value does nothing.
                switch (this.scriptStep) {
                case 1:
                    // With playerSide set, the current hero acts. Otherwise the current enemy
                    // acts, and the sub-step drops back to 0 when that enemy is turnDone.
                    if (this.playerSide) {
                        this.updateState((Enemy) this.heroList.get(this.heroList.selectedIndex));
                        break;
                    }
                    this.processAction((Fighter) this.enemyList.get(this.enemyList.selectedIndex));
                    if (((Fighter) this.enemyList.get(this.enemyList.selectedIndex)).turnDone) {
                        this.scriptStep = 0;
                    }
                    break;
                case 2: {
                    int done = 1;
                    // The sub-step ends only when no effect in action 6 is left unfinished.
                    for (int k = 0; k < this.drawList.size(); k++) {
                        Unit effect;
                        if ((!(effect = (Unit) this.drawList.get(k)).finished) && (effect.action == 6)) {
                            done = 0;
                            break;
                        }
                    }
                    if (done != 0) {
                        this.scriptStep = 0;
                    }
                    break;
                }
                case 3: {
                    Enemy hero = (Enemy) this.heroList.get(this.heroList.selectedIndex);
                    switch (this.menuMode) {
                    case 0:
                        this.handleCommandInput(hero, input);
                        break;
                    case 1:
                        this.handleEnemyInput(hero, input);
                        break;
                    case 2:
                        this.handleHeroInput(hero, input);
                        break;
                    case 4:
                        this.handleSkillInput(this.itemList, hero, input);
                        break;
                    case 5:
                        this.handleWaitInput(hero, input);
                        break;
                    case 6:
                        this.handleSkillInput(hero.stats.skills, hero, input);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            //经验与掉落物品处理
            case 3:
                switch (this.rewardPage) {
                case 1:
                    if (this.messageList.size() == 0) {
                        for (int k = 0; k < this.heroList.size(); k++) {
                            Enemy hero;
                            if ((hero = (Enemy) this.heroList.get(k)).action == 8) {
                                // expGained is the experience amount shown and then passed to
                                // addExperience. Heroes in action 8 get none.
                                hero.expGained = 0;
                            }
                            if ((hero.stats.id == 35) && (!Game.checkFlag(6)) && Game.storyMode) {
                                hero.expGained = 0;
                            }
                            showLabel(false,
                                    hero.stats.name + " 经验 + " + hero.expGained,
                                    16777215,
                                    16777215);
                        }
                    }
                    if (frameCounter > 15 || ((Input.isPressed(4128)) && frameCounter > 5)) {
                        this.messageList.clear();
                        for (int i = 0; i < this.heroList.size(); i++) {
                            Enemy hero = (Enemy) this.heroList.get(i);
                            hero.stats.statusEffects.clear();
                            ObjectList levelUpLines = hero.stats.addExperience(hero.expGained);
                            if (levelUpLines != null) {
                                for (int j = 0; j < levelUpLines.size(); j++) {
                                    showLabel(false, (String) levelUpLines.get(j), 16777215, 16777215);
                                }
                            }
                        }
                        // messageList was cleared just before, so any entries now were added by the
                        // level-up lines. They get their own wait in rewardPage 3 before the
                        // items page.
                        if (this.messageList.size() > 0) {
                            this.frameCounter = 0L;
                            this.rewardPage = 3;
                            return;
                        }
                        this.rewardPage = 2;
                        this.frameCounter = 0L;
                        this.dropList.selectedIndex = 0;
                    }
                    break;
                case 2:
                    if (this.messageList.size() == 0) {
                        if (this.dropList.selectedIndex == 0) {
                            showLabel(false, "获得金钱 ", 16777215, 16777215);
                            showLabel(false, "" + this.goldEarned, 16777215, 16777215);
                        }
                        if (this.dropList.size() > 0) {
                            showLabel(false, "获得道具", 16777215, 16777215);
                            //每次最多显示4个道具
                            int start = this.dropList.selectedIndex;
                            int end = 4;
                            // Items are shown in pages of up to four, starting at
                            // dropList.selectedIndex. With six items, the first page shows items 0 to
                            // 3. The second starts at 4, where 4 + 4 > 6, so it stops at 6.
                            if ((start + end) <= this.dropList.size()) {
                                end += start;
                            } else {
                                end = this.dropList.size();
                            }
                            for (int k = start; k < end; k++) {
                                int[] item = (int[]) this.dropList.get(k);
                                int color = 16777215;
                                if (item[1] > 1) {
                                    showLabel(false, Game.itemData.getName(item[0]) + " x " + item[1], color, 16777215);
                                } else {
                                    showLabel(false, Game.itemData.getName(item[0]), color, 16777215);
                                }
                                // dropList.selectedIndex moves past every item drawn, so it serves as
                                // the page cursor. Once it reaches size, the rewards can be
                                // committed.
                                this.dropList.selectedIndex = this.dropList.selectedIndex + 1;
                            }
                        }
                    }
                    if (frameCounter > 15 || ((frameCounter > 5) && (Input.isPressed(4128)))) {
                        if (this.dropList.selectedIndex >= this.dropList.size()) {
                            for (int k = 0; k < this.heroList.size(); k++) {
                                Enemy hero;
                                // Heroes in action 8 come out of a won battle with 1 HP.
                                if ((hero = (Enemy) this.heroList.get(k)).action == 8) {
                                    hero.setAction(0);
                                    hero.stats.hp = 1;
                                }
                            }
                            for (int k = 0; k < dropList.size(); k++) {
                                Game.addItem(((int[]) dropList.get(k))[0], ((int[]) dropList.get(k))[1]);
                            }
                            this.messageList.clear();
                            battleWon = true;
                            battleState = 7;
                            frameCounter = 0L;
                            break;
                        }
                        // Clearing messageList without reaching the end makes the next frame draw
                        // the following page of items, which gets its own wait.
                        this.messageList.clear();
                        frameCounter = 0L;
                    }
                    break;
                case 3:
                    if (frameCounter > 15 || ((frameCounter > 5) && (Input.isPressed(4128)))) {
                        this.messageList.clear();
                        this.heroList.selectedIndex = 0;
                        rewardPage = 2;
                        frameCounter = 0L;
                        dropList.selectedIndex = 0;
                    }
                    break;
                case 4:
                    if (frameCounter > 15 || ((frameCounter > 5) && (Input.isPressed(4128)))) {
                        this.messageList.clear();
                        this.heroList.selectedIndex = 0;
                        rewardPage = 2;
                        frameCounter = 0L;
                        dropList.selectedIndex = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            //战斗失败
            case 4:
                if (frameCounter == 1L) {
                    fadeTimer = 18;
                    fading = true;
                    break;
                }
                if (frameCounter > 1L) {
                    System.out.println("flashScreenL = " + fadeTimer);
                    if (fadeTimer == 1) {
                        System.out.println("fightLose");
                        battleFinished = true;
                        battleWon = false;
                        fading = false;
                        cachedStats = null;
                        overlayColor = 0xFFFFFF;
                        alphaLevel = 0x7F;
                        battleState = 7;
                        Game.nextState = 36;
                        game.selection = 0;
                        clearScene();
                        input.resetKeys();
                        return;
                    }
                }
                break;
            //我方回合开始
            case 5: {
                // The wait before handing control on is 5 frames if every hero has status 11,
                // otherwise 10.
                int waitFrames = 5;
                for (int i = 0; i < this.heroList.size(); i++) {
                    if (!hasStatus((Enemy) this.heroList.get(i), 11)) {
                        waitFrames = 10;
                        break;
                    }
                }
                if (frameCounter == 1L) {
                    this.messageList.clear();
                    this.showLabel(false, "我方行动", 16777215, 16777215);
                    for (int i = 0; i < this.enemyList.size(); i++) {
                        Fighter fighter;
                        (fighter = (Fighter) this.enemyList.get(i)).phase = 0;
                        fighter.turnDone = false;
                    }
                    this.menuMode = 5;
                    this.resetList(this.heroList);
                    for (int i = 0; i < this.heroList.size(); i++) {
                        this.applyEffects((Enemy) this.heroList.get(i));
                    }
                    //选中第一个可行动的我方角色
                    for (int i = this.heroList.size() - 1; i >= 0; i--) {
                        Enemy hero;
                        if (((hero = (Enemy) this.heroList.get(i)).action != 8 && !hero.turnDone)) {
                            this.heroList.selectedIndex = i;
                        }
                    }
                    System.gc();
                    break;
                }
                if (this.frameCounter > waitFrames) {
                    this.battleState = 1;
                    for (int i = 0; i < this.heroList.size(); i++) {
                        Enemy hero;
                        if ((hero = (Enemy) this.heroList.get(i)).stats.conditions[0] != null) {
                            hero.effectState = 1;
                        }
                    }
                    this.playerTurn = true;
                    this.frameCounter = 0L;
                    this.messageList.clear();
                }
                break;
            }
            //初始化敌人行动状态
            case 6: {
                // The wait is 5 frames if every enemy has status 11, otherwise 20.
                int waitFrames = 5;
                for (int i = 0; i < this.enemyList.size(); i++) {
                    if (!hasStatus((Fighter) this.enemyList.get(i), 11)) {
                        waitFrames = 20;
                        break;
                    }
                }
                if (frameCounter == 1L) {
                    this.messageList.clear();
                    showLabel(false, "敌人行动", 16777215, 16777215);
                    for (int i = 0; i < this.heroList.size(); i++) {
                        Enemy hero;
                        if ((hero = (Enemy) this.heroList.get(i)).action != 8) {
                            hero.turnDone = false;
                            hero.phase = 0;
                            this.menuMode = 5;
                            this.heroList.selectedIndex = 0;
                        }
                    }
                    resetList(enemyList);
                    for (int i = 0; i < this.enemyList.size(); i++) {
                        applyEffects((Fighter) this.enemyList.get(i));
                    }
                    break;
                }
                if (frameCounter > waitFrames) {
                    battleState = 1;
                    frameCounter = 0L;
                    // Setting playerTurn to false moves the turn loop in case 1 from the hero block to
                    // the enemy block.
                    playerTurn = false;
                    System.gc();
                }
                break;
            }
            //战斗结束，过场后退出
            case 7:
                if (frameCounter == 1L) {
                    // screenHeight / 20 gives 16 with the default height of 320.
                    this.game.startTransition(screenHeight / 20, 0, 0, 0);
                }
                if (this.game.transitionStep + 6 > this.game.transitionLength) {
                    this.exitBattle(10);
                }
                break;
            case 8:
                if (this.playerTurn) {
                    if (this.heroList.selectedIndex < this.heroList.size()) {
                        Unit character = (Unit) this.heroList.get(this.heroList.selectedIndex);
                        switch (character.phase) {
                        case 0: {
                            //获取角色所在阵营的list
                            ObjectList list;
                            if (character.playerSide) {
                                list = heroList;
                            } else {
                                list = enemyList;
                            }
                            if (character.action == 8) {
                                // A character in action 8 is skipped by moving to the next index.
                                // At the last index, control goes back to battleState 1.
                                if (list.selectedIndex < list.size() - 1) {
                                    list.selectedIndex++;
                                    break;
                                }
                                this.battleState = 1;
                                character.tick = 0;
                                this.resetListFlags(list);
                                break;
                            }
                            //随机向前或向后选择一个存活的目标
                            list.focusIndex = list.selectedIndex;
                            if (Draw.random(0, 100) < 50) {
                                // With 4 units and selectedIndex 0, stepping backward gives focusIndex 3.
                                // Stepping forward from 3 gives 0.
                                list.focusIndex = --list.focusIndex < 0 ? list.size() - 1 : list.focusIndex;
                                while ((list.focusIndex != list.selectedIndex)
                                        && ((Unit) list.get(list.focusIndex)).action == 8) {
                                    list.focusIndex = --list.focusIndex < 0 ? list.size() - 1 : list.focusIndex;
                                }
                            } else {
                                list.focusIndex = ++list.focusIndex > list.size() - 1 ? 0 : list.focusIndex;
                                while ((list.focusIndex != list.selectedIndex) && ((Unit) list.get(list.focusIndex)).action == 8) {
                                    list.focusIndex = ++list.focusIndex > list.size() - 1 ? 0 : list.focusIndex;
                                }
                            }
                            // If the search wraps back to the character itself, no other unit
                            // outside action 8 is left, so the turn ends.
                            if (list.selectedIndex == list.focusIndex) {
                                this.battleState = 1;
                                character.tick = 0;
                                this.resetListFlags(list);
                                break;
                            }
                            character.actionType = 1;
                            this.messageList.clear();
                            character.phase = 2;
                            character.tick = 0;
                            this.resetListFlags(list);
                            break;
                        }
                        case 1:
                            if (this.heroList.selectedIndex < this.heroList.size()) {
                                this.heroList.selectedIndex++;
                                break;
                            }
                            this.battleState = 1;
                            this.heroList.selectedIndex = 0;
                            this.menuMode = 5;
                            break;
                        case 2:
                            this.updateAttackCommand(character);
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                    // Once selectedIndex runs past the list, this resets it to 0 and returns to
                    // battleState 1. The return skips updateProjectiles and the frameCounter
                    // increment.
                    this.messageList.clear();
                    this.heroList.selectedIndex = 0;
                    this.battleState = 1;
                    return;
                }
                break;
            default:
                break;
            }
            this.updateProjectiles();
            this.frameCounter += 1L;
            return;
        }
        this.updateProjectiles();
    }

    /**
     * This sets battleFinished, which stops update at its early return from then on. The exit code
     * becomes the game's next state.
     */
    public final void exitBattle(int exitCode) {
        this.frameCounter = 0L;
        battleFinished = true;
        this.hideBackground = false;
        Game.nextState = exitCode;
        this.clearScene();
    }

    /*
     * Battle screen state and its per-frame input handlers. Many handlers delay input with the acting
     * unit's waitCounter, and they queue labels only when messageList is empty.
     */

    /**
     * Draws an icon centred on (x, y) by subtracting half its size. Large icons come from the top
     * row of the sheet. Small ones are 16-pixel cells starting at y 34. Command 4 falls through to
     * the code after the switch, and any other command draws nothing.
     */
    private static void drawCommandIcon(Graphics graphics, Image image, int x, int y, int command, boolean large) {
        switch (command) {
            default: {
                return;
            }
            case 0: {
                if (large) {
                    Draw.drawRegion(graphics, image, x - 18, y - 15, 0, 0, 36, 31);
                    return;
                }
                Draw.drawRegion(graphics, image, x - 9, y - 9, 1, 34, 16, 16);
                return;
            }
            case 1: {
                if (large) {
                    Draw.drawRegion(graphics, image, x - 17, y - 16, 35, 0, 35, 32);
                    return;
                }
                Draw.drawRegion(graphics, image, x - 8, y - 8, 18, 34, 16, 16);
                return;
            }
            case 2: {
                if (large) {
                    Draw.drawRegion(graphics, image, x - 17, y - 16, 141, 0, 35, 32);
                    return;
                }
                Draw.drawRegion(graphics, image, x - 8, y - 8, 52, 35, 16, 15);
                return;
            }
            case 3: {
                if (large) {
                    Draw.drawRegion(graphics, image, x - 17, y - 16, 106, 0, 35, 32);
                    return;
                }
                Draw.drawRegion(graphics, image, x - 8, y - 8, 69, 34, 16, 16);
                return;
            }
            case 4:
        }
        if (large) {
            Draw.drawRegion(graphics, image, x - 18, y - 16, 70, 0, 36, 32);
            return;
        }
        Draw.drawRegion(graphics, image, x - 8, y - 8, 35, 34, 16, 16);
    }

    private void drawHeroCursor(Graphics graphics, Unit actor) {
        if (heroList.size() <= 0) {
            return;
        }
        int x = actor.posX;
        // Cursor bobs up and down with the frame counter
        int y = actor.posY - actor.getHeight(0) - 30 - ((int) (frameCounter % 4L) - 2);
        if (cursorImage != null) {
            Draw.drawRegion(graphics, cursorImage, x, y, 86, 33, 14, 18);
        }
    }

    private void drawEnemyCursor(Graphics graphics, Unit actor) {
        if (enemyList.size() <= 0) {
            return;
        }
        int x = actor.posX;
        // Flying actors are drawn barRaise higher, so their cursor is lifted by the same amount.
        int y = actor.posY - actor.getHeight(0) - (actor.flying ? barRaise : 0) - 30 - ((int) (frameCounter % 4L) - 2);
        if (cursorImage != null) {
            Draw.drawRegion(graphics, cursorImage, x, y, 86, 33, 14, 18);
        }
    }

    /**
     * Counts down one turn per call and puts the actor back in phase 0. The call made at turnsLeft
     * 1 or below sets turnDone without decrementing. Starting from 3, turnDone is set on the third
     * call.
     */
    private static void countdownEffect(Unit actor) {
        if (actor.turnsLeft > 1) {
            actor.turnsLeft--;
            actor.phase = 0;
            return;
        }
        actor.turnDone = true;
    }

    /**
     * Moves the selection up one row. From the first row it wraps to the last row and shows the
     * last pageSize rows. With size 8 and pageSize 5 that gives firstVisible=3, lastVisible=7. With size 3,
     * firstVisible is clamped to 0. An empty list is left unchanged.
     */
    public static void moveSelectionUp(ObjectList list, boolean wrap) {
        if (list.size() <= 0) {
            return;
        }
        list.selectedIndex = --list.selectedIndex < 0 ? list.size() - 1 : list.selectedIndex;
        if (list.selectedIndex == list.size() - 1) {
            list.lastVisible = list.size() - 1;
            list.firstVisible = list.lastVisible - list.pageSize + 1 > 0 ? list.lastVisible - list.pageSize + 1 : 0;
            return;
        }
        if (list.selectedIndex < list.firstVisible) {
            list.firstVisible--;
            list.lastVisible--;
        }
    }

    /**
     * Resets the selection and window to the top. lastVisible is clamped to size-1, so size 3 with
     * pageSize 5 gives lastVisible=2. An empty list gives lastVisible=-1.
     */
    public static void resetPage(ObjectList list, int pageSize) {
        list.pageSize = pageSize;
        list.firstVisible = 0;
        list.lastVisible = list.firstVisible + list.pageSize - 1 > list.size() - 1 ? list.size() - 1 : list.firstVisible + list.pageSize - 1;
        list.selectedIndex = 0;
    }

    public static void moveSelectionDown(ObjectList list, boolean wrap) {
        if (list.size() <= 0) {
            return;
        }
        list.selectedIndex = ++list.selectedIndex > list.size() - 1 ? 0 : list.selectedIndex;
        if (list.selectedIndex == 0) {
            BattleScene.resetPage(list, list.pageSize);
            return;
        }
        if (list.selectedIndex > list.lastVisible) {
            list.lastVisible++;
            list.firstVisible++;
        }
    }

    private void handleHeroInput(Enemy hero, Input input) {
        if (Input.isPressed(Game.OK)) {
            if (autoFight) {
                if (hero.targetCount == 1) {
                    if (((Enemy) heroList.get(hero.scriptChoice)).targeted) {
                        scriptStep = 0;
                        menuMode = 3;
                        return;
                    }
                    return;
                }
                if (hero.targetCount > 1) {
                    scriptStep = 0;
                    menuMode = 3;
                    return;
                }
                return;
            }
            hero.waitCounter = 0;
            menuMode = 3;
            hero.phase = 2;
            messageList.clear();
            return;
        }
        if (Input.isPressed(16388)) {
            rotatePrev(heroList);
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(131328)) {
            rotateNext(heroList);
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(Game.CANCEL)) {
            if (autoFight) {
                return;
            }
            if (hero.usingItem) {
                menuMode = 4;
            } else {
                menuMode = 6;
            }
            hero.waitCounter = 0;
            messageList.clear();
            return;
        }
        if (messageList.size() <= 0) {
            if (hero.targetCount == 1) {
                for (int i = 0; i < heroList.size(); ++i) {
                    if (!((Enemy) heroList.get(i)).targeted) continue;
                    showSummary((Enemy) heroList.get(i));
                    break;
                }
            } else {
                showLabel(false, "\u4f5c\u7528\u5168\u4f53", 0xFFFFFF, 0xFFFFFF);
            }
        }
    }

    private void handleEnemyInput(Enemy hero, Input input) {
        int i = 0;
        ++hero.waitCounter;
        if (hero.waitCounter < 2) {
            return;
        }
        // In autoFight, only a confirm on the unit at index scriptChoice goes ahead. A targeted
        // unit elsewhere shows a red label.
        if (Input.isPressed(Game.OK)) {
            if (autoFight) {
                if (hero.targetCount == 1) {
                    if (((Fighter) enemyList.get(hero.scriptChoice)).targeted) {
                        scriptStep = 0;
                        menuMode = 3;
                        return;
                    }
                    showLabel(true, "\u9009\u9519\u4e86", 0xFFFFFF, 0xFF0000);
                    return;
                }
                if (hero.targetCount > 1) {
                    scriptStep = 0;
                    menuMode = 3;
                    return;
                }
                return;
            }
            hero.phase = 2;
            hero.waitCounter = 0;
            menuMode = 3;
            messageList.clear();
            return;
        }
        if (Input.isPressed(16388)) {
            rotatePrev(enemyList);
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(131328)) {
            rotateNext(enemyList);
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(Game.CANCEL)) {
            if (autoFight) {
                return;
            }
            menuMode = 0;
            hero.waitCounter = 0;
            messageList.clear();
            return;
        }
        // Only the targeted enemy unit shows its HP bar. All others are cleared every call.
        for (i = 0; i < enemyList.size(); ++i) {
            Fighter enemyUnit;
            if ((enemyUnit = (Fighter) enemyList.get(i)).targeted) {
                enemyUnit.showingHpBar = true;
                continue;
            }
            enemyUnit.showingHpBar = false;
        }
        // Nothing is queued while messageList still holds entries. Otherwise the targeted unit's
        // summary or a label is shown.
        if (messageList.size() <= 0) {
            if (hero.targetCount == 1) {
                for (i = 0; i < enemyList.size(); ++i) {
                    if (!((Fighter) enemyList.get(i)).targeted) continue;
                    showSummary((Fighter) enemyList.get(i));
                    break;
                }
            } else {
                showLabel(false, "\u5bf9\u5168\u4f53\u653b\u51fb", 0xFFFFFF, 0xFFFFFF);
            }
        }
    }

    private void handleSkillInput(ObjectList skills, Enemy hero, Input input) {
        if (hero.waitCounter < 20) {
            return;
        }
        switch (hero.command) {
            case 3: 
            case 2: {
                if (Input.isPressed(Game.CANCEL)) {
                    if (autoFight) {
                        return;
                    }
                    hero.waitCounter = 0;
                    menuMode = 0;
                    messageList.clear();
                    return;
                }
                if (Input.isPressed(131328)) {
                    BattleScene.moveSelectionDown(skills, true);
                    if (!autoFight) {
                        messageList.clear();
                    }
                    break;
                }
                if (Input.isPressed(16388)) {
                    BattleScene.moveSelectionUp(skills, true);
                    if (!autoFight) {
                        messageList.clear();
                    }
                    break;
                }
                if (!Input.isPressed(Game.OK)) break;
                if (skills.size() <= 0) {
                    return;
                }
                int skillId = 0;
                if (hero.command == 3) {
                    skillId = ((Item) skills.get(skills.selectedIndex)).id;
                } else {
                    skillId = ((int[]) skills.get(skills.selectedIndex))[0];
                }
                if (autoFight) {
                    if (skills.selectedIndex == hero.scriptChoice) {
                        scriptStep = 0;
                        return;
                    }
                    return;
                }
                // menuMode decides whether the chosen id is cast as a skill (6) or used as an item (4).
                if (menuMode == 6) {
                    castSkill(hero, skillId);
                } else if (menuMode == 4) {
                    chooseItem(hero, skillId);
                }
                if (!autoFight) {
                    messageList.clear();
                }
                return;
            }
        }
        if (messageList.size() <= 0) {
            if (hero.command == 3) {
                if (itemList.size() > 0) {
                    int id = ((Item) itemList.get(itemList.selectedIndex)).id;
                    showLabel(false, itemData.getName(id), 0xFFFFFF, 0xFFFFFF);
                } else {
                    showLabel(false, "\u65e0\u53ef\u7528\u9053\u5177", 0xFFFFFF, 0xFFFFFF);
                }
            } else if (hero.command == 2) {
                if (hero.stats.skills.size() > 0) {
                    int skillId = ((int[]) hero.stats.skills.get(hero.stats.skills.selectedIndex))[0];
                    showLabel(false, Game.skillData.getName(skillId), 0xFFFFFF, 0xFFFFFF);
                } else {
                    showLabel(false, "\u65e0\u53ef\u7528\u6280\u80fd", 0xFFFFFF, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * Runs the command only once choosingCommand is false. A confirm press clears choosingCommand; the next
     * frame resets waitCounter to 0, and the frame after that runs the chosen command and sets
     * choosingCommand back to true. If any enemy unit is busy, that frame returns early and the command
     * is retried on the next frame.
     */
    private void handleCommandInput(Enemy hero, Input input) {
        if (!Game.messageBox.isReady()) {
            return;
        }
        if (hero.action == 8) {
            hero.turnDone = true;
            hero.phase = 1;
        }
        // While choosingCommand is on, waitCounter counts up and stops at 6. Input below is read only
        // once it reaches 3, so every return to this menu blocks input for three frames.
        if (choosingCommand) {
            if (hero.waitCounter < 6) {
                ++hero.waitCounter;
            }
        } else if (hero.waitCounter > 0) {
            hero.waitCounter = 0;
        } else if (hero.waitCounter == 0) {
            int i;
            for (i = 0; i < enemyList.size(); ++i) {
                if (!((Fighter) enemyList.get(i)).busy) continue;
                return;
            }
            choosingCommand = true;
            switch (hero.command) {
                case 0: {
                    menuMode = 1;
                    hero.actionType = 1;
                    enemyList.selectedIndex = 0;
                    hero.maxHits = 1;
                    hero.targetCount = 1;
                    markTargets(1, enemyList);
                    messageList.clear();
                    return;
                }
                case 2: {
                    // A skill command blocked by hasStatus(hero, 2) stays in the command menu.
                    // Pressing confirm then shows the message at the confirm branch.
                    if (hasStatus(hero, 2)) break;
                    menuMode = 6;
                    BattleScene.resetPage(hero.stats.skills, 5);
                    break;
                }
                case 3: {
                    menuMode = 4;
                    // The item list is rebuilt from Game.items each time this command runs. Its
                    // page window is then reset to the top.
                    loadItemList();
                    BattleScene.resetPage(itemList, 5);
                    break;
                }
                // Guard ends the turn at once and clears action. It opens no submenu.
                case 1: {
                    hero.turnDone = true;
                    hero.phase = 1;
                    hero.action = 0;
                    hero.guarding = true;
                    break;
                }
                case 4: {
                    dream.Game.shopScreen.open(dream.Game.shopId);
                    break;
                }
            }
            messageList.clear();
        }
        if (hero.waitCounter < 3) {
            return;
        }
        if (Input.isPressed(Game.OK)) {
            if (hero.command == 2 && hasStatus(hero, 2)) {
                Game.messageBox.show("\u6280\u80fd\u88ab\u5c01\u5370\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528", 20, true);
            } else if (autoFight) {
                // In autoFight, confirm only works when the highlighted command equals
                // scriptChoice. Any other choice is ignored.
                if (hero.command == hero.scriptChoice) {
                    hero.turnDone = true;
                    scriptStep = 0;
                    altCursorImage = null;
                    menuMode = 3;
                }
            } else {
                choosingCommand = false;
            }
        } else if (Input.isPressed(16388)) {
            if (hero.command == 4) {
                hero.command = 0;
            } else {
                hero.command = 2;
            }
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(131328)) {
            if (hero.command == 2) {
                hero.command = 0;
            } else {
                hero.command = 4;
            }
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(32784)) {
            if (hero.command == 1) {
                hero.command = 0;
            } else {
                hero.command = 3;
            }
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(65600)) {
            if (hero.command == 3) {
                hero.command = 0;
            } else {
                hero.command = 1;
            }
            if (!autoFight) {
                messageList.clear();
            }
        } else if (Input.isPressed(Game.CANCEL)) {
            if (autoFight) {
                return;
            }
            showSummary(hero);
            menuMode = 5;
            if (autoFight) return;
            messageList.clear();
            return;
        }
        if (messageList.size() <= 0) {
            switch (hero.command) {
                case 0: {
                    showLabel(false, "\u53d1\u8d77\u666e\u901a\u653b\u51fb", 0xFFFFFF, 0xFFFFFF);
                    break;
                }
                case 2: {
                    showLabel(false, "\u4f7f\u7528\u6cd5\u672f\u6280\u80fd", 0xFFFFFF, 0xFFFFFF);
                    break;
                }
                case 3: {
                    showLabel(false, "\u4f7f\u7528\u9053\u5177", 0xFFFFFF, 0xFFFFFF);
                    break;
                }
                case 4: {
                    showLabel(false, "\u8fdb\u5165", 0xFFFFFF, 0xFFFFFF);
                    showLabel(false, "\u6e38\u620f\u5546\u57ce", 0xF0EE3E, 0xF92525);
                    break;
                }
                case 1: {
                    showLabel(false, "\u8fdb\u884c\u9632\u5fa1", 0xFFFFFF, 0xFFFFFF);
                    break;
                }
            }
        }
    }

    // Moves forward, skipping actors that are out of action, once round the list at most
    private int nextSelectable(ObjectList enemies) {
        Unit actor;
        int tries = enemies.size();
        do {
            BattleScene.moveSelectionDown(enemies, true);
        } while (((actor = (Unit) enemies.get(enemies.selectedIndex)).turnDone || actor.action == 8) && --tries > 0);
        return enemies.selectedIndex;
    }

    // Moves back, skipping actors that are out of action, once round the list at most
    private int prevSelectable(ObjectList enemies) {
        Unit actor;
        int tries = enemies.size();
        do {
            BattleScene.moveSelectionUp(enemies, true);
        } while (((actor = (Unit) enemies.get(enemies.selectedIndex)).turnDone || actor.action == 8) && --tries > 0);
        return enemies.selectedIndex;
    }

    /**
     * Input waits while any enemy unit has action 8, action 6 or nonzero pendingDamage.
     */
    private void handleWaitInput(Enemy hero, Input input) {
        for (int i = 0; i < enemyList.size(); ++i) {
            if (((Fighter)enemyList.get(i)).action == 8 || ((Fighter)enemyList.get(i)).action == 6 || ((Fighter)enemyList.get(i)).pendingDamage != 0) return;
        }
        if (hero.action == 8) {
            hero.turnDone = true;
            hero.phase = 1;
        }
        if (Input.isPressed(16388)) {
            hero.waitCounter = 0;
            heroList.selectedIndex = prevSelectable(heroList);
            messageList.clear();
        } else if (Input.isPressed(131328)) {
            hero.waitCounter = 0;
            nextSelectable(heroList);
            messageList.clear();
        } else if (Input.isPressed(266272)) {
            messageList.clear();
            menuMode = 0;
            hero.command = 0;
            hero.waitCounter = 0;
            return;
        }
        if (messageList.size() > 0) return;
        showSummary((Enemy)heroList.get(heroList.selectedIndex));
    }

    /**
     * Sets hideBackground for skills 5 and 10 before the animation is chosen. Skill 2 gives a null
     * name. An id with no case keeps the empty name. Several ids share one file, such as 6 and 13,
     * 7 and 21, and 17 and 29.
     */
    private void loadSkillAnimation(boolean onlySelf, Unit actor) {
        String name = "";
        switch (actor.skillId) {
            case 5: 
            case 10: {
                hideBackground = true;
            }
        }
        if (false) {
            name = "/hero/jineng04.j10";
        } else {
            switch (actor.skillId) {
                case 2: {
                    name = null;
                    break;
                }
                case 3: {
                    name = "/hero/jineng01.j10";
                    break;
                }
                case 4: {
                    name = "/hero/jineng02.j10";
                    break;
                }
                case 5: {
                    name = "/hero/jineng03.j10";
                    break;
                }
                case 6: {
                    name = "/hero/jineng04.j10";
                    break;
                }
                case 7: 
                case 21: {
                    name = "/hero/jineng05.j10";
                    break;
                }
                case 8: {
                    name = "/hero/jineng06.j10";
                    break;
                }
                case 13: {
                    name = "/hero/jineng04.j10";
                    break;
                }
                case 10: {
                    name = "/hero/jineng08.j10";
                    break;
                }
                case 1: {
                    name = "/hero/jineng00.j10";
                    break;
                }
                case 9: {
                    name = "/hero/jineng09.j10";
                    break;
                }
                case 11: {
                    name = "/hero/jineng10.j10";
                    break;
                }
                case 12: {
                    name = "/hero/jineng11.j10";
                    break;
                }
                case 14: {
                    name = "/hero/jineng12.j10";
                    break;
                }
                case 15: {
                    name = "/hero/jineng13.j10";
                    break;
                }
                case 16: {
                    name = "/hero/jineng14.j10";
                    break;
                }
                case 17: 
                case 29: {
                    name = "/hero/jineng15.j10";
                    break;
                }
                case 18: {
                    name = "/hero/jineng16.j10";
                    break;
                }
                case 19: {
                    name = "/hero/jineng17.j10";
                    break;
                }
                case 20: {
                    name = "/hero/jineng18.j10";
                    break;
                }
                case 22: {
                    name = "/hero/jineng19.j10";
                    break;
                }
                case 23: {
                    name = "/hero/jineng20.j10";
                    break;
                }
                case 25: {
                    name = "/hero/jineng21.j10";
                    break;
                }
                case 26: {
                    name = "/hero/jineng22.j10";
                    break;
                }
                case 27: {
                    name = "/hero/jineng23.j10";
                    break;
                }
                case 28: {
                    name = "/hero/jineng24.j10";
                    break;
                }
                case 30: {
                    name = "/hero/jineng25.j10";
                    break;
                }
                case 31: {
                    name = "/hero/jineng28.j10";
                    break;
                }
                case 24: {
                    name = "/hero/jineng26.j10";
                    break;
                }
            }
        }
        // Replaces the previous skillAnim sprite, then clears the global loading flag.
        skillAnim = new Painter(name);
        Game.loading = false;
    }

    /**
     * Item use and skills of type 5 play buffAnim. All other skills play the skillAnim loaded by
     * loadSkillAnimation. The effect is anchored at the target's posX and one pixel below its posY.
     */
    private void spawnSkillEffect(Unit target, int slot, Unit caster, int variant) {
        Painter sprite = null;
        if (caster.usingItem) {
            sprite = buffAnim;
        } else if (Game.skillData.getType(caster.skillId) == 5) {
            sprite = buffAnim;
        } else {
            sprite = skillAnim;
        }
        playAnimation(sprite, target.posX, 0, target.posX, target.posY + 1, false, false, 2, variant, 0, 0, 0, slot, caster.skillId, -13, 0);
    }

    //用技能ID来控制实现的各个技能的效果。

    private void updateAttack(Unit unit) {
        int attackFrame = 20;
        if (unit.skillId == 35) {
            attackFrame = 20;
        }
        if (unit.skillId == 42) {
            attackFrame = 35;
        }
        if (unit.skillId == 51) {
            attackFrame = 30;
        }
        ObjectList targetList;
        if (unit.skillId == 35 || unit.skillId == 42) {
            if(!unit.playerSide){
                targetList = heroList;
            }else{
                targetList = enemyList;
            }
        } else if(unit.playerSide){
            targetList = heroList;
        }else{
            targetList = enemyList;
        }
        unit.tick++;
        showCastEffect(unit);
        if (unit.tick == 6) {
            loadSkillAnimation(false, unit);
            resetListFlags(targetList);
            unit.effectsDone = false;
            unit.hitFrame = -1;
            unit.setState((byte) 1);
            unit.setAction(4);
            if (unit.playerSide) {
                unit.mpCost = Game.skillData.cost(unit.skillId, unit.skillLevel);
                unit.mpCostLeft = unit.mpCost;
                paySkillCost((Enemy) unit);
                return;
            } else
                return;
        } else if (unit.tick > 6) {
            // Spawns one effect on every chosen target, once; effectsDone stays false while no target
            // is chosen.
            if (hasPendingHit(unit) && !unit.effectsDone) {
                for (int i = 0; i < targetList.size(); i++) {
                    Unit other;
                    if ((other = (Unit) targetList.get(i)).targeted) {
                        int targetY = other.posY + 1;
                        if (unit.skillId == 35 || unit.skillId == 42) {
                            targetY = other.posY - other.getHeight(0) / 2;
                        }
                        playAnimation(skillAnim, other.posX, targetY, other.posX, other.posY + 1, true, false, 2, 0, 0, 0, 0, -1, unit.skillId, 7, 0);
                        unit.effectsDone = true;
                    }
                }
            }
            if (unit.effectsDone) {
                for (int i = 0; i < bulletList.size(); i++) {
                    Bullet bullet;
                    if ((bullet = (Bullet) bulletList.get(i)).ownerSkill == unit.skillId) {
                        for (int j = 0; j < targetList.size(); j++) {
                            Unit target;
                            if ((target = (Unit) targetList.get(j)).targeted && collides(bullet, target)) {
                                // Targets in action 8 get no status effect but still count as hit
                                // and still play action 6 for skills 35 and 42.
                                if (target.action != 8) {
                                    int[] statusEffect = (int[]) Game.skillData.getEffects(unit.skillId).get(0);
                                    switch (unit.skillId) {
                                        case 3:
                                            setStatus(target, 5, statusEffect[3], percentOf(target.data.baseAttack, Game.skillData.getStatusValue(unit.skillId)));
                                            break;
                                        case 14:
                                            setStatus(target, 7, statusEffect[3], percentOf(target.data.baseDefense, Game.skillData.getStatusValue(unit.skillId)));
                                            break;
                                    }
                                }
                                if (unit.skillId == 35 || unit.skillId == 42) {
                                    target.setAction(6);
                                }
                                unit.attacked = true;
                            }
                        }
                    }
                }
            }
            if (unit.attacked && unit.tick >= attackFrame) {
                endRound(unit);
            }
        }
    }

    /**
     * Closes a caster's turn: clears the shared round flags, combo counters and every unit's hit
     * state, returns the caster to idle with skill 0, and empties messageList.
     */
    private void endRound(Unit unit) {
        hideBackground = false;
        whiteFlash = false;
        flashTimer = 0;
        endlessShake = false;
        shaking = false;
        shakeX = 0;
        shakeY = 0;
        unit.hitFrame = -1;
        flashColor = 16777215;
        resetPosition(unit);

        for (int i = 0; i < enemyList.size(); i++) {
            Fighter foe;
            if ((foe = (Fighter) enemyList.get(i)).finished) {
                resetPosition(foe);
            }
        }
        for (int i = 0; i < heroList.size(); i++) {
            Enemy hero;
            if ((hero = (Enemy) heroList.get(i)).finished) {
                resetPosition(hero);
            }
        }
        // Must run after the two loops above, because it also clears the finished flags they
        // read.
        resetListFlags(enemyList);
        resetListFlags(heroList);
        unit.effectsDone = false;
        unit.attacked = false;
        unit.setAction(0);
        unit.setState((byte) 0);
        unit.phase = 1;
        unit.tick = 0;
        unit.finished = false;
        unit.skillId = 0;
        menuMode = 5;
        countdownEffect(unit);
        if (autoFight) {
            scriptStep = 0;
        }
        messageList.clear();

    }

    private void updateMove(Unit unit) {
        unit.tick++;
        ObjectList targetList;
        if (unit.playerSide) {
            targetList = enemyList;
        } else {
            targetList = heroList;
        }
        if (unit.tick == 1) {
            setPosition(unit, screenWidth / 2, baseY - barHeight - 10, !unit.playerSide);
            showCastEffect(unit);
            return;
        }
        if (unit.tick == 6) {
            unit.hitCount = 0;
            loadSkillAnimation(false, unit);
            resetListFlags(messageList);
            if (unit.playerSide) {
                unit.mpCost = Game.skillData.cost(unit.skillId, unit.skillLevel);
                unit.mpCostLeft = unit.mpCost;
            }
            unit.setState((byte) 1);
            unit.setAction(4);
            return;
        }
        if (unit.tick > 6) {
            int direction = 1;
            if (!unit.playerSide) {
                direction = -1;
            }
            if (!unit.effectsDone) {
                if (unit.isFinished()) {
                    playAnimation(skillAnim, unit.posX + direction * 20, baseY / 2 + direction * 10, unit.posX + direction * 20, baseY, true, true, 1, 0, 0, 0, 0, -1, unit.skillId, 0, 0);
                    unit.effectsDone = true;
                    return;
                }
            } else {
                for (int i = 0; i < bulletList.size(); i++) {
                    Bullet bullet;
                    if ((bullet = (Bullet) bulletList.get(i)).ownerSkill == unit.skillId) {
                        if (bullet.landed) {
                            if (bullet.isFinished()) {
                                // Each landed bullet splits into four shots per chosen target over
                                // a 2x2 grid. Width 20 gives biasX 36; height 20 gives biasY 30.
                                int biasX = bullet.getWidth(0) * 9 / 5;
                                int biasY = bullet.getHeight(0) * 3 / 2;
                                for (int j = 0; j < targetList.size(); j++) {
                                    Unit target;
                                    if ((target = (Unit) targetList.get(j)).targeted) {
                                        System.out.println(j);
                                        for (int k = 0; k < 4; k++) {
                                            int jitterY = Draw.random(0, biasY / 3);
                                            int jitterX = Draw.random(0, biasX / 7);
                                            int dstX = biasX / 3 * (k / 2) * direction + bullet.posX - direction * biasX / 2 + k % 2 * direction * biasX / 3 + jitterX * direction;
                                            int dstY = -((biasY / 3) * (k / 2)) + bullet.posY - jitterY;
                                            int ty = target.posY;
                                            if (target.flying) {
                                                ty -= barRaise;
                                            }
                                            // Screen y grows downward: type 3 when the shot starts
                                            // below the target's feet, 2 when above its head, else
                                            // 1. A flying target's feet are raised by
                                            // barRaise.
                                            int ttype = 1;
                                            if (dstY > ty) {
                                                ttype = 3;
                                            } else if (dstY < ty - target.getHeight(0)) {
                                                ttype = 2;
                                            }
                                            spawnEffectAt(skillAnim, dstX, dstY, target.posX, target.posY, target.posX, target.posY - jitterY - biasY / 6, true, false, 1, ttype, 0, 0, direction * 4, targetList.indexOf(target), unit.skillId, k, 1);
                                        }
                                    }
                                }
                                // Action 11 retires the bullet; the hit loop in updateVolley skips
                                // bullets in that action.
                                bullet.action = 11;
                            }
                        } else {
                            int speed = Math.abs(bullet.speed);
                            if (bullet.kind > 0) {
                                bullet.kind--;
                            } else {
                                bullet.speed += 4;
                            }
                            int dx = Math.abs(bullet.targetX - bullet.posX);
                            int dy = Math.abs(bullet.targetY - bullet.posY);
                            int dist = Draw.distance(bullet.targetX, bullet.targetY, bullet.posX, bullet.posY);
                            if (dist == 0) {
                                bullet.action = 11;
                            } else {
                                bullet.velocityX = (bullet.targetX < bullet.posX ? -1 : 1) * dx * speed * 100 / dist / 100;
                                bullet.velocityY = (bullet.targetY < bullet.posY ? -1 : 1) * dy * speed * 100 / dist / 100;
                            }
                            if (bullet.style == 1) {
                                if (bullet.isOnLastFrame()) {
                                    bullet.setState((byte) 0);
                                    System.out.println("effec_temp_Action = " + bullet.getSpriteGroup());
                                    switch (bullet.getSpriteGroup()) {
                                        case 1:
                                            bullet.setAnimation(4, (byte) 0);
                                            break;
                                        case 2:
                                            bullet.setAnimation(5, (byte) 0);
                                            break;
                                        case 3:
                                            bullet.setAnimation(6, (byte) 0);
                                            break;
                                    }
                                    bullet.style = 0;
                                }
                            } else {
                                Unit target = (Unit) targetList.get(bullet.targetIndex);
                                if (collides(bullet, target)) {
                                    if (target.hitCount < unit.maxHits) {
                                        if (unit.playerSide) {
                                            if (target.hitCount == unit.maxHits - 1) {
                                                applyAttack(unit, target, true, true);
                                            } else {
                                                applyAttack(unit, target, true, false);
                                            }
                                        } else {
                                            performAttack(unit, target, true);
                                        }
                                        target.hitCount++;
                                    }
                                    bullet.action = 11;
                                }
                            }
                        }
                    }
                }
                if (unit.tick >= 40) {
                    endRound(unit);
                    return;
                }
            }
        }
    }

    /**
     * Clears per-round hit state on every unit in the list; every element must be a Unit. Also
     * clears endlessShake as a side effect.
     */
    private void resetListFlags(ObjectList targetList) {
        for (int i = 0; i < targetList.size(); i++) {
            ((Unit) targetList.get(i)).hitCount = 0;
            ((Unit) targetList.get(i)).hitFrame = -1;
            ((Unit) targetList.get(i)).finished = false;
            ((Unit) targetList.get(i)).effectsDone = false;
        }
        endlessShake = false;
    }

    private static void paySkillCost(Enemy unit) {
        Game.skillData.getEffects(unit.skillId);
        int cost = unit.stats.getSkillCost(unit.skillId) * 10;
        unit.stats.setGold(unit.stats.player.gold, cost);
    }

    private static void setPosition(Unit unit, int x, int y, boolean side) {
        unit.posX = x + (side ? -1 : 1) * screenWidth / 4;
        unit.posY = y;
    }

    private void alignToTarget(Unit unit, Unit target) {
        setPosition(unit, screenWidth / 2, target.posY, target.playerSide);
    }

    private void updateVolley(Unit u) {
        int animFrames = 41;
        if (u.skillId == 11) {
            animFrames = 26;
        }
        u.tick++;
        ObjectList targets;
        if (u.playerSide) {
            targets = enemyList;
        } else {
            targets = heroList;
        }
        if (u.tick == 1) {
            u.setState((byte) 0);
            u.setAnimation(0, (byte) 0);
            // Target type 1 moves the caster to the first chosen target; with none chosen it stays
            // where it was.
            if (Game.skillData.targetCount(u.skillId) == 1) {
                for (int i = 0; i < targets.size(); i++) {
                    Unit target;
                    if ((target = (Unit) targets.get(i)).targeted) {
                        alignToTarget(u, target);
                        break;
                    }
                }
            } else {
                setPosition(u, screenWidth / 2, baseY - barHeight - 10, !u.playerSide);
            }
        }
        showCastEffect(u);
        if (u.tick == 6) {
            u.effectsDone = false;
            u.attacked = false;
            for (int i = 0; i < targets.size(); i++) {
                Unit target;
                (target = (Unit) targets.get(i)).attacked = false;
                target.effectsDone = false;
            }
            loadSkillAnimation(false, u);
            u.setState((byte) 1);
            u.setAction(4);
            // Unlike the other handlers, mpCost and cost are not applied while autoFight is on.
            if (!autoFight && u.playerSide) {
                u.mpCost = Game.skillData.cost(u.skillId, u.skillLevel);
                u.mpCostLeft = u.mpCost;
                paySkillCost((Enemy) u);
            }
            resetListFlags(enemyList);
            resetListFlags(heroList);
            return;
        }
        if (u.tick >= 6) {
            if (!u.effectsDone && hasPendingHit(u)) {
                u.effectsDone = true;
                u.hitFrame = u.getFrame();
            }
            // Fires one volley every third tick, one shot per chosen target. The caster's hitCount
            // counts volleys and caps them at maxHits.
            if (u.effectsDone && u.tick % 3 == 0 & !u.attacked && u.hitCount < u.maxHits) {
                for (int i = 0; i < targets.size(); i++) {
                    Unit target;
                    if ((target = (Unit) targets.get(i)).targeted) {
                        int startY = u.posY - u.getHeight(0) / 2;
                        int startX;
                        if (u.playerSide) {
                            startX = u.posX - u.getWidth(0) / 2;
                        } else {
                            startX = u.posX + u.getWidth(0) / 4;
                        }
                        int velX = 8 * (u.playerSide ? -1 : 1);
                        int destY = target.posY - (target.flying ? barRaise : 0) - target.getHeight(0) / 2;
                        int run = target.posX - startX;
                        // vertical step scaled so the shot travels towards the target's centre
                        playAnimation(skillAnim, startX, startY, u.posX, target.posY + 1, true, false, 1, 0, velX,
                                run == 0 ? 0 : (destY - startY) * velX * 100 / run / 100, 0, targets.indexOf(target), u.skillId, -13,
                                0);
                    }
                }
                u.hitCount++;
            }
            for (int i = 0; i < bulletList.size(); i++) {
                Bullet bullet;
                if ((bullet = (Bullet) bulletList.get(i)).ownerSkill == u.skillId) {
                    bullet.tick++;
                    if (bullet.velocityX != 0) {
                        bullet.velocityX += bullet.speed;
                    }
                    // ownerSkill 11, 17, 18 and 29 land when their animation finishes and switch to
                    // group 1.
                    if ((bullet.ownerSkill == 11 || bullet.ownerSkill == 17 || bullet.ownerSkill == 18 || bullet.ownerSkill == 29) && !bullet.landed && bullet.isFinished()) {
                        bullet.landed = true;
                        bullet.setState((byte) 0);
                        if (bullet.ownerSkill != 11 && bullet.ownerSkill != 17 && bullet.ownerSkill != 18 && bullet.ownerSkill != 29) {
                            bullet.setAnimation(0, (byte) 0);
                        } else {
                            bullet.setAnimation(1, (byte) 0);
                        }
                    }
                }
            }
            for (int i = 0; i < targets.size(); i++) {
                Unit target;
                if ((target = (Unit) targets.get(i)).targeted) {
                    for (int j = 0; j < bulletList.size(); j++) {
                        Bullet bullet;
                        if ((bullet = (Bullet) bulletList.get(j)).action != 11 && bullet.ownerSkill == u.skillId && target == targets.get(bullet.targetIndex) && collides(bullet, target)) {
                            // Non-landing ownerSkill values, and landing ones still in flight, deal damage. A
                            // landed one instead plays an impact on the target, raised by half its
                            // height for ownerSkill 17, 18 and 29 and by barRaise if flying, then
                            // retires.
                            if (bullet.ownerSkill != 11 && bullet.ownerSkill != 17 && bullet.ownerSkill != 18 && bullet.ownerSkill != 29 || !bullet.landed) {
                                if (target.hitCount < u.maxHits) {
                                    if (u.playerSide) {
                                        applyAttack(u, target, true, true);
                                    } else {
                                        performAttack(u, target, true);
                                    }
                                    target.hitCount++;
                                }
                            } else {
                                playAnimation(skillAnim, target.posX,
                                        target.posY + 1 - (target.flying ? barRaise : 0)
                                        - (bullet.ownerSkill != 17 && bullet.ownerSkill != 29 && bullet.ownerSkill != 18 ? 0 : target.getHeight(0) / 2), target.posX,
                                        target.posY + 1, true, false, 2, 2, 0, 0, 0, bullet.targetIndex, u.skillId, -13, 0);
                                bullet.action = 11;
                            }
                        }
                    }
                }
            }

            if (u.tick >= animFrames) {
                endRound(u);
            }
        }
    }

    private void updateSpecial(Unit unit) {

        ObjectList targetList;
        if (unit.playerSide) {
            targetList = enemyList;
        }else{
            targetList = heroList;
        }
        unit.tick++;
        showCastEffect(unit);
        if (unit.tick == 6) {
            unit.effectsDone = false;
            loadSkillAnimation(false, unit);
            unit.setState((byte) 1);
            unit.setAction(4);
            if (unit.playerSide) {
                unit.mpCost = Game.skillData.cost(unit.skillId, unit.skillLevel);
                unit.mpCostLeft = unit.mpCost;
                paySkillCost((Enemy) unit);
            }
            resetListFlags(targetList);
            // Skills 6, 5, 10, 9 and 24 set hideBackground on their first active tick; endRound
            // clears it again.
            if (unit.skillId == 6 || unit.skillId == 5 || unit.skillId == 10 || unit.skillId == 9 || unit.skillId == 24) {
                hideBackground = true;
                return;
            }
        } else if (unit.tick > 6) {
            if (hasPendingHit(unit) && !unit.effectsDone) {
                for (int i = 0; i < targetList.size(); i++) {
                    Unit target;
                    if ((target = (Unit) targetList.get(i)).targeted) {
                        // Skill 24 picks its effect variant from the target's data kind; codes
                        // other than 1001 to 1004 get no effect.
                        if (unit.skillId == 24) {
                            switch (target.data.kind) {
                                case 1001:
                                    spawnSkillEffect(target, i, unit, 0);
                                    break;
                                case 1002:
                                case 1004:
                                    spawnSkillEffect(target, i, unit, 1);
                                    break;
                                case 1003:
                                    spawnSkillEffect(target, i, unit, 2);
                                    break;
                            }
                        } else {
                            spawnSkillEffect(target, i, unit, 0);
                        }
                    }
                }
                // Set even when no target was chosen, so the effects are spawned at most once per
                // round.
                unit.effectsDone = true;
            }
            for (int i = 0; i < bulletList.size(); i++) {
                Bullet bullet;
                if ((bullet = (Bullet) bulletList.get(i)).ownerSkill == unit.skillId) {
                    if (!shaking && !unit.attacked && bullet.getFramesPlayed() > 0) {
                        // Skills other than 6 and 21 call startScreenShake as soon as the effect has
                        // frames; skills 6 and 21 call it on a hit instead.
                        if (!(unit.skillId == 6 || unit.skillId == 21)) {
                            startScreenShake(0, 1, 8, false);
                        }
                    }
                }
                for (int j = 0; j < targetList.size(); j++) {
                    Unit target;
                    if ((target = (Unit) targetList.get(j)).targeted && bullet.ownerSkill == unit.skillId && bullet.targetIndex == j && bullet.hitFrame != bullet.getFrame() && collides(bullet, target)) {
                        bullet.hitFrame = bullet.getFrame();
                        if (!shaking && (unit.skillId == 6 || unit.skillId == 21)) {
                            startScreenShake(0, 1, 8, false);
                        }
                        if (target.hitCount < unit.maxHits) {
                            if (unit.playerSide) {
                                applyAttack(unit, target, true, true);
                            } else {
                                // Foe casts here pass false to performAttack, where the other
                                // handlers pass true.
                                performAttack(unit, target, false);
                            }
                            target.hitCount++;
                        }
                    }
                }
            }
            if (unit.tick >= 30) {
                endRound(unit);
            }
        }
    }

    private void stepActor(ObjectList list, Unit actor) {
        // usingItem chooses the source of the effects. When set, the item path is used:
        // itemData, with skill 16 special-cased, and one item consumed at tick 6 for player
        // actors. Otherwise the caster's skill is looked up in Game.skillData.
        actor.tick++;
        showCastEffect(actor);
        // Tick 6 starts the cast animation. Effects and bullets are only processed from tick 7
        // on.
        if (actor.tick == 6) {
            actor.setAction(4);
            actor.setState((byte) 1);
            loadSkillAnimation(false, actor);
            if (!actor.playerSide || !actor.usingItem) {

            } else {
                // an item was used: take one from the inventory
                Item item;
                // The item is read from itemList at its selectedIndex but counted in Game.items, so both
                // lists must hold the same Item object. With a count above 1 one is taken off;
                // with a count of 1 or less the entry is removed.
                if ((item = (Item) itemList.get(itemList.selectedIndex)).count > 1)
                    ((Item) Game.items.get(Game.items.indexOf(item))).count--;
                else
                    Game.items.remove(item);
            }
        } else if (actor.tick > 6) {
            // The first pass applies target effects to every chosen target on the opposing side.
            // effectsDone keeps it from repeating on later frames.
            if (actor.getFramesPlayed() > 0 && !actor.effectsDone) {
                for (int index = 0; index < list.size(); index++) {
                    Unit target;
                    if ((target = (Unit) list.get(index)).targeted) {
                        spawnSkillEffect(target, index, actor, 0);
                        actor.effectsDone = true;
                    }
                }
            }
            for (int index = 0; index < bulletList.size(); index++)
            {
                Bullet bullet;
                if ((bullet = (Bullet) bulletList.get(index))
                        .kind == 0xfffffff3)
                {
                    bullet.tick++;
                    for (int j = 0; j < list.size(); j++)
                    {
                        Unit target;
                        // A bullet only hits the target at its own targetIndex, and at most once
                        // per animation sequence. hitFrame stores the sequence that already hit.
                        if ((target = (Unit) list.get(j))
                                .targeted && bullet.targetIndex == j && (bullet.hitFrame != bullet.getFrame())
                                && collides(bullet, target))
                        {
                            bullet.hitFrame = bullet.getFrame();
                            // maxHits caps how many times one target can be hit by this skill. The
                            // counter is reset per target when the skill starts (see updateMove2),
                            // and target.hitCount is incremented at the end of this block.
                            if (target.hitCount >= actor.maxHits)
                            {

                            } else {
                                int hitDamage = 0;
                                if (actor.usingItem) {
                                    int skill;
                                    if ((skill = actor.skillId) == 16) {
                                        setStatus(target, 0x4, 0x2, percentOf(target.data.baseAttack, 50));
                                        setStatus(target, 0x6, 0x2, percentOf(target.data.baseDefense, 50));
                                    } else {
                                        ObjectList effectRows = itemData.getEffects(skill);
                                        int type = itemData.getType(skill);
                                        // A target in action 8 is skipped unless the skill type is
                                        // 8. Type 8 is the only type that acts on such a target:
                                        // it sets action 0 and hp to 1 and then goes on to its
                                        // effect list.
                                        if (target.action == 8 && type != 8) {
                                        } else {
                                            if (type == 8) {
                                                if (target.action == 8) {
                                                    target.setAction(0);
                                                    target.data.hp = 1;
                                                }
                                            } else {
                                                clearStatus(target, type, false);
                                            }
                                            if (target.action == 8) {
                                            } else {
                                                int effectIndex = 0;
                                                do {
                                                    if (effectIndex >= effectRows.size())
                                                        break;
                                                    int params[] = (int[]) effectRows.get(effectIndex);
                                                    // An effect earlier in the list can put the target
                                                    // into action 8, and then the remaining effects are
                                                    // not applied.
                                                    if (target.action == 8)
                                                        break;
                                                    switch (params[0]) {// id
                                                        case 1: // hp delta
                                                            if (params[1] == 0) {
                                                                hitDamage = percentOf(target.data.maxHp, params[2]);
                                                                target.pendingHeal = hitDamage;
                                                            } else {
                                                                hitDamage = params[2];
                                                                target.pendingHeal = hitDamage;
                                                            }
                                                            break;
                                                        case 3: // mp delta
                                                            if (params[1] == 0) {
                                                                if (target.playerSide) {
                                                                    // This cast, and those under params[3] > 1, need
                                                                    // every playerSide target to be an Enemy instance. A
                                                                    // target that is not a player gets no mp change from
                                                                    // a percentage effect.
                                                                    hitDamage = percentOf(
                                                                            ((Enemy) target).stats.maxMp,
                                                                            params[2]);
                                                                    target.pendingMpGain = hitDamage;
                                                                }
                                                            } else {
                                                                hitDamage = params[2];
                                                                target.pendingMpGain = hitDamage;
                                                            }
                                                            break;
                                                        case 5: // attack modifier
                                                            target.attackModifier = percentOf(target.data.baseAttack, params[2]);
                                                            target.attackBonus = percentOf(target.data.baseAttack, params[2]);
                                                            break;
                                                        case 6: // defense modifier
                                                            target.defenseModifier = percentOf(target.data.baseDefense, params[2]);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (params[3] > 0x1) {
                                                        int value = 0;
                                                        int percent = params[2];
                                                        switch (params[0]) {// id
                                                            case 1: // hp delta
                                                                value = percentOf(((Enemy) target).stats.maxHp, percent);
                                                                break;
                                                            case 3: // mp delta
                                                                value = percentOf(((Enemy) target).stats.maxMp, percent);
                                                                break;
                                                            case 5: // attack modifier
                                                                value = percentOf(((Enemy) target).stats.baseAttack, percent);
                                                                break;
                                                            case 6: // defense modifier
                                                                value = percentOf(((Enemy) target).stats.baseDefense, percent);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        applySkill(params, params[0], target, value);
                                                    }
                                                    if (hitDamage > 0 && target.action != 8) {
                                                        if (params[0] == 3) // mp delta
                                                            showDamageText(target, false, hitDamage, 2);
                                                        else if (params[0] == 1) // hp delta
                                                            showDamageText(target, false, hitDamage, 1);
                                                    }
                                                    ++effectIndex;
                                                } while (true);
                                            }
                                        }
                                    }
                                } else {
                                    int skill = actor.skillId;
                                    // On this path the skill level is column 1 of the caster's
                                    // current skills entry (at its selectedIndex), not actor.skillLevel as
                                    // in updateMove2.
                                    int lvl = ((int[]) actor.data.skills
                                            .get(actor.data.skills.selectedIndex))[1];
                                    ObjectList effectRows = Game.skillData.getEffects(skill);
                                    SkillTable table = Game.skillData;
                                    short type = table.data[(table.rowOf(skill) * table.columns)
                                            + table.typeColumn];
                                    actor.mpCost = Game.skillData.cost(skill, lvl);
                                    actor.mpCostLeft = actor.mpCost;
                                    if (target.action == 8 && type != 8) {
                                    } else {
                                        if (type == 8) {
                                            if (target.action == 8) {
                                                target.setAction(0);
                                                target.data.hp = 1;
                                            }
                                        } else {
                                            clearStatus(target, type, false);
                                        }
                                        if (target.action == 8) {
                                        } else {
                                            int effectIndex = 0;
                                            do {
                                                if (effectIndex >= effectRows.size())
                                                    break;
                                                int params[] = (int[]) effectRows.get(effectIndex);
                                                switch (params[0]) {// id
                                                    case 1: // hp delta
                                                        if (params[1] == 0) {
                                                            if (params[3] == 1) {
                                                                hitDamage = percentOf(target.data.maxHp,
                                                                        params[2]);
                                                                target.pendingHeal = hitDamage;
                                                                // A player caster's current skill gains experience
                                                                // of a tenth of the hp change, using integer
                                                                // division. A delta of 57 adds 5, a delta of 9 adds
                                                                // 0, and negative deltas truncate toward zero.
                                                                if (actor.playerSide)
                                                                    ((Enemy) actor).stats.addSkillExperience(
                                                                            ((Enemy) actor).stats.skills.selectedIndex,
                                                                            target.pendingHeal / 10);
                                                            } else {
                                                                hitDamage = percentOf(
                                                                        percentOf(target.data.maxHp, params[2]),
                                                                        params[4]);
                                                                target.pendingHeal = hitDamage;
                                                                applySkill(params, 1, target,
                                                                        percentOf(
                                                                                ((Enemy) target).stats.maxHp,
                                                                                params[2]));
                                                                if (actor.playerSide)
                                                                    ((Enemy) actor).stats.addSkillExperience(
                                                                            ((Enemy) actor).stats.skills.selectedIndex,
                                                                            target.pendingHeal / 10);
                                                            }
                                                        } else if (params[3] == 1) {
                                                            hitDamage = percentOf(target.data.maxHp, params[2]);
                                                            target.pendingHeal = hitDamage;
                                                        } else {
                                                            hitDamage = percentOf(
                                                                    percentOf(target.data.maxHp, params[2]),
                                                                    params[4]);
                                                            target.pendingHeal = hitDamage;
                                                            applySkill(params, 1, target,
                                                                    percentOf(actor.getPower(),
                                                                            params[2]));
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (hitDamage > 0) {
                                                    if (params[0] == 3) // mp delta
                                                        showDamageText(target, false, hitDamage, 2);
                                                    else if (params[0] == 1) // hp delta
                                                        showDamageText(target, false, hitDamage, 1);
                                                }
                                                ++effectIndex;
                                            } while (true);
                                        }
                                    }
                                }
                                target.hitCount++;
                            }
                        }
                    }
                    // A finished bullet is parked in action 11 and marks the caster finished. This
                    // is what lets the reset at tick 15 run.
                    if (bullet.isFinished()) {
                        bullet.action = 11;
                        actor.finished = true;
                    }
                }
            }
        }
        // The round only closes once the tick is past 15 and something has set finished. Until
        // then stepActor keeps counting ticks every frame, even after the effects have played.
        if (actor.tick > 15 && actor.finished) {
            actor.hitFrame = 0;
            actor.setAction(0);
            // The reset clears flags on both teams and returns the actor to phase 1, tick 0 and
            // menuMode 5. It also empties the queued actions, and in autoFight it scrolls back to
            // 0.
            resetPosition(actor);
            resetListFlags(heroList);
            resetListFlags(enemyList);
            hideBackground = false;
            actor.phase = 1;
            actor.tick = 0;
            menuMode = 5;
            countdownEffect(actor);
            actor.usingItem = false;
            messageList.clear();
            if (autoFight)
                scriptStep = 0;
        }
    }

    private ObjectList getTeamList(Unit actor) {
        if (actor.playerSide)
            return enemyList;
        else
            return heroList;
    }

    private void updateMove2(Unit actor) {
        // The round may end once the tick passes this delay: 15 frames normally, or 50 for skill
        // 9.
        int delay = 15;
        if (actor.skillId == 9)
            delay = 50;
        ObjectList list = getTeamList(actor);
        actor.tick++;
        if (actor.tick == 1) {
            if (actor.skillId == 27)
                hideBackground = true;
            showTextById(actor.skillId);
            loadSkillAnimation(false, actor);
            actor.maxHits = Game.skillData.getMaxHits(actor.skillId);
            // The actor's hitFrame is set to 0xffffffff here and targets' hitFrame to 0 in the loop
            // below, clearing the per-sequence hit guards for this skill.
            actor.hitFrame = 0xffffffff;
            for (int h = 0; h < list.size(); h++) {
                Unit t;
                (t = (Unit) list.get(h)).hitCount = 0;
                t.hitFrame = 0;
            }

            resetListFlags(list);
            if (actor.playerSide)
            {
                actor.mpCost = Game.skillData.cost(actor.skillId, actor.skillLevel);
                actor.mpCostLeft = actor.mpCost;
                paySkillCost((Enemy) actor);
            }
            if (actor.moveType == 0 || actor.moveType == 2) {
                int spawnX = actor.homeX, spawnY = actor.homeY;
                int nextY = spawnY + 1;
                if (actor.skillId == 8) {
                    spawnX = actor.homeX - actor.getWidth(0);
                    spawnY = actor.posY - (actor.getHeight(0) / 2);
                } else if (actor.skillId == 9) {
                    spawnX = screenWidth / 2;
                    spawnY = baseY - fieldHeight / 2;
                }
                playAnimation(skillAnim,
                        spawnX,
                        spawnY,
                        actor.homeX,
                        nextY,
                        true,
                        false,
                        2,
                        0,
                        0,
                        0,
                        0,
                        0xffffffff,
                        actor.skillId,
                        2,
                        0);
                if (actor.playerSide && (actor.moveType == 0)) {
                    actor.setAction(18);
                    actor.setState((byte) 3);
                }
            }
        } else if (actor.tick > 1) {
            if (!actor.effectsDone) {
                if (actor.skillId == 27)
                    actor.effectsDone = true;
                else if (actor.skillId == 8)
                    actor.effectsDone = true;
                // For move types other than 1 and 4, the caster waits each frame until one of its
                // skill's bullets has finished, then steps to the first chosen target. Skills 27
                // and 8 stay in place, because the loop skips every target for them.
                if ((actor.moveType != 1) && (actor.moveType != 4)) {
                    for (int index = 0; index < bulletList.size(); index++) {
                        Bullet bullet = (Bullet) bulletList.get(index);
                        if (bullet.ownerSkill != actor.skillId)
                            continue;
                        if (!bullet.isFinished())
                            continue;
                        int j = 0;
                        for (;;) {
                            if (j >= list.size())
                                break;
                            Unit target = (Unit) list.get(j);
                            if ((actor.skillId == 27) || (actor.skillId == 8) || (!target.targeted)) {
                                ++j;
                                continue;
                            }
                            if (actor.playerSide)
                                positionAfter(actor, target, 0);
                            else
                                positionBefore(actor, target);
                            break;
                        }
                        actor.effectsDone = true;
                        actor.setAction(3);
                        actor.setState((byte) 1);
                    }
                    return;
                }
                // Move types 1 and 4 step to the first chosen target at once, without waiting for a
                // bullet.
                int i = 0;
                for (;;) {
                    if (i >= list.size())
                        break;
                    Unit target;
                    if (!(target = (Unit) list.get(i)).targeted) {
                        ++i;
                        continue;
                    }
                    if (actor.playerSide)
                        positionAfter(actor, target, 0);
                    else
                        positionBefore(actor, target);
                    break;
                }
                actor.effectsDone = true;
                actor.setState((byte) 1);
                if (actor.skillId == 2)
                    actor.setAction(19);
                else
                    actor.setAction(3);
                return;
            } else {
                if (actor.isFinished()) {
                    resetPosition(actor);
                    actor.setState((byte) 0);
                    actor.setAction(0);
                    // Skill 2 and move type 0 strike with the caster's own body, so the end of its
                    // animation counts as finished. Other skills rely on hits or bullets.
                    if (actor.skillId == 2 || actor.moveType == 0)
                        actor.finished = true;
                }
                // Move type 4 hits only the target at the list's selectedIndex, and only on contact, up to
                // maxHits.
                if (actor.moveType == 4) {
                    Unit target = (Unit) list.get(list.selectedIndex);
                    if (collides(actor, target) && target.hitCount < actor.maxHits) {
                        if (actor.playerSide) {
                            actor.attacked = true;
                            applyAttack(actor, target, false, true);
                        } else {
                            actor.attacked = true;
                            performAttack(actor, target, false);
                        }
                        target.hitCount++;
                    }
                } else if ((actor.skillId == 27) || (actor.skillId == 8)) {
                    for (int index = 0;; index++) {
                        if (index >= bulletList.size())
                            break;
                        Bullet bullet = (Bullet) bulletList.get(index);
                        if (bullet != null) {
                            if ((bullet.ownerSkill == 27) || (bullet.ownerSkill == 8)) {
                                // A bullet of skill 27 or 8 that is not yet landed plays one hit
                                // animation per chosen target once it has a frame flagged 1.
                                // bullet.effectsDone makes this happen only once per bullet.
                                if (!bullet.landed) {
                                    if (hasPendingHit(bullet) && !bullet.effectsDone) {
                                        bullet.effectsDone = true;
                                        System.out.println("once");
                                        for (int j = 0; j < list.size(); ++j) {
                                            Unit target = (Unit) list.get(j);
                                            if (!target.targeted) {
                                                continue;
                                            }
                                            int hitX = target.posX;
                                            int hitY = target.posY;
                                            // A flying target's hit point is raised by
                                            // barRaise, 35 pixels by default. Skill 8 also aims
                                            // at half the target's height.
                                            if (target.flying)
                                                hitY -= barRaise;
                                            if (bullet.ownerSkill == 8) {
                                                hitY -= target.getHeight(0) / 2;
                                            }
                                            playAnimation(skillAnim, hitX, hitY,
                                                    target.posX,
                                                    target.posY + 1,
                                                    true,
                                                    true, 2, 0x1, 0, 0, 0,
                                                    list.indexOf(target),
                                                    actor.skillId, 2, 0);
                                        }
                                    }
                                } else {
                                    Unit target = (Unit) list.get(bullet.targetIndex);
                                    if (collides(bullet, target) && (target.hitCount < actor.maxHits)) {
                                        if (actor.playerSide) {
                                            applyAttack(actor, target, false, true);
                                        } else {
                                            performAttack(actor, target, false);
                                        }
                                        target.hitCount++;
                                        if (target.hitCount >= actor.maxHits)
                                            actor.finished = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int i = 0;
                    do {
                        if (i >= list.size()) {
                            break;
                        }
                        Unit target;
                        if (!(target = (Unit) list.get(i)).targeted) {
                            ++i;
                            continue;
                        }
                        // direct hit by the actor, once per animation sequence
                        if (collides(actor, target)
                                && (target.hitFrame != actor.getFrame())) {
                            target.hitFrame = actor.getFrame();
                            if (actor.moveType == 0) {
                                if (!(target.hitCount < actor.maxHits)) {
                                } else {
                                    if (actor.playerSide) {
                                        applyAttack(actor, target, false, true);
                                    } else {
                                        performAttack(actor, target, false);
                                    }
                                    target.hitCount++;
                                }
                            } else if ((actor.moveType == 1) ||
                                    (actor.moveType == 2)) {
                                int hitX = target.posX;
                                int hitY = target.posY - target.getHeight(0) / 2;
                                int mirror = 1;
                                if (actor.moveType == 1)
                                    mirror = 0;
                                playAnimation(skillAnim, hitX, hitY, hitX,
                                        baseY + 1, true, false, 2, mirror, 0, 0,
                                        0, 0xffffffff, actor.skillId, 2, 0);
                            }
                        }
                        // hits by the skill's bullets
                        for (int index = 0; index < bulletList.size(); ++index) {
                            Bullet bullet = (Bullet) bulletList.get(index);
                            if (bullet.ownerSkill != actor.skillId)
                                continue;
                            if (!(collides(bullet, target)))
                                continue;
                            if (!(bullet.hitFrame != bullet.getFrame()))
                                continue;
                            bullet.hitFrame = bullet.getFrame();
                            if (!(target.hitCount < actor.maxHits))
                                continue;
                            if (actor.playerSide) {
                                applyAttack(actor, target, false, true);
                            } else {
                                performAttack(actor, target, false);
                            }
                            target.hitCount++;
                            if (target.hitCount < actor.maxHits)
                                continue;
                            target.finished = true;
                        }
                        ++i;
                    } while (true);
                }
            }
            if (actor.skillId == 27)
            {
                if (actor.tick > delay) {
                    endRound(actor);
                }
            } else if ((actor.tick > delay) && (actor.finished)) {
                endRound(actor);
            }
        }
    }

    /**
     * This is true if any frame returns 1 from getFrameValue(index, 1). It is false when there are
     * no frames at all.
     */
    private static boolean hasPendingHit(Unit actor) {
        if (actor.getFramesPlayed() > 0) {
            for (int index = 0; index < actor.getFramesPlayed(); index++) {
                if (actor.getFrameValue(index, (byte) 1) == 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * 运行攻击命令
     */
    private void updateAttackCommand(Unit actor) {
        ObjectList list = actor.playerSide ? enemyList : heroList;
        Unit target;
        if (!autoFight) {
            // When battleState is 8 the target comes from the list's focusIndex slot, otherwise from its
            // selectedIndex.
            if (battleState == 8)
            {
                target = (Unit) list.get(list.focusIndex);
            } else {
                target = (Unit) list.get(list.selectedIndex);
                if (target == null)
                    target = (Unit) list.get(list.selectedIndex);
            }
        } else {
            if (battleState == 8)
            {
                target = (Unit) list.get(list.focusIndex);
            } else {
                target = (Unit) list.get(list.selectedIndex);
                if (target == null)
                    target = (Unit) list.get(list.selectedIndex);
            }
        }
        actor.tick++;
        if (actor.tick == 1) {
            resetListFlags(list);
            actor.attacked = false;
            actor.maxHits = 1;
            actor.hitFrame = 0xffffffff;
            actor.posX -= 2;
            showLabel(false, "攻击", 0xffffff, 0xffffff);
            actor.hitFrame = 0xffffffff;
        } else if (actor.tick == 2) {
            if (target != null) {
                if (actor.playerSide) {
                    positionAfter(actor, target, 0);
                } else {
                    positionBefore(actor, target);
                }
            }
        } else if (actor.tick >= 3) {
            if (actor.tick == 3) {
                actor.setState((byte) 1);
                actor.setAction(3);
            }
            if (collides(actor, target)) {
                // A lethal target still takes the hit while in action 6.
                if (!target.lethal || (target.action == 6)) {
                    if (target.hitCount < actor.maxHits) {
                        if (actor.playerSide) {
                            actor.attacked = true;
                            applyAttack(actor, target, false, true);
                        } else {
                            actor.attacked = true;
                            performAttack(actor, target, false);
                        }
                        target.hitCount++;
                    }
                }
            }
            if (actor.isFinished()) {
                if (!actor.attacked && !target.lethal) {
                    if (actor.playerSide) {
                        actor.attacked = true;
                        applyAttack(actor, target, false, true);
                    } else {
                        actor.attacked = true;
                        performAttack(actor, target, false);
                    }
                }
                // The round ends once the animation is finished and at least 9 ticks have passed.
                // With battleState 8, endFlag is also set.
                if (actor.tick >= 9) {
                    if (battleState == 8)
                        actor.endFlag = true;
                    endRound(actor);
                }
            }
        }
    }

    private void applyAttack(Unit attacker, Unit target,
            boolean counter, boolean showEffect) {
        if (autoFight) {
            // In autoFight the stored target.damageAmount is applied through showScriptedHit instead of
            // being calculated.
            showScriptedHit(target, target.damageAmount, true, counter);
        } else {
            target.tick = 0;
            int damage;
            // computeHitDamage returns -999 as a marker. It shows the dodge label instead of damage text.
            if ((damage = computeHitDamage(attacker, target)) == -999)
            {
                showDodgeLabel(target);
            } else {
                showDamageText(target, true, damage, 0);
                spawnHitEffect(target, counter);
                // With showEffect, damage held in pending is moved into hitDamage together with this
                // hit. Without it, the damage waits in pending until a later hit with showEffect.
                if (showEffect) {
                    target.hitDamage += target.pending;
                    target.pending = 0;
                    target.hitDamage += damage;
                    target.setAction(6);
                } else {
                    target.pending += damage;
                }
            }
            if (attacker.skillId == 6)
            {
                // For skill 6 the hit reaction plays only on a living target's last hit, when hitCount
                // reaches maxHits - 1 before the caller increments it.
                if (target.hitCount < (attacker.maxHits - 1) ||
                        target.lethal) {
                } else {
                    target.setAction(6);
                }
            }
        }
    }

    private int performAttack(Unit attacker, Unit target, boolean isCounter) {
        // A target in action 8 takes nothing and 0 is returned.
        if (target.action == 8)
            return 0;
        if (autoFight) {
            showScriptedHit(target, target.damageAmount, false, false);
            return target.damageAmount;
        }
        int damage;
        if ((damage = computeHitDamage(attacker, target)) == -999) {
            showDodgeLabel(target);
        } else {
            target.hitDamage += damage;
            showDamageText(target, false, damage, 0);
            spawnHitEffect(target, isCounter);
            if (!target.lethal)
                target.setAction(6);
        }
        return damage;
    }

    private void positionAfter(Unit actor, Unit target, int mode) {
        // When battleState is 8 the sides are mirrored and the attacker stands on the target's left.
        // For a target at x 100, 40 wide, and an attacker 30 wide: 100 - 20 - 10 = 70. Otherwise
        // it is 100 + 20 + 10 = 130.
        if (battleState == 8)
            actor.posX = target.posX - target.getWidth(0) / 2
                    - (actor.getWidth(0) / 3);
        else
            actor.posX = target.posX
                    + target.getWidth(0) / 2 + (actor.getWidth(0) / 3);
        actor.posY = target.posY + 3;
    }

    private void positionBefore(Unit actor, Unit target) {
        // This is the mirror of positionAfter: on the target's right when battleState is 8, and on
        // its left otherwise.
        if (battleState == 8)
            actor.posX = target.posX + target.getWidth(0) / 2
                    + (actor.getWidth(0) / 3);
        else
            actor.posX = target.posX
                    - target.getWidth(0) / 2 - (actor.getWidth(0) / 3);
        actor.posY = target.posY + 3;
    }

    private static void resetPosition(Unit actor) {
        actor.posX = actor.homeX;
        actor.posY = actor.homeY;
        // Returning to the spawn point also clears the static shake offsets.
        shakeX = 0;
        shakeY = 0;
    }

    public static void drawShadow(Graphics graphics, int x, int y) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        if (shadowImage == null) {
            shadowImage = Draw.loadImage("/shadow2.png");
        } else {
            graphics.setClip(x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2,
                    shadowImage.getWidth(), shadowImage.getHeight());
            Draw.drawImage(graphics, shadowImage, x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2);
        }
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Applies each queued status of the unit for one turn, then drops the
     * consumed value; a status whose queue runs out clears its modifier.
     */
    private void applyEffects(Unit unit) {
        if (unit.statusQueue[3] == null) {
            unit.stunned = false;
        } else {
            unit.stunned = true;
        }
        for (int idx = 0; idx < unit.statusQueue.length; ++idx) {
            if (unit.statusQueue[idx] != null) {
                switch (idx) {
                    case 0: {
                        unit.turnDone = true;
                        unit.phase = 1;
                        break;
                    }
                    case 1: {
                        unit.hitDamage += percentOf(unit.data.maxHp, 5);
                        unit.setAction(6);
                        showDamageText(unit, !unit.playerSide,
                                percentOf(unit.data.maxHp, 5), 0);
                        break;
                    }
                    case 3: {
                        unit.turnDone = true;
                        unit.phase = 1;
                        unit.stunned = true;
                        break;
                    }
                    case 4: {
                        unit.attackModifier = -unit.statusQueue[idx][0];
                        break;
                    }
                    case 5: {
                        unit.attackModifier = unit.statusQueue[idx][0];
                        break;
                    }
                    case 6: {
                        unit.defenseModifier = -unit.statusQueue[idx][0];
                        break;
                    }
                    case 7: {
                        unit.defenseModifier = unit.statusQueue[idx][0];
                        break;
                    }
                    case 9: {
                        // A unit in action 8 does not get the amount. It is given status 11
                        // instead, and the value is still consumed below.
                        if (unit.action == 8) {
                            setStatus(unit, 11, 1, 1);
                            break;
                        }
                        unit.pendingHeal = unit.statusQueue[idx][0];
                        showDamageText(unit, false, unit.pendingHeal, 1);
                        break;
                    }
                    case 10: {
                        if (unit.action == 8) {
                            setStatus(unit, 11, 1, 1);
                            break;
                        }
                        unit.pendingMpGain = unit.statusQueue[idx][0];
                        showDamageText(unit, false, unit.pendingMpGain, 2);
                        break;
                    }
                }
            }
            if (unit.statusQueue[idx] != null) {
                if (unit.statusQueue[idx].length > 1) {
                    int[] trimmed = new int[unit.statusQueue[idx].length - 1];
                    for (int j = 0; j < trimmed.length; ++j) {
                        trimmed[j] = unit.statusQueue[idx][j + 1];
                    }
                    unit.statusQueue[idx] = trimmed;
                    continue;
                }
                unit.statusQueue[idx] = null;
                switch (idx) {
                    case 4:
                    case 5: {
                        unit.attackModifier = 0;
                        break;
                    }
                    case 6:
                    case 7: {
                        unit.defenseModifier = 0;
                        break;
                    }
                }
            }
        }
    }

    private void drawMenu(ObjectList list, Graphics graphics) {
        list.pageSize = 5;
        int maxW = Game.font.stringWidth("日日日日日日日日日") + 10;
        int maxH = lineHeight * 8;
        Enemy hero = (Enemy) this.heroList.get(this.heroList.selectedIndex);
        if (hero.waitCounter < 20) {
            hero.waitCounter += 20;
        }
        int cx = BattleScene.screenWidth / 2;
        int cy = BattleScene.screenHeight / 2;
        int dw = 5 * hero.waitCounter;
        int dh = 8 * hero.waitCounter;
        dw = dw > maxW ? maxW : dw;
        dh = dh > maxH ? maxH : dh;
        int startX = cx - dw / 2;
        int startY = cy - dh / 2;
        if (hero.waitCounter >= 20) {
            startX = cx - maxW / 2;
            startY = cy - maxH / 2;
        }
        if (hero.waitCounter < 20) {
            dw = 5 * hero.waitCounter;
            dh = 8 * hero.waitCounter;
            dw = dw > maxW ? maxW : dw;
            dh = dh > maxH ? maxH : dh;
            this.drawFramedPanel(graphics, startX, startY, dw, dh);
        } else {
            this.drawFramedPanel(graphics, startX, startY, maxW, maxH);
        }
        int innerW = maxW - 10;
        int innerH = maxH - 12;
        int ix = startX + 5;
        int iy = startY + 6;
        if (hero.waitCounter >= 20) {
            Game.drawScrollBar(list, graphics, ix + innerW - 9, iy, 9, innerH - 1);
            for (int i = 0; i < 5; ++i) {
                BattleScene.drawBorderedRect(graphics, ix, iy + i * (innerH / 5),
                        innerW - 11, innerH / 5 - 1 - 1, 11590548, 26184);
            }
            int rowH = innerH / 5;
            for (int i = list.firstVisible; i <= list.lastVisible; ++i) {
                if (i == list.selectedIndex) {
                    BattleScene.drawBorderedRect(graphics, ix, iy + (i - list.firstVisible) * rowH,
                            innerW - 11, rowH - 1 - 1, 15204038, 11590548);
                }
                int rowColor = 0xFFFFFF;
                // In auto fight, every row except the unit's scriptChoice is greyed out.
                if (this.autoFight) {
                    if (i != hero.scriptChoice) {
                        rowColor = 0xAAAAAA;
                    }
                } else {
                    rowColor = 0xFFFFFF;
                }
                if (list == this.itemList) {
                    // Item rows pass {id, count}, so the number drawn at the right is the count.
                    int[] key = new int[]{((Item) list.get(i)).id,
                            ((Item) list.get(i)).count};
                    this.drawSkillEntry(graphics, key, ix + 4, startX + innerW - 9,
                            iy + (i - list.firstVisible) * rowH, innerW - 9, rowH - 1,
                            rowColor, i == list.selectedIndex);
                } else {
                    int[] key = (int[]) list.get(i);
                    this.drawSkillEntry(graphics, key, ix + 4, startX + innerW - 9,
                            iy + (i - list.firstVisible) * rowH, innerW - 9, rowH - 1,
                            rowColor, i == list.selectedIndex);
                }
            }
            return;
        }
    }

    private static void drawPanel(Graphics graphics, int x,
            int y, int w, int h, int color1, int color2, int color3) {
        graphics.setColor(color3);
        graphics.setClip(x, y + 1, w, h - 2);
        graphics.fillRect(x, y + 1, w, h - 2);
        graphics.setClip(x + 1, y, w - 2, h);
        graphics.fillRect(x + 1, y, w - 2, h);
        graphics.setColor(color2);
        graphics.setClip(x + 1, y + 1, w - 2, h - 2);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(color1);
        graphics.setClip(x + 3, y + 3, w - 4, h - 4);
        graphics.fillRect(x + 3, y + 3, w - 4, h - 4);
    }

    private static void drawBorderedRect(Graphics graphics, int x,
            int y, int w, int h, int color, int shadowColor) {
        if (shadowColor != color) {
            graphics.setClip(x + 1, y + 1, w, h);
            graphics.setColor(shadowColor);
            graphics.fillRect(x + 1, y + 2, w, h - 2);
            graphics.fillRect(x + 2, y + 1, w - 2, h);
        }
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y + 1, w, h - 2);
        graphics.fillRect(x + 1, y, w - 2, h);
    }

    private void drawSkillEntry(Graphics graphics,
            int[] entry, int x, int rightX, int y, int w, int h, int textColor,
            boolean selected) {
        int id = entry[0];
        int value = entry[1];
        graphics.setClip(x - 2, y - 2, w + 4, h + 4);
        int numberWidth = 0;
        String name = null;
        if (this.menuMode == 6) {
            value = Game.skillData.cost(id, value);
            name = Game.skillData.getName(id);
        } else if (this.menuMode == 4) {
            name = Game.itemData.getName(id);
        }
        graphics.setColor(0xC1733E);
        if (selected) {
            Game.drawOutlinedString(name, x, y + (h - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT, 0xFFBA35,
                    textColor);
        } else {
            graphics.drawString(name, x, y + (h - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }
        byte[] digits = Draw.toDigits(value);
        for (int i = 0; i < digits.length; ++i) {
            if (digits[i] == 1) {
                numberWidth += 5;
                continue;
            }
            numberWidth += 6;
        }
        this.drawNumber(graphics, value,
                rightX - numberWidth - 5, y + (h - 10) / 2, 0, 0);
    }

    private void drawFramedPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x - 3, y - 3, w + 6, h + 6);
        graphics.setColor(0);
        graphics.fillRect(x - 3, y - 3, w + 6, h + 6);
        graphics.setClip(x - 2, y - 2, w + 4, h + 4);
        graphics.setColor(0x483E33);
        graphics.fillRect(x - 2, y - 2, w + 4, h + 4);
        graphics.setClip(x - 1, y - 1, w + 3, h + 3);
        graphics.setColor(0xF6E888);
        graphics.fillRect(x - 1, y - 1, w + 3, h + 3);
        graphics.setClip(x, y, w, h);
        graphics.setColor(0x6648);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        graphics.setClip(x, y, w + 2, h + 2);
        graphics.drawRect(x, y, w, h);
        Draw.drawRegion(graphics, this.uiImage, x - 4, y - 4, 0, 69, 18, 18);
        Draw.drawRegion(graphics, this.uiImage, x - 4, y + h - 13, 38, 69,
                18, 18);
        Draw.drawRegion(graphics, this.uiImage, x + w - 13, y - 4, 19, 69,
                18, 18);
        Draw.drawRegion(graphics, this.uiImage, x + w - 13, y + h - 13, 57, 69,
                18, 18);
    }

    private void resetList(ObjectList list) {
        for (int i = 0; i < list.size(); ++i) {
            Unit unit = (Unit) list.get(i);
            unit.busy = false;
            BattleScene.resetPosition(unit);
            // Units in action 8 keep their pose and are flagged turnDone, so they take no action
            // this round.
            if (unit.action != 8) {
                unit.setAction(0);
                unit.phase = 0;
                continue;
            }
            unit.turnDone = true;
        }
        list.selectedIndex = 0;
    }

    private void pickRandomTargets(int count) {
        ObjectList queue = new ObjectList();
        for (int i = 0; i < this.heroList.size(); ++i) {
            Unit unit = (Unit) this.heroList.get(i);
            unit.targeted = false;
            if (unit.action == 8 || unit.untargetable) continue;
            queue.add(unit);
        }
        while (queue.size() > count) {
            queue.remove(Draw.random(0, queue.size() - 1));
        }
        boolean first = false;
        for (int i = 0; i < queue.size(); ++i) {
            Unit unit = (Unit) queue.get(i);
            unit.targeted = true;
            if (first) continue;
            this.heroList.selectedIndex = this.heroList.indexOf(unit);
            first = true;
        }
    }

    private static void removeDeadEntries(ObjectList list) {
        if (list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            Unit unit;
            if (!((unit = (Unit) list.get(i)).action == 11 || unit == null)) continue;
            list.remove(i);
            list.selectedIndex = 0;
            --i;
        }
    }

    private void chooseItem(Unit unit, int itemId) {
        if (itemId >= 17 && itemId <= 25) {
            this.showLabel(true, "战斗中无法使用", 0xFFFFFF,
                    0xFFFFFF);
            return;
        }
        int count = this.itemData.targetCount(itemId);
        unit.targetCount = count;
        unit.skillId = itemId;
        unit.usingItem = true;
        unit.actionType = 5;
        unit.finished = false;
        unit.effectsDone = false;
        unit.tick = 0;
        unit.maxHits = 1;
        if (unit.skillId == 16) {
            this.menuMode = 1;
        } else {
            this.menuMode = 2;
        }
        if (this.autoFight) {
            this.menuMode = 3;
            return;
        }
        if (unit.skillId == 16) {
            BattleScene.markTargets(count, this.enemyList);
        } else {
            BattleScene.markTargets(count, this.heroList);
        }
    }

    private void castSkill(Unit unit, int skillId) {
        int opponentMenuMode;
        int ownMenuMode;
        int count = Game.skillData.targetCount(skillId);
        unit.targetCount = count;
        unit.skillId = skillId;
        unit.usingItem = false;
        unit.tick = 0;
        if (unit.playerSide) {
            ownMenuMode = 2;
            opponentMenuMode = 1;
        } else {
            ownMenuMode = 1;
            opponentMenuMode = 2;
        }
        unit.skillLevel = unit.data.skillLevel(skillId);
        if (!this.autoFight && unit.playerSide
                && unit.data.mp < Game.skillData.cost(unit.skillId, unit.skillLevel)) {
            if (this.messageQueue.size() == 0) {
                this.showLabel(true, "灵力不足", 0xFF0000, 0xFFFFFF);
            }
            return;
        }
        int[] flags = (int[]) Game.skillData.getEffects(skillId).get(0);
        switch (Game.skillData.targetType(skillId)) {
            case 1: {
                this.menuMode = opponentMenuMode;
                unit.actionType = 1;
                break;
            }
            case 3:
            case 6: {
                unit.actionType = Game.skillData.targetType(skillId);
                this.menuMode = opponentMenuMode;
                unit.finished = false;
                this.enemyList.selectedIndex = 0;
                unit.effectsDone = false;
                break;
            }
            case 2: {
                unit.actionType = 2;
                unit.moveType = 0;
                switch (skillId) {
                    case 2: {
                        unit.moveType = 4;
                        break;
                    }
                    case 8:
                    case 9:
                    case 27: {
                        unit.moveType = 2;
                        break;
                    }
                    case 16: {
                        unit.moveType = 0;
                        break;
                    }
                    case 39:
                    case 43: {
                        unit.moveType = 1;
                        break;
                    }
                    default: {
                        unit.moveType = 0;
                    }
                }
                this.menuMode = opponentMenuMode;
                this.enemyList.selectedIndex = 0;
                unit.finished = false;
                unit.effectsDone = false;
                break;
            }
            case 4: {
                this.menuMode = opponentMenuMode;
                this.enemyList.selectedIndex = 0;
                unit.actionType = 4;
                unit.finished = false;
                unit.effectsDone = false;
                if (skillId == 54) {
                    this.menuMode = ownMenuMode;
                    this.heroList.focusIndex = 0;
                }
                break;
            }
            case 5: {
                unit.finished = false;
                unit.effectsDone = false;
                unit.actionType = 5;
                this.menuMode = ownMenuMode;
                break;
            }
            case 7: {
                this.menuMode = ownMenuMode;
                if (skillId == 35 || skillId == 42) {
                    this.menuMode = opponentMenuMode;
                }
                unit.actionType = 7;
                // This path returns before maxHits is set from flags.
                if (skillId == -100) {
                    this.menuMode = 3;
                    if (unit.playerSide) {
                        BattleScene.markTargets(count, this.enemyList);
                    }
                    return;
                }
                break;
            }
        }
        if (!unit.playerSide) {
            this.menuMode = 3;
        }
        if (this.autoFight) {
            this.menuMode = 3;
            if (count > 1) {
                if (unit.actionType == 5 || unit.actionType == 7) {
                    if (unit.playerSide) {
                        BattleScene.markTargets(count, this.heroList);
                    } else {
                        BattleScene.markTargets(count, this.enemyList);
                    }
                } else if (!unit.playerSide) {
                    BattleScene.markTargets(count, this.heroList);
                } else {
                    BattleScene.markTargets(count, this.enemyList);
                }
            }
            unit.maxHits = flags[3];
        } else {
            if (Game.skillData.targetType(skillId) != 5 && unit.actionType != 7) {
                unit.maxHits = flags[3];
                if (unit.playerSide) {
                    BattleScene.markTargets(count, this.enemyList);
                }
            } else {
                unit.maxHits = 1;
                if (unit.playerSide) {
                    BattleScene.markTargets(count, this.heroList);
                }
            }
            unit.tick = 0;
        }
    }

    private void rotateNext(ObjectList list) {
        // Rotates the targeted flags by one place with wrap-around, so the number of targeted units
        // stays the same. The list must not be empty. heroList moves focusIndex; other lists move
        // selectedIndex.
        boolean state = ((Unit) list.get(list.size() - 1)).targeted;
        for (int i = list.size() - 1; i >= 0; --i) {
            if (i == 0) {
                ((Unit) list.get(i)).targeted = state;
                continue;
            }
            ((Unit) list.get(i)).targeted = ((Unit) list.get(i - 1)).targeted;
        }
        if (list != this.heroList) {
            list.selectedIndex = ++list.selectedIndex > list.size() - 1 ? 0 : list.selectedIndex;
        } else {
            list.focusIndex = ++list.focusIndex > list.size() - 1 ? 0 : list.focusIndex;
        }
    }

    private void rotatePrev(ObjectList list) {
        boolean state = ((Unit) list.get(0)).targeted;
        for (int i = 0; i < list.size(); ++i) {
            if (i == list.size() - 1) {
                ((Unit) list.get(i)).targeted = state;
                continue;
            }
            ((Unit) list.get(i)).targeted = ((Unit) list.get(i + 1)).targeted;
        }
        if (list != this.heroList) {
            list.selectedIndex = --list.selectedIndex < 0 ? list.size() - 1 : list.selectedIndex;
        } else {
            list.focusIndex = --list.focusIndex < 0 ? list.size() - 1 : list.focusIndex;
        }
    }

    private static void markTargets(int count, ObjectList list) {
        Unit unit;
        if (count > list.size()) {
            int total = list.size();
            for (int i = 0; i < total; ++i) {
                unit = (Unit) list.get(i);
                ((Unit) list.get(i)).targeted = true;
                if (unit.action == 8 || unit.untargetable) continue;
                ((Unit) list.get(i)).effectsDone = false;
                ((Unit) list.get(i)).finished = false;
            }
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            ((Unit) list.get(i)).targeted = false;
            ((Unit) list.get(i)).effectsDone = false;
            ((Unit) list.get(i)).finished = false;
        }
        if (count == 1) {
            for (int i = 0; i < list.size(); ++i) {
                if (i != list.selectedIndex) continue;
                ((Unit) list.get(i)).targeted = true;
                ((Unit) list.get(i)).effectsDone = false;
                ((Unit) list.get(i)).finished = false;
            }
            return;
        }
        for (int i = 0; i < count; ++i) {
            unit = (Unit) list.get(i);
            ((Unit) list.get(i)).targeted = true;
            if (unit.action == 8 || unit.untargetable) continue;
            ((Unit) list.get(i)).effectsDone = false;
            ((Unit) list.get(i)).finished = false;
        }
    }

    // Draws a number digit by digit with one of three digit fonts; the clip is restored afterwards.
    private void drawNumber(Graphics graphics, int value, int x, int y, int style, int palette) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        byte[] digits = Draw.toDigits(value);
        // style picks the digit font: 0 uses the shared glyph table on uiImage, 1 uses
        // iconImage with a colour row chosen by palette, and 2 uses a strip on uiImage.
        // Any other style draws nothing.
        switch (style) {
            case 0:
                {
                    int offset = 0;
                    for (int idx = 0; idx < digits.length; idx++) {
                        int drawX = x + offset;
                        byte glyph = digits[idx];
                        short[] region = Game.frameTable[Game.glyphBase + glyph];
                        Draw.drawRegion(graphics, this.uiImage, drawX, y, region[0], region[1],
                                region[2], region[3]);
                        if (digits[idx] == 1) {
                            offset += 5;
                        } else if (digits[idx] == 2) {
                            offset += 7;
                        } else {
                            offset += 8;
                        }
                    }
                    break;
                }
            case 1:
                {
                    int halfWidth = 7 * digits.length / 2;
                    int offset = 0;
                    for (int idx = 0; idx < digits.length; idx++) {
                        int drawY = y - 6;
                        int drawX = x + offset - halfWidth;
                        byte glyph = digits[idx];
                        int srcX = glyph << 3;
                        int glyphWidth = 8;
                        if (glyph == 1) {
                            glyphWidth = 5;
                        }
                        if (glyph > 1) {
                            srcX = 13 + (glyph - 2 << 3);
                        }
                        if (iconImage != null) {
                            switch (palette) {
                                case 0:
                                    Draw.drawRegion(graphics, iconImage, drawX, drawY, srcX, 11, glyphWidth, 11);
                                    break;
                                case 1:
                                    Draw.drawRegion(graphics, iconImage, drawX, drawY, srcX, 22, glyphWidth, 11);
                                    break;
                                case 2:
                                    Draw.drawRegion(graphics, iconImage, drawX, drawY, srcX, 0, glyphWidth, 11);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (digits[idx] == 1) {
                            offset += 5;
                        } else {
                            offset += 7;
                        }
                    }
                    break;
                }
            case 2:
                {
                    int offset = 0;
                    for (int idx = 0; idx < digits.length; idx++) {
                        int drawX = x + offset;
                        byte glyph = digits[idx];
                        int srcX = 6 + (glyph - 2 << 3);
                        int glyphWidth = 7;
                        if (glyph == 1) {
                            glyphWidth = 5;
                            srcX = 0;
                        }
                        if (glyph == 0) {
                            srcX = 70;
                        }
                        if (this.uiImage != null) {
                            Draw.drawRegion(graphics, this.uiImage, drawX, y, srcX, 48, glyphWidth, 8);
                        }
                        if (digits[idx] == 1) {
                            offset += 5;
                        } else {
                            offset += 6;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Runs only while the fighter is in action 6. It shakes the fighter about its home position,
     * then settles it and applies the hitDamage value.
     */
    private void updateFall(Fighter fighter, int j) {
        if (fighter.action != 6) {
            return;
        }
        fighter.dyingFrame++;
        if (fighter.dyingFrame == 1) {
            fighter.shake = -8;
            fighter.posX = fighter.homeX;
            return;
        }
        if (fighter.dyingFrame > 1) {
            if (fighter.shake != 0) {
                fighter.posX += fighter.shake;
                fighter.shake = damp(fighter.shake, 1);
                return;
            } else {
                // Settling happens once the shake has decayed to zero. hitDamage is merged into
                // pendingDamage and the displayed copy is synced before hitDamage is cleared.
                fighter.posX = fighter.homeX;
                fighter.dyingFrame = 0;
                fighter.setAction(0);
                fighter.pendingDamage += fighter.hitDamage;
                fighter.damageCounter = fighter.pendingDamage;
                fighter.hitDamage = 0;
                // Only a lethal unit clears queued actions and shows the fallen banner.
                if (fighter.lethal) {
                    messageQueue.clear();
                    showUnitName(true, fighter);
                    showLabel(true, "倒下了", 0, 0);
                    // Shares the fallen unit's experience reward among the units of the hero list.
                    if (!fighter.triggered) {
                        fighter.triggered = true;
                        int share = 0;
                        int totalLevel = 0;
                        for (int i = 0; i < heroList.size(); i++) {
                            totalLevel += ((Enemy) heroList.get(i)).stats.level;
                        }
                        for (int i = 0; i < heroList.size(); i++) {
                            Enemy hero = (Enemy) heroList.get(i);
                            if (totalLevel != 0) {
                                share = fighter.stats.getExpReward() / heroList.size();
                            }
                            if (hero.stats.level - fighter.stats.level > 10) {
                                share = 0;
                            } else if (hero.stats.level - fighter.stats.level > 5) {
                                share /= 2;
                            }
                            if (share <= 0) {
                                share = 1;
                            }
                            hero.expGained += share;
                        }
                        fighter.active = false;
                    }
                }
            }
        }
    }

    /**
     * The hp clamp runs on every call, but the shake and settle sequence only runs in action 6.
     */
    private void updateDying(Enemy hero, int j) {
        if (hero.data.hp <= 0) {
            hero.data.hp = 0;
            hero.setAction(8);
        }
        if (hero.action != 6) {
            return;
        }
        hero.dyingFrame++;
        if (hero.dyingFrame == 1) {
            hero.shake = 6;
            if (hero.spawnsOnDeath) {
                Bullet bullet;
                (bullet = new Bullet(bulletSprite, hero.posX, hero.posY, (byte) 0)).setState((byte) 2);
                // The death bullet goes into bulletList, where skill hit tests look for bullets,
                // and into drawList. The early return skips nothing else on frame 1.
                this.bulletList.add(bullet);
                drawList.add(bullet);
                return;
            }
        } else if (hero.dyingFrame > 1) {
            if (hero.shake != 0) {
                hero.posX += hero.shake;
                hero.shake = damp(hero.shake, 1);
                return;
            } else {
                resetPosition(hero);
                hero.dyingFrame = 0;
                hero.setAction(0);
                hero.pendingDamage += hero.hitDamage;
                hero.damageCounter = hero.pendingDamage;
                hero.hitDamage = 0;
                if (hero.lethal) {
                    messageQueue.clear();
                    showLabel(true, hero.data.name + "死亡", 0, 0);
                }
            }
        }
    }

    // Shrinks the magnitude by one and flips the sign, giving a decaying shake.
    private static int damp(int value, int step) {
        if (1 > Math.abs(value)) {
            value = 0;
        } else if (Math.abs(value) > 0)
            if (value > 0) {
                value = -(value - 1);
            } else {
                value = -value - 1;
            }
        return value;
    }

    /**
     * True when an attack-type box of attacker overlaps a body-type box of target. Box field 1 tells
     * the types apart, and fields 2..5 hold x offset, y offset, width and height relative to the
     * unit's position.
     */
    private static boolean collides(Unit attacker, Unit target) {
        if (target == null) {
            return false;
        }
        // Non-player targets in action 8 or 11 can no longer be hit. Player units in those states
        // still can.
        if ((target.action == 8 || target.action == 11) && !target.playerSide) {
            return false;
        }
        if (Math.abs(attacker.posX - target.posX) >= screenWidth >> 1) {
            return false;
        }
        if (Math.abs(attacker.posY - target.posY) >= screenHeight >> 1) {
            return false;
        }
        if (attacker == null) {
            return false;
        }
        if (target.getBoxCount() <= 0) {
            return false;
        }
        if (attacker.getBoxCount() <= 0) {
            return false;
        }
        for (int i = 0; i < attacker.getBoxCount(); i++) {
            // On the attacker side, only boxes whose field 1 equals 1 take part.
            if (attacker.getBoxValue(i, (byte) 1) != 1) {
                continue;
            }
            if (target.getBoxCount() <= 0) {
                continue;
            }
            for (int j = 0; j < target.getBoxCount(); j++) {
                // On the target side, only boxes whose field 1 equals 0 take part.
                if (target.getBoxValue(j, (byte) 1) != 0) {
                    continue;
                }
                if (Draw.intersects(attacker.posX + attacker.getBoxValue(i, (byte) 2),
                        attacker.posY + attacker.getBoxValue(i, (byte) 3), attacker.getBoxValue(i, (byte) 4),
                        attacker.getBoxValue(i, (byte) 5), target.posX + target.getBoxValue(j, (byte) 2),
                        target.posY + target.getBoxValue(j, (byte) 3), target.getBoxValue(j, (byte) 4),
                        target.getBoxValue(j, (byte) 5))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatch on actionType. Skill logic keys off tick, which each skill handler advances
     * by one per call.
     */
    private void updateState(Enemy hero) {
        switch (hero.actionType) {
            case 1:
                updateAttackCommand(hero);
                return;
            case 2:
                updateMove2(hero);
                return;
            case 3:
                if (hero.skillId == 5) {
                    hero.tick++;
                    if (hero.tick == 1) {
                        if (hero.skillId == 5) {
                            // Skill 5 is placed at a third of the width with y = baseY - barHeight
                            // - 10, which is 80, 208 with the current fields.
                            setPosition(hero, screenWidth / 3,
                                    baseY - barHeight - 10, !hero.playerSide);
                            hideBackground = true;
                        } else {
                            setPosition(hero, screenWidth / 2,
                                    baseY - barHeight - 10, !hero.playerSide);
                        }
                        showCastEffect(hero);
                    }
                    if (hero.tick == 6) {
                        hideBackground = true;
                        loadSkillAnimation(false, hero);
                        resetListFlags(heroList);
                        resetListFlags(enemyList);
                        if (hero.playerSide) {
                            hero.mpCost = Game.skillData.cost(hero.skillId, hero.skillLevel);
                            hero.mpCostLeft = hero.mpCost;
                            paySkillCost((Enemy) heroList.get(heroList.indexOf(hero)));
                        }
                        if (hero.playerSide) {
                            if (hero.skillId == 5) {
                                hero.setState((byte) 1);
                                hero.setAction(20);
                            } else {
                                hero.setState((byte) 1);
                                hero.setAction(4);
                            }
                        }
                        hero.pathIndex = 0;
                        break;
                    }
                    if (hero.tick > 6) {
                        if (!hero.effectsDone) {
                            if (hero.playerSide) {
                                for (int i = 0; i < enemyList.size(); i++) {
                                    Unit target;
                                    if ((target = (Unit) enemyList.get(i)).targeted && hero.skillId == 5
                                            && collides(hero, target) && target.hitCount < hero.maxHits) {
                                        if (hero.playerSide) {
                                            hero.attacked = true;
                                            applyAttack(hero, target, false, true);
                                        } else {
                                            hero.attacked = true;
                                            performAttack(hero, target, false);
                                        }
                                        target.hitCount++;
                                    }
                                }
                                if (hero.isFinished()) {
                                    hero.effectsDone = true;
                                    short[] path;
                                    if (hero.skillId == 5) {
                                        path = heroPath;
                                    } else {
                                        path = enemyPath;
                                    }
                                    for (int i = 0; i < path.length / 2; i++) {
                                        playAnimation(skillAnim, 0, 0, path[i * 2],
                                                path[i * 2 + 1], false, false, 2, 0, 0, 0, 0, -1,
                                                hero.skillId, -13, 0);
                                    }
                                }
                                for (int i = 0; i < enemyList.size(); i++) {
                                    Fighter target = (Fighter) enemyList.get(i);
                                    // hitFrame lets each hit frame trigger the hit reaction and
                                    // hit effect only once per target.
                                    if (collides(hero, target) && hero.getFrame() != target.hitFrame) {
                                        target.hitFrame = hero.getFrame();
                                        target.setAction(6);
                                        spawnHitEffect(target, false);
                                    }
                                }
                                break;
                            }
                            if (hero.tick == 10) {
                                hero.effectsDone = true;
                                flashColor = 16711680;
                                break;
                            }
                        } else {
                            short[] path;
                            if (hero.skillId == 5) {
                                path = heroPath;
                            } else {
                                path = enemyPath;
                            }
                            if (hero.skillId != 5 && hero.tick % 2 == 0) {
                                if (hero.pathIndex < enemyPath.length - 1) {
                                    playAnimation(skillAnim, 0, 0,
                                            path[hero.pathIndex] + (hero.playerSide ? 0 : screenWidth / 2 + 20),
                                            path[hero.pathIndex + 1], false, false, 2, 0, 0, 0, 0, -1,
                                            hero.skillId, -13, 0);
                                }
                                hero.pathIndex += 2;
                            }
                            ObjectList list;
                            if (hero.playerSide) {
                                list = enemyList;
                            } else {
                                list = heroList;
                            }
                            for (int i = 0; i < list.size(); i++) {
                                Unit target;
                                if ((target = (Unit) list.get(i)).targeted) {
                                    // The caster's finished mirrors the flag of the last chosen
                                    // target visited.
                                    if (target.finished) {
                                        hero.finished = true;
                                    } else {
                                        hero.finished = false;
                                    }
                                    for (int j = 0; j < bulletList.size(); j++) {
                                        Bullet projectile;
                                        // Only bullets tagged with this skill id and kind -13
                                        // count. That tag is the one passed to playAnimation for
                                        // these path effects.
                                        if ((projectile = (Bullet) bulletList.get(j)).ownerSkill == hero.skillId
                                                && projectile.kind == -13 && target.hitCount < hero.maxHits
                                                && collides(projectile, target)
                                                && projectile.getFrame() != target.hitFrame) {
                                            target.hitFrame = projectile.getFrame();
                                            if (hero.playerSide) {
                                                applyAttack(hero, target, true, true);
                                            } else {
                                                performAttack(hero, target, true);
                                            }
                                            target.hitCount++;
                                        }
                                    }
                                    if (target.hitCount >= hero.maxHits) {
                                        target.finished = true;
                                    }
                                }
                            }
                            if (hero.finished || hero.tick > 35) {
                                endRound(hero);
                            }
                        }
                    }
                    return;
                }
                updateSpecial(hero);
                return;
            case 4: {
                switch (hero.skillId) {
                    case 4:
                    case 26:
                        updateMove(hero);
                        return;
                    case 6:
                        updateSpecial(hero);
                        return;
                    case 9: {
                        ObjectList targetList = getTeamList(hero);
                        hero.tick++;
                        // Frame 1 sets up skill 9: hit limit from getMaxHits, per-target hit
                        // counters cleared, and the cost charged for player casters.
                        if (hero.tick == 1) {
                            hideBackground = true;
                            showTextById(hero.skillId);
                            loadSkillAnimation(false, hero);
                            hero.maxHits = Game.skillData.getMaxHits(hero.skillId);
                            hero.hitFrame = -1;
                            for (int i = 0; i < targetList.size(); i++) {
                                Unit target = (Unit) targetList.get(i);
                                target.hitCount = 0;
                                target.hitFrame = 0;
                            }
                            resetListFlags(targetList);
                            if (hero.playerSide) {
                                hero.mpCost = Game.skillData.cost(hero.skillId, hero.skillLevel);
                                hero.mpCostLeft = hero.mpCost;
                                paySkillCost(hero);
                            }
                            int targetY = hero.homeY + 1;
                            int startX = screenWidth / 2 + 20;
                            // The strike starts at x 140 and y baseY - fieldHeight / 4, which is
                            // 260 - 54 = 206, and travels to just below the caster's home point.
                            int startY = baseY - fieldHeight / 4;
                            playAnimation(skillAnim, startX, startY, hero.homeX, targetY,
                                    true, false, 2, 0, 0, 0, 0, -1, hero.skillId, 2, 0);
                            startScreenShake(1, 1, 8, false);
                            return;
                        }
                        for (int i = 0; i < bulletList.size(); i++) {
                            Bullet skillEffect = (Bullet) bulletList.get(i);
                            if (skillEffect.ownerSkill != hero.skillId) {
                                continue;
                            }
                            if (!skillEffect.landed) {
                                // A bullet reaching frame id 6 resets the pending command and the
                                // combo counters.
                                if (skillEffect.getFrame() == 6) {
                                    endlessShake = false;
                                    shaking = false;
                                    shakeX = 0;
                                    shakeY = 0;
                                }
                                if (hasPendingHit(skillEffect)) {
                                    startScreenShake(0, 1, 8, false);
                                    for (int j = 0; j < targetList.size(); j++) {
                                        Unit target = (Unit) targetList.get(j);
                                        int x = target.posX - target.getWidth(0) / 2
                                                + Draw.random(0, target.getWidth(0));
                                        int y = target.posY - 20 + Draw.random(0, 20);
                                        playAnimation(skillAnim, x, y,
                                                target.posX, target.posY + 1, true, true, 2, 1, 0, 0,
                                                0, targetList.indexOf(target), hero.skillId, 2, 0);
                                    }
                                }
                                if (skillEffect.isFinished()) {
                                    hero.effectsDone = true;
                                    skillEffect.action = 11;
                                }
                            } else {
                                for (int j = 0; j < targetList.size(); j++) {
                                    Unit target = (Unit) targetList.get(j);
                                    if (target.targeted && collides(skillEffect, target)
                                            && target.hitCount < hero.maxHits) {
                                        if (hero.playerSide) {
                                            hero.attacked = true;
                                            applyAttack(hero, target, false, true);
                                        } else {
                                            hero.attacked = true;
                                            performAttack(hero, target, false);
                                        }
                                        target.hitCount++;
                                    }
                                }
                            }
                        }
                        if (hero.tick > 45) {
                            endRound(hero);
                        }
                        break;
                    }
                    case 18: {
                        int ticks = 8 * hero.maxHits;
                        hero.tick++;
                        showCastEffect(hero);
                        ObjectList targetList;
                        if (hero.playerSide) {
                            targetList = enemyList;
                        } else {
                            targetList = heroList;
                        }
                        if (hero.tick == 6) {
                            hideBackground = true;
                            loadSkillAnimation(false, hero);
                            resetListFlags(targetList);
                            hero.hitFrame = -1;
                            loadSkillAnimation(false, hero);
                            resetListFlags(targetList);
                            if (hero.playerSide) {
                                hero.mpCost = Game.skillData.cost(hero.skillId, hero.skillLevel);
                                hero.mpCostLeft = hero.mpCost;
                                paySkillCost((Enemy) heroList.get(heroList.indexOf(hero)));
                            }
                            hero.setState((byte) 1);
                            hero.setAction(4);

                            // Caster is placed at x 120 and y = topY + 2 * (baseY - topY) /
                            // 3, which is 118 + 284 / 3 = 212.
                            setPosition(
                                    hero,
                                    screenWidth / 2,
                                    topY + ((baseY - topY << 1) / 3),
                                    !hero.playerSide);
                        } else if (hero.tick > 6) {
                            if (hasPendingHit(hero)) {
                                hero.effectsDone = true;
                            }
                            if (hero.effectsDone && !hero.finished) {
                                int startX = hero.posX;
                                // The spawn height is barHeight - 30 = 12 px plus a random value
                                // between barHeight + 30 and baseY - 30, that is between 72 and
                                // 230.
                                int y = barHeight - 30
                                        + Draw.random(barHeight + 30, baseY - 30);
                                playAnimation(skillAnim, startX, y, startX, y + 40, true, false, 0,
                                        0, -30, 0, 6, -1, hero.skillId, 2, 0);
                            }
                        }
                        for (int i = 0; i < bulletList.size(); i++) {
                            Bullet skillEffect = (Bullet) bulletList.get(i);
                            if (skillEffect.ownerSkill != hero.skillId) {
                                continue;
                            }
                            // Bullets more than 20 px beyond either screen edge are retired with
                            // action 11.
                            if (skillEffect.posX > screenWidth + 20
                                    || skillEffect.posX < -20) {
                                skillEffect.action = 11;
                            }
                            for (int j = 0; j < targetList.size(); j++) {
                                Unit target = (Unit) targetList.get(j);
                                if (target.targeted && !target.finished) {
                                    break;
                                }
                                if (j == targetList.size() - 1) {
                                    hero.finished = true;
                                }
                            }
                            for (int j = 0; j < targetList.size(); j++) {
                                Unit target = (Unit) targetList.get(j);
                                if (!target.targeted) {
                                    continue;
                                }
                                if (collides(skillEffect, target)) {
                                    if (target.hitCount < hero.maxHits) {
                                        if (hero.playerSide) {
                                            applyAttack(hero, target, true, true);
                                        } else {
                                            performAttack(hero, target, true);
                                        }
                                        // Each bullet is consumed on its first hit. Targets
                                        // already at the limit are only marked finished.
                                        skillEffect.action = 11;
                                        target.hitCount++;
                                    } else {
                                        target.finished = true;
                                    }
                                }
                            }
                        }
                        if (hero.finished && hero.tick > ticks) {
                            startFlash(false);
                            for (int i = 0; i < bulletList.size(); i++) {
                                Bullet skillEffect = (Bullet) bulletList.get(i);
                                skillEffect.action = 11;
                            }
                            endRound(hero);
                        }
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            case 5:
                // Skill 16 steps against the enemy list only when usingItem. Every other case uses
                // the hero list.
                if (hero.usingItem && hero.skillId == 16) {
                    stepActor(this.enemyList, hero);
                    return;
                }
                stepActor(heroList, hero);
                return;
            case 6:
                updateVolley(hero);
                break;
            case 7:
                updateAttack(hero);
                return;
            default:
                break;
        }
    }

    private void processAction(Fighter fighter){
        switch (fighter.actionType) {
            case 1:    //攻击
                if(fighter.getPainter().getPath().equals("/enemy/diren02.j10")||
                        fighter.getPainter().getPath().equals("/enemy/diren03.j10")){
                    Unit hero;
                    Unit target = null;
                    for (int i = 0; i < heroList.size(); i++) {
                        hero = (Unit) heroList.get(i);
                        if (hero.targeted) {
                            target = hero;
                        }
                    }
                    if (target == null) {
                        target = (Unit) heroList.get(heroList.selectedIndex);
                    }
                    // tick counts calls. Call 1 sets up the attack, later calls fire and track
                    // the projectile.
                    fighter.tick++;
                    if (fighter.tick == 1) {
                        showLabel(false, "攻击", 0xffffff, 0xffffff);
                        alignToTarget(fighter, target);
                        fighter.setState((byte) 1);
                        fighter.setAnimation(1, (byte) 1);
                        fighter.setAction(19);
                        fighter.maxHits = 1;
                    } else if (fighter.tick > 1) {
                        if (!fighter.attacked) {
                            if (fighter.isFinished() && !fighter.attacked) {
                                playAnimation(fighter.getPainter(),
                                        fighter.posX + 20, fighter.posY,
                                        fighter.posX + 20, target.posY,
                                        true, false, 2, 2, 0, 0, 0, -1, fighter.skillId, 2, 0);
                                fighter.attacked = true;
                            }
                        } else {
                            Bullet projectile;
                            int cx;
                            int cy;
                            for (int i = 0; i < bulletList.size(); i++) {
                                projectile = (Bullet) bulletList.get(i);
                                // Bullets are matched to their shooter by comparing ownerSkill with
                                // the shooter's skillId.
                                if (projectile.ownerSkill == fighter.skillId && projectile.getPainter() != null) {
                                    if (!projectile.attacked && hasPendingHit(projectile)) {
                                        cx = projectile.posX + 25;
                                        cy = projectile.posY;
                                        if (cx > screenWidth) {
                                            projectile.action = 11;
                                            fighter.finished = true;
                                        }
                                        playAnimation(fighter.getPainter(),
                                                cx, cy,
                                                cx, target.posY,
                                                true, false, 2, 2, 0, 0, 0, -1, fighter.skillId, 2, 0);
                                        projectile.attacked = true;
                                    }
                                    if (collides(projectile, target) && target.hitCount < fighter.maxHits) {
                                        performAttack(fighter, target, false);
                                        target.hitCount++;
                                    }
                                    if (projectile.isFinished()) {
                                        projectile.action = 11;
                                    }
                                }
                            }
                        }
                        if (fighter.finished && fighter.tick > 8) {
                            endRound(fighter);
                        }
                    }
                }else {
                    updateAttackCommand(fighter);
                }
                break;
            case 2:

                updateMove2(fighter);
                break;
            case 3:

                updateSpecial(fighter);
                break;
            case 4:

                switch ((fighter).skillId) {
                    // Only skill 26 has a handler for actionType 4. Other skills do nothing.
                    case 26:

                        updateMove(fighter);
                        break;
                }
                break;
            case 5:
                stepActor(enemyList, fighter);
                break;
            case 6:

                updateVolley(fighter);
                break;
            case 7:

                updateAttack(fighter);
                break;
            default :
                break;
        }
    }

    private void startScreenShake(int mode, int count, int flags, boolean neg) {
        shakeY = 0;
        shaking = true;
        shakeCycleLength = 8;
        shakeFrame = 0;
        frameCounter = 0L;
        endlessShake = false;
        if (mode == 2) {
            int roll = Draw.random(0, 10);
            // Mode 2 gives a random jitter of +4 or -4.
            if (roll > 5) {
                shakeJitter = 4;
            } else {
                shakeJitter = -4;
            }
        }
        shakeMode = mode;
        shakeCycles = 1;
    }

    private void showScriptedHit(Unit unit, int damage, boolean toLeft, boolean counter) {
        // tick is reset before the damage text and hit effect start, because they run from tick
        // 0.
        unit.tick = 0;
        showDamageText(unit, toLeft, damage, 0);
        spawnHitEffect(unit, counter);
        unit.setAction(6);
    }

    // skillIndex 为 -1 时为普通攻击
    public final void scriptAttack(int attackerId, int targetId, int skillIndex, int defendFlag, int counterFlag, int damage) {
        Unit attacker = null;
        autoFight = true;
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            if (!unit.isBullet) {
                if (unit.data.id == attackerId) {
                    if (unit.playerSide) {
                        playerSide = true;
                        heroList.selectedIndex = heroList.indexOf(unit);
                    } else {
                        playerSide = false;
                        enemyList.selectedIndex = enemyList.indexOf(unit);
                    }
                    attacker = unit;
                    unit.tick = 0;
                }
                if (unit.data.id == targetId) {
                    if (unit.playerSide) {
                        heroList.selectedIndex = heroList.indexOf(unit);
                    } else {
                        enemyList.selectedIndex = enemyList.indexOf(unit);
                    }
                    unit.tick = 0;
                    if (defendFlag == 1) {
                        unit.guarding = true;
                    } else {
                        unit.guarding = false;
                    }
                    if (counterFlag == 1) {
                        unit.counterAttack = true;
                    } else {
                        unit.counterAttack = false;
                    }
                    unit.damageAmount = damage;
                }
            }
        }
        // If no live unit has attackerId, scriptStep is never set to 1. The target's flags and
        // damage have still been written.
        if (attacker == null) {
            return;
        }
        autoFight = true;
        if (skillIndex == -1) {
            if (playerSide) {
                for (int i = 0; i < enemyList.size(); i++) {
                    if (i == enemyList.selectedIndex) {
                        ((Fighter) enemyList.get(i)).targeted = true;
                        ((Fighter) enemyList.get(i)).damageAmount = damage;
                    } else {
                        ((Fighter) enemyList.get(i)).targeted = false;
                    }
                }
            } else {
                for (int i = 0; i < heroList.size(); i++) {
                    if (i == heroList.selectedIndex) {
                        ((Enemy) heroList.get(i)).targeted = true;
                        ((Enemy) heroList.get(i)).damageAmount = damage;
                    } else {
                        ((Enemy) heroList.get(i)).targeted = false;
                    }
                }
            }
            attacker.actionType = 1;
            attacker.maxHits = 1;
        } else {
            int skillId = 0;
            if (attacker.data.skills.size() > 0) {
                skillId = ((int[]) attacker.data.skills.get(skillIndex))[0];
            } else {
                System.out.println("对象无技能");
            }
            castSkill(attacker, skillId);
            if (attacker.targetCount == 1) {
                if (playerSide) {
                    for (int i = 0; i < enemyList.size(); i++) {
                        if (i == enemyList.selectedIndex) {
                            ((Fighter) enemyList.get(i)).targeted = true;
                            ((Fighter) enemyList.get(i)).damageAmount = damage;
                        } else {
                            ((Fighter) enemyList.get(i)).targeted = false;
                        }
                    }
                } else {
                    for (int i = 0; i < heroList.size(); i++) {
                        if (i == heroList.selectedIndex) {
                            ((Enemy) heroList.get(i)).targeted = true;
                            ((Enemy) heroList.get(i)).damageAmount = damage;
                        } else {
                            ((Enemy) heroList.get(i)).targeted = false;
                        }
                    }
                }
            } else if (attacker.targetCount > 1) {
                if (playerSide) {
                    for (int i = 0; i < enemyList.size(); i++) {
                        ((Fighter) enemyList.get(i)).damageAmount = damage;
                    }
                } else {
                    for (int i = 0; i < heroList.size(); i++) {
                        ((Enemy) heroList.get(i)).damageAmount = damage;
                    }
                }
            }
            attacker.turnDone = false;
            attacker.tick = 0;
        }
        attacker.turnDone = false;
        attacker.tick = 0;
        scriptStep = 1;
        battleState = 2;
        menuMode = 3;
        messageList.clear();
    }

    public final boolean isAttackDone() {
        if (scriptStep == 1) {
            return false;
        }
        return true;
    }

    public final void scriptHurt(int unitId, int damage) {
        autoFight = true;
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            // The first unit with this id is used even if isBullet is set. If none matches, scriptStep
            // is untouched, so isHurtDone may already be true.
            if (unit.data.id == unitId) {
                unit.tick = 0;
                unit.damageAmount = damage;
                showDamageText(unit, !unit.playerSide, damage, 0);
                unit.setAction(6);
                scriptStep = 2;
                unit.tick = 0;
                return;
            }
        }
    }

    public final boolean isHurtDone() {
        if (scriptStep == 2) {
            return false;
        }
        return true;
    }

    public final void scriptUseSkill(int casterId, int targetId, int skillId) {
        Unit caster = null;
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            if (!unit.isBullet) {
                if (unit.data.id == casterId) {
                    if (caster != null) {
                        return;
                    }
                    caster = unit;
                    if (unit.playerSide) {
                        playerSide = true;
                        heroList.selectedIndex = heroList.indexOf(unit);
                    } else {
                        playerSide = false;
                        enemyList.selectedIndex = enemyList.indexOf(unit);
                    }
                }
                if (unit.data.id == targetId) {
                    unit.targeted = true;
                }
            }
        }
        if (caster == null) {
            return;
        }
        // The pending message list is emptied before the item is given to the caster.
        messageList.clear();
        chooseItem(caster, skillId);
        caster.phase = 3;
        caster.tick = 0;
        scriptStep = 1;
    }

    public final boolean isSkillDone() {
        if (scriptStep == 1) {
            return false;
        }
        return true;
    }

    public final void toggleMark(int unitId) {
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            if (!unit.isBullet && unit.data.id == unitId) {
                unit.marked = !unit.marked;
            }
        }
    }

    public final boolean isMarked(int unitId) {
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            if (!unit.isBullet && unit.data.id == unitId) {
                return unit.marked;
            }
        }
        return false;
    }

    public final void knockDown(int unitId) {
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            if (!unit.isBullet && unit.data.id == unitId) {
                unit.data.hp = 0;
                messageList.clear();
                showLabel(true, unit.data.name + " 倒下了", 0, 0);
                return;
            }
        }
    }

    public final boolean isKnockedDown(int unitId) {
        for (int i = 0; i < drawList.size(); i++) {
            Unit unit = (Unit) drawList.get(i);
            // Checks the unit's action, not hp. After knockDown this stays false until the unit's
            // action becomes 8.
            if (!unit.isBullet && unit.data.id == unitId && unit.action == 8) {
                return true;
            }
        }
        return false;
    }

    public final void scriptSelectCommand(int mode, int heroId, int commandIndex) {
        // Only command indexes 0 to 4 are accepted. Anything else changes nothing, including
        // scriptStep.
        if (commandIndex >= 0 && commandIndex <= 4) {
            for (int i = 0; i < heroList.size(); i++) {
                Enemy hero = (Enemy) heroList.get(i);
                if (hero.data.id == heroId) {
                    heroList.selectedIndex = heroList.indexOf(hero);
                    hero.waitCounter = 0;
                    hero.scriptChoice = commandIndex;
                    hero.tick = 0;
                    hero.turnDone = false;
                    hero.phase = 0;
                }
            }
            autoFight = true;
            ImageLoader loader = new ImageLoader("/ui.png", (byte) 1);
            loader.prepare(2);
            altCursorImage = loader.getImage();
            menuMode = 0;
            scriptStep = 3;
            showScore(mode);
            return;
        }
    }

    public final boolean isCommandSelected() {
        if (scriptStep == 3) {
            return false;
        }
        return true;
    }

    public final void scriptSelectSkill(int mode, int heroId, int skillIndex) {
        for (int i = 0; i < heroList.size(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.stats.id == heroId) {
                // An out-of-range skill index returns before scriptStep is set, so
                // isSkillSelected does not wait. If no hero matches, the current cursor hero is
                // still used.
                if (skillIndex >= hero.stats.skills.size()) {
                    return;
                }
                heroList.selectedIndex = heroList.indexOf(hero);
                hero.scriptChoice = skillIndex;
                hero.tick = 0;
                hero.turnDone = false;
                hero.phase = 0;
                hero.stats.skills.selectedIndex = 0;
            }
        }
        autoFight = true;
        menuMode = 6;
        scriptStep = 3;
        showScore(mode);
        resetPage(((Enemy) heroList.get(heroList.selectedIndex)).stats.skills, 5);
    }

    public final boolean isSkillSelected() {
        if (scriptStep == 3) {
            return false;
        }
        return true;
    }

    /** The battle items of Game.items; the item command and a script's item choice build it. */
    private void loadItemList() {
        ObjectList items = Game.items;
        itemList = new ObjectList();
        // Items with ids 17..44 are not usable in battle
        for (int i = 0; i < items.size(); ++i) {
            Item item;
            if ((item = (Item) items.get(i)).id < 17 || item.id > 44) {
                itemList.add(item);
            }
        }
    }

    public final void scriptSelectItem(int mode, int heroId, int itemId) {
        loadItemList();
        for (int i = 0; i < heroList.size(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.stats.id != heroId) {
                continue;
            }
            hero.scriptChoice = -1;
            for (int j = 0; j < itemList.size(); j++) {
                Item item = (Item) itemList.get(j);
                if (item.id == itemId) {
                    hero.scriptChoice = j;
                }
            }
            if (hero.scriptChoice == -1) {
                return;
            }
            heroList.selectedIndex = heroList.indexOf(hero);
            hero.tick = 0;
            hero.turnDone = false;
            hero.phase = 0;
            itemList.selectedIndex = 0;
            break;
        }
        autoFight = true;
        menuMode = 4;
        scriptStep = 3;
        showScore(mode);
        resetPage(itemList, 5);
    }

    public final boolean isItemSelected() {
        if (scriptStep == 3) {
            return false;
        }
        return true;
    }

    // targetId 为 -1 时选中全部敌人, -2 时选中全部英雄
    public final void scriptSelectTarget(int mode, int targetId) {
        pickRandomTargets(1);
        Enemy hero = (Enemy) heroList.get(heroList.selectedIndex);
        autoFight = true;
        if (targetId == -1) {
            markTargets(enemyList.size(), enemyList);
            hero.targetCount = enemyList.size();
            menuMode = 1;
            enemyList.selectedIndex = 0;
        } else if (targetId == -2) {
            markTargets(heroList.size(), heroList);
            hero.targetCount = heroList.size();
            menuMode = 2;
        } else {
            for (int i = 0; i < drawList.size(); i++) {
                Unit unit = (Unit) drawList.get(i);
                if (!unit.isBullet && unit.data.id == targetId) {
                    if (unit.playerSide) {
                        menuMode = 2;
                        hero.targetCount = 1;
                        // For one target, scriptChoice is the unit's position in its own list,
                        // not its id.
                        hero.scriptChoice = heroList.indexOf(unit);
                        markTargets(hero.targetCount, heroList);
                    } else {
                        menuMode = 1;
                        enemyList.selectedIndex = 0;
                        hero.targetCount = 1;
                        hero.scriptChoice = enemyList.indexOf(unit);
                        markTargets(hero.targetCount, enemyList);
                    }
                    break;
                }
            }
        }
        scriptStep = 3;
        showScore(mode);
    }

    public final boolean isTargetSelected() {
        if (scriptStep != 3) {
            return true;
        }
        return false;
    }

    // 状态 12 清除除 5、7 以外的全部状态
    private static void clearStatus(Unit unit, int status, boolean flag) {
        // Status 12 clears every slot except 5 and 7, the raised-attack and raised-defense slots.
        // Clearing slot 3 also drops stunned. Bonuses are not reset here.
        if (status == 12) {
            for (int i = 0; i < unit.statusQueue.length; i++) {
                if (i != 5 && i != 7) {
                    if (i == 3) {
                        unit.stunned = false;
                    }
                    unit.statusQueue[i] = null;
                }
            }
            return;
        }
        if (status != 8 && status != 11) {
            if (status >= unit.statusQueue.length) {
                System.out.println("+++++++++++erro_etate+++++++++");
                return;
            }
            if (unit.statusQueue[status] != null) {
                unit.statusQueue[status] = null;
            }
        }
    }

    // 状态 8 表示倒下, 状态 11 表示无任何状态
    private static boolean hasStatus(Unit unit, int status) {
        if (status == 8) {
            if (unit.data.hp <= 0) {
                return true;
            }
            return false;
        }
        if (status == 11) {
            for (int i = 0; i < unit.statusQueue.length; i++) {
                if (unit.statusQueue[i] != null) {
                    return false;
                }
            }
            return true;
        }
        // Any status other than 8 and 11 indexes statusQueue directly, so it must be from 0 to
        // statusQueue.length - 1.
        if (unit.statusQueue[status] != null) {
            return true;
        }
        return false;
    }

    public static void setStatus(Unit unit, int status, int turns, int value) {
        // 4/5 与 6/7 两两互斥
        switch (status) {
            case 4:
                clearStatus(unit, 5, false);
                break;
            case 5:
                clearStatus(unit, 4, false);
                break;
            case 6:
                clearStatus(unit, 7, false);
                break;
            case 7:
                clearStatus(unit, 6, false);
                break;
            default:
                break;
        }
        // Builds one slot per turn, each holding value. For example, setStatus(u, 5, 3, 10) stores
        // {10, 10, 10} in slot 5, clears slot 4 and sets attackModifier to 10. Turns must be at least
        // 1 for statuses 4 to 7, because applyStatus reads values[0]. A negative count throws.
        int[] values = new int[turns];
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
        applyStatus(unit, status, turns, values);
    }

    private static void applyStatus(Unit unit, int status, int length, int[] values) {
        if (status == 8) {
            return;
        }
        if (status == 11) {
            for (int i = 0; i < unit.statusQueue.length; i++) {
                if (i == 3) {
                    unit.stunned = false;
                }
                unit.statusQueue[i] = null;
            }
            return;
        }
        if (status >= unit.statusQueue.length) {
            System.out.println("+++++++++++erro_etate+++++++++");
            return;
        }
        unit.statusQueue[status] = null;
        unit.statusQueue[status] = new int[length];
        for (int i = 0; i < unit.statusQueue[status].length; i++) {
            unit.statusQueue[status][i] = values[i];
        }
        switch (status) {
            case 4:
                unit.attackModifier = -values[0];
                return;
            case 5:
                unit.attackModifier = values[0];
                return;
            case 6:
                unit.defenseModifier = -values[0];
                return;
            case 7:
                unit.defenseModifier = values[0];
                break;
            default:
                break;
        }
    }
}
