package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dream.Drawable;
import dream.Game;

public final class BattleScene implements Drawable {
    private ObjectList actionQueue;
    public ObjectList actionList;
    public Image backgroundImage;
    private ObjectList enemyList, effects, bufferList;
    
    
    private void drawSummary(Actor hero) {
        // The list is cleared first, so the summary replaces any earlier entries rather than
        // adding to them.
        this.actionList.clear();
        addTextEntry(false, null, 1, backgroundImage, Game.frameTable[Game.panelRow][2], Game.frameTable[Game.panelRow][0], Game.frameTable[Game.panelRow][1], Game.frameTable[Game.panelRow][2], Game.frameTable[Game.panelRow][3], 0, 0);
        int labelX = hero.info.labelX;
        addTextEntry(false, "\u738b\u5a55", 2, backgroundImage, 16, labelX, 10, 0, 0, 0, 0);
        drawHeader(false, hero);
    }

    public int turnCount;
    private int comboCount;
    public static boolean showHud, battleOver, autoBattle;
    private int scrollOffset = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean started;
    private static int cameraX;
    private boolean blocked = false;
    /**
     * Read at construction, so Game.font must be set before a BattleScene is created.
     */
    private int lineHeight = Game.font.getHeight() + 4;
    private int cursor;
    private int anchorX = 118;
    /**
     * Nine x,y pairs.
     */
    private short[] heroPath = {16, 178, 36, 158, 75, 159, 92, 182, 84, 212, 82, 237, 54, 251, 17, 238, 31, 216};
    private int damageValue, expShown;
    
    
    
    /**
     * Layout assumes a fixed 240x320 screen.
     */
    private static int screenWidth = 240, screenHeight = 320;
    
    private Image cardIcons;
    private Image iconImage;
    private int blinkTimer;
    public boolean paused = false, autoFight = false;
    
    private int cursorIndex;
    private int bonusCount;
    private Graphics graphics;
    private int flashTimer;

    
    private void resetTimer(boolean reset) {
        // A flash already counting down is not restarted; only an idle timer is set to 6.
        if (flashTimer == 0)
            flashTimer = 6;
        blocked = false;
    }
    
    
    
    public static int alphaLevel = 191, colorWhite = 0xFFFFFF;
    /**
     * With colors null, builds a 2-row buffer of one ARGB colour and stores w in cameraX. The
     * alpha byte is inverted: alphaLevel 191 gives ~191 = 0xFFFFFF40, so after <<24 the colour is
     * 0x40FFFFFF (alpha 64). Values above 255 skip the inversion.
     */
    public static void drawGradientBand(int colors[], Graphics g, int x, int y, int w, int h) {
        int grad[];
        if (colors != null) {
            grad = colors;
        } else {
            cameraX = w;
            grad = new int[w << 1];
            int alpha = alphaLevel;
            if (alpha <= 255)
                alpha ^= 0xFFFFFFFF;
            int gradColor = (alpha << 24) | colorWhite;
            for (int i = 0; i < grad.length; i++)
                grad[i] = gradColor;
        }
        // 每次绘制两行
        for (int line = 0; line < h / 2; line++)
                g.drawRGB(grad, 0, w, 0, 0 + (line << 1), w, 2, true);
    }
    
    private void showTextById(int textId) {
        showLabel(false, Game.textTable.getText(textId), 0xFFFFFF, 0xFFFFFF);
    }
    
    private void drawHeader(boolean flag, Actor caster) {
        showLabel(flag, caster.info.label, 0xFFFFFF, 0xFFFFFF);
    }

    private void showScore(int value) {
        actionList.clear();
        Game.messageList.addText(Game.messageFont, 3, String.valueOf(value));
        Game.messageList.addText(Game.font, 4, screenWidth, screenHeight - 10);
        addTextEntry(false, null, 3, null, 0, 0, 0, 0, 0, 0xFFFFFF, 0x0FFFFFFF);
    }

    /**
     * 向消息列表中添加一个文本条目（默认字体）。
     * @param isQueue 是否加入动作队列 true=队列 false=消息列表
     * @param text 文本
     * @param textColor 文字颜色
     * @param shadowColor 阴影颜色
     */
    private void showLabel(boolean isQueue, String text, int textColor, int shadowColor) {
        // The text's pixel width is passed both as width and as clipH.
        addTextEntry(isQueue, text, 0, null, Game.font.stringWidth(text), 0, 0, 0, Game.font.stringWidth(text), textColor, shadowColor);
    }

    private void addTextEntry(boolean back, String text, int type, Image iconSprite, int width, int x, int y, int clipW, int clipH, int textColor,
                              int shadowColor) {
        Bullet bullet = new Bullet(null);
        bullet.type = type;
        bullet.width = width;
        bullet.text = text;
        bullet.x = x;
        bullet.y = y;
        bullet.clipWidth = clipW;
        bullet.clipHeight = clipH;
        bullet.image = iconSprite;
        bullet.textColor = textColor;
        bullet.shadowColor = shadowColor;
        
        if (back) {
            // Queued entries also set cursor to 0xC; list entries leave cursor unchanged.
            actionQueue.add(bullet);
            cursor = 0xC;
        } else {
            actionList.add(bullet);
        }
    }

    // 绘制图标框
    private void drawIcon(Graphics g, int x, int y, int code, boolean isSelected) {
        // Each icon code owns two consecutive frame rows: selected first (state 0), then
        // unselected. Code 3 uses rowOffset+4 when selected and rowOffset+5 otherwise.
        int row = Game.rowOffset + ((code - 1) << 1), state = isSelected ? 0 : 1;
        Drawer.drawBox(g, backgroundImage, x, y, Game.frameTable[row + state][0], Game.frameTable[row + state][1], Game.frameTable[row + state][2], Game.frameTable[row + state][3]);
    }

    public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int color, int edgeColor, int shadowColor) {
        // The clip is first widened by 4 so the one-pixel right-shifted shadow shows. It is then
        // narrowed so the ring stays inside w x h. The clip is left at the highlight row's bounds,
        // so callers must set their own.
        g.setClip(x, y, w + 4, h + 4);
        g.setColor(shadowColor);
        g.fillRect(x + 1, y, w, h);
        g.setClip(x, y, w, h);
        Drawer.drawQuarterRing(g, color, edgeColor, x - 2, y - 2, w, h, h, false);
        g.setClip(x, y - 1, w, h + 1);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y - 1, w - 2, 1);
    }
    
    
    
    private void drawItemCard(Graphics g, int x, int y, int w, int h, Enemy unit, boolean isSelected) {
        int borderColor;
        if (isSelected) {
            borderColor = 15204038;
        } else {
            borderColor = 10465159;
        }
        drawBorderedRect(g, x, y, w, h, borderColor, 26184);
        int offset_y = y + 1, offset_x = x + 5;
        if (unit != null && !paused) {
            drawIcon(g, offset_x, offset_y, unit.stats.getIconCode(), isSelected);
            int infoY = offset_y + (5 + Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][3]);
            if (isSelected) {
                // 选中时显示详细信息框
                int boxY = infoY - 6;
                short boxW = Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][2];
                int boxH = screenHeight - infoY - 5;
                g.setClip(offset_x, boxY, boxW, boxH);
                int top = boxY + 1;
                g.setClip(offset_x, top, boxW, boxH);
                g.setColor(4147832);
                g.fillRect(offset_x, top, boxW, boxH);
                // Cards are 42x26 cells at x 0, 43 and 86 of cardIcons. Kinds 1002 and 1004 share
                // the middle cell, and any other kind draws no card.
                switch (unit.stats.kind) {
                    case 1001:
                        Drawer.drawBox(g, cardIcons, offset_x, top + 3, 0, 0, 42, 26);
                        break;
                    case 1002:
                    case 1004:
                        Drawer.drawBox(g, cardIcons, offset_x, top + 3, 43, 0, 42, 26);
                        break;
                    case 1003:
                        Drawer.drawBox(g, cardIcons, offset_x, top + 3, 86, 0, 42, 26);
                        break;
                    default:
                        break;
                }
                g.setColor(13868870);
                g.setClip(offset_x, top, boxW, boxH);
                g.drawRect(offset_x, top, boxW - 1, boxH - 1);
                g.setColor(8991744);
                g.setClip(offset_x + 1, top + 1, boxW - 2, boxH - 2);
                g.drawRect(offset_x + 1, top + 1, boxW - 3, boxH - 3);
                int frameY = y + 1;
                int frameX = offset_x + (Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][2] + 4);
                Drawer.drawFrame(g, backgroundImage, frameX, frameY, Game.frameTable[Game.panelRow]);
                drawPanel(g, frameX + Game.frameTable[Game.panelRow][2] + 3, frameY, 27, Game.frameTable[Game.panelRow][3], 11590548, 10406800,
                        11590548);
                // 计算数字宽度以右对齐
                int textWidth = 0;
                byte[] digits = Drawer.splitDigits(unit.stats.level);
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
                Drawer.drawFrame(g, iconImage, frameX, frameY + 5 + Game.iconFrames[Game.upperIcon][3], Game.iconFrames[Game.upperIcon]);
                Drawer.drawFrame(g, iconImage, frameX, frameY + 3 + Game.frameTable[Game.panelRow][3] + Game.frameTable[Game.panelRow][3],
                        Game.iconFrames[Game.lowerIcon]);
            }
            int barY = y + Game.frameTable[unit.stats.getIconCode() + Game.rowOffset][3];
            barY += 4;
            int barX = x + w - 5 - 40;
            // 生命条
            if (isSelected) {
                drawPanel(g, barX, barY, 40, 12, 11590548, 10406800, 10406800);
            } else {
                drawPanel(g, barX, barY, 40, 12, 5008463, 0, 11309161);
            }
            int hp = unit.stats.hp;
            // Equals hp*32/maxHp, a fill of 0..32 px inside the 40 px panel. For example, hp 50 of
            // maxHp 100 gives 16. maxHp must be nonzero or the division throws.
            int hpFill = (hp << 5) * 100 / (unit.stats.maxHp * 100);
            if (isSelected) {
                drawFramedBox(g, barX + 5, barY + 7, hpFill, 5, 12593408, 16393216, 5785133);
            } else {
                drawFramedBox(g, barX + 5, barY + 7, hpFill, 5, 12593408, 16393216, 1443842);
            }
            drawNumber(g, hp, barX + 1, barY, 2, 0);
            // 法力条
            int mpY = barY + 4 + 12;
            int mp = unit.stats.mp;
            // Same 32 px scale as the HP bar. maxMp must be nonzero.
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

    public final void populateItems(EnemyUnit battleAi, int mode) {
        switch (mode) {
            default:
                return;
            case 0:
            case 1:
            case 2:
                return;
                
            case 3:
                // val2 and val4 hold the same count n. Inside the loop val4 is at least 1, so the
                // divisions cannot hit zero. They reduce to velocityY = -(n-1) and offsetY =
                // index. If n <= 0, no effects are added.
                int val2, val4 = val2 = battleAi.getStat(0), val3 = 0;
                for (int index = 0; index < val4; index++) {
                    Bullet baseFx;
                    (baseFx = new Bullet(battleAi.getSprite(), battleAi.x, battleAi.y)).type = -12;
                    baseFx.velocityX = 0;
                    baseFx.velocityY = -val2 / val4 * (val2 - 1);
                    baseFx.offsetX = 0;
                    baseFx.offsetY = index * val2 / val4;
                    baseFx.accelX = 0;
                    baseFx.accelY = 0;
                    baseFx.group = battleAi.group;
                    baseFx.facing = battleAi.facing;
                    baseFx.mode = mode;
                    baseFx.slot = enemyList.chooseSlot(battleAi);
                    // 第一个效果标记后再重复一次
                    if (val3 == 0) {
                        baseFx.blocking = true;
                        index--;
                        val3 = 1;
                    }
                    // Each effect goes into both bufferList and effects.
                    bufferList.add(baseFx);
                    effects.add(baseFx);
                }
                break;
        }
    }
}
