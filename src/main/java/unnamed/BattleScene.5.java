package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle runs as a state machine on turnCount. 0 is the intro, 1 the turn loop, 2 automatic
 * play, 3 rewards, 4 defeat, 5 and 6 the hero and enemy turn starts, 7 the exit, and 8 random
 * target picking. frameCounter counts frames within the current state.
 */
public final class BattleScene implements Drawable {
    //战斗场景 the battle scene
    private static int screenH = 320;
    public boolean autoFight = false;
    public boolean paused = false;
    private SkillTable skillTable;
    public static boolean showHud = false;//绘制弹出窗口
    public static boolean battleOver = false;//战斗结束
    public static boolean autoBattle = false;
    private boolean started;
    public int turnCount = 0;
    private int scrollOffset;
    private ObjectList heroList;
    private ObjectList enemyList;
    private ObjectList effects;
    public ObjectList actionList;
    private ObjectList actionQueue;
    private Image backgroundImage2;
    private Image cardIcons;
    public static Image spriteSheet;
    public boolean needRedraw;
    private int panelHeight = 218;
    private int offsetX = 0;
    private int offsetY = 0;
    private int bonusCounter = 0;
    public Image backgroundImage;
    private ObjectList bufferList;
    private boolean alreadyMarked;
    public long frameCounter;
    private Graphics graphics;
    public int goldEarned;
    private ObjectList damageList;
    private ObjectList itemList;
    private Game game;
    private int flashTimer;
    private int fadeTimer;
    private boolean battleEnded;
    public static int[] cachedStats;
    private static int cameraX;
    private boolean evading = false;
    public static int alphaLevel = 191;
    public static int colorWhite = 16777215;
    private static int flashColor;
    private String[] battleLog;
    private boolean ready = true;
    private int cursorIndex;
    private int menuMode = 5;
    private boolean autoMode = true;
    private boolean animating;
    private int commandType;
    private int blinkTimer;
    private boolean commandPending;
    public static int comboCount = 0;
    public static int bonusCount2 = 0;
    private int waitTimer;
    private int skillListA;
    private int counterCount;
    private boolean playerSide;

    public final void update(Layer layer) {
        // The auto timer starts when either paused or autoFight is set, and only if it is not
        // already running.
        if ((paused
                || autoFight)
                && (!Game.autoTimer.isRunning())) {
            Game.autoTimer.start();
        }
        //弹出框显示中不进行所有逻辑
        if (showHud) {
            return;
        }
        Game.overlay.update();
        //删除Dead的敌人
        removeDeadEntries(enemyList);
        removeDeadEntries(heroList);
        // While a dialog or menu is open, only projectiles update. frameCounter does not advance,
        // so every frame-based wait below is held.
        if (!game.dialogActive
                && !game.menuActive) {
            switch (turnCount) {
            //战斗初始化
            case 0:
                // frameCounter only reaches 0 here on the first counted frame, so the intro
                // transition starts once.
                if (frameCounter == 0L) {
                    this.game.startTransition(screenH / 20, 0, 0, 1);
                }
                if (!game.transitioning) {
                    Game.bgm.play();
                    // When the intro transition ends, autoFight goes straight to the automatic
                    // state 2. Otherwise the hero turn starts at state 5.
                    if (autoFight) {
                        turnCount = 2;
                        break;
                    }
                    turnCount = 5;
                }
                break;
            case 1: {
                //我方全部阵亡
                for (int i = 0; i < heroList.size() && ((Enemy) heroList.get(i)).state == 8; i++) {
                    if (i == heroList.size() - 1) {
                        // With needRedraw set, a lost battle restores every hero to full HP and MP
                        // and restarts from the hero turn. Otherwise the game changes to state 0.
                        if (!needRedraw) {
                            if (animating) {
                                animating = false;
                                bonusCount2 = 0;
                                comboCount = 0;
                            }
                            game.changeState(0);
                        } else {
                            for (int helper = 0; helper < heroList.size(); helper++) {
                                Enemy tempCharacter = (Enemy) heroList.get(helper);
                                tempCharacter.stats.hp = tempCharacter.stats.maxHp;//战败回血
                                tempCharacter.stats.mp = tempCharacter.stats.maxMp;
                                tempCharacter.hurtTimer = 0;
                                // resetting is true only for the drawSkillEffect call, and is set
                                // back right after.
                                tempCharacter.resetting = true;
                                drawSkillEffect(tempCharacter, helper, tempCharacter, 0);
                                tempCharacter.resetting = false;
                                tempCharacter.state = 0;
                                actionList.clear();
                                tempCharacter.busy = false;
                                tempCharacter.setAction(0);
                                setStatus(tempCharacter, 11, 1, 1);
                                menuMode = 5;
                                tempCharacter.done = false;
                            }
                            ready = true;
                            resetList(heroList);
                            resetList(enemyList);
                            // Every buffered bullet is set to state 11 and moved into effects.
                            for (int i2 = 0; i2 < bufferList.size(); i2++) {
                                Bullet bullet = (Bullet) bufferList.get(i2);
                                bullet.state = 11;
                                effects.add(bullet);
                            }
                            alreadyMarked = false;
                            battleEnded = false;
                            needRedraw = false;
                            flashColor = 16777215;
                            resetTimer(false);
                        }
                    }
                }
                //敌人行动
                Fighter fighter;
                if (!ready && enemyList.size() > 0
                        && (fighter = (Fighter) enemyList.get(enemyList.current)).damageCounter == 0) {
                    // Nothing runs unless ready is false and the current enemy's damageCounter is
                    // 0.
                    enemyTurn: switch (fighter.phase) {
                    case 0: {
                        Fighter baddie = fighter;
                        if (baddie != null
                                && baddie.state != 8
                                && !baddie.busy
                                && baddie.state != 11
                                && (heroList.size() > 0 && baddie.state == 0)) {
                            if (baddie.busy) {
                                baddie.done = true;
                                break;
                            }
                            int lz = 0;
                            // The enemy waits until no living hero is busy or hurt. The break
                            // below leaves the loop without changing phase, so the same check runs
                            // again next frame.
                            while (true) {
                                if (lz >= heroList.size()) {
                                    //普通敌人20%，精英40%，首领80%几率使用技能
                                    int num = 20;
                                    if (Game.isElite(baddie.info.grade)) {
                                        num = 40;
                                    } else if (Game.isBoss(baddie.info.grade)) {
                                        num = 80;
                                    }
                                    if (!hasAnimation(baddie, 2) && Draw.random(0, 100) <= num
                                            && baddie.stats.skills.size() > 0) {
                                        // This picks skills in round-robin order. The index steps
                                        // forward and wraps to 0 past the last skill. With 3
                                        // skills and current 2, the next index is 0.
                                        baddie.stats.skills.current = ++baddie.stats.skills.current > baddie.stats.skills.size() - 1 ? 0
                                                : baddie.stats.skills.current;
                                        int skillId = ((int[]) baddie.stats.skills.get(baddie.stats.skills.current))[0];
                                        refreshList(Game.skillData.getAction(skillId));
                                        castSkill(baddie, skillId);
                                    } else {
                                        refreshList(1);
                                        baddie.actionMode = 1;
                                    }
                                    // Moving to phase 2 hands the enemy to processAction on the
                                    // following frames.
                                    actionList.clear();
                                    baddie.phase = 2;
                                    baddie.frame = 0;
                                    resetListFlags(heroList);//重置可行列表
                                    break;
                                }
                                Enemy unit;
                                if ((unit = (Enemy) heroList.get(lz)).state != 8 && (unit.busy || unit.hurtTimer > 0)) {
                                    break;
                                }
                                lz++;
                            }
                        }
                        break;
                    }
                    case 1:
                        // This picks the first enemy that is neither done nor busy as the next
                        // actor and stops for this frame.
                        for (int i = 0; i < enemyList.size(); i++) {
                            Fighter fighter2 = (Fighter) enemyList.get(i);
                            if (!fighter2.done && !fighter2.busy) {
                                enemyList.current = i;
                                fighter2.setAction(0);
                                break enemyTurn;
                            }
                        }
                        // The enemy turn only hands back to the heroes once no hero has
                        // pendingDamage left.
                        for (int i = 0; i < heroList.size(); i++) {
                            if (((Enemy) heroList.get(i)).pendingDamage != 0) {
                                break enemyTurn;
                            }
                        }
                        actionList.clear();
                        turnCount = 5;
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
                        // Any enemy still in state 8 blocks all hero input and actions for this
                        // frame.
                        for (int i = 0; i < this.enemyList.size(); i++) {
                            if (((Fighter) this.enemyList.get(i)).state == 8) {
                                break heroTurn;
                            }
                        }
                        if (this.ready) {
                            Enemy enemy1;
                            switch ((enemy1 = (Enemy) (this.heroList.get(this.heroList.current))).phase) {
                            case 0:
                                switch (this.menuMode) {
                                case 0:
                                    this.handleCommandInput(enemy1, layer);
                                    break;
                                case 1:
                                    this.handleEnemyInput(enemy1, layer);
                                    break;
                                case 2:
                                    this.handleActorInput(enemy1, layer);
                                    break;
                                case 4:
                                    this.handleSkillInput(this.itemList, enemy1, layer);
                                    break;
                                case 5:
                                    this.handleWaitInput(enemy1, layer);
                                    break;
                                case 6:
                                    this.handleSkillInput(enemy1.stats.skills, enemy1, layer);
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 1://我方行动结束，更新为敌人行动
                                int k = 0;
                                Enemy tempCharacter1;
                                // Heroes in state 8 are marked done so they never stop the search.
                                // The first hero that is not done becomes current. If none is
                                // left, the enemy turn begins.
                                while (k < this.heroList.size()) {
                                    if ((tempCharacter1 = (Enemy) this.heroList.get(k)).state == 8) {
                                        tempCharacter1.done = true;
                                    } else {
                                        if (!tempCharacter1.done) {
                                            break;
                                        }
                                    }
                                    k++;
                                }
                                if (k == this.heroList.size()) {
                                    this.turnCount = 6;
                                    this.frameCounter = 0L;
                                } else {
                                    this.heroList.current = k;
                                    this.menuMode = 5;
                                }
                                break;
                            case 2:
                                if (this.enemyList.size() > 0) {
                                    this.updateState(enemy1);
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                // This is checked after both the enemy and the hero blocks have run in the same
                // frame. An empty enemy list moves straight to rewards with cursorIndex 1.
                if (enemyList.size() <= 0) {//我方赢了
                    commandPending = false;
                    flashTimer = 0;
                    battleEnded = false;
                    alreadyMarked = false;
                    turnCount = 3;
                    cursorIndex = 1;
                    frameCounter = 0L;
                    battleEnded = false;
                    alreadyMarked = false;
                    flashTimer = 0;
                    // Both queues are emptied so the reward screens start with no leftover
                    // entries.
                    actionList.clear();
                    actionQueue.clear();
                    resetList(heroList);
                }
                break;
            }
            case 2:
                for (int m_2 = 0; m_2 < this.heroList.size(); m_2++) {
                    this.updateDying((Enemy) this.heroList.get(m_2), 6);
                }
                for (int m_2 = 0; m_2 < this.enemyList.size(); m_2++) {
                    this.updateFall((Fighter) this.enemyList.get(m_2), -8);
                }
                // In automatic mode, scrollOffset chooses the sub-step. 1 runs the current actor,
                // 2 waits for effects, 3 takes command input. Any other value does nothing.
                switch (this.scrollOffset) {
                case 1:
                    // With playerSide set, the current hero acts. Otherwise the current enemy
                    // acts, and the sub-step drops back to 0 when that enemy is done.
                    if (this.playerSide) {
                        this.updateState((Enemy) this.heroList.get(this.heroList.current));
                        break;
                    }
                    this.processAction((Fighter) this.enemyList.get(this.enemyList.current));
                    if (((Fighter) this.enemyList.get(this.enemyList.current)).done) {
                        this.scrollOffset = 0;
                    }
                    break;
                case 2: {
                    int t = 1;
                    // The sub-step ends only when no effect in state 6 is left unfinished.
                    for (int k = 0; k < this.effects.size(); k++) {
                        Unit tempChar2;
                        if ((!(tempChar2 = (Unit) this.effects.get(k)).finished) && (tempChar2.state == 6)) {
                            t = 0;
                            break;
                        }
                    }
                    if (t != 0) {
                        this.scrollOffset = 0;
                    }
                    break;
                }
                case 3: {
                    Enemy fighter = (Enemy) this.heroList.get(this.heroList.current);
                    switch (this.menuMode) {
                    case 0:
                        this.handleCommandInput(fighter, layer);
                        break;
                    case 1:
                        this.handleEnemyInput(fighter, layer);
                        break;
                    case 2:
                        this.handleActorInput(fighter, layer);
                        break;
                    case 4:
                        this.handleSkillInput(this.itemList, fighter, layer);
                        break;
                    case 5:
                        this.handleWaitInput(fighter, layer);
                        break;
                    case 6:
                        this.handleSkillInput(fighter.stats.skills, fighter, layer);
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
                switch (this.cursorIndex) {
                case 1:
                    if (this.actionList.size() == 0) {
                        for (int k = 0; k < this.heroList.size(); k++) {
                            Enemy temp2;
                            if ((temp2 = (Enemy) this.heroList.get(k)).state == 8) {
                                // stunTimer is the experience amount shown and then passed to
                                // addExperience. Heroes in state 8 get none.
                                temp2.stunTimer = 0;
                            }
                            // Character 35 gets no experience in story mode until event 6 is done.
                            if ((temp2.stats.characterId == 35) && (!Game.isEventDone(6)) && Game.storyMode) {
                                temp2.stunTimer = 0;
                            }
                            showLabel(false,
                                    temp2.stats.name + " 经验 + " + temp2.stunTimer,
                                    16777215,
                                    16777215);
                        }
                    }
                    // The page advances after 15 frames, or after 5 frames if key mask 4128 is
                    // pressed.
                    if (frameCounter > 15 || ((Layer.isKeyPressed(4128)) && frameCounter > 5)) {
                        this.actionList.clear();
                        for (int i = 0; i < this.heroList.size(); i++) {
                            Enemy tempCharacter = (Enemy) this.heroList.get(i);
                            // Status effects are cleared before experience is added, so they never
                            // carry over past the battle.
                            tempCharacter.stats.statusEffects.clear();
                            ObjectList lvlUpStats = tempCharacter.stats.addExperience(tempCharacter.stunTimer);
                            if (lvlUpStats != null) {
                                for (int j = 0; j < lvlUpStats.size(); j++) {
                                    showLabel(false, (String) lvlUpStats.get(j), 16777215, 16777215);
                                }
                            }
                        }
                        // actionList was cleared just before, so any entries now were added by the
                        // level-up lines. They get their own wait in cursorIndex 3 before the
                        // items page.
                        if (this.actionList.size() > 0) {
                            this.frameCounter = 0L;
                            this.cursorIndex = 3;
                            // Returning here skips updateProjectiles and the frameCounter
                            // increment for this frame. That is why frameCounter is set to 0
                            // explicitly.
                            return;
                        }
                        this.cursorIndex = 2;
                        this.frameCounter = 0L;
                        this.damageList.current = 0;
                    }
                    break;
                case 2:
                    if (this.actionList.size() == 0) {
                        if (this.damageList.current == 0) {
                            showLabel(false, "获得金钱 ", 16777215, 16777215);
                            showLabel(false, "" + this.goldEarned, 16777215, 16777215);
                        }
                        if (this.damageList.size() > 0) {
                            showLabel(false, "获得道具", 16777215, 16777215);
                            //每次最多显示4个道具
                            int start = this.damageList.current;
                            int mxCount = 4;
                            // Items are shown in pages of up to four, starting at
                            // damageList.current. With six items, the first page shows items 0 to
                            // 3. The second starts at 4, where 4 + 4 > 6, so it stops at 6.
                            if ((start + mxCount) <= this.damageList.size()) {
                                mxCount += start;
                            } else {
                                mxCount = this.damageList.size();
                            }
                            for (int k = start; k < mxCount; k++) {
                                int[] item = (int[]) this.damageList.get(k);
                                int color = 16777215;
                                if (item[1] > 1) {
                                    showLabel(false, Game.itemName(item[0]) + " x " + item[1], color, 16777215);
                                } else {
                                    showLabel(false, Game.itemName(item[0]), color, 16777215);
                                }
                                // damageList.current moves past every item drawn, so it serves as
                                // the page cursor. Once it reaches size, the rewards can be
                                // committed.
                                this.damageList.current = this.damageList.current + 1;
                            }
                        }
                    }
                    if (frameCounter > 15 || ((frameCounter > 5) && (Layer.isKeyPressed(4128)))) {
                        if (this.damageList.current >= this.damageList.size()) {
                            for (int k = 0; k < this.heroList.size(); k++) {
                                Enemy s;
                                // Heroes in state 8 come out of a won battle with 1 HP.
                                if ((s = (Enemy) this.heroList.get(k)).state == 8) {
                                    s.setAction(0);
                                    s.stats.hp = 1;
                                }
                            }
                            // Items go into the inventory only once every page has been shown, so
                            // each item is added exactly once.
                            for (int k = 0; k < damageList.size(); k++) {
                                Game.addItem(((int[]) damageList.get(k))[0], ((int[]) damageList.get(k))[1]);
                            }
                            this.actionList.clear();
                            battleOver = true;
                            turnCount = 7;
                            frameCounter = 0L;
                            break;
                        }
                        // Clearing actionList without reaching the end makes the next frame draw
                        // the following page of items.
                        this.actionList.clear();
                    }
                    break;
                case 3:
                    if (frameCounter > 15 || ((frameCounter > 5) && (Layer.isKeyPressed(4128)))) {
                        this.actionList.clear();
                        this.heroList.current = 0;
                        cursorIndex = 2;
                        frameCounter = 0L;
                        damageList.current = 0;
                    }
                    break;
                case 4:
                    if (frameCounter > 15 || ((frameCounter > 5) && (Layer.isKeyPressed(4128)))) {
                        this.actionList.clear();
                        this.heroList.current = 0;
                        cursorIndex = 2;
                        frameCounter = 0L;
                        damageList.current = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            //战斗失败
            case 4:
                // fadeTimer is set to 18 on frame 1 and is not changed in this method. The defeat
                // exit waits until it reads 1.
                if (frameCounter == 1L) {
                    fadeTimer = 18;
                    evading = true;
                    break;
                }
                if (frameCounter > 1L) {
                    System.out.println("flashScreenL = " + fadeTimer);
                    if (fadeTimer == 1) {
                        System.out.println("fightLose");
                        showHud = true;
                        battleOver = false;
                        evading = false;
                        cachedStats = null;
                        colorWhite = 0xFFFFFF;
                        alphaLevel = 0x7F;
                        turnCount = 7;
                        Game.nextState = 36;
                        game.selection = 0;
                        clearScene();
                        layer.resetKeys();
                        // This return skips updateProjectiles and the frameCounter increment.
                        return;
                    }
                }
                break;
            //我方回合开始
            case 5: {
                // The wait before handing control on is 5 frames if every hero has animation 11,
                // otherwise 10.
                int count = 5;
                for (int m_2 = 0; m_2 < this.heroList.size(); m_2++) {
                    if (!hasAnimation((Enemy) this.heroList.get(m_2), 11)) {
                        count = 10;
                        break;
                    }
                }
                if (frameCounter == 1L) {
                    this.actionList.clear();
                    this.showLabel(false, "我方行动", 16777215, 16777215);
                    for (int m_2 = 0; m_2 < this.enemyList.size(); m_2++) {
                        Fighter tempCharacter2;
                        (tempCharacter2 = (Fighter) this.enemyList.get(m_2)).phase = 0;
                        tempCharacter2.done = false;
                    }
                    this.menuMode = 5;
                    this.resetList(this.heroList);
                    for (int m_2 = 0; m_2 < this.heroList.size(); m_2++) {
                        this.applyEffects((Enemy) this.heroList.get(m_2));
                    }
                    //选中第一个可行动的我方角色
                    for (int m_2 = this.heroList.size() - 1; m_2 >= 0; m_2--) {
                        Enemy enemy3;
                        if (((enemy3 = (Enemy) this.heroList.get(m_2)).state != 8 && !enemy3.done)) {
                            this.heroList.current = m_2;
                        }
                    }
                    // This runs once per turn start, on frame 1.
                    System.gc();
                    break;
                }
                if (this.frameCounter > count) {
                    this.turnCount = 1;
                    for (int m_2 = 0; m_2 < this.heroList.size(); m_2++) {
                        Enemy enemy3;
                        // A hero with a first condition entry gets effectState 1 as the turn
                        // begins.
                        if ((enemy3 = (Enemy) this.heroList.get(m_2)).stats.conditions[0] != null) {
                            enemy3.effectState = 1;
                        }
                    }
                    this.ready = true;
                    this.frameCounter = 0L;
                    this.actionList.clear();
                }
                break;
            }
            //初始化敌人行动状态
            case 6: {
                // The wait is 5 frames if every enemy has animation 11, otherwise 20.
                int count2 = 5;
                for (int i1 = 0; i1 < this.enemyList.size(); i1++) {
                    if (!hasAnimation((Fighter) this.enemyList.get(i1), 11)) {
                        count2 = 20;
                        break;
                    }
                }
                if (frameCounter == 1L) {
                    this.actionList.clear();
                    showLabel(false, "敌人行动", 16777215, 16777215);
                    for (int i1 = 0; i1 < this.heroList.size(); i1++) {
                        Enemy fighter;
                        if ((fighter = (Enemy) this.heroList.get(i1)).state != 8) {
                            fighter.done = false;
                            fighter.phase = 0;
                            this.menuMode = 5;
                            this.heroList.current = 0;
                        }
                    }
                    resetList(enemyList);
                    for (int i2 = 0; i2 < this.enemyList.size(); i2++) {
                        applyEffects((Fighter) this.enemyList.get(i2));
                    }
                    break;
                }
                if (frameCounter > count2) {
                    turnCount = 1;
                    frameCounter = 0L;
                    // Setting ready to false moves the turn loop in case 1 from the hero block to
                    // the enemy block.
                    ready = false;
                    System.gc();
                }
                break;
            }
            //战斗结束，过场后退出
            case 7:
                if (frameCounter == 1L) {
                    // screenH / 20 gives 16 with the default height of 320.
                    this.game.startTransition(screenH / 20, 0, 0, 0);
                }
                // The exit fires during the last 6 steps of the transition. With a length of 16,
                // it fires once transitionStep reaches 11.
                if (this.game.transitionStep + 6 > this.game.transitionLength) {
                    this.exitBattle(10);
                }
                break;
            case 8:
                if (this.ready) {
                    if (this.heroList.current < this.heroList.size()) {
                        Unit character = (Unit) this.heroList.get(this.heroList.current);
                        switch (character.phase) {
                        case 0: {
                            //获取角色所在阵营的list
                            ObjectList list;
                            Unit character2 = character;
                            if (character2.isPlayer) {
                                list = heroList;
                            } else {
                                list = enemyList;
                            }
                            if (character2.state == 8) {
                                // A character in state 8 is skipped by moving to the next index.
                                // At the last index, control goes back to turnCount 1.
                                if (list.current < list.size() - 1) {
                                    list.current++;
                                    break;
                                }
                                this.turnCount = 1;
                                character2.frame = 0;
                                this.resetListFlags(list);
                                break;
                            }
                            //随机向前或向后选择一个存活的目标
                            list.target = list.current;
                            if (Draw.random(0, 100) < 50) {
                                // With 4 units and current 0, stepping backward gives target 3.
                                // Stepping forward from 3 gives 0.
                                list.target = --list.target < 0 ? list.size() - 1 : list.target;
                                while ((list.target != list.current)
                                        && ((Unit) list.get(list.target)).state == 8) {
                                    list.target = --list.target < 0 ? list.size() - 1 : list.target;
                                }
                            } else {
                                list.target = ++list.target > list.size() - 1 ? 0 : list.target;
                                while ((list.target != list.current) && ((Unit) list.get(list.target)).state == 8) {
                                    list.target = ++list.target > list.size() - 1 ? 0 : list.target;
                                }
                            }
                            // If the search wraps back to the character itself, no other unit
                            // outside state 8 is left, so the turn ends.
                            if (list.current == list.target) {
                                this.turnCount = 1;
                                character2.frame = 0;
                                this.resetListFlags(list);
                                break;
                            }
                            character2.actionMode = 1;
                            this.actionList.clear();
                            character2.phase = 2;
                            character2.frame = 0;
                            this.resetListFlags(list);
                            break;
                        }
                        case 1:
                            if (this.heroList.current < this.heroList.size()) {
                                this.heroList.current++;
                                break;
                            }
                            this.turnCount = 1;
                            this.heroList.current = 0;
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
                    // Once current runs past the list, this resets it to 0 and returns to
                    // turnCount 1. The return skips updateProjectiles and the frameCounter
                    // increment.
                    this.actionList.clear();
                    this.heroList.current = 0;
                    this.turnCount = 1;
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
     * This sets showHud, which stops update at its early return from then on. The exit code
     * becomes the game's next state.
     */
    public final void exitBattle(int exitCode) {
        this.frameCounter = 0L;
        showHud = true;
        this.battleEnded = false;
        Game.nextState = exitCode;
        this.clearScene();
    }
}
