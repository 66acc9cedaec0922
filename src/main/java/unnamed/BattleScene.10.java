package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BattleScene implements dream.Drawable {
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    public boolean autoFight = false;
    public boolean paused = false;

    private SkillTable skillTable;
    public static boolean showHud, battleOver, autoBattle;
    private boolean started;
    public int turnCount;
    private int scrollOffset = 0;
    private ObjectList heroList, enemyList;
    private ObjectList effects;

    public ObjectList actionList;

    private ObjectList actionQueue;

    public static Image spriteSheet;

    public boolean needRedraw;

    private int panelHeight = 218;

    private int offsetX = 0, offsetY = 0;
    private int bonusCounter = 0;
    private int barWidth = 42;
    private int anchorX = 118, baseY = 260;
    public Image backgroundImage;
    private Image backImage, iconImage;

    private ObjectList bufferList;

    private Painter attackAnim, bottomLayer, bulletSprite;
    private Graphics graphics;
    private dream.Game game;

    private int flashTimer, fadeTimer;
    private boolean battleEnded;
    private static int scrollX;
    private boolean blocked = false;
    private static int flashColor;
    private int cursor;

    private int cursorIndex;

    private boolean autoMode = true;

    private short[] enemyPath = new short[] { 76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164,
            76, 167 };
    private short[] heroPath = new short[] { 16, 178, 36, 158, 75, 159, 92, 182, 84, 212, 82, 237, 54, 251, 17,
            238, 31, 216 };

    private boolean animating;
    private int slowTimer;
    private boolean commandPending;
    public static int comboCount, bonusCount2 = 0;
    private int blinkTimer, swapTimer, idleTimer;
    private boolean playerSide;

    // Draws a number digit by digit with one of three digit fonts; the clip is restored afterwards.
    private void drawNumber(Graphics graphics, int value, int x, int y, int style, int palette) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        byte[] digits = Draw.toDigits(value);
        // style picks the digit font: 0 uses the shared glyph table on backgroundImage, 1 uses
        // iconImage with a colour row chosen by palette, and 2 uses a strip on backgroundImage.
        // Any other style draws nothing.
        switch (style) {
            case 0:
                {
                    int offset = 0;
                    for (int idx = 0; idx < digits.length; idx++) {
                        byte digit = digits[idx];
                        int drawY = y + 0;
                        int drawX = x + offset;
                        byte glyph = digit;
                        Graphics target = graphics;
                        BattleScene scene = this;
                        // Each glyph entry holds source x, source y, width and height, in that
                        // order, and is indexed from glyphBase by the digit value.
                        short[] region = dream.Game.glyphs[dream.Game.glyphBase + glyph];
                        Draw.drawRegion(target, scene.backgroundImage, drawX, drawY, region[0], region[1],
                                region[2], region[3]);
                        // Digit 1 is narrower, so the pen moves 5 px after a 1, 7 px after a 2 and
                        // 8 px after any other digit.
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
                    // Centering counts 7 px per digit whatever the digits are, so three digits
                    // shift left by 7*3/2 = 10 px.
                    int halfWidth = 7 * digits.length / 2;
                    int offset = 0;
                    for (int idx = 0; idx < digits.length; idx++) {
                        byte digit = digits[idx];
                        int row = palette;
                        int drawY = y + 0 - 6;
                        int drawX = x + offset - halfWidth;
                        byte glyph = digit;
                        Graphics target = graphics;
                        BattleScene scene = this;
                        // The strip holds 0 at x 0 (8 px wide), then 1 at x 8 (5 px wide), then
                        // 2..9 every 8 px from x 13. `glyph - 2 << 3` parses as (glyph - 2) * 8,
                        // so digit 5 starts at 13 + 24 = 37.
                        int srcX = 0 + (glyph << 3);
                        int glyphWidth = 8;
                        if (glyph == 1) {
                            glyphWidth = 5;
                        }
                        if (glyph > 1) {
                            srcX = 13 + (glyph - 2 << 3);
                        }
                        if (scene.iconImage != null) {
                            // Palette 0, 1 and 2 read rows at y 11, 22 and 0, each 11 px tall. Any
                            // other palette skips the glyph but still advances the pen.
                            switch (row) {
                                case 0:
                                    Draw.drawRegion(target, scene.iconImage, drawX, drawY, srcX, 11, glyphWidth, 11);
                                    break;
                                case 1:
                                    Draw.drawRegion(target, scene.iconImage, drawX, drawY, srcX, 22, glyphWidth, 11);
                                    break;
                                case 2:
                                    Draw.drawRegion(target, scene.iconImage, drawX, drawY, srcX, 0, glyphWidth, 11);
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
                        byte digit = digits[idx];
                        int drawY = y + 0;
                        int drawX = x + offset;
                        byte glyph = digit;
                        Graphics target = graphics;
                        BattleScene scene = this;
                        // In this strip 1 sits at x 0 and is 5 px wide, 0 sits at x 70, and 2..9
                        // start at x 6 every 8 px, so 9 starts at 6 + 56 = 62.
                        int srcX = 6 + (glyph - 2 << 3);
                        int glyphWidth = 7;
                        if (glyph == 1) {
                            glyphWidth = 5;
                            srcX = 0;
                        }
                        if (glyph == 0) {
                            srcX = 70;
                        }
                        if (scene.backgroundImage != null) {
                            Draw.drawRegion(target, scene.backgroundImage, drawX, drawY, srcX, 48, glyphWidth, 8);
                        }
                        // The pen advances 6 px while glyphs are 7 px wide, so neighbouring digits
                        // overlap by one column.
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
     * Runs only while the fighter is in state 6. It shakes the fighter about its home position,
     * then settles it and applies the pending value.
     */
    private void updateFall(Fighter fighter, int j) {
        if (fighter.state != 6) {
            return;
        }
        fighter.dyingFrame++;
        // The first frame only snaps back to home and arms the shake, so the movement starts on
        // frame 2.
        if (fighter.dyingFrame == 1) {
            fighter.shake = -8;
            fighter.posX = fighter.homeX;
            return;
        }
        if (fighter.dyingFrame > 1) {
            if (fighter.shake != 0) {
                fighter.posX += fighter.shake;
                int frame = fighter.dyingFrame;
                if (0 == 0) {
                    // The shake runs -8, 7, -6, 5, -4, 3, -2, 1 and then 0. That is a net offset
                    // of -4 px, which the settle step clears by snapping back to homeX.
                    fighter.shake = damp(fighter.shake, 1);
                    return;
                }
            } else {
                // Settling happens once the shake has decayed to zero. Pending is merged into
                // accumulated and the displayed copy is synced before pending is cleared.
                fighter.posX = fighter.homeX;
                fighter.dyingFrame = 0;
                fighter.setAnimation(0);
                fighter.accumulated += fighter.pending;
                fighter.displayedAccumulated = fighter.accumulated;
                fighter.pending = 0;
                // Only a key unit clears queued actions and shows the fallen banner.
                if (fighter.keyUnit) {
                    actionQueue.clear();
                    drawHeader(true, fighter);
                    showLabel(true, "倒下了", 0, 0);
                    Fighter fighter2 = fighter;
                    BattleScene self = this;
                    // Shares the fallen unit's experience reward among the units of the hero list.
                    if (!fighter2.triggered) {
                        // The triggered flag limits the experience share to one time per fighter,
                        // however often this branch runs.
                        fighter2.triggered = true;
                        // share carries across loop iterations. It is recomputed per hero only
                        // when totalLevel is non-zero.
                        int share = 0;
                        int totalLevel = 0;
                        for (int i2 = 0; i2 < self.heroList.size(); i2++) {
                            totalLevel += ((Enemy) self.heroList.get(i2)).stats.level;
                        }
                        for (int i4 = 0; i4 < self.heroList.size(); i4++) {
                            Enemy ins2 = (Enemy) self.heroList.get(i4);
                            if (totalLevel != 0) {
                                // The reward is split evenly by head count, not by level, so a
                                // reward of 30 among 3 heroes gives 10 each. totalLevel serves
                                // only as a non-zero guard.
                                share = fighter2.stats.getExpReward() / self.heroList.size();
                            }
                            // The gap is the hero's level minus the fallen unit's. More than 10
                            // above gives nothing, and more than 5 above halves the share.
                            if (ins2.stats.level - fighter2.stats.level > 10) {
                                share = 0;
                            } else if (ins2.stats.level - fighter2.stats.level > 5) {
                                share /= 2;
                            }
                            // Every hero gets at least 1, including those cut to 0 by the level
                            // gap.
                            if (share <= 0) {
                                share = 1;
                            }
                            ins2.expGained += share;
                        }
                        fighter2.active = false;
                    }
                }
            }
        }
    }

    /**
     * The hp clamp runs on every call, but the shake and settle sequence only runs in state 6.
     */
    private void updateDying(Enemy enemy, int j) {
        // hp never stays negative, and the animation is reset to 8 on every call while hp is zero.
        if (enemy.unitData.hp <= 0) {
            enemy.unitData.hp = 0;
            enemy.setAnimation(8);
        }
        if (enemy.state != 6) {
            return;
        }
        enemy.dyingFrame++;
        if (enemy.dyingFrame == 1) {
            // The shake starts at 6 and runs 6, -5, 4, -3, 2, -1, 0, a net drift of +3 px that
            // resetPosition undoes.
            enemy.shake = 6;
            if (enemy.spawnsOnDeath) {
                Unit self = enemy;
                BattleScene self2 = this;
                Bullet ins;
                (ins = new Bullet(self2.bulletSprite, self.posX, self.posY, (byte) 0)).setMode((byte) 2);
                // The death bullet goes into bufferList, where skill hit tests look for bullets,
                // and into effects. The early return skips nothing else on frame 1.
                self2.bufferList.add(ins);
                self2.effects.add(ins);
                return;
            }
        } else if (enemy.dyingFrame > 1) {
            if (enemy.shake != 0) {
                enemy.posX += enemy.shake;
                int frame = enemy.dyingFrame;
                if (0 == 0) {
                    enemy.shake = damp(enemy.shake, 1);
                    return;
                }
            } else {
                // Here the position is restored through resetPosition, whereas a fighter snaps
                // back to homeX.
                resetPosition(enemy);
                enemy.dyingFrame = 0;
                enemy.setAnimation(0);
                enemy.accumulated += enemy.pending;
                enemy.displayedAccumulated = enemy.accumulated;
                enemy.pending = 0;
                if (enemy.keyUnit) {
                    actionQueue.clear();
                    showLabel(true, enemy.unitData.id + "死亡", 0, 0);
                }
            }
        }
    }

    // Shrinks the magnitude by one and flips the sign, giving a decaying shake.
    private static int damp(int value, int step) {
        // Magnitude drops by one and the sign flips each call, so 6 becomes -5, then 4. Zero stays
        // zero, and step does not change the result.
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
     * True when an attack-type box of self overlaps a body-type box of enemy. Box field 1 tells
     * the types apart, and fields 2..5 hold x offset, y offset, width and height relative to the
     * unit's position.
     */
    private static boolean collides(Unit self, Unit enemy) {
        if (enemy == null) {
            return false;
        }
        // Non-player targets in state 8 or 11 can no longer be hit. Player units in those states
        // still can.
        if ((enemy.state == 8 || enemy.state == 11) && !enemy.isPlayer) {
            return false;
        }
        // Units half a screen or more apart (120 px across, 160 px down) are rejected before any
        // box test.
        if (Math.abs(self.posX - enemy.posX) >= screenWidth >> 1) {
            return false;
        }
        if (Math.abs(self.posY - enemy.posY) >= screenHeight >> 1) {
            return false;
        }
        if (self == null) {
            return false;
        }
        if (enemy.getBoxCount() <= 0) {
            return false;
        }
        if (self.getBoxCount() <= 0) {
            return false;
        }
        for (int i = 0; i < self.getBoxCount(); i++) {
            // On the self side, only boxes whose field 1 equals 1 take part.
            if (self.getBoxValue(i, (byte) 1) != 1) {
                continue;
            }
            if (enemy.getBoxCount() <= 0) {
                continue;
            }
            for (int j = 0; j < enemy.getBoxCount(); j++) {
                // On the enemy side, only boxes whose field 1 equals 0 take part.
                if (enemy.getBoxValue(j, (byte) 1) != 0) {
                    continue;
                }
                // The first qualifying pair of boxes decides the result, and later pairs are not
                // examined.
                return Draw.intersects(self.posX + self.getBoxValue(i, (byte) 2),
                        self.posY + self.getBoxValue(i, (byte) 3), self.getBoxValue(i, (byte) 4),
                        self.getBoxValue(i, (byte) 5), enemy.posX + enemy.getBoxValue(j, (byte) 2),
                        enemy.posY + enemy.getBoxValue(j, (byte) 3), enemy.getBoxValue(j, (byte) 4),
                        enemy.getBoxValue(j, (byte) 5));
            }
        }
        return false;
    }

    /**
     * Dispatch on actionType. Skill logic keys off skillFrame, which each skill handler advances
     * by one per call.
     */
    private void updateState(Enemy enemy) {
        switch (enemy.actionType) {
            case 1:
                updateAttackCommand(enemy);
                return;
            case 2:
                updateMove2(enemy);
                return;
            case 3:
                if (enemy.skillId == 5) {
                    Unit fighter3 = enemy;
                    BattleScene self3 = this;
                    fighter3.skillFrame++;
                    if (fighter3.skillFrame == 1) {
                        if (fighter3.skillId == 5) {
                            // Skill 5 is placed at a third of the width with y = baseY - barWidth
                            // - 10, which is 80, 208 with the current fields.
                            setPosition(fighter3, screenWidth / 3,
                                    self3.baseY - self3.barWidth - 10, !fighter3.isPlayer);
                            self3.battleEnded = true;
                        } else {
                            setPosition(fighter3, screenWidth / 2,
                                    self3.baseY - self3.barWidth - 10, !fighter3.isPlayer);
                        }
                        self3.updateActor(fighter3);
                    }
                    // Frame 6 is the skill's setup frame. The cost is charged only for player
                    // units, and pathIndex restarts at 0 for the path stepping below.
                    if (fighter3.skillFrame == 6) {
                        self3.battleEnded = true;
                        self3.loadSkillAnimation(false, fighter3);
                        self3.resetListFlags(self3.heroList);
                        self3.resetListFlags(self3.enemyList);
                        if (fighter3.isPlayer) {
                            fighter3.skillValue = dream.Game.skillData.getLevel(fighter3.skillId, fighter3.skillLevel);
                            fighter3.skillValueLeft = fighter3.skillValue;
                            refreshStatus((Enemy) self3.heroList.get(self3.heroList.indexOf(fighter3)));
                        }
                        if (fighter3.isPlayer) {
                            if (fighter3.skillId == 5) {
                                fighter3.setMode((byte) 1);
                                fighter3.setAnimation(20);
                            } else {
                                fighter3.setMode((byte) 1);
                                fighter3.setAnimation(4);
                            }
                        }
                        fighter3.pathIndex = 0;
                        break;
                    }
                    if (fighter3.skillFrame > 6) {
                        if (!fighter3.effectDone) {
                            if (fighter3.isPlayer) {
                                for (int i3 = 0; i3 < self3.enemyList.size(); i3++) {
                                    Unit enemy3;
                                    // Each target takes at most maxHits hits, and hitCount counts
                                    // them across frames.
                                    if ((enemy3 = (Unit) self3.enemyList.get(i3)).alive && fighter3.skillId == 5
                                            && collides(fighter3, enemy3) && enemy3.hitCount < fighter3.maxHits) {
                                        if (fighter3.isPlayer) {
                                            fighter3.attacked = true;
                                            self3.applyAttack(fighter3, enemy3, false, true);
                                        } else {
                                            fighter3.attacked = true;
                                            self3.applyEnemyAttack(fighter3, enemy3, false);
                                        }
                                        enemy3.hitCount++;
                                    }
                                }
                                // When the cast animation finishes, one effect is spawned at every
                                // x,y pair of the chosen path. That is 9 points for heroPath and 8
                                // for enemyPath.
                                if (fighter3.isFinished()) {
                                    fighter3.effectDone = true;
                                    short[] path;
                                    if (fighter3.skillId == 5) {
                                        path = self3.heroPath;
                                    } else {
                                        path = self3.enemyPath;
                                    }
                                    // Paths store flat x,y pairs, so length / 2 is the point
                                    // count.
                                    for (int i3 = 0; i3 < path.length / 2; i3++) {
                                        self3.playAnimation(self3.bottomLayer, 0, 0, path[i3 * 2],
                                                path[i3 * 2 + 1], false, false, 2, 0, 0, 0, 0, -1,
                                                fighter3.skillId, -13, 0);
                                    }
                                }
                                for (int i3 = 0; i3 < self3.enemyList.size(); i3++) {
                                    Fighter enemy3 = (Fighter) self3.enemyList.get(i3);
                                    // lastHitId lets each hit frame trigger the hit reaction and
                                    // projectile only once per target.
                                    if (collides(fighter3, enemy3) && fighter3.getHitId() != enemy3.lastHitId) {
                                        enemy3.lastHitId = fighter3.getHitId();
                                        enemy3.setAnimation(6);
                                        self3.spawnProjectile(enemy3, false);
                                    }
                                }
                                break;
                            }
                            // This frame check is reached only for non-player casters. It ends
                            // their effect phase at frame 10 with a red flash, 0xFF0000.
                            if (fighter3.skillFrame == 10) {
                                fighter3.effectDone = true;
                                flashColor = 16711680;
                                break;
                            }
                        } else {
                            short[] path;
                            if (fighter3.skillId == 5) {
                                path = self3.heroPath;
                            } else {
                                path = self3.enemyPath;
                            }
                            // Non-5 skills lay one path point every second frame. Effects on the
                            // enemy side are shifted right by screenWidth / 2 + 20 = 140 px.
                            if (fighter3.skillId != 5 && fighter3.skillFrame % 2 == 0) {
                                if (fighter3.pathIndex < self3.enemyPath.length - 1) {
                                    self3.playAnimation(self3.bottomLayer, 0, 0,
                                            path[fighter3.pathIndex] + (fighter3.isPlayer ? 0 : screenWidth / 2 + 20),
                                            path[fighter3.pathIndex + 1], false, false, 2, 0, 0, 0, 0, -1,
                                            fighter3.skillId, -13, 0);
                                }
                                // pathIndex steps over an x,y pair. The bound check stops spawning
                                // but lets the index keep growing.
                                fighter3.pathIndex += 2;
                            }
                            ObjectList list;
                            if (fighter3.isPlayer) {
                                list = self3.enemyList;
                            } else {
                                list = self3.heroList;
                            }
                            for (int i3 = 0; i3 < list.size(); i3++) {
                                Unit enemy3;
                                if ((enemy3 = (Unit) list.get(i3)).alive) {
                                    // The caster's hitsDone mirrors the flag of the last alive
                                    // target visited.
                                    if (enemy3.hitsDone) {
                                        fighter3.hitsDone = true;
                                    } else {
                                        fighter3.hitsDone = false;
                                    }
                                    for (int i4 = 0; i4 < self3.bufferList.size(); i4++) {
                                        Bullet projectile;
                                        // Only bullets tagged with this skill id and owner -13
                                        // count. That tag is the one passed to playAnimation for
                                        // these path effects.
                                        if ((projectile = (Bullet) self3.bufferList.get(i4)).ownerType == fighter3.skillId
                                                && projectile.ownerId == -13 && enemy3.hitCount < fighter3.maxHits
                                                && collides(projectile, enemy3)
                                                && projectile.getHitId() != enemy3.lastHitId) {
                                            enemy3.lastHitId = projectile.getHitId();
                                            if (fighter3.isPlayer) {
                                                self3.applyAttack(fighter3, enemy3, true, true);
                                            } else {
                                                self3.applyEnemyAttack(fighter3, enemy3, true);
                                            }
                                            enemy3.hitCount++;
                                        }
                                    }
                                    if (enemy3.hitCount >= fighter3.maxHits) {
                                        enemy3.hitsDone = true;
                                    }
                                }
                            }
                            // The round ends once targets are exhausted, or after frame 35 at the
                            // latest.
                            if (fighter3.hitsDone || fighter3.skillFrame > 35) {
                                self3.endRound(fighter3);
                            }
                        }
                    }
                    return;
                }
                updateSpecial(enemy);
                return;
            case 4: {
                Enemy enemy0 = enemy;
                BattleScene self = this;
                switch (enemy0.skillId) {
                    case 4:
                    case 26:
                        self.updateMove(enemy0);
                        return;
                    case 6:
                        self.updateSpecial(enemy0);
                        return;
                    case 9: {
                        Unit self2 = enemy0;
                        BattleScene self3 = self;
                        ObjectList targetList = self.getTeamList(self2);
                        self2.skillFrame++;
                        // Frame 1 sets up skill 9: hit limit from getCooldown, per-target hit
                        // counters cleared, and the cost charged for player casters.
                        if (self2.skillFrame == 1) {
                            self3.battleEnded = true;
                            self3.showTextById(self2.skillId);
                            self3.loadSkillAnimation(false, self2);
                            self2.maxHits = dream.Game.skillData.getCooldown(self2.skillId);
                            self2.lastHitId = -1;
                            for (int i3 = 0; i3 < targetList.size(); i3++) {
                                Unit ins2 = (Unit) targetList.get(i3);
                                ins2.hitCount = 0;
                                ins2.lastHitId = 0;
                            }
                            self3.resetListFlags(targetList);
                            if (self2.isPlayer) {
                                self2.skillValue = dream.Game.skillData.getLevel(self2.skillId, self2.skillLevel);
                                self2.skillValueLeft = self2.skillValue;
                                refreshStatus((Enemy) self2);
                            }
                            int targetY = self2.homeY + 1;
                            int startX = screenWidth / 2 + 20;
                            // The strike starts at x 140 and y baseY - panelHeight / 4, which is
                            // 260 - 54 = 206, and travels to just below the caster's home point.
                            int startY = self3.baseY - self3.panelHeight / 4;
                            self3.playAnimation(self3.bottomLayer, startX, startY, self2.homeX, targetY,
                                    true, false, 2, 0, 0, 0, 0, -1, self2.skillId, 2, 0);
                            self3.resetBattle(1, 1, 8, false);
                            return;
                        }
                        for (int i3 = 0; i3 < self3.bufferList.size(); i3++) {
                            Bullet skillEffect = (Bullet) self3.bufferList.get(i3);
                            if (skillEffect.ownerType != self2.skillId) {
                                continue;
                            }
                            if (!skillEffect.triggered) {
                                // A bullet reaching hit id 6 resets the pending command and the
                                // combo counters.
                                if (skillEffect.getHitId() == 6) {
                                    self3.commandPending = false;
                                    self3.animating = false;
                                    bonusCount2 = 0;
                                    comboCount = 0;
                                }
                                if (hasPendingHit(skillEffect)) {
                                    self3.resetBattle(0, 1, 8, false);
                                    for (int i4 = 0; i4 < targetList.size(); i4++) {
                                        Unit ins3 = (Unit) targetList.get(i4);
                                        // One follow-up effect is spawned per target, at a random
                                        // spot within the target's span and up to 20 px above it.
                                        int x2 = ins3.posX - ins3.getSpan(0) / 2
                                                + Draw.randomInt(0, ins3.getSpan(0));
                                        int y2 = ins3.posY - 20 + Draw.randomInt(0, 20);
                                        self3.playAnimation(self3.bottomLayer, x2, y2,
                                                ins3.posX, ins3.posY + 1, true, true, 2, 1, 0, 0,
                                                0, targetList.indexOf(ins3), self2.skillId, 2, 0);
                                    }
                                }
                                if (skillEffect.isFinished()) {
                                    self2.effectDone = true;
                                    skillEffect.state = 11;
                                }
                            } else {
                                for (int i5 = 0; i5 < targetList.size(); i5++) {
                                    Unit enemy3 = (Unit) targetList.get(i5);
                                    if (enemy3.alive && collides(skillEffect, enemy3)
                                            && enemy3.hitCount < self2.maxHits) {
                                        if (self2.isPlayer) {
                                            self2.attacked = true;
                                            self3.applyAttack(self2, enemy3, false, true);
                                        } else {
                                            self2.attacked = true;
                                            self3.applyEnemyAttack(self2, enemy3, false);
                                        }
                                        enemy3.hitCount++;
                                    }
                                }
                            }
                        }
                        // Skill 9 has no hit-based exit. It always ends after frame 45.
                        if (self2.skillFrame > 45) {
                            self3.endRound(self2);
                        }
                        break;
                    }
                    case 18: {
                        Unit self4 = enemy0;
                        BattleScene self5 = self;
                        // The round cannot end before 8 frames per allowed hit, for example 24
                        // frames when maxHits is 3.
                        int ticks = 8 * self4.maxHits;
                        self4.skillFrame++;
                        self5.updateActor(self4);
                        ObjectList targetList;
                        if (self4.isPlayer) {
                            targetList = self5.enemyList;
                        } else {
                            targetList = self5.heroList;
                        }
                        if (self4.skillFrame == 6) {
                            self5.battleEnded = true;
                            self5.loadSkillAnimation(false, self4);
                            self5.resetListFlags(targetList);
                            self4.lastHitId = -1;
                            self5.loadSkillAnimation(false, self4);
                            self5.resetListFlags(targetList);
                            if (self4.isPlayer) {
                                self4.skillValue = dream.Game.skillData.getLevel(self4.skillId, self4.skillLevel);
                                self4.skillValueLeft = self4.skillValue;
                                refreshStatus((Enemy) self5.heroList.get(self5.heroList.indexOf(self4)));
                            }
                            self4.setMode((byte) 1);
                            self4.setAnimation(4);

                            // Caster is placed at x 120 and y = anchorX + 2 * (baseY - anchorX) /
                            // 3, which is 118 + 284 / 3 = 212.
                            setPosition(
                                    self4,
                                    screenWidth / 2,
                                    self5.anchorX + ((self5.baseY - self5.anchorX << 1) / 3),
                                    !self4.isPlayer);
                        } else if (self4.skillFrame > 6) {
                            if (hasPendingHit(self4)) {
                                self4.effectDone = true;
                            }
                            if (self4.effectDone && !self4.hitsDone) {
                                int startX = self4.posX;
                                // The spawn height is barWidth - 30 = 12 px plus a random value
                                // between barWidth + 30 and baseY - 30, that is between 72 and
                                // 230.
                                int y = self5.barWidth - 30
                                        + Draw.randomInt(self5.barWidth + 30, self5.baseY - 30);
                                self5.playAnimation(self5.bottomLayer, startX, y, startX, y + 40, true, false, 0,
                                        0, -30, 0, 6, -1, self4.skillId, 2, 0);
                            }
                        }
                        for (int i3 = 0; i3 < self5.bufferList.size(); i3++) {
                            Bullet skillEffect = (Bullet) self5.bufferList.get(i3);
                            if (skillEffect.ownerType != self4.skillId) {
                                continue;
                            }
                            // Bullets more than 20 px beyond either screen edge are retired with
                            // state 11.
                            if (skillEffect.posX > screenWidth + 20
                                    || skillEffect.posX < -20) {
                                skillEffect.state = 11;
                            }
                            for (int j2 = 0; j2 < targetList.size(); j2++) {
                                Unit ins6 = (Unit) targetList.get(j2);
                                if (!ins6.alive) {
                                    continue;
                                }
                                if (!ins6.hitsDone) {
                                    break;
                                }
                                if (j2 == targetList.size() - 1) {
                                    self4.hitsDone = true;
                                }
                            }
                            for (int j2 = 0; j2 < targetList.size(); j2++) {
                                Unit enemy6 = (Unit) targetList.get(j2);
                                if (!enemy6.alive) {
                                    continue;
                                }
                                if (collides(skillEffect, enemy6)) {
                                    if (enemy6.hitCount < self4.maxHits) {
                                        if (self4.isPlayer) {
                                            self5.applyAttack(self4, enemy6, true, true);
                                        } else {
                                            self5.applyEnemyAttack(self4, enemy6, true);
                                        }
                                        // Each bullet is consumed on its first hit. Targets
                                        // already at the limit are only marked hitsDone.
                                        skillEffect.state = 11;
                                        enemy6.hitCount++;
                                    } else {
                                        enemy6.hitsDone = true;
                                    }
                                }
                            }
                        }
                        // Ending requires both exhausted targets and the minimum duration. Every
                        // remaining bullet is retired first.
                        if (self4.hitsDone && self4.skillFrame > ticks) {
                            self5.resetTimer(false);
                            for (int i3 = 0; i3 < self5.bufferList.size(); i3++) {
                                Bullet skillEffect = (Bullet) self5.bufferList.get(i3);
                                skillEffect.state = 11;
                            }
                            self5.endRound(self4);
                        }
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            case 5:
                // Skill 16 steps against the enemy list only when reversed. Every other case uses
                // the hero list.
                if (enemy.reversed && enemy.skillId == 16) {
                    stepActor(this.enemyList, enemy);
                    return;
                }
                stepActor(heroList, enemy);
                return;
            case 6:
                updateDefend(enemy);
                break;
            case 7:
                updateAttack(enemy);
                return;
            default:
                break;
        }
    }

}
