package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Drawable {

    /**
     * The screen size is shared by every scene; skill 9 uses the width to centre its animation.
     */
    private static int screenWidth = 240, screenHeight = 320; // 游戏窗口尺寸

    public boolean autoFight = false;

    public boolean paused = false;
    private Game game;

    private SkillTable skillTable;

    public static boolean showHud, battleOver, autoBattle;
    public int turnCount;
    private int scrollOffset;

    private ObjectList heroList, enemyList, effects;
    public ObjectList actionList;

    public static Image spriteSheet;

    public boolean needRedraw;
    private int panelHeight = 218;
    private int offsetX = 0, offsetY = 0; // 坐标和偏移
    private int anchorX = 118;
    private int baseY = 260;

    public Image backgroundImage; // 背景图片
    private Image backImage;
    private Image iconImage;

    private ObjectList bufferList;
    private Sprite attackAnim;
    private Sprite bottomLayer;

    public long frameCounter;

    private Graphics graphics;
    private ObjectList itemList;
    private int fadeTimer;
    private boolean battleEnded;
    private static int cameraX;
    private static int flashColor;
    private int cursor; // 光标
    private int cursorIndex;
    private int menuMode = 5;
    private boolean autoMode = true;

    /**
     * slotHeight is the height a guarding target's hit point is raised by.
     */
    public static int slotHeight = 35;
    private int bonusCount;

    private int type;
    private int blinkTimer;
    public static int comboCount;
    public static int bonusCount2;
    private int damageValue;
    private int bonus;

    private boolean playerSide;

    private void stepActor(ObjectList list, Actor actor) {
        // autoFlag chooses the source of the effects. When true, the item path is used:
        // skillTable, with skill 16 special-cased, and one item consumed at stage 6 for player
        // actors. Otherwise the caster's skill is looked up in Game.skillTable.
        boolean autoFlag;
        autoFlag = actor.autoMove;
        actor.stage++;
        updateActor(actor);
        // Stage 6 starts the cast animation. Effects and bullets are only processed from stage 7
        // on.
        if (actor.stage == 6) {
            actor.setAction(4);
            actor.setMode((byte) 1);
            loadSkillAnimation(false, actor);
            if (!actor.isPlayer || !autoFlag) {

            } else {
                // an item was used: take one from the inventory
                Item item;
                // The item is read from itemList at its cursor but counted in Game.items, so both
                // lists must hold the same Item object. With a count above 1 one is taken off;
                // with a count of 1 or less the entry is removed.
                if ((item = (Item) itemList.get(itemList.cursor)).count > 1)
                    ((Item) Game.items.get(Game.items.indexOf(item))).count--;
                else
                    Game.items.remove(item);
            }
        } else if (actor.stage > 6) {
            // The first pass applies target effects to every alive target on the opposing side.
            // effectsDone keeps it from repeating on later frames.
            if (actor.getFrameLength() > 0 && !actor.effectsDone) {
                for (int index = 0; index < list.size(); index++) {
                    Actor target;
                    if ((target = (Actor) list.get(index)).alive) {
                        applyTargetEffect(target, index, actor, 0);
                        actor.effectsDone = true;
                    }
                }
            }
            // Only bullets of kind 0xfffffff3 are advanced and checked for hits here.
            for (int index = 0; index < bufferList.size(); index++)
            {
                Bullet bullet;
                if ((bullet = (Bullet) bufferList.get(index))
                        .kind == 0xfffffff3)
                {
                    bullet.stage++;
                    for (int index2 = 0; index2 < list.size(); index2++)
                    {
                        Actor target;
                        // A bullet only hits the target at its own targetIndex, and at most once
                        // per animation sequence. lastHit stores the sequence that already hit.
                        if ((target = (Actor) list.get(index2))
                                .alive && bullet.targetIndex == index2 && (bullet.lastHit != bullet.getSequence())
                                && collides(bullet, target))
                        {
                            bullet.lastHit = bullet.getSequence();
                            // maxHits caps how many times one target can be hit by this skill. The
                            // counter is reset per target when the skill starts (see updateMove2),
                            // and target.hits is incremented at the end of this block.
                            if (target.hits >= actor.maxHits)
                            {

                            } else {
                                int hitDamage = 0;
                                if (autoFlag) {
                                    int skill;
                                    if ((skill = actor.skillId) == 16) {
                                        applyStatEffect(target, 0x4, 0x2, percentOf(target.stats.baseAttack, 50));
                                        applyStatEffect(target, 0x6, 0x2, percentOf(target.stats.baseDefense, 50));
                                    } else {
                                        ObjectList skills = skillTable.getEffects(skill);
                                        int type = skillTable.getType(skill);
                                        // A target in state 8 is skipped unless the skill type is
                                        // 8. Type 8 is the only type that acts on such a target:
                                        // it sets action 0 and hp to 1 and then goes on to its
                                        // effect list.
                                        if (target.state == 8 && type != 8) {
                                        } else {
                                            if (type == 8) {
                                                if (target.state == 8) {
                                                    target.setAction(0);
                                                    target.stats.hp = 1;
                                                }
                                            } else {
                                                clearAnimation(target, type, false);
                                            }
                                            if (target.state == 8) {
                                            } else {
                                                int i4 = 0;
                                                do {
                                                    if (i4 >= skills.size())
                                                        break;
                                                    int params[] = (int[]) skills.get(i4);
                                                    // An effect earlier in the list can put the target
                                                    // into state 8, and then the remaining effects are
                                                    // not applied.
                                                    if (target.state == 8)
                                                        break;
                                                    switch (params[0]) {// id
                                                        case 1: // hp delta
                                                            if (params[1] == 0) {
                                                                hitDamage = percentOf(target.stats.baseHp, params[2]);
                                                                target.hpDelta = hitDamage;
                                                                hitDamage = target.hpDelta;
                                                            } else {
                                                                hitDamage = params[2];
                                                                target.hpDelta = hitDamage;
                                                                hitDamage = target.hpDelta;
                                                            }
                                                            break;
                                                        case 3: // mp delta
                                                            if (params[1] == 0) {
                                                                if (target.isPlayer) {
                                                                    // This cast, and those under params[3] > 1, need
                                                                    // every isPlayer target to be an Enemy instance. A
                                                                    // target that is not a player gets no mp change from
                                                                    // a percentage effect.
                                                                    hitDamage = percentOf(
                                                                            ((Enemy) target).baseStats.baseMp,
                                                                            params[2]);
                                                                    target.mpDelta = hitDamage;
                                                                    hitDamage = target.mpDelta;
                                                                }
                                                            } else {
                                                                hitDamage = params[2];
                                                                target.mpDelta = hitDamage;
                                                                hitDamage = target.mpDelta;
                                                            }
                                                            break;
                                                        case 5: // attack modifier
                                                            target.attack = percentOf(target.stats.baseAttack, params[2]);
                                                            target.agility = percentOf(target.stats.baseAttack, params[2]);
                                                            break;
                                                        case 6: // defense modifier
                                                            target.defense = percentOf(target.stats.baseDefense, params[2]);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // When params[3] is above 1, applySkill is also
                                                    // called with the effect's percentage of the Enemy
                                                    // base stat. This is an extra application, apart
                                                    // from the immediate change above.
                                                    if (params[3] > 0x1) {
                                                        int value = 0;
                                                        int percent = params[2];
                                                        switch (params[0]) {// id
                                                            case 1: // hp delta
                                                                value = percentOf(((Enemy) target).baseStats.baseHp, percent);
                                                                break;
                                                            case 3: // mp delta
                                                                value = percentOf(((Enemy) target).baseStats.baseMp, percent);
                                                                break;
                                                            case 5: // attack modifier
                                                                value = percentOf(((Enemy) target).baseStats.baseAttack, percent);
                                                                break;
                                                            case 6: // defense modifier
                                                                value = percentOf(((Enemy) target).baseStats.baseDefense, percent);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        applySkill(params, params[0], target, value);
                                                    }
                                                    // Text is only shown for a positive change. A zero
                                                    // or negative delta changes the stat silently.
                                                    if (hitDamage > 0 && target.state != 8) {
                                                        if (params[0] == 3) // mp delta
                                                            showDamageText(target, false, hitDamage, 2);
                                                        else if (params[0] == 1) // hp delta
                                                            showDamageText(target, false, hitDamage, 1);
                                                    }
                                                    ++i4;
                                                } while (true);
                                            }
                                        }
                                    }
                                } else {
                                    int skill = actor.skillId;
                                    // On this path the skill level is column 1 of the caster's
                                    // current effectList entry (at its cursor), not actor.level as
                                    // in updateMove2.
                                    int lvl = ((int[]) actor.stats.effectList
                                            .get(actor.stats.effectList.cursor))[1];
                                    ObjectList skills = Game.skillTable.getEffects(skill);
                                    SkillDataTable table = Game.skillTable;
                                    short type = table.data[(table.rowOf(skill) * table.columns)
                                            + table.offset];
                                    actor.maxHp = Game.skillTable.lookup(skill, lvl);
                                    actor.hp = actor.maxHp;
                                    if (target.state == 8 && type != 8) {
                                    } else {
                                        if (type == 8) {
                                            if (target.state == 8) {
                                                target.setAction(0);
                                                target.stats.hp = 1;
                                            }
                                        } else {
                                            clearAnimation(target, type, false);
                                        }
                                        if (target.state == 8) {
                                        } else {
                                            int i6 = 0;
                                            do {
                                                if (i6 >= skills.size())
                                                    break;
                                                int params[] = (int[]) skills.get(i6);
                                                switch (params[0]) {// id
                                                    case 1: // hp delta
                                                        if (params[1] == 0) {
                                                            if (params[3] == 1) {
                                                                hitDamage = percentOf(target.stats.baseHp,
                                                                        params[2]);
                                                                target.hpDelta = hitDamage;
                                                                hitDamage = target.hpDelta;
                                                                // A player caster's current effect entry is adjusted
                                                                // by a tenth of the hp change, using integer
                                                                // division. A delta of 57 adds 5, a delta of 9 adds
                                                                // 0, and negative deltas truncate toward zero.
                                                                if (actor.isPlayer)
                                                                    ((Enemy) actor).baseStats.adjust(
                                                                            ((Enemy) actor).baseStats.effectList.cursor,
                                                                            target.hpDelta / 10);
                                                            } else {
                                                                // When params[3] is not 1, the immediate change is
                                                                // params[4] percent of the params[2] share of base
                                                                // hp. The params[2] share is also handed to
                                                                // applySkill.
                                                                hitDamage = percentOf(
                                                                        percentOf(target.stats.baseHp, params[2]),
                                                                        params[4]);
                                                                target.hpDelta = hitDamage;
                                                                hitDamage = target.hpDelta;
                                                                applySkill(params, 1, target,
                                                                        percentOf(
                                                                                ((Enemy) target).baseStats.baseHp,
                                                                                params[2]));
                                                                if (actor.isPlayer)
                                                                    ((Enemy) actor).baseStats.adjust(
                                                                            ((Enemy) actor).baseStats.effectList.cursor,
                                                                            target.hpDelta / 10);
                                                            }
                                                        } else if (params[3] == 1) {
                                                            hitDamage = percentOf(target.stats.baseHp, params[2]);
                                                            target.hpDelta = hitDamage;
                                                            hitDamage = target.hpDelta;
                                                        } else {
                                                            hitDamage = percentOf(
                                                                    percentOf(target.stats.baseHp, params[2]),
                                                                    params[4]);
                                                            target.hpDelta = hitDamage;
                                                            hitDamage = target.hpDelta;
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
                                                ++i6;
                                            } while (true);
                                        }
                                    }
                                }
                                target.hits++;
                            }
                        }
                    }
                    // A finished bullet is parked in state 11 and marks the caster finished. This
                    // is what lets the reset at stage 15 run.
                    if (bullet.isFinished()) {
                        int flag = 11;
                        bullet.state = flag;
                        actor.finished = true;
                    }
                }
            }
        }
        // The round only closes once the stage is past 15 and something has set finished. Until
        // then stepActor keeps counting stages every frame, even after the effects have played.
        if (actor.stage > 15 && actor.finished) {
            actor.lastHit = 0;
            actor.setAction(0);
            // The reset clears flags on both teams and returns the actor to phase 1, stage 0 and
            // menuMode 5. It also empties the queued actions, and in autoFight it scrolls back to
            // 0.
            resetPosition(actor);
            resetListFlags(heroList);
            resetListFlags(enemyList);
            battleEnded = false;
            actor.phase = 1;
            actor.stage = 0;
            menuMode = 5;
            countdownEffect(actor);
            actor.autoMove = false;
            actionList.clear();
            if (autoFight)
                scrollOffset = 0;
        }
    }

    /**
     * This returns the opposing side: a player's targets are in enemyList, everyone else's are in
     * heroList.
     */
    private ObjectList getTeamList(Actor actor) {
        if (actor.isPlayer)
            return enemyList;
        else
            return heroList;
    }

    private void updateMove2(Actor actor) {
        // The round may end once the stage passes this delay: 15 frames normally, or 50 for skill
        // 9.
        int delay = 15;
        if (actor.skillId == 9)
            delay = 50;
        ObjectList list = getTeamList(actor);
        actor.stage++;
        if (actor.stage == 1) {
            if (actor.skillId == 27)
                battleEnded = true;
            prepareSkill(actor.skillId);
            loadSkillAnimation(false, actor);
            actor.maxHits = Game.skillTable.getMaxHits(actor.skillId);
            // The actor's lastHit is set to 0xffffffff here and targets' lastHit to 0 in the loop
            // below, clearing the per-sequence hit guards for this skill.
            actor.lastHit = 0xffffffff;
            for (int h = 0; h < list.size(); h++) {
                Actor t;
                ((Actor) (t = (Actor) list.get(h))).hits = 0;
                t.lastHit = 0;
            }

            resetListFlags(list);
            if (actor.isPlayer)
            {
                actor.maxHp = Game.skillTable.lookup(actor.skillId, actor.level);
                actor.hp = actor.maxHp;
                setPosition((Enemy) actor);
            }
            // Move types 0 and 2 start a bullet animation at the caster's spawn point. Skill 8
            // starts it one caster width to the left and half a height above posY.
            if (actor.moveType == 0 || actor.moveType == 2) {
                int spawnX = actor.spawnX, spawnY = actor.spawnY;
                int nextY = spawnY + 1;
                if (actor.skillId == 8) {
                    spawnX = actor.spawnX - actor.getWidth(0);
                    spawnY = actor.posY - (actor.getHeight(0) / 2);
                } else if (actor.skillId == 9) {
                    // Skill 9 is centred on the battle panel. With the default fields this is x =
                    // 240 / 2 = 120 and y = 260 - 218 / 2 = 151.
                    spawnX = screenWidth / 2;
                    spawnY = baseY - panelHeight / 2;
                }
                playAnimation(bottomLayer,
                        spawnX,
                        spawnY,
                        actor.spawnX,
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
                if (actor.isPlayer && (actor.moveType == 0)) {
                    actor.setAction(18);
                    actor.setMode((byte) 3);
                }
            }
        } else if (actor.stage > 1) {
            // Skills 27 and 8 set effectsDone here, but the bullet loop below still runs once in
            // this same frame.
            if (!actor.effectsDone) {
                if (actor.skillId == 27)
                    actor.effectsDone = true;
                else if (actor.skillId == 8)
                    actor.effectsDone = true;
                // For move types other than 1 and 4, the caster waits each frame until one of its
                // skill's bullets has finished, then steps to the first alive target. Skills 27
                // and 8 stay in place, because the loop skips every target for them.
                if ((actor.moveType != 1) && (actor.moveType != 4)) {
                    for (int index = 0; index < bufferList.size(); index++) {
                        Bullet bullet = (Bullet) bufferList.get(index);
                        if (bullet.ownerSkill != actor.skillId)
                            continue;
                        if (!bullet.isFinished())
                            continue;
                        int i2 = 0;
                        for (;;) {
                            if (i2 >= list.size())
                                break;
                            Actor target2 = (Actor) list.get(i2);
                            if ((actor.skillId == 27) || (actor.skillId == 8) || (!target2.alive)) {
                                ++i2;
                                continue;
                            }
                            if (actor.isPlayer)
                                positionAfter(actor, target2, 0);
                            else
                                positionBefore(actor, target2);
                            break;
                        }
                        actor.effectsDone = true;
                        actor.setAction(3);
                        actor.setMode((byte) 1);
                    }
                    return;
                }
                // Move types 1 and 4 step to the first alive target at once, without waiting for a
                // bullet.
                int i2 = 0;
                for (;;) {
                    if (i2 >= list.size())
                        break;
                    Actor target2;
                    if (!(target2 = (Actor) list.get(i2)).alive) {
                        ++i2;
                        continue;
                    }
                    if (actor.isPlayer)
                        positionAfter(actor, target2, 0);
                    else
                        positionBefore(actor, target2);
                    break;
                }
                actor.effectsDone = true;
                actor.setMode((byte) 1);
                if (actor.skillId == 2)
                    actor.setAction(19);
                else
                    actor.setAction(3);
                return;
            } else {
                if (actor.isFinished()) {
                    resetPosition(actor);
                    actor.setMode((byte) 0);
                    actor.setAction(0);
                    // Only skill 2 counts the end of the caster's own animation as finished. Other
                    // skills rely on hits or bullets.
                    if (actor.skillId == 2)
                        actor.finished = true;
                }
                // Move type 4 hits only the target at the list cursor, and only on contact, up to
                // maxHits.
                if (actor.moveType == 4) {
                    Actor target = (Actor) list.get(list.cursor);
                    if (collides(actor, target) && target.hits < actor.maxHits) {
                        if (actor.isPlayer) {
                            actor.attacking = true;
                            applyAttack(actor, target, false, true);
                        } else {
                            actor.attacking = true;
                            performAttack(actor, target, false);
                        }
                        target.hits++;
                    }
                } else if ((actor.skillId == 27) || (actor.skillId == 8)) {
                    for (int index = 0;; index++) {
                        if (index >= bufferList.size())
                            break;
                        Bullet bullet = (Bullet) bufferList.get(index);
                        if (bullet != null) {
                            if ((bullet.ownerSkill == 27) || (bullet.ownerSkill == 8)) {
                                // A bullet of skill 27 or 8 that is not yet spawned plays one hit
                                // animation per alive target once it has a frame flagged 1.
                                // bullet.effectsDone makes this happen only once per bullet.
                                if (!bullet.spawned) {
                                    if (hasPendingHit(bullet) && !bullet.effectsDone) {
                                        bullet.effectsDone = true;
                                        System.out.println("once");
                                        for (int index1 = 0; index1 < list.size(); ++index1) {
                                            Actor target = (Actor) list.get(index1);
                                            if (!target.alive) {
                                                continue;
                                            }
                                            int i = target.posX;
                                            int j = target.posY;
                                            // A guarding target's hit point is raised by
                                            // slotHeight, 35 pixels by default. Skill 8 also aims
                                            // at half the target's height.
                                            if (target.guarding)
                                                j -= slotHeight;
                                            if (bullet.ownerSkill == 8) {
                                                j -= target.getHeight(0) / 2;
                                            }
                                            playAnimation(bottomLayer, i, j,
                                                    target.posX,
                                                    target.posY + 1,
                                                    true,
                                                    true, 2, 0x1, 0, 0, 0,
                                                    list.indexOf(target),
                                                    actor.skillId, 2, 0);
                                        }
                                    }
                                } else {
                                    Actor target = (Actor) list.get(bullet.targetIndex);
                                    if (collides(bullet, target) && (target.hits < actor.maxHits)) {
                                        if (actor.isPlayer) {
                                            applyAttack(actor, target, false, true);
                                        } else {
                                            performAttack(actor, target, false);
                                        }
                                        target.hits++;
                                        // For skills 27 and 8 the caster is finished as soon as
                                        // any one target reaches maxHits.
                                        if (target.hits >= actor.maxHits)
                                            actor.finished = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int i3 = 0;
                    do {
                        if (i3 >= list.size()) {
                            break;
                        }
                        Actor target;
                        if (!(target = (Actor) list.get(i3)).alive) {
                            ++i3;
                            continue;
                        }
                        // direct hit by the actor, once per animation sequence
                        if (collides(actor, target)
                                && (target.lastHit != actor.getSequence())) {
                            target.lastHit = actor.getSequence();
                            if (actor.moveType == 0) {
                                if (!(target.hits < actor.maxHits)) {
                                } else {
                                    if (actor.isPlayer) {
                                        applyAttack(actor, target, false, true);
                                    } else {
                                        performAttack(actor, target, false);
                                    }
                                    target.hits++;
                                }
                            } else if ((actor.moveType == 1) ||
                                    (actor.moveType == 2)) {
                                int hitX = target.posX;
                                int hitY = target.posY - target.getHeight(0) / 2;
                                Sprite animation = bottomLayer;
                                int mirror = 1;
                                // Move type 1 plays the hit animation with mirror 0, and move type
                                // 2 with mirror 1. Both are placed at the target's mid-height.
                                if (actor.moveType == 1)
                                    mirror = 0;
                                playAnimation(animation, hitX, hitY, hitX,
                                        baseY + 1, true, false, 2, mirror, 0, 0,
                                        0, 0xffffffff, actor.skillId, 2, 0);
                            }
                        }
                        // hits by the skill's bullets
                        for (int index = 0; index < bufferList.size(); ++index) {
                            Bullet bullet = (Bullet) bufferList.get(index);
                            if (bullet.ownerSkill != actor.skillId)
                                continue;
                            if (!(collides(bullet, target)))
                                continue;
                            if (!(bullet.lastHit != bullet.getSequence()))
                                continue;
                            bullet.lastHit = bullet.getSequence();
                            if (!(target.hits < actor.maxHits))
                                continue;
                            if (actor.isPlayer) {
                                applyAttack(actor, target, false, true);
                            } else {
                                performAttack(actor, target, false);
                            }
                            target.hits++;
                            if (target.hits < actor.maxHits)
                                continue;
                            target.finished = true;
                        }
                        ++i3;
                    } while (true);
                }
            }
            // Skill 27 ends after the delay whether or not finished was set. Every other skill
            // needs both the delay and finished.
            if (actor.skillId == 27)
            {
                if (actor.stage > delay) {
                    endRound(actor);
                }
            } else if ((actor.stage > delay) && (actor.finished)) {
                endRound(actor);
            }
        }
    }

    /**
     * This is true if any frame returns 1 from getFrameTime(index, 1). It is false when there are
     * no frames at all.
     */
    private static boolean hasPendingHit(Actor actor) {
        if (actor.getFrameLength() > 0) {
            for (int index = 0; index < actor.getFrameLength(); index++) {
                if (actor.getFrameTime(index, (byte) 1) == 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * 运行攻击命令
     */
    private void updateAttackCommand(Actor actor) {
        ObjectList list = actor.isPlayer ? enemyList : heroList;
        Actor target;
        if (!autoFight) {
            // When turnCount is 8 the target comes from the list's size2 slot, otherwise from its
            // cursor.
            if (turnCount == 8)
            {
                target = (Actor) list.get(list.size2);
            } else {
                target = (Actor) list.get(list.cursor);
                if (target == null)
                    target = (Actor) list.get(list.cursor);
            }
        } else {
            if (turnCount == 8)
            {
                target = (Actor) list.get(list.size2);
            } else {
                target = (Actor) list.get(list.cursor);
                if (target == null)
                    target = (Actor) list.get(list.cursor);
            }
        }
        actor.stage++;
        if (actor.stage == 1) {
            resetListFlags(list);
            actor.attacking = false;
            // A normal attack lands one hit on one target.
            actor.maxHits = 1;
            actor.lastHit = 0xffffffff;
            // The attacker is nudged 2 pixels left when the attack starts, and is put back by
            // resetPosition at the end of the round.
            actor.posX -= 2;
            showLabel(false, "攻击", 0xffffff, 0xffffff);
            actor.lastHit = 0xffffffff;
            if ((target != null) && (!target.dead || (turnCount == 8))) {
                ;
            }
        } else if (actor.stage == 2) {
            if (target != null) {
                if (actor.isPlayer) {
                    positionAfter(actor, target, 0);
                } else {
                    positionBefore(actor, target);
                }
            }
        } else if (actor.stage >= 3) {
            if (actor.stage == 3) {
                actor.setMode((byte) 1);
                actor.setAction(3);
            }
            if (collides(actor, target)) {
                // A dead target still takes the hit while in state 6.
                if (!target.dead || (target.state == 6)) {
                    if (target.hits < actor.maxHits) {
                        if (actor.isPlayer) {
                            actor.attacking = true;
                            applyAttack(actor, target, false, true);
                        } else {
                            actor.attacking = true;
                            performAttack(actor, target, false);
                        }
                        target.hits++;
                    }
                } else {
                    target.posX = target.posX;
                }
            }
            if (actor.isFinished()) {
                // If no frame ever touched the target but it is alive, one hit is applied when the
                // animation ends, so every attack lands.
                if (!actor.attacking && !target.dead) {
                    if (actor.isPlayer) {
                        actor.attacking = true;
                        applyAttack(actor, target, false, true);
                    } else {
                        actor.attacking = true;
                        performAttack(actor, target, false);
                    }
                }
                // The round ends once the animation is finished and at least 9 stages have passed.
                // With turnCount 8, endFlag is also set.
                if (actor.stage >= 9) {
                    if (turnCount == 8)
                        actor.endFlag = true;
                    endRound(actor);
                }
            }
        }
    }

    private void applyAttack(Actor attacker, Actor target,
            boolean counter, boolean showEffect) {
        if (autoFight) {
            // In autoFight the stored target.damage is applied through prepareUnit instead of
            // being calculated.
            prepareUnit(target, target.damage, true, counter);
        } else {
            target.stage = 0;
            int i1;
            // calcDamage returns -999 as a marker. It shows the death mark instead of damage text.
            if ((i1 = calcDamage(attacker, target)) == -999)
            {
                showDeathMark(target);
            } else {
                showDamageText(target, true, i1, 0);
                spawnProjectile(target, counter);
                // With showEffect, damage held in pending is moved into total together with this
                // hit. Without it, the damage waits in pending until a later hit with showEffect.
                if (showEffect) {
                    target.total += target.pending;
                    target.pending = 0;
                    target.total += i1;
                    target.setAction(6);
                } else {
                    target.pending += i1;
                }
            }
            if (attacker.skillId == 6)
            {
                // For skill 6 the hit reaction plays only on a living target's last hit, when hits
                // reaches maxHits - 1 before the caller increments it.
                if (target.hits < (attacker.maxHits - 1) ||
                        target.dead) {
                    ;
                } else {
                    target.setAction(6);
                }
            }
        }
    }

    private int performAttack(Actor attacker, Actor target, boolean isCounter) {
        // A target in state 8 takes nothing and 0 is returned.
        if (target.state == 8)
            return 0;
        if (autoFight) {
            prepareUnit(target, target.damage, false, false);
            return target.damage;
        }
        int damage;
        // The -999 marker is passed back to the caller unchanged.
        if ((damage = calcDamage(attacker, target)) == -999) {
            showDeathMark(target);
        } else {
            target.total += damage;
            showDamageText(target, false, damage, 0);
            spawnProjectile(target, isCounter);
            if (!target.dead)
                target.setAction(6);
        }
        return damage;
    }

    private void positionAfter(Actor actor, Actor target, int mode) {
        // When turnCount is 8 the sides are mirrored and the attacker stands on the target's left.
        // For a target at x 100, 40 wide, and an attacker 30 wide: 100 - 20 - 10 = 70. Otherwise
        // it is 100 + 20 + 10 = 130.
        if (turnCount == 8)
            actor.posX = 0 + target.posX - target.getWidth(0) / 2
                    - (actor.getWidth(0) / 3);
        else
            actor.posX = 0 + target.posX
                    + target.getWidth(0) / 2 + (actor.getWidth(0) / 3);
        // The attacker stands 3 pixels below the target so it is drawn on the target's row.
        actor.posY = target.posY + 3;
    }

    private void positionBefore(Actor actor, Actor target) {
        // This is the mirror of positionAfter: on the target's right when turnCount is 8, and on
        // its left otherwise.
        if (turnCount == 8)
            actor.posX = target.posX + target.getWidth(0) / 2
                    + (actor.getWidth(0) / 3);
        else
            actor.posX = target.posX
                    - target.getWidth(0) / 2 - (actor.getWidth(0) / 3);
        actor.posY = target.posY + 3;
    }

    private static void resetPosition(Actor actor) {
        actor.posX = actor.spawnX;
        actor.posY = actor.spawnY;
        // Returning to the spawn point also clears the static combo and bonus counters.
        bonusCount2 = 0;
        comboCount = 0;
    }

}
