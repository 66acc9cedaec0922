package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements dream.Drawable {

    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public boolean autoFight = false;
    public boolean paused = false;
    public static boolean showHud;
    public static boolean battleOver;
    public static boolean autoBattle;
    private boolean started;

    public int turnCount;
    private int scrollOffset;
    private ObjectList heroList, enemyList;
    public ObjectList actionList;
    public static Image spriteSheet;
    public boolean needRedraw;
    private int panelHeight = 218, offsetY = 0, barWidth = 42, anchorX = 118, baseY = 260;
    private Image backImage, iconImage;
    private ObjectList bufferList;

    private Painter attackAnim, bottomLayer;
    private boolean alreadyMarked;

    private Graphics graphics;
    private int flashTimer;

    private int fadeTimer;

    private boolean battleEnded;
    private static int cameraX;

    private static int flashColor;

    private int cursor;
    private int cursorIndex;

    private int menuMode = 5;
    public static int slotHeight = 35;
    private boolean animating;
    private boolean commandPending;
    public static int comboCount, bonusCount2;
    private int bonus;

    private boolean playerSide;

//用技能ID来控制实现的各个技能的效果。

    private void updateAttack(Unit unit) {
        // Tick at or after which the round may end once a hit has landed: 20 by default, 35 for
        // skill 42, 30 for skill 51.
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
        // Skills 35 and 42 hit the opposing side; every other skill in this handler targets the
        // caster's own side.
        if (unit.skillId == 35 || unit.skillId == 42) {
            if(!unit.player){
                targetList = heroList;
            }else{
                targetList = enemyList;
            }
        } else if(unit.player){
            targetList = heroList;
        }else{
            targetList = enemyList;
        }
        unit.tick++;
        updateActor(unit);
        if (unit.tick == 6) {
            loadSkillAnimation(false, unit);
            resetListFlags(targetList);
            unit.spawned = false;
            unit.hitFrame = -1;
            unit.setMode((byte) 1);
            unit.setAction(4);
            if (unit.player) {
                unit.cooldown = dream.GameData.skillTable.getCooldown(unit.skillId, unit.level);
                unit.cooldownLeft = unit.cooldown;
                // The player-side caster is cast to Enemy here, so player units reaching this
                // point must be Enemy instances.
                updateSpawn((Enemy) unit);
                return;
            } else
                return;
        } else if (unit.tick > 6) {
            // Spawns one effect on every living target, once; spawned stays false while no target
            // is alive.
            if (hasPendingHit(unit) && !unit.spawned) {
                for (int i = 0; i < targetList.size(); i++) {
                    Unit other;
                    if ((other = (Unit) targetList.get(i)).alive) {
                        int targetY = other.posY + 1;
                        if (unit.skillId == 35 || unit.skillId == 42) {
                            targetY = other.posY - other.getHeight(0) / 2;
                        }
                        playAnimation(bottomLayer, other.posX, targetY, other.posX, other.posY + 1, true, false, 2, 0, 0, 0, 0, -1, unit.skillId, 7, 0);
                        unit.spawned = true;
                    }
                }
            }
            if (unit.spawned) {
                for (int i = 0; i < bufferList.size(); i++) {
                    Bullet bullet;
                    if ((bullet = (Bullet) bufferList.get(i)).kind == unit.skillId) {
                        for (int j = 0; j < targetList.size(); j++) {
                            Unit target;
                            if ((target = (Unit) targetList.get(j)).alive && collides(bullet, target)) {
                                Unit target2 = target;
                                Unit attacker = unit;
                                BattleScene scene = this;
                                // Targets in state 8 get no status effect but still count as hit
                                // and still play action 6 for skills 35 and 42.
                                if (target2.state != 8) {
                                    int[] statusEffect = (int[]) dream.GameData.skillTable.getEntry(attacker.skillId).get(0);
                                    switch (attacker.skillId) {
                                        case 3:
                                            setStatus(target2, 5, statusEffect[3], calcDamage(target2.stats.resistStatus5, dream.GameData.skillTable.getCount(attacker.skillId)));
                                            break;
                                        case 14:
                                            setStatus(target2, 7, statusEffect[3], calcDamage(target2.stats.resistStatus7, dream.GameData.skillTable.getCount(attacker.skillId)));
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
            // The round ends only after at least one bullet has touched a target; until then the
            // tick keeps counting past attackFrame.
            if (unit.attacked && unit.tick >= attackFrame) {
                endRound(unit);
            }
        }
    }

    /**
     * Closes a caster's turn: clears the shared round flags, combo counters and every unit's hit
     * state, returns the caster to idle with skill 0, and empties actionList.
     */
    private void endRound(Unit unit) {
        battleEnded = false;
        alreadyMarked = false;
        flashTimer = 0;
        commandPending = false;
        animating = false;
        bonusCount2 = 0;
        comboCount = 0;
        unit.hitFrame = -1;
        // 16777215 is 0xFFFFFF, white in RGB.
        flashColor = 16777215;
        resetPosition(unit);

        for (int i = 0; i < enemyList.size(); i++) {
            Fighter unit2;
            if ((unit2 = (Fighter) enemyList.get(i)).pendingReset) {
                resetPosition(unit2);
            }
        }
        for (int i = 0; i < heroList.size(); i++) {
            Enemy friendUnit;
            if ((friendUnit = (Enemy) heroList.get(i)).pendingReset) {
                resetPosition(friendUnit);
            }
        }
        // Must run after the two loops above, because it also clears the pendingReset flags they
        // read.
        resetListFlags(enemyList);
        resetListFlags(heroList);
        unit.spawned = false;
        unit.attacked = false;
        unit.setAction(0);
        unit.setMode((byte) 0);
        unit.moveStep = 1;
        unit.tick = 0;
        unit.pendingReset = false;
        unit.skillId = 0;
        menuMode = 5;
        countdownEffect(unit);
        if (autoFight) {
            scrollOffset = 0;
        }
        actionList.clear();

    }

    private void updateMove(Unit unit) {
        unit.tick++;
        ObjectList targetList;
        if (unit.player) {
            targetList = enemyList;
        } else {
            targetList = heroList;
        }
        if (unit.tick == 1) {
            // With the defaults this stands the caster at y 260 - 42 - 10 = 208, a quarter screen
            // (60 px) off centre.
            setPosition(unit, screenWidth / 2, baseY - barWidth - 10, !unit.player);
            updateActor(unit);
            return;
        }
        if (unit.tick == 6) {
            unit.hitCount = 0;
            loadSkillAnimation(false, unit);
            resetListFlags(actionList);
            if (unit.player) {
                unit.cooldown = dream.GameData.skillTable.getCooldown(unit.skillId, unit.level);
                unit.cooldownLeft = unit.cooldown;
            }
            unit.setMode((byte) 1);
            unit.setAction(4);
            return;
        }
        if (unit.tick > 6) {
            int direction = 1;
            if (!unit.player) {
                direction = -1;
            }
            if (!unit.spawned) {
                if (unit.isFinished()) {
                    playAnimation(bottomLayer, unit.posX + direction * 20, baseY / 2 + direction * 10, unit.posX + direction * 20, baseY, true, true, 1, 0, 0, 0, 0, -1, unit.skillId, 0, 0);
                    unit.spawned = true;
                    return;
                }
            } else {
                for (int i = 0; i < bufferList.size(); i++) {
                    Bullet bullet;
                    if ((bullet = (Bullet) bufferList.get(i)).kind == unit.skillId) {
                        if (bullet.landed) {
                            if (bullet.isFinished()) {
                                // Each landed bullet splits into four shots per living target over
                                // a 2x2 grid. Width 20 gives biasX 36; height 20 gives biasY 30.
                                int biasX = bullet.getWidth(0) * 9 / 5;
                                int biasY = bullet.getHeight(0) * 3 / 2;
                                for (int j = 0; j < targetList.size(); j++) {
                                    Unit target;
                                    if ((target = (Unit) targetList.get(j)).alive) {
                                        System.out.println(j);
                                        for (int k = 0; k < 4; k++) {
                                            int rand1 = Draw.randomBetween(0, biasY / 3);
                                            int rand2 = Draw.randomBetween(0, biasX / 7);
                                            // k % 2 picks the column and k / 2 the row. With biasX
                                            // 36 and direction 1 the offsets are -18, -6, -6 and
                                            // +6 from the bullet, plus 0 to biasX / 7 of jitter.
                                            int dstX = biasX / 3 * (k / 2) * direction + bullet.posX - direction * biasX / 2 + k % 2 * direction * biasX / 3 + rand2 * direction;
                                            // The second row starts biasY / 3 higher (10 px for
                                            // biasY 30), minus up to biasY / 3 of jitter.
                                            int dstY = -((biasY / 3) * (k / 2)) + bullet.posY - rand1;
                                            int ty = target.posY;
                                            if (target.airborne) {
                                                ty -= slotHeight;
                                            }
                                            // Screen y grows downward: type 3 when the shot starts
                                            // below the target's feet, 2 when above its head, else
                                            // 1. An airborne target's feet are raised by
                                            // slotHeight.
                                            int ttype = 1;
                                            if (dstY > ty) {
                                                ttype = 3;
                                            } else if (dstY < ty - target.getHeight(0)) {
                                                ttype = 2;
                                            }
                                            spawnBullet(bottomLayer, dstX, dstY, target.posX, target.posY, target.posX, target.posY - rand1 - biasY / 6, true, false, 1, ttype, 0, 0, direction * 4, targetList.indexOf(target), unit.skillId, k, 1);
                                        }
                                    }
                                }
                                // State 11 retires the bullet; the hit loop in updateDefend skips
                                // bullets in that state.
                                bullet.state = 11;
                            }
                        } else {
                            // The speed used this frame is read before the acceleration below, so
                            // a speed-up takes effect next frame.
                            int speed = Math.abs(bullet.speed);
                            Bullet bullet2 = bullet;
                            if (bullet2.delay > 0) {
                                bullet2.delay--;
                            } else {
                                bullet2.speed += 4;
                            }
                            int dx = Math.abs(bullet2.targetX - bullet2.posX);
                            int dy = Math.abs(bullet2.targetY - bullet2.posY);
                            int dist = Draw.distance(bullet2.targetX, bullet2.targetY, bullet2.posX, bullet2.posY);
                            // A bullet already on its target is retired here, which also avoids
                            // dividing by zero.
                            if (dist == 0) {
                                bullet2.state = 11;
                            } else {
                                // Velocity points along the line to the target. For dx 30, dy 40,
                                // dist 50 and speed 10 it is (6, 8); integer division drops
                                // fractions.
                                bullet2.velX = (bullet2.targetX < bullet2.posX ? -1 : 1) * dx * speed * 100 / dist / 100;
                                bullet2.velY = (bullet2.targetY < bullet2.posY ? -1 : 1) * dy * speed * 100 / dist / 100;
                            }
                            if (bullet.phase == 1) {
                                if (bullet.isOnLastFrame()) {
                                    bullet.setMode((byte) 0);
                                    System.out.println("effec_temp_Action = " + bullet.getAction());
                                    switch (bullet.getAction()) {
                                        case 1:
                                            bullet.setGroup(4, (byte) 0);
                                            break;
                                        case 2:
                                            bullet.setGroup(5, (byte) 0);
                                            break;
                                        case 3:
                                            bullet.setGroup(6, (byte) 0);
                                            break;
                                    }
                                    bullet.phase = 0;
                                }
                            } else {
                                // targetIndex was taken with indexOf when the shot spawned, so the
                                // target list must keep its order until the shot resolves.
                                Unit target2 = (Unit) targetList.get(bullet.targetIndex);
                                if (collides(bullet, target2)) {
                                    if (target2.hitCount < unit.maxHits) {
                                        if (unit.player) {
                                            // Only the hit that brings the target to maxHits
                                            // passes true as the last argument.
                                            if (target2.hitCount == unit.maxHits - 1) {
                                                applyAttack(unit, target2, true, true);
                                            } else {
                                                applyAttack(unit, target2, true, false);
                                            }
                                        } else {
                                            performAttack(unit, target2, true);
                                        }
                                        target2.hitCount++;
                                    }
                                    bullet.state = 11;
                                }
                            }
                        }
                    }
                }
                // Only checked once the first bullet has spawned; from then the round ends at tick
                // 40 whatever has hit.
                if (unit.tick >= 40) {
                    endRound(unit);
                    return;
                }
            }
        }
    }

    /**
     * Clears per-round hit state on every unit in the list; every element must be a Unit. Also
     * clears commandPending as a side effect.
     */
    private void resetListFlags(ObjectList targetList) {
        for (int i = 0; i < targetList.size(); i++) {
            ((Unit) targetList.get(i)).hitCount = 0;
            ((Unit) targetList.get(i)).hitFrame = -1;
            ((Unit) targetList.get(i)).pendingReset = false;
            ((Unit) targetList.get(i)).spawned = false;
        }
        commandPending = false;
    }

    private static void updateSpawn(Enemy unit) {
        dream.GameData.skillTable.getEntry(unit.skillId);
        // For a skill cost of 5 this passes 50.
        int cost = unit.profile.getSkillCost(unit.skillId) * 10;
        unit.profile.setGold(unit.profile.player.gold, cost);
    }

    private static void setPosition(Unit unit, int x, int y, boolean side) {
        // A true side places the unit a quarter screen left of x, else right: x 120 on a 240
        // screen gives 60 or 180.
        unit.posX = x + (side ? -1 : 1) * screenWidth / 4;
        unit.posY = y;
    }

    private void alignToTarget(Unit unit, Unit target) {
        // Uses the target's side flag and y, so for a player target the caster stands at x 60.
        setPosition(unit, screenWidth / 2, target.posY, target.player);
    }

    private void updateDefend(Unit u) {
        int animFrames = 41;
        if (u.skillId == 11) {
            animFrames = 26;
        }
        u.tick++;
        ObjectList targets;
        if (u.player) {
            targets = enemyList;
        } else {
            targets = heroList;
        }
        if (u.tick == 1) {
            u.setMode((byte) 0);
            u.setGroup(0, (byte) 0);
            // Target type 1 moves the caster to the first living target; with none alive it stays
            // where it was.
            if (dream.GameData.skillTable.getTargetType(u.skillId) == 1) {
                for (int i = 0; i < targets.size(); i++) {
                    Unit target;
                    if ((target = (Unit) targets.get(i)).alive) {
                        alignToTarget(u, target);
                        break;
                    }
                }
            } else {
                setPosition(u, screenWidth / 2, baseY - barWidth - 10, !u.player);
            }
        }
        updateActor(u);
        if (u.tick == 6) {
            u.spawned = false;
            u.attacked = false;
            for (int i = 0; i < targets.size(); i++) {
                Unit entity2;
                (entity2 = (Unit) targets.get(i)).attacked = false;
                entity2.spawned = false;
            }
            loadSkillAnimation(false, u);
            u.setMode((byte) 1);
            u.setAction(4);
            // Unlike the other handlers, cooldown and cost are not applied while autoFight is on.
            if (!autoFight && u.player) {
                u.cooldown = dream.GameData.skillTable.getCooldown(u.skillId, u.level);
                u.cooldownLeft = u.cooldown;
                updateSpawn((Enemy) u);
            }
            resetListFlags(enemyList);
            resetListFlags(heroList);
            return;
        }
        // Tick 6 returned above, so this runs from tick 7.
        if (u.tick >= 6) {
            if (!u.spawned && hasPendingHit(u)) {
                u.spawned = true;
                u.hitFrame = u.getFrame();
            }
            // Fires one volley every third tick, one shot per living target. The caster's hitCount
            // counts volleys and caps them at maxHits.
            if (u.spawned && u.tick % 3 == 0 & !u.attacked && u.hitCount < u.maxHits) {
                for (int i = 0; i < targets.size(); i++) {
                    Unit target;
                    if ((target = (Unit) targets.get(i)).alive) {
                        int startY = u.posY - u.getHeight(0) / 2;
                        int startX;
                        if (u.player) {
                            startX = u.posX - u.getWidth(0) / 2;
                        } else {
                            startX = u.posX + u.getWidth(0) / 4;
                        }
                        // For startX 100 and a target at x 40 (run -60) rising 30 px, each step
                        // moves 8 px left and 4 px up: -30 * -8 * 100 / -60 / 100 = -4.
                        int velX = 8 * (u.player ? -1 : 1);
                        int destY = target.posY - (target.airborne ? slotHeight : 0) - target.getHeight(0) / 2;
                        int run = target.posX - startX;
                        // vertical step scaled so the shot travels towards the target's centre
                        playAnimation(bottomLayer, startX, startY, u.posX, target.posY + 1, true, false, 1, 0, velX,
                                run == 0 ? 0 : (destY - startY) * velX * 100 / run / 100, 0, targets.indexOf(target), u.skillId, -13,
                                0);
                    }
                }
                u.hitCount++;
            }
            for (int i = 0; i < bufferList.size(); i++) {
                Bullet bullet;
                if ((bullet = (Bullet) bufferList.get(i)).kind == u.skillId) {
                    bullet.tick++;
                    // Bullets launched with zero horizontal speed are never accelerated sideways.
                    if (bullet.velX != 0) {
                        bullet.velX += bullet.speed;
                    }
                    // Kinds 11, 17, 18 and 29 land when their animation finishes and switch to
                    // group 1.
                    if ((bullet.kind == 11 || bullet.kind == 17 || bullet.kind == 18 || bullet.kind == 29) && !bullet.landed && bullet.isFinished()) {
                        bullet.landed = true;
                        bullet.setMode((byte) 0);
                        if (bullet.kind != 11 && bullet.kind != 17 && bullet.kind != 18 && bullet.kind != 29) {
                            bullet.setGroup(0, (byte) 0);
                        } else {
                            bullet.setGroup(1, (byte) 0);
                        }
                    }
                }
            }
            for (int i = 0; i < targets.size(); i++) {
                Unit target;
                if ((target = (Unit) targets.get(i)).alive) {
                    for (int j = 0; j < bufferList.size(); j++) {
                        Bullet bullet;
                        // A shot can only hit the target it was aimed at.
                        if ((bullet = (Bullet) bufferList.get(j)).state != 11 && bullet.kind == u.skillId && target == targets.get(bullet.targetIndex) && collides(bullet, target)) {
                            // Non-landing kinds, and landing kinds still in flight, deal damage. A
                            // landed one instead plays an impact on the target, raised by half its
                            // height for kinds 17, 18 and 29 and by slotHeight if airborne, then
                            // retires.
                            if (bullet.kind != 11 && bullet.kind != 17 && bullet.kind != 18 && bullet.kind != 29 || !bullet.landed) {
                                if (target.hitCount < u.maxHits) {
                                    if (u.player) {
                                        applyAttack(u, target, true, true);
                                    } else {
                                        performAttack(u, target, true);
                                    }
                                    target.hitCount++;
                                }
                            } else {
                                playAnimation(bottomLayer, target.posX,
                                        target.posY + 1 - (target.airborne ? slotHeight : 0)
                                        - (bullet.kind != 17 && bullet.kind != 29 && bullet.kind != 18 ? 0 : target.getHeight(0) / 2), target.posX,
                                        target.posY + 1, true, false, 2, 2, 0, 0, 0, bullet.targetIndex, u.skillId, -13, 0);
                                bullet.state = 11;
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
        if (unit.player) {
            targetList = enemyList;
        }else{
            targetList = heroList;
        }
        unit.tick++;
        updateActor(unit);
        if (unit.tick == 6) {
            unit.spawned = false;
            loadSkillAnimation(false, unit);
            unit.setMode((byte) 1);
            unit.setAction(4);
            if (unit.player) {
                unit.cooldown = dream.GameData.skillTable.getCooldown(unit.skillId, unit.level);
                unit.cooldownLeft = unit.cooldown;
                updateSpawn((Enemy) unit);
            }
            resetListFlags(targetList);
            // Skills 6, 5, 10, 9 and 24 set battleEnded on their first active tick; endRound
            // clears it again.
            if (unit.skillId == 6 || unit.skillId == 5 || unit.skillId == 10 || unit.skillId == 9 || unit.skillId == 24) {
                battleEnded = true;
                return;
            }
        } else if (unit.tick > 6) {
            if (hasPendingHit(unit) && !unit.spawned) {
                for (int i = 0; i < targetList.size(); i++) {
                    Unit target;
                    if ((target = (Unit) targetList.get(i)).alive) {
                        // Skill 24 picks its effect variant from the target's stats code; codes
                        // other than 1001 to 1004 get no effect.
                        if (unit.skillId == 24) {
                            switch (target.stats.code) {
                                case 1001:
                                    drawSkillEffect(target, i, unit, 0);
                                    break;
                                case 1002:
                                case 1004:
                                    drawSkillEffect(target, i, unit, 1);
                                    break;
                                case 1003:
                                    drawSkillEffect(target, i, unit, 2);
                                    break;
                            }
                        } else {
                            drawSkillEffect(target, i, unit, 0);
                        }
                    }
                }
                // Set even when no target was alive, so the effects are spawned at most once per
                // round.
                unit.spawned = true;
            }
            for (int i = 0; i < bufferList.size(); i++) {
                Bullet bullet;
                if ((bullet = (Bullet) bufferList.get(i)).kind == unit.skillId) {
                    if (!animating && !unit.attacked && bullet.getFrameLength() > 0 && !animating) {
                        // Skills other than 6 and 21 call resetBattle as soon as the effect has
                        // frames; skills 7 and 21 call it on a hit instead.
                        if (!(unit.skillId == 6 || unit.skillId == 21)) {
                            resetBattle(0, 1, 8, false);
                        }
                    }
                }
                for (int j = 0; j < targetList.size(); j++) {
                    Unit target;
                    // hitFrame limits each bullet to one hit per animation frame.
                    if ((target = (Unit) targetList.get(j)).alive && bullet.kind == unit.skillId && bullet.targetIndex == j && bullet.hitFrame != bullet.getFrame() && collides(bullet, target)) {
                        bullet.hitFrame = bullet.getFrame();
                        if (!animating && (unit.skillId == 7 || unit.skillId == 21)) {
                            resetBattle(0, 1, 8, false);
                        }
                        if (target.hitCount < unit.maxHits) {
                            if (unit.player) {
                                applyAttack(unit, target, true, true);
                            } else {
                                // Enemy casts here pass false to performAttack, where the other
                                // handlers pass true.
                                performAttack(unit, target, false);
                            }
                            target.hitCount++;
                        }
                    }
                }
            }
            // Ends the round at tick 30 whether or not anything was hit.
            if (unit.tick >= 30) {
                endRound(unit);
            }
        }
    }
}
