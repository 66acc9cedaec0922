package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Paints the battle screen: the background, the actors, the hero panels, the cursors,
// the message box and the screen effects.
public final class BattleScene implements Drawable {

    private static int screenWidth = 240;
    private static int screenHeight = 320;
    public boolean autoFight = false;
    public boolean paused = false;
    /**
     * Game.font must exist before this object is built.
     */
    private int line = Game.font.getHeight() + 4;
    private Sprite sprite;
    public static boolean showHud;
    public static boolean heroBlock;
    public static boolean battleOver;
    private boolean started;
    public int turnCount;

    /* ---- Game objects ---- */
    private ObjectList heroList;
    private ObjectList enemyList;
    private ObjectList mList;
    public ObjectList actionList;
    private ObjectList actionQueue;

    /* ---- Graphics and layout ---- */
    private Image bg;
    public static Image sharedImage;
    private int panelTop = 218;
    private int panelScroll = 0;
    private int offsetY = 0;
    private int bonusCounter = 0;
    private int barWidth = 42;
    private int comboCount2 = 0;
    private int baseY = 260;
    private Image cur;
    public Image spriteSheet;
    private SkillTable skillTable;
    private boolean alreadyMarked;
    public long frameCounter;
    private Graphics g;
    private ObjectList itemList;
    private Game game;

    /* ---- States and flags ---- */
    private int flashTimer;
    private int fadeTimer;
    private boolean battleEnded;
    public static int[] stats;
    private static int cameraX;
    private boolean blocked = false;
    private boolean evading = false;
    public static int alphaLevel = 191;
    public static int colorWhite = 0xffffff;
    private static int flashColor;
    private int cursor;
    private boolean ready = true;
    private int menuIndex;
    private int menuType = 5;

    /* ---- Screen shake ---- */
    private int bonusCount;
    private boolean shaking;
    private int commandBuffer;
    private int getResource;
    private boolean commandD;
    public static int comboCount;
    public static int bonusCount2;
    private int drawh;
    private int expShown;
    private int bonus;
    private byte[] offsetTable;
    private boolean playerSide;
    private Image cur2;

    /**
     * The order matters: shake, background, sorted actors with cursors, panels, menus, message
     * box, flash, fade, then state change and per-unit updates.
     */
    public final void paint(Graphics graphics) {
        g = graphics;
        // While paused with nothing new to show, only the pause screen is rendered, and the scene
        // and its effects do not advance.
        if (game.paused && !game.sceneDirty) {
            Game.pauseScreen.render();
            if (game.stateChanged) {
                game.changeState(4);
            }
            return;
        }
        // This runs before the sort and the draw loop, so both see the list as this call leaves
        // it.
        removeDeadEntries(mList);
        // Screen shake: moves the background by the offsets in offsetTable
        if (!shaking) {
            if (comboCount != 0) {
                // Any value of magnitude 2 or more snaps to ±2 in one frame (7 becomes 2, -9
                // becomes -2). Values between -1 and 1 are left as they are.
                comboCount -= (2 <= Math.abs(comboCount) && Math.abs(comboCount) > 0 ? comboCount > 0 ? comboCount - 2 : comboCount + 2 : 0);
            }
        } else {
            if (!commandD) {
                drawh++;
            }
            // With commandD the shake runs until something else clears shaking. Otherwise it runs
            // for getResource cycles of bonusCount frames each.
            if (commandD || expShown < getResource) {
                int step = (commandD ? (int) frameCounter : bonusCount - drawh);
                // Without commandD, step counts down from bonusCount as drawh rises. A step past
                // the table end alternates between the last two entries by parity, and a negative
                // step clamps to 0. With a 5-entry table and bonusCount 8, drawh 1 gives step 7
                // and entry 4, and drawh 8 gives entry 0.
                int offset = (commandD ? offsetTable[step % 2 == 0 ? offsetTable.length - 2 : offsetTable.length - 1] : step > offsetTable.length - 1 ? offsetTable[step % 2 == 0 ? offsetTable.length - 2 : offsetTable.length - 1] : offsetTable[(step < 0 ? 0 : step)]);
                switch (commandBuffer) {
                    case 0:
                        // Offsets accumulate into the shake position rather than replacing it.
                        // comboCount is the background y and bonusCount2 is the background x, both
                        // used at the drawImage call below.
                        comboCount += offset;
                        break;
                    case 1:
                        bonusCount2 += offset;
                        break;
                    case 2:
                        comboCount += offset;
                        // Mode 2 also jitters x by ±bonus, with the sign alternating with the
                        // parity of drawh.
                        if (drawh % 2 == 0) {
                            bonusCount2 -= bonus;
                        } else {
                            bonusCount2 += bonus;
                        }
                        break;
                    default:
                        break;
                }
                if (drawh >= bonusCount) {
                    drawh = 0;
                    expShown++;
                }
            } else {
                // The counters are reset so the next shake starts again from cycle 0.
                shaking = false;
                expShown = 0;
                drawh = 0;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (started) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            Drawer.drawImage(graphics, bg, bonusCount2, 0 + comboCount);
        }
        // This blanks the background drawn just above it. Actors are still drawn afterwards.
        if (battleEnded) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Insertion sort of the actors into drawing order
        ObjectList list = mList;
        // An in-place, stable insertion sort. The inner loop stops at the first pair already in
        // order, so a list kept sorted from the previous frame costs one comparison per actor.
        for (int i = 1; i < list.size(); ++i) {
            for (int k = i; k > 0; --k) {
                Actor current = (Actor) list.get(k);
                Actor previous = (Actor) list.get(k - 1);
                // Each actor sorts by height when sortByHeight is set and by y otherwise. In a
                // mixed pair, the height of one is compared with the y of the other. A lower key
                // is drawn earlier and so ends up behind.
                if ((current.sortByHeight && previous.sortByHeight) ? current.height < previous.height : current.sortByHeight ? current.height < previous.y : (previous.sortByHeight ? current.y < previous.height : current.y < previous.y)) {
                    Actor swap = (Actor) list.get(k);
                    list.set(k, list.get(k - 1));
                    list.set(k - 1, swap);
                } else {
                    break;
                }
            }
        }
        for (int i = 0; i < mList.size(); ++i) {
            Bullet bullet;
            Actor actor = (Actor) mList.get(i);
            // Moving bullets advance before they are drawn, except effect 41.
            if (actor.isBullet && (bullet = (Bullet) actor).moving && bullet.effectId != 41) {
                bullet.x += bullet.dx;
                bullet.y += bullet.dy;
            }
            switch (actor.type) {
                case -18: {
                    Bullet label = (Bullet) mList.get(i);
                    graphics.setColor(0xffffff);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Anchor 20 is TOP|LEFT. The label rises with its elevation.
                    graphics.drawString("闪避", label.x, label.y - label.elevation, 20);
                    continue;
                }
                case -12: {
                    if ((bullet = (Bullet) mList.get(i)) != null) {
                        switch (bullet.variant) {
                            case 3: {
                                // This variant only advances while enemies remain; otherwise it
                                // stays frozen in place.
                                if (enemyList.size() > 0) {
                                    bullet.ticks += 2;
                                    if (!bullet.invisible) {
                                        bullet.drawFrame(graphics, bullet.x, bullet.y, 0, bullet.frame(), 0, bullet.frameSet, 0, bullet.transform);
                                    }
                                    if (bullet.dx == 0 && !bullet.invisible) {
                                        // dx is picked once, while it is still 0. Below 10 gives
                                        // -5, above 90 gives 5, 10–19 and 30–39 give -3, 20–29
                                        // gives -6, 40–49 gives 3, 60–69 gives 4, and 50–59 and
                                        // 70–90 give 6.
                                        final int roll = Drawer.random(0, 100);
                                        if (roll < 10) {
                                            bullet.dx = -5;
                                        } else if (roll > 90) {
                                            bullet.dx = 5;
                                        } else if (roll < 20) {
                                            bullet.dx = -3;
                                        } else if (roll < 30) {
                                            bullet.dx = -6;
                                        } else if (roll < 40) {
                                            bullet.dx = -3;
                                        } else if (roll < 50) {
                                            bullet.dx = 3;
                                        } else if (roll >= 60 && roll < 70) {
                                            bullet.dx = 4;
                                        } else {
                                            bullet.dx = 6;
                                        }
                                    }
                                    bullet.x += bullet.dx;
                                    bullet.y += bullet.dy;
                                    if (Math.abs(bullet.x - bullet.originX) > 18) {
                                        bullet.state = 11;
                                    }
                                    // ticks rises by 2 per frame, so from 0 an invisible one ends
                                    // after eight frames.
                                    if (bullet.invisible && bullet.ticks > 15) {
                                        bullet.state = 11;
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
                    final Bullet number = (Bullet) mList.get(i);
                    drawIcons(graphics, number.value, number.x, number.y - number.elevation, 1, number.style);
                    continue;
                }
                case -11: {
                    Bullet spark = (Bullet) mList.get(i);
                    graphics.setColor(0xff0000);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawLine(spark.x, spark.y - spark.elevation, spark.x + 1, spark.y - spark.elevation);
                    continue;
                }
                default: {
                    actor.draw(graphics);
                    if (turnCount == 1) {
                        // Under turnCount 1, cursors need ready. Under turnCount 2 they do not,
                        // and menu type 6 gets no cursor there.
                        if (ready && turnCount != 3 && turnCount != 4 && turnCount != 0) {
                            switch (menuType) {
                                case 1:
                                    if (enemyList.size() > 0 && actor.selectable && !actor.friendly) {
                                        drawOffsetCursor(graphics, actor);
                                    }
                                    break;
                                case 2:
                                    if (heroList.size() > 0 && actor.selectable && actor.friendly) {
                                        drawTargetCursor(graphics, actor);
                                    }
                                    break;
                                case 5:
                                    if (actor == heroList.get(heroList.selectedIndex) && !actor.inactive) {
                                        drawTargetCursor(graphics, actor);
                                    }
                                    break;
                                case 6:
                                    if (heroList.size() > 0 && !actor.inactive && actor == heroList.get(heroList.selectedIndex)) {
                                        drawTargetCursor(graphics, actor);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // This leaves the switch, not the actor loop.
                        break;
                    }
                    if (turnCount == 2) {
                        switch (menuType) {
                            case 1:
                                if (enemyList.size() > 0 && actor.selectable && !actor.friendly) {
                                    drawOffsetCursor(graphics, actor);
                                }
                                break;
                            case 2:
                                if (heroList.size() > 0 && actor.selectable && actor.friendly) {
                                    drawTargetCursor(graphics, actor);
                                }
                                break;
                            case 5:
                                if (actor == heroList.get(heroList.selectedIndex) && !actor.inactive) {
                                    drawTargetCursor(graphics, actor);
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
        final int panelHeight = screenHeight - bg.getHeight();
        // This is 0 on a 240-wide screen and centres the 240 layout on wider ones.
        final int left = (screenWidth - 240) / 2;
        drawFramedPanel(graphics, left + 2, 0 + screenHeight - panelHeight, 235, panelHeight - 6);
        int panelX = 0;
        // There are always three slots, with an empty panel for a missing hero. Slots are 125 wide
        // for the selected hero and 50 otherwise, plus a 2-pixel gap: 127 + 52 + 52 = 231, inside
        // the 235 frame. Under autoFight, panels are skipped but the x positions still advance.
        for (int k = 0; k < 3; ++k) {
            int panelY = 0 + screenHeight - panelHeight + 4;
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
        if (ready) {
            switch (menuType) {
                case 0: {
                    // Direction cursor around the selected hero
                    Enemy hero;
                    if (heroList.size() > 0 && (hero = (Enemy) heroList.get(heroList.selectedIndex)).status == 0) {
                        final int cx = hero.x - hero.frameWidth(0) / 2;
                        final int cy = hero.y - hero.frameHeight(0);
                        // The arrow spread widens with cursorStep: 4, then 10, then 18 pixels.
                        // Direction 1 is right, 2 up, 3 left, 4 down and 0 the centre.
                        if (hero.cursorStep >= 1 && hero.cursorStep < 2) {
                            drawSkillIcon(graphics, this.cur, cx - 4, cy - 4, 2, false);
                            drawSkillIcon(graphics, this.cur, cx + 4, cy - 4, 1, false);
                            drawSkillIcon(graphics, this.cur, cx + 4, cy + 4, 4, false);
                            drawSkillIcon(graphics, this.cur, cx - 4, cy + 4, 3, false);
                            drawSkillIcon(graphics, this.cur, cx, cy, 0, false);
                        } else if (hero.cursorStep >= 2 && hero.cursorStep < 3) {
                            drawSkillIcon(graphics, this.cur, cx - 10, cy + 6, 1, false);
                            drawSkillIcon(graphics, this.cur, cx - 6, cy - 10, 3, false);
                            drawSkillIcon(graphics, this.cur, cx + 10, cy - 6, 2, false);
                            drawSkillIcon(graphics, this.cur, cx + 6, cy + 10, 4, false);
                            drawSkillIcon(graphics, this.cur, cx, cy, 0, false);
                        } else if (hero.cursorStep >= 3) {
                            drawSkillIcon(graphics, this.cur, cx, cy - 18, 2, false);
                            drawSkillIcon(graphics, this.cur, cx - 18, cy, 3, false);
                            drawSkillIcon(graphics, this.cur, cx + 18, cy, 1, false);
                            drawSkillIcon(graphics, this.cur, cx, cy + 18, 4, false);
                            drawSkillIcon(graphics, this.cur, cx, cy, 0, false);
                            // Under autoFight, when aiDirection differs from direction, the
                            // highlight uses cur2 if it is loaded and cur otherwise.
                            Image image = (autoFight && hero.aiDirection != hero.direction) ? ((cur2 != null) ? cur2 : cur) : cur;
                            switch (hero.direction) {
                                case 0:
                                    drawSkillIcon(graphics, image, cx, cy, 0, true);
                                    break;
                                case 1:
                                    drawSkillIcon(graphics, image, cx + 18, cy, 1, true);
                                    break;
                                case 2:
                                    drawSkillIcon(graphics, image, cx, cy - 18, 2, true);
                                    break;
                                case 3:
                                    drawSkillIcon(graphics, image, cx - 18, cy, 3, true);
                                    break;
                                case 4:
                                    drawSkillIcon(graphics, image, cx, cy + 18, 4, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        Game.ui.update();
                    }
                    break;
                }
                case 4: {
                    drawMenu(itemList, graphics);
                    break;
                }
                case 6:
                    drawMenu(((Enemy) heroList.get(heroList.selectedIndex)).skillBook.skills, graphics);
                    break;
                default:
                    break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // colorWhite and alphaLevel are shared statics, and each effect overwrites whatever the
        // previous one left.
        if (turnCount == 3) {
            colorWhite = 0;
            alphaLevel = 85;
            drawGradientBand(null, graphics, 0, 0, screenWidth, barWidth + bonusCounter);
        }

        final int centreX = screenWidth / 2;
        final int centreY = (barWidth + offsetY) / 2;

        // Queued messages are shown one at a time, each for a few frames
        if (actionQueue.size() > 0) {
            // cursor counts the frames left for the front message. At 1 the queue advances, and
            // each following message gets 12 frames. While cursor is 0 the queue never advances.
            if (cursor > 1) {
                --cursor;
            } else if (cursor == 1) {
                if (actionQueue.size() == 1) {
                    actionQueue.clear();
                    cursor = 0;
                } else {
                    // Entries shift one place toward the front, and then the duplicated last slot
                    // is dropped.
                    for (int k = 0; k < actionQueue.size() - 1; ++k) {
                        actionQueue.set(k, actionQueue.get(k + 1));
                    }
                    actionQueue.remove(actionQueue.size() - 1);
                    cursor = 12;
                }
            }
        }
        int textOffset = 0;
        // Message box
        final int boxHeight = barWidth + comboCount2 - 4;
        // With nothing added, the box is 200 wide at x 20 and 38 tall at y 2 (centreY 21).
        final int boxWidth = screenWidth * 5 / 6;
        final int boxX = centreX - boxWidth / 2;
        final int boxY = centreY - boxHeight / 2;
        graphics.setClip(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        graphics.setColor(0);
        graphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
        graphics.setColor(614470);
        graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        graphics.setColor(85302);
        graphics.fillRect(boxX + 2, boxY + 2 + (boxHeight - 4) / 2, boxWidth - 4, (boxHeight - 4) / 2);
        graphics.setColor(16181384);
        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        graphics.setColor(16181384);
        graphics.drawLine(boxX, boxY + boxHeight - 1, boxX + boxWidth - 2, boxY + boxHeight - 1);
        Drawer.drawRegion(graphics, spriteSheet, boxX - 2, boxY - 2, 0, 69, 18, 18);
        Drawer.drawRegion(graphics, spriteSheet, boxX + boxWidth - 18 + 2, boxY + boxHeight - 18 + 2, 57, 69, 18, 18);

        // Case 0 below widens the clip to the full screen, so only the other entry types stay
        // clipped to the box.
        graphics.setClip(centreX - boxWidth / 2, centreY - boxHeight / 2, boxWidth, boxHeight);
        graphics.setColor(0);

        final ObjectList entries = (actionQueue.size() == 0) ? actionList : actionQueue;
        int textX;
        int textY;
        if (turnCount == 3) {
            int totalHeight = entries.size() * line;
            textY = centreY + line - 4 - totalHeight / 2;
            textX = 0;
        } else {
            for (int k = 0; k < entries.size(); ++k) {
                textOffset += ((Actor) entries.get(k)).labelWidth + 4;
            }
            textX = (screenWidth - textOffset) / 2;
            textY = (barWidth + comboCount2) / 2;
            textOffset = 0;
        }
        for (int k = 0; k < entries.size(); ++k) {
            final Bullet entry = (Bullet) entries.get(k);
            if (turnCount == 3) {
                textX = screenWidth / 2 - entry.height / 2;
                // In the results layout, fullHeight - barWidth is the final box growth when
                // entries is actionList. Nothing is drawn until comboCount2 reaches it, so the
                // text appears only once the box is fully open.
                if (comboCount2 < 60 + line * entries.size() - barWidth) {
                    break;
                }
                textOffset = 0;
            }
            switch (entry.type) {
                case 0: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (turnCount == 3) {
                        Game.drawOutlinedString(entry.text, textX + textOffset, textY + 0 + k * line, 68, 9518848, entry.color);
                        break;
                    }
                    // The text colour blinks: color for 4 frames of every 10, altColor for the
                    // other 6.
                    if (frameCounter % 10L > 5L) {
                        graphics.setColor(entry.color);
                    } else {
                        graphics.setColor(entry.altColor);
                    }
                    // A queued message is drawn alone, centred (anchor TOP|HCENTER). The loop
                    // breaks after the first entry.
                    if (actionQueue.size() > 0) {
                        graphics.drawString(entry.text, screenWidth / 2, textY + 5 - line / 2, 17);
                        break;
                    }
                    graphics.drawString(entry.text, textX + textOffset, textY + 5 - line / 2, 20);
                    break;
                }
                case 1: {
                    Drawer.drawRegion(graphics, entry.image, textX + textOffset, textY + k * line - entry.height / 2, entry.x, entry.y, entry.width, entry.height);
                    break;
                }
                case 2: {
                    drawIcons(graphics, entry.x, textX + textOffset, ((turnCount == 3) ? 5 : -5) + textY + k * line - line, 0, 0);
                    break;
                }
                case 3: {
                    // Outlined text: dark copies around the text, then the text in white
                    final int savedColor = Game.textBox.textColor;
                    Game.textBox.textColor = 9518848;
                    Game.textBox.drawText(graphics, 1, -1, textY - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, 1, textY - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, 0, textY - 1 - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, 0, textY + 1 - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, -1, textY - 1 - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, 1, textY - 1 - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, 1, textY + 1 - line / 2, 4);
                    Game.textBox.drawText(graphics, 1, -1, textY + 1 - line / 2, 4);
                    Game.textBox.textColor = 0xffffff;
                    Game.textBox.drawText(graphics, 1, 0, textY - line / 2, 4);
                    Game.textBox.textColor = savedColor;
                    break;
                }
                default:
                    break;
            }
            textOffset += entry.labelWidth + 4;
            if (actionQueue.size() > 0) {
                break;
            }
        }
        if (turnCount == 3) {
            final int fullHeight = 60 + line * actionList.size();
            // From the second results frame on, the dark band is 42 + 320 tall and is clipped to
            // the screen.
            bonusCounter = screenHeight;
            // offsetY grows by 80 per frame up to 278, at which point centreY = (42 + 278) / 2 =
            // 160, the screen centre. Only then does the box height grow, by 40 per frame. With a
            // line of 16 and 3 entries, fullHeight is 108 and comboCount2 stops at 66.
            if (offsetY + 80 < screenHeight - barWidth) {
                offsetY += 80;
            } else {
                offsetY = screenHeight - barWidth;
                if (comboCount2 + 40 < fullHeight - barWidth) {
                    comboCount2 += 40;
                } else {
                    comboCount2 = fullHeight - barWidth;
                }
            }
        }
        // One-frame white flash over the field
        if (alreadyMarked) {
            // This one-frame flash covers the field from y 42 to 260 and clears itself.
            graphics.setClip(0, barWidth, screenWidth, baseY - barWidth);
            graphics.setColor(16777215);
            graphics.fillRect(0, barWidth, screenWidth, baseY - barWidth);
            alreadyMarked = false;
        }
        if (flashTimer > 0) {
            colorWhite = flashColor;
            // The alpha is picked from the value before the decrement: counting down from 6 gives
            // 127, 63, 63, 127, 255, 255. Values above 6 keep whatever alpha was set last.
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
            // While blocked, the timer only drops on even frames, which doubles the flash length.
            if (!blocked) {
                --flashTimer;
            } else if (frameCounter % 2L == 0L) {
                --flashTimer;
                stats = null;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The decrement has already happened here, so the frame that started at 4 draws a
            // solid white fill instead of the band.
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
        if (evading) {
            colorWhite = 0;

            if (frameCounter % 2 == 0L) {
                stats = null;
                // fadeTimer must stay within 0..20: 20 gives 255/1 = 255, 10 gives 127, 5 gives
                // 63, 1 gives 12, and 0 falls back to 255/5 = 51. Above 20 the integer quotient
                // 20/fadeTimer is 0 and the division throws ArithmeticException.
                alphaLevel = 255 / (fadeTimer != 0 ? 20 / fadeTimer : 5);
                if (fadeTimer > 0) {
                    --fadeTimer;
                } else {
                    evading = false;
                }
            }
            drawGradientBand(null, g, 0, 0, screenWidth, screenHeight);
        }

        // The pause screen is drawn over the scene once. Later paused frames take the early return
        // at the top.
        if (game.paused && game.sceneDirty) {
            game.sceneDirty = false;
            Game.pauseScreen.render();
        }
        // Returning here skips this frame's fall and dying updates.
        if (game.stateChanged) {
            game.changeState(Game.nextState);
            return;
        }
        for (int k = 0; k < enemyList.size(); k++) {
            updateFall((EnemyUnit) enemyList.get(k), -8);
        }
        for (int k = 0; k < heroList.size(); k++) {
            updateDying((Enemy) heroList.get(k), 6);
        }
    }

}
