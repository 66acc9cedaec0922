package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景类
 */
public final class BattleScene implements Drawable{
    private static int screenWidth  = 240; // 屏幕宽度
    private static int screenHeight = 320; // 屏幕高度
    public boolean autoFight = false;
    public boolean paused = false;
    private SkillTable skillTable;


    public static boolean showHud;
    public static boolean battleOver;
    public static boolean autoBattle;
    private boolean started;
    public int turnCount;
    /**
     * Handshake with the script methods: 1 while an attack or skill runs, 2 while a hurt runs, 3
     * while a menu selection runs. The matching is...Done/is...Selected check returns false only
     * while this still holds its value.
     */
    private int scrollOffset;
    private ObjectList heroList;// 英雄列表
    private ObjectList enemyList;// 敌军列表
    private ObjectList effects;// 所有角色列表
    public ObjectList actionList;
    public static Image spriteSheet;
    public boolean needRedraw;
    private int panelHeight=218;
    private int offsetY=0;
    private int bonusCounter=0;
    private int anchorX =118;
    public Image bgImage;
    private Image backImage;
    private Image iconImage;
    private  ObjectList bufferList;
    private Painter atkAnimPainter;
    private Painter anchorImage;
    public long frameCounter;
    private Graphics graphics;
    public int goldEarned;
    private ObjectList itemList;
    private Game game;
    private static int mapShakeX;
    private static int mapShakeY;
    private int cursorIndex;
    /**
     * Set by the script methods: 0 command menu, 6 skills, 4 items, 1 enemy targets, 2 hero
     * targets, 3 after a scripted attack.
     */
    private int menuMode = 5;
    private int bonusCount;
    private int commandType;
    private boolean animating;
    private int blinkTimer;
    private boolean commandPending;
    public static int comboCount;
    private int damageValue;
    private int bonus;
    private boolean playerSide;
    private Image bgOverlay;

    private void processAction(Fighter fighter){
        switch (fighter.action) {
            case 1:    //攻击
                // These two enemy sprites attack with a projectile handled right here. Every other
                // fighter goes through updateAttackCommand.
                if(fighter.getPainter().getPath().equals("/enemy/diren02.j10")||
                        fighter.getPainter().getPath().equals("/enemy/diren03.j10")){
                    Unit tmp2;
                    BattleScene self=this;
                    Unit u = fighter;
                    Unit d2 = null;
                    // The target is the last hero flagged as targeted. Only when none is flagged
                    // does it fall back to the hero at the list cursor.
                    for (int i = 0; i < self.heroList.size(); i++) {
                        tmp2 = (Unit) self.heroList.get(i);
                        if (tmp2.targeted) {
                            d2 = tmp2;
                        }
                    }
                    if (d2 == null) {
                        d2 = (Unit) self.heroList.get(self.heroList.cursor);
                    }
                    // phase counts calls. Call 1 sets up the attack, later calls fire and track
                    // the projectile.
                    u.phase++;
                    if (u.phase == 1) {
                        self.showLabel(false, "攻击", 0xffffff, 0xffffff);
                        self.alignToTarget(u, d2);
                        u.setPhase((byte) 1);
                        u.setAnimation(1, (byte) 1);
                        u.setAction(19);
                        u.maxHits = 1;
                    } else if (u.phase > 1) {
                        if (!u.attacked) {
                            if (u.isAttackReady() && !u.attacked) {
                                self.playAnimation(u.getPainter(),
                                        u.positionX + 20, u.positionY,
                                        u.positionX + 20, d2.positionY,
                                        true, false, 2, 2, 0, 0, 0, -1, u.teamId, 2, 0);
                                u.attacked = true;
                            }
                        } else {
                            Bullet projectile;
                            int cx;
                            int cy;
                            for (int i = 0; i < self.bufferList.size(); i++) {
                                projectile = (Bullet) self.bufferList.get(i);
                                // Bullets are matched to their shooter by comparing ownerId with
                                // the shooter's teamId.
                                if (projectile.ownerId == u.teamId && projectile.getPainter() != null) {
                                    if (!projectile.attacked && hasPendingHit(projectile)) {
                                        cx = projectile.positionX + 25;
                                        cy = projectile.positionY;
                                        // A projectile 25 pixels past its position beyond the
                                        // 240-pixel screen width ends the attack.
                                        if (cx > screenWidth) {
                                            projectile.state = 11;
                                            u.finishing = true;
                                        }
                                        self.playAnimation(u.getPainter(),
                                                cx, cy,
                                                cx, d2.positionY,
                                                true, false, 2, 2, 0, 0, 0, -1, u.teamId, 2, 0);
                                        projectile.attacked = true;
                                    }
                                    // hitCount caps the damage at maxHits (1), so a projectile
                                    // overlapping the target on many frames hits only once.
                                    if (collides(projectile, d2) && d2.hitCount < u.maxHits) {
                                        self.performAttack(u, d2, false);
                                        d2.hitCount++;
                                    }
                                    if (projectile.isAttackReady()) {
                                        projectile.state = 11;
                                    }
                                }
                            }
                        }
                        // The round ends only after the projectile left the screen and at least
                        // eight calls have passed.
                        if (u.finishing && u.phase > 8) {
                            self.endRound(u);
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

                switch ((fighter).teamId) {
                    // Only team 26 has a handler for action 4. Other teams do nothing.
                    case 26:

                        updateMove(fighter);
                        break;
                }
                break;
            case 5:
                stepActor(enemyList, fighter);
                break;
            case 6:

                updateDefend(fighter);
                break;
            case 7:

                updateAttack(fighter);
                break;
            default :
                break;
        }
    }

    private void resetBattle(int mode, int count, int flags, boolean neg) {
        comboCount = 0;
        animating = true;
        bonusCount = 8;
        damageValue = 0;
        frameCounter = 0L;
        commandPending = false;
        if (mode == 2) {
            int ra = Draw.random(0, 10);
            // Mode 2 gives a random bonus of +4 or -4.
            if (ra > 5) {
                bonus = 4;
            } else {
                bonus = -4;
            }
        }
        commandType = mode;
        blinkTimer = 1;
    }

    private void prepareUnit(Unit unit, int duration, boolean aiMode, boolean defend) {
        // phase is reset before the damage text and projectile start, because they run from phase
        // 0.
        unit.phase = 0;
        showDamageText(unit, aiMode, duration, 0);
        spawnProjectile(unit, defend);
        unit.setAction(6);
    }

    // skillIndex 为 -1 时为普通攻击
    public final void scriptAttack(int attackerId, int targetId, int skillIndex, int defendFlag, int counterFlag, int damage) {
        Unit attacker = null;
        autoFight = true;
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            if (!unit.removed) {
                if (unit.info.id == attackerId) {
                    if (unit.ally) {
                        playerSide = true;
                        heroList.cursor = heroList.indexOf(unit);
                    } else {
                        playerSide = false;
                        enemyList.cursor = enemyList.indexOf(unit);
                    }
                    attacker = unit;
                    unit.phase = 0;
                }
                // Runs even when the target is the attacker itself. The target's list cursor is
                // set last, so the targeting loops below pick this unit.
                if (unit.info.id == targetId) {
                    if (unit.ally) {
                        heroList.cursor = heroList.indexOf(unit);
                    } else {
                        enemyList.cursor = enemyList.indexOf(unit);
                    }
                    unit.phase = 0;
                    if (defendFlag == 1) {
                        unit.defending = true;
                    } else {
                        unit.defending = false;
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
        // If no live unit has attackerId, scrollOffset is never set to 1. The target's flags and
        // damage have still been written.
        if (attacker == null) {
            return;
        }
        autoFight = true;
        // skillIndex -1 marks only the unit at the opposing list's cursor. If targetId matched
        // nothing, that cursor keeps its earlier value.
        if (skillIndex == -1) {
            if (playerSide) {
                for (int i = 0; i < enemyList.size(); i++) {
                    if (i == enemyList.cursor) {
                        ((Fighter) enemyList.get(i)).targeted = true;
                        ((Fighter) enemyList.get(i)).damageAmount = damage;
                    } else {
                        ((Fighter) enemyList.get(i)).targeted = false;
                    }
                }
            } else {
                for (int i = 0; i < heroList.size(); i++) {
                    if (i == heroList.cursor) {
                        ((Hero) heroList.get(i)).targeted = true;
                        ((Hero) heroList.get(i)).damageAmount = damage;
                    } else {
                        ((Hero) heroList.get(i)).targeted = false;
                    }
                }
            }
            attacker.action = 1;
            attacker.maxHits = 1;
        } else {
            int skillId = 0;
            // With no skills, skillId stays 0 and castSkill still runs. Otherwise skillIndex must
            // be a valid index into skills.
            if (attacker.info.skills.size() > 0) {
                skillId = ((int[]) attacker.info.skills.get(skillIndex))[0];
            } else {
                System.out.println("对象无技能");
            }
            castSkill(attacker, skillId);
            if (attacker.targetCount == 1) {
                if (playerSide) {
                    for (int i = 0; i < enemyList.size(); i++) {
                        if (i == enemyList.cursor) {
                            ((Fighter) enemyList.get(i)).targeted = true;
                            ((Fighter) enemyList.get(i)).damageAmount = damage;
                        } else {
                            ((Fighter) enemyList.get(i)).targeted = false;
                        }
                    }
                } else {
                    for (int i = 0; i < heroList.size(); i++) {
                        if (i == heroList.cursor) {
                            ((Hero) heroList.get(i)).targeted = true;
                            ((Hero) heroList.get(i)).damageAmount = damage;
                        } else {
                            ((Hero) heroList.get(i)).targeted = false;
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
                        ((Hero) heroList.get(i)).damageAmount = damage;
                    }
                }
            }
            attacker.actionDone = false;
            attacker.phase = 0;
        }
        attacker.actionDone = false;
        attacker.phase = 0;
        scrollOffset = 1;
        turnCount = 2;
        menuMode = 3;
        actionList.clear();
    }

    public final boolean isAttackDone() {
        if (scrollOffset == 1) {
            return false;
        }
        return true;
    }

    public final void scriptHurt(int unitId, int damage) {
        autoFight = true;
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            // The first unit with this id is used even if removed. If none matches, scrollOffset
            // is untouched, so isHurtDone may already be true.
            if (unit.info.id == unitId) {
                unit.phase = 0;
                unit.damageAmount = damage;
                showDamageText(unit, !unit.ally, damage, 0);
                unit.setAction(6);
                scrollOffset = 2;
                unit.phase = 0;
                return;
            }
        }
    }

    public final boolean isHurtDone() {
        if (scrollOffset == 2) {
            return false;
        }
        return true;
    }

    public final void scriptUseSkill(int casterId, int targetId, int skillId) {
        Unit caster = null;
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            if (!unit.removed) {
                if (unit.info.id == casterId) {
                    // A second live unit with casterId aborts the whole call. Any targeted flags
                    // already set in this loop stay set.
                    if (caster != null) {
                        return;
                    }
                    caster = unit;
                    if (unit.ally) {
                        playerSide = true;
                        heroList.cursor = heroList.indexOf(unit);
                    } else {
                        playerSide = false;
                        enemyList.cursor = enemyList.indexOf(unit);
                    }
                }
                if (unit.info.id == targetId) {
                    // Every live unit with targetId is marked. Flags set by earlier calls are not
                    // cleared here.
                    unit.targeted = true;
                }
            }
        }
        if (caster == null) {
            return;
        }
        // The pending action queue is emptied before the new skill is assigned to the caster.
        actionList.clear();
        assignSkill(caster, skillId);
        caster.subPhase = 3;
        caster.phase = 0;
        scrollOffset = 1;
    }

    public final boolean isSkillDone() {
        if (scrollOffset == 1) {
            return false;
        }
        return true;
    }

    public final void toggleMark(int unitId) {
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            if (!unit.removed && unit.info.id == unitId) {
                // Every live unit with this id is flipped, while isMarked reads only the first
                // one.
                unit.marked = !unit.marked;
            }
        }
    }

    public final boolean isMarked(int unitId) {
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            if (!unit.removed && unit.info.id == unitId) {
                return unit.marked;
            }
        }
        return false;
    }

    public final void knockDown(int unitId) {
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            if (!unit.removed && unit.info.id == unitId) {
                unit.info.hp = 0;
                actionList.clear();
                showLabel(true, unit.info.name + " 倒下了", 0, 0);
                return;
            }
        }
    }

    public final boolean isKnockedDown(int unitId) {
        for (int i = 0; i < effects.size(); i++) {
            Unit unit = (Unit) effects.get(i);
            // Checks the unit's state, not hp. After knockDown this stays false until the unit's
            // state becomes 8.
            if (!unit.removed && unit.info.id == unitId && unit.state == 8) {
                return true;
            }
        }
        return false;
    }

    public final void scriptSelectCommand(int mode, int heroId, int commandIndex) {
        // Only command indexes 0 to 4 are accepted. Anything else changes nothing, including
        // scrollOffset.
        if (commandIndex >= 0 && commandIndex <= 4) {
            for (int i = 0; i < heroList.size(); i++) {
                Hero hero = (Hero) heroList.get(i);
                if (hero.info.id == heroId) {
                    heroList.cursor = heroList.indexOf(hero);
                    hero.frame = 0;
                    hero.selectedIndex = commandIndex;
                    hero.phase = 0;
                    hero.actionDone = false;
                    hero.subPhase = 0;
                }
            }
            autoFight = true;
            // The overlay image is reloaded from /ui.png on every call.
            ImageLoader loader = new ImageLoader("/ui.png", (byte) 1);
            loader.prepare(2);
            bgOverlay = loader.getImage();
            menuMode = 0;
            scrollOffset = 3;
            showScore(mode);
            return;
        }
    }

    public final boolean isCommandSelected() {
        if (scrollOffset == 3) {
            return false;
        }
        return true;
    }

    public final void scriptSelectSkill(int mode, int heroId, int skillIndex) {
        for (int i = 0; i < heroList.size(); i++) {
            Hero hero = (Hero) heroList.get(i);
            if (hero.heroInfo.id == heroId) {
                // An out-of-range skill index returns before scrollOffset is set, so
                // isSkillSelected does not wait. If no hero matches, the current cursor hero is
                // still used.
                if (skillIndex >= hero.heroInfo.skills.size()) {
                    return;
                }
                heroList.cursor = heroList.indexOf(hero);
                hero.selectedIndex = skillIndex;
                hero.phase = 0;
                hero.actionDone = false;
                hero.subPhase = 0;
                hero.heroInfo.skills.cursor = 0;
            }
        }
        autoFight = true;
        menuMode = 6;
        scrollOffset = 3;
        showScore(mode);
        setPageSize(((Hero) heroList.get(heroList.cursor)).heroInfo.skills, 5);
    }

    public final boolean isSkillSelected() {
        if (scrollOffset == 3) {
            return false;
        }
        return true;
    }

    public final void scriptSelectItem(int mode, int heroId, int itemId) {
        for (int i = 0; i < heroList.size(); i++) {
            Hero hero = (Hero) heroList.get(i);
            if (hero.heroInfo.id != heroId) {
                continue;
            }
            hero.selectedIndex = -1;
            for (int j = 0; j < itemList.size(); j++) {
                int[] item = (int[]) itemList.get(j);
                if (item[0] == itemId) {
                    // If the item id occurs more than once, the last position wins. An unknown id
                    // returns before the menu state changes.
                    hero.selectedIndex = j;
                }
            }
            if (hero.selectedIndex == -1) {
                return;
            }
            heroList.cursor = heroList.indexOf(hero);
            hero.phase = 0;
            hero.actionDone = false;
            hero.subPhase = 0;
            itemList.cursor = 0;
            break;
        }
        autoFight = true;
        menuMode = 4;
        scrollOffset = 3;
        showScore(mode);
        setPageSize(itemList, 5);
    }

    public final boolean isItemSelected() {
        if (scrollOffset == 3) {
            return false;
        }
        return true;
    }

    // targetId 为 -1 时选中全部敌人, -2 时选中全部英雄
    public final void scriptSelectTarget(int mode, int targetId) {
        refreshList(1);
        // Uses the hero at the current cursor, so a command, skill or item selection must have
        // placed it first.
        Hero hero = (Hero) heroList.get(heroList.cursor);
        autoFight = true;
        if (targetId == -1) {
            markVisibleEntries(enemyList.size(), enemyList);
            hero.targetCount = enemyList.size();
            menuMode = 1;
            enemyList.cursor = 0;
        } else if (targetId == -2) {
            markVisibleEntries(heroList.size(), heroList);
            hero.targetCount = heroList.size();
            menuMode = 2;
        } else {
            for (int i = 0; i < effects.size(); i++) {
                Unit unit = (Unit) effects.get(i);
                if (!unit.removed && unit.info.id == targetId) {
                    if (unit.ally) {
                        menuMode = 2;
                        hero.targetCount = 1;
                        // For one target, selectedIndex is the unit's position in its own list,
                        // not its id.
                        hero.selectedIndex = heroList.indexOf(unit);
                        markVisibleEntries(hero.targetCount, heroList);
                    } else {
                        menuMode = 1;
                        enemyList.cursor = 0;
                        hero.targetCount = 1;
                        hero.selectedIndex = enemyList.indexOf(unit);
                        markVisibleEntries(hero.targetCount, enemyList);
                    }
                    break;
                }
            }
        }
        scrollOffset = 3;
        showScore(mode);
    }

    public final boolean isTargetSelected() {
        if (scrollOffset != 3) {
            return true;
        }
        return false;
    }

    // 状态 12 清除除 5、7 以外的全部状态
    private static void clearStatus(Unit unit, int status, boolean flag) {
        // Status 12 clears every slot except 5 and 7, the raised-attack and raised-defense slots.
        // Clearing slot 3 also drops specialStatus. Bonuses are not reset here.
        if (status == 12) {
            for (int i = 0; i < unit.statusEffects.length; i++) {
                if (i != 5 && i != 7) {
                    if (i == 3) {
                        unit.specialStatus = false;
                    }
                    unit.statusEffects[i] = null;
                }
            }
            return;
        }
        // Statuses 8 and 11 are derived, not stored, so there is nothing to clear. status must not
        // be negative.
        if (status != 8 && status != 11) {
            if (status >= unit.statusEffects.length) {
                System.out.println("+++++++++++erro_etate+++++++++");
                return;
            }
            if (unit.statusEffects[status] != null) {
                unit.statusEffects[status] = null;
            }
        }
    }

    // 状态 8 表示倒下, 状态 11 表示无任何状态
    private static boolean hasStatus(Unit unit, int status) {
        // Status 8 is derived from hp, not stored, so knockDown's hp = 0 makes it true at once.
        if (status == 8) {
            if (unit.info.hp <= 0) {
                return true;
            }
            return false;
        }
        if (status == 11) {
            for (int i = 0; i < unit.statusEffects.length; i++) {
                if (unit.statusEffects[i] != null) {
                    return false;
                }
            }
            return true;
        }
        // Any status other than 8 and 11 indexes statusEffects directly, so it must be from 0 to
        // statusEffects.length - 1.
        if (unit.statusEffects[status] != null) {
            return true;
        }
        return false;
    }

    public static void addStatus(Unit unit, int status, int turns, int value) {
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
        // Builds one slot per turn, each holding value. For example, addStatus(u, 5, 3, 10) stores
        // {10, 10, 10} in slot 5, clears slot 4 and sets attackBonus to 10. Turns must be at least
        // 1 for statuses 4 to 7, because setStatus reads values[0]. A negative count throws.
        int[] values = new int[turns];
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
        setStatus(unit, status, turns, values);
    }

    private static void setStatus(Unit unit, int status, int length, int[] values) {
        // Status 8 cannot be set. Downing a unit means setting hp to 0.
        if (status == 8) {
            return;
        }
        // Status 11 means no status, so setting it clears every slot.
        if (status == 11) {
            for (int i = 0; i < unit.statusEffects.length; i++) {
                if (i == 3) {
                    unit.specialStatus = false;
                }
                unit.statusEffects[i] = null;
            }
            return;
        }
        if (status >= unit.statusEffects.length) {
            System.out.println("+++++++++++erro_etate+++++++++");
            return;
        }
        unit.statusEffects[status] = null;
        // values must hold at least length entries.
        unit.statusEffects[status] = new int[length];
        for (int i = 0; i < unit.statusEffects[status].length; i++) {
            unit.statusEffects[status][i] = values[i];
        }
        // 4 lowers and 5 raises attack, 6 lowers and 7 raises defense, each by the first turn's
        // value.
        switch (status) {
            case 4:
                unit.attackBonus = -values[0];
                return;
            case 5:
                unit.attackBonus = values[0];
                return;
            case 6:
                unit.defenseBonus = -values[0];
                return;
            case 7:
                unit.defenseBonus = values[0];
                break;
            default:
                break;
        }
    }
}
