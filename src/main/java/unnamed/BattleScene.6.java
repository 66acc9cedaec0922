package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen state and its per-frame input handlers. Many handlers delay input with the acting
 * unit's waitCounter, and they queue labels only when actionList is empty.
 */
public final class BattleScene
        implements dream.Drawable {

    private static int screenWidth = 240;
    public boolean autoFight = false;
    public boolean paused = false;
    private SkillTable skillTable;
    public static boolean showHud;
    public static boolean battleOver;
    public static boolean autoBattle;
    public int turnCount;
    private int scrollOffset;
    private ObjectList heroList;
    private ObjectList enemyList;
    public ObjectList actionList;
    private ObjectList actionQueue;
    public static Image spriteSheet;
    public boolean needRedraw;
    private int panelHeight = 218;
    private int offsetX = 0;
    private int offsetY = 0;
    private int bonusCounter = 0;
    private int baseY = 260;
    private Image cursorImage;
    public Image backgroundImage;
    private Sprite attackAnim;
    private Sprite bottomLayer;
    private Sprite buffAnim;
    public long frameCounter;
    private ObjectList itemList;
    private dream.Game game;
    private boolean battleEnded;
    private static int cameraX;
    private boolean blocked = false;
    private static int flashColor;
    private int cursorIndex;
    /**
     * Values set here: 1 starts enemy targeting after an attack, 6 is the skill list, 4 the item
     * list, 3 follows a confirmed target, 0 returns to the command choice, and 5 follows backing
     * out of it.
     */
    private int menuMode = 5;
    private boolean autoMode = true;
    public static int slotHeight = 35;
    private boolean commandPending;
    private Image bgOverlay;

    /**
     * Draws an icon centred on (x, y) by subtracting half its size. Large icons come from the top
     * row of the sheet. Small ones are 16-pixel cells starting at y 34. Kind 4 falls through to
     * the code after the switch, and any other kind draws nothing.
     */
    private static void drawSkillIcon(Graphics graphics, Image image, int x, int y, int kind, boolean large) {
        switch (kind) {
            default: {
                return;
            }
            case 0: {
                if (large) {
                    Drawer.drawRegion(graphics, image, x - 18, y - 15, 0, 0, 36, 31);
                    return;
                }
                Drawer.drawRegion(graphics, image, x - 9, y - 9, 1, 34, 16, 16);
                return;
            }
            case 1: {
                if (large) {
                    Drawer.drawRegion(graphics, image, x - 17, y - 16, 35, 0, 35, 32);
                    return;
                }
                Drawer.drawRegion(graphics, image, x - 8, y - 8, 18, 34, 16, 16);
                return;
            }
            case 2: {
                if (large) {
                    Drawer.drawRegion(graphics, image, x - 17, y - 16, 141, 0, 35, 32);
                    return;
                }
                Drawer.drawRegion(graphics, image, x - 8, y - 8, 52, 35, 16, 15);
                return;
            }
            case 3: {
                if (large) {
                    Drawer.drawRegion(graphics, image, x - 17, y - 16, 106, 0, 35, 32);
                    return;
                }
                Drawer.drawRegion(graphics, image, x - 8, y - 8, 69, 34, 16, 16);
                return;
            }
            case 4:
        }
        if (large) {
            Drawer.drawRegion(graphics, image, x - 18, y - 16, 70, 0, 36, 32);
            return;
        }
        Drawer.drawRegion(graphics, image, x - 8, y - 8, 35, 34, 16, 16);
    }

    private void drawTargetCursor(Graphics graphics, Actor actor) {
        if (heroList.size() <= 0) {
            return;
        }
        int x = actor.x;
        // Cursor bobs up and down with the frame counter
        int y = actor.y - actor.getOffset(0) - 30 - ((int) (frameCounter % 4L) - 2);
        int drawX = x;
        Graphics g = graphics;
        BattleScene scene = this;
        if (cursorImage != null) {
            Drawer.drawRegion(g, scene.cursorImage, drawX, y, 86, 33, 14, 18);
        }
    }

    private void drawOffsetCursor(Graphics graphics, Actor actor) {
        if (enemyList.size() <= 0) {
            return;
        }
        int x = actor.x;
        // Raised actors are drawn slotHeight higher, so their cursor is lifted by the same amount.
        int y = actor.y - actor.getOffset(0) - (actor.raised ? slotHeight : 0) - 30 - ((int) (frameCounter % 4L) - 2);
        int drawX = x;
        Graphics g = graphics;
        BattleScene scene = this;
        if (cursorImage != null) {
            Drawer.drawRegion(g, scene.cursorImage, drawX, y, 86, 33, 14, 18);
        }
    }

    /**
     * Counts down one turn per call and puts the actor back in state 0. The call made at turnsLeft
     * 1 or below sets skipTurn without decrementing. Starting from 3, skipTurn is set on the third
     * call.
     */
    private static void countdownEffect(Actor actor) {
        if (actor.turnsLeft > 1) {
            actor.turnsLeft--;
            actor.state = 0;
            return;
        }
        actor.skipTurn = true;
    }

    /**
     * Moves the selection up one row. From the first row it wraps to the last row and shows the
     * last pageSize rows. With size 8 and pageSize 5 that gives first=3, last=7. With size 3,
     * first is clamped to 0. An empty list is left unchanged.
     */
    public static void moveSelectionUp(ObjectList list, boolean wrap) {
        if (list.size() <= 0) {
            return;
        }
        list.index = --list.index < 0 ? list.size() - 1 : list.index;
        if (list.index == list.size() - 1) {
            list.last = list.size() - 1;
            list.first = list.last - list.pageSize + 1 > 0 ? list.last - list.pageSize + 1 : 0;
            return;
        }
        // The window scrolls by one row only when the selection leaves it at the top.
        if (list.index < list.first) {
            list.first--;
            list.last--;
        }
    }

    /**
     * Resets the selection and window to the top. last is clamped to size-1, so size 3 with
     * pageSize 5 gives last=2. An empty list gives last=-1.
     */
    public static void setPageSize(ObjectList list, int pageSize) {
        list.pageSize = pageSize;
        list.first = 0;
        list.last = list.first + list.pageSize - 1 > list.size() - 1 ? list.size() - 1 : list.first + list.pageSize - 1;
        list.index = 0;
    }

    public static void moveSelectionDown(ObjectList list, boolean wrap) {
        if (list.size() <= 0) {
            return;
        }
        // Moving down from the last row wraps to row 0 and resets the window while keeping
        // pageSize.
        list.index = ++list.index > list.size() - 1 ? 0 : list.index;
        if (list.index == 0) {
            BattleScene.setPageSize(list, list.pageSize);
            return;
        }
        if (list.index > list.last) {
            list.last++;
            list.first++;
        }
    }

    /**
     * Chooses a target among heroList. The same keys as enemy targeting are used, but without the
     * wait-counter delay.
     */
    private void handleActorInput(Enemy enemy, Input input) {
        if (Input.isPressed(262176)) {
            if (autoFight) {
                if (enemy.targetType == 1) {
                    if (((Enemy) heroList.get(enemy.attackPhase)).highlighted) {
                        scrollOffset = 0;
                        menuMode = 3;
                        return;
                    }
                    return;
                }
                if (enemy.targetType > 1) {
                    scrollOffset = 0;
                    menuMode = 3;
                    return;
                }
                return;
            }
            enemy.waitCounter = 0;
            menuMode = 3;
            enemy.state = 2;
            actionList.markDirty();
            return;
        }
        if (Input.isPressed(16388)) {
            rotatePrev(heroList);
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(131328)) {
            rotateNext(heroList);
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(8192)) {
            // Cancel goes back to the item list if the actor is using an item, and to the skill
            // list otherwise.
            if (autoFight) {
                return;
            }
            if (enemy.usingItem) {
                menuMode = 4;
            } else {
                menuMode = 6;
            }
            enemy.waitCounter = 0;
            actionList.markDirty();
            return;
        }
        if (actionList.size() <= 0) {
            if (enemy.targetType == 1) {
                for (int i = 0; i < heroList.size(); ++i) {
                    if (!((Enemy) heroList.get(i)).highlighted) continue;
                    drawSummary((Enemy) heroList.get(i));
                    break;
                }
            } else {
                showLabel(false, "\u4f5c\u7528\u5168\u4f53", 0xFFFFFF, 0xFFFFFF);
            }
        }
    }

    /**
     * waitCounter goes up before the check, so the first call after a reset to 0 only reaches 1
     * and returns. Input is read from the second call on.
     */
    private void handleEnemyInput(Enemy enemy, Input input) {
        int i = 0;
        ++enemy.waitCounter;
        if (enemy.waitCounter < 2) {
            return;
        }
        // In autoFight, only a confirm on the unit at index attackPhase goes ahead. A highlighted
        // unit elsewhere shows a red label.
        if (Input.isPressed(262176)) {
            if (autoFight) {
                if (enemy.targetType == 1) {
                    if (((EnemyUnit) enemyList.get(enemy.attackPhase)).highlighted) {
                        scrollOffset = 0;
                        menuMode = 3;
                        return;
                    }
                    showLabel(true, "\u9009\u9519\u4e86", 0xFFFFFF, 0xFF0000);
                    return;
                }
                if (enemy.targetType > 1) {
                    scrollOffset = 0;
                    menuMode = 3;
                    return;
                }
                return;
            }
            enemy.state = 2;
            enemy.waitCounter = 0;
            menuMode = 3;
            actionList.markDirty();
            return;
        }
        if (Input.isPressed(16388)) {
            rotatePrev(enemyList);
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(131328)) {
            rotateNext(enemyList);
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(8192)) {
            if (autoFight) {
                return;
            }
            menuMode = 0;
            enemy.waitCounter = 0;
            actionList.markDirty();
            return;
        }
        // Only the highlighted enemy unit shows its HP bar. All others are cleared every call.
        for (i = 0; i < enemyList.size(); ++i) {
            EnemyUnit enemyUnit;
            if ((enemyUnit = (EnemyUnit) enemyList.get(i)).highlighted) {
                enemyUnit.showingHpBar = true;
                continue;
            }
            enemyUnit.showingHpBar = false;
        }
        // Nothing is queued while actionList still holds entries. Otherwise the highlighted unit's
        // summary or a label is shown.
        if (actionList.size() <= 0) {
            if (enemy.targetType == 1) {
                for (i = 0; i < enemyList.size(); ++i) {
                    if (!((EnemyUnit) enemyList.get(i)).highlighted) continue;
                    drawSummary((EnemyUnit) enemyList.get(i));
                    break;
                }
            } else {
                showLabel(false, "\u5bf9\u5168\u4f53\u653b\u51fb", 0xFFFFFF, 0xFFFFFF);
            }
        }
    }

    /**
     * Input is ignored until waitCounter reaches 20.
     */
    private void handleSkillInput(ObjectList skills, Enemy enemy, Input input) {
        if (enemy.waitCounter < 20) {
            return;
        }
        switch (enemy.command) {
            case 3: 
            case 2: {
                if (Input.isPressed(8192)) {
                    if (autoFight) {
                        return;
                    }
                    enemy.waitCounter = 0;
                    menuMode = 0;
                    actionList.markDirty();
                    return;
                }
                if (Input.isPressed(131328)) {
                    BattleScene.moveSelectionDown(skills, true);
                    if (!autoFight) {
                        actionList.markDirty();
                    }
                    break;
                }
                if (Input.isPressed(16388)) {
                    BattleScene.moveSelectionUp(skills, true);
                    if (!autoFight) {
                        actionList.markDirty();
                    }
                    break;
                }
                if (!Input.isPressed(262176)) break;
                if (skills.size() <= 0) {
                    return;
                }
                int skillId = 0;
                // Command 3 lists Item objects. Skill lists hold int arrays whose element 0 is the
                // skill id.
                if (enemy.command == 3) {
                    skillId = ((Item) skills.get(skills.index)).id;
                } else {
                    skillId = ((int[]) skills.get(skills.index))[0];
                }
                if (autoFight) {
                    if (skills.index == enemy.attackPhase) {
                        scrollOffset = 0;
                        return;
                    }
                    return;
                }
                // menuMode decides whether the chosen id is cast at once (6) or assigned (4).
                if (menuMode == 6) {
                    castSkill(enemy, skillId);
                } else if (menuMode == 4) {
                    assignSkill(enemy, skillId);
                }
                if (!autoFight) {
                    actionList.markDirty();
                }
                return;
            }
        }
        if (actionList.size() <= 0) {
            if (enemy.command == 3) {
                if (itemList.size() > 0) {
                    int id = ((Item) itemList.get(itemList.index)).id;
                    showLabel(false, skillTable.getName(id), 0xFFFFFF, 0xFFFFFF);
                } else {
                    showLabel(false, "\u65e0\u53ef\u7528\u9053\u5177", 0xFFFFFF, 0xFFFFFF);
                }
            } else if (enemy.command == 2) {
                if (enemy.stats.skills.size() > 0) {
                    int skillId = ((int[]) enemy.stats.skills.get(enemy.stats.skills.index))[0];
                    showLabel(false, dream.Game.SkillTable.getName(skillId), 0xFFFFFF, 0xFFFFFF);
                } else {
                    showLabel(false, "\u65e0\u53ef\u7528\u6280\u80fd", 0xFFFFFF, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * Runs the command only once autoMode is false. A confirm press clears autoMode; the next
     * frame resets waitCounter to 0, and the frame after that runs the chosen command and sets
     * autoMode back to true. If any enemy unit is busy, that frame returns early and the command
     * is retried on the next frame.
     */
    private void handleCommandInput(Enemy enemy, Input input) {
        if (!dream.Game.messageBox.isReady()) {
            return;
        }
        if (enemy.status == 8) {
            enemy.skipTurn = true;
            enemy.state = 1;
        }
        // While autoMode is on, waitCounter counts up and stops at 6. Input below is read only
        // once it reaches 3, so every return to this menu blocks input for three frames.
        if (autoMode) {
            if (enemy.waitCounter < 6) {
                ++enemy.waitCounter;
            }
        } else if (enemy.waitCounter > 0) {
            enemy.waitCounter = 0;
        } else if (enemy.waitCounter == 0) {
            int i;
            for (i = 0; i < enemyList.size(); ++i) {
                if (!((EnemyUnit) enemyList.get(i)).busy) continue;
                return;
            }
            autoMode = true;
            switch (enemy.command) {
                case 0: {
                    menuMode = 1;
                    enemy.actionStep = 1;
                    enemyList.index = 0;
                    enemy.actionPhase = 1;
                    enemy.targetType = 1;
                    markVisibleEntries(1, enemyList);
                    actionList.markDirty();
                    return;
                }
                case 2: {
                    // A skill command blocked by hasAnimation(enemy, 2) stays in the command menu.
                    // Pressing confirm then shows the message at the confirm branch.
                    if (hasAnimation(enemy, 2)) break;
                    menuMode = 6;
                    BattleScene.setPageSize(enemy.stats.skills, 5);
                    break;
                }
                case 3: {
                    menuMode = 4;
                    ObjectList items = dream.Game.inventory;
                    BattleScene scene = this;
                    // The item list is rebuilt from the inventory each time this command runs. Its
                    // page window is then reset to the top.
                    scene.itemList = new ObjectList();
                    // Items with ids 17..44 are not usable in battle
                    for (i = 0; i < items.size(); ++i) {
                        Item item;
                        if ((item = (Item) items.get(i)).id < 17 || item.id > 44) {
                            scene.itemList.add(item);
                        }
                    }
                    BattleScene.setPageSize(itemList, 5);
                    break;
                }
                // Guard ends the turn at once and clears status. It opens no submenu.
                case 1: {
                    enemy.skipTurn = true;
                    enemy.state = 1;
                    enemy.status = 0;
                    enemy.guarding = true;
                    break;
                }
                case 4: {
                	dream.Game.shopScreen.open(dream.Game.shopId);
                    break;
                }
            }
            actionList.markDirty();
        }
        if (enemy.waitCounter < 3) {
            return;
        }
        if (Input.isPressed(262176)) {
            if (enemy.command == 2 && hasAnimation(enemy, 2)) {
                dream.Game.messageBox.show("\u6280\u80fd\u88ab\u5c01\u5370\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528", 20, true);
            } else if (autoFight) {
                // In autoFight, confirm only works when the highlighted command equals
                // attackPhase. Any other choice is ignored.
                if (enemy.command == enemy.attackPhase) {
                    enemy.skipTurn = true;
                    scrollOffset = 0;
                    bgOverlay = null;
                    menuMode = 3;
                }
            } else {
                autoMode = false;
            }
        } else if (Input.isPressed(16388)) {
            if (enemy.command == 4) {
                enemy.command = 0;
            } else {
                enemy.command = 2;
            }
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(131328)) {
            if (enemy.command == 2) {
                enemy.command = 0;
            } else {
                enemy.command = 4;
            }
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(32784)) {
            if (enemy.command == 1) {
                enemy.command = 0;
            } else {
                enemy.command = 3;
            }
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(65600)) {
            if (enemy.command == 3) {
                enemy.command = 0;
            } else {
                enemy.command = 1;
            }
            if (!autoFight) {
                actionList.markDirty();
            }
        } else if (Input.isPressed(8192)) {
            if (autoFight) {
                return;
            }
            drawSummary(enemy);
            menuMode = 5;
            if (autoFight) return;
            actionList.markDirty();
            return;
        }
        if (actionList.size() <= 0) {
            switch (enemy.command) {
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

    // Moves forward, skipping actors that are out of action
    private int nextSelectable(ObjectList enemies) {
        Actor actor;
        do {
            BattleScene.moveSelectionDown(enemies, true);
        } while ((actor = (Actor) enemies.get(enemies.index)).skipTurn || actor.status == 8);
        return enemies.index;
    }

    // Moves back, skipping actors that are out of action
    private int prevSelectable(ObjectList enemies) {
        Actor actor;
        do {
            BattleScene.moveSelectionUp(enemies, true);
        } while ((actor = (Actor) enemies.get(enemies.index)).skipTurn || actor.status == 8);
        return enemies.index;
    }

    /**
     * Input waits while any enemy unit has status 8, status 6 or nonzero pendingDamage.
     */
    private void handleWaitInput(Enemy enemy, Input input) {
        for (int i = 0; i < enemyList.size(); ++i) {
            if (((EnemyUnit)enemyList.get(i)).status == 8 || ((EnemyUnit)enemyList.get(i)).status == 6 || ((EnemyUnit)enemyList.get(i)).pendingDamage != 0) return;
        }
        if (enemy.status == 8) {
            enemy.skipTurn = true;
            enemy.state = 1;
        }
        if (Input.isPressed(16388)) {
            enemy.waitCounter = 0;
            heroList.index = prevSelectable(heroList);
            actionList.markDirty();
        } else if (Input.isPressed(131328)) {
            enemy.waitCounter = 0;
            nextSelectable(heroList);
            actionList.markDirty();
        } else if (Input.isPressed(266272)) {
            actionList.markDirty();
            menuMode = 0;
            enemy.command = 0;
            enemy.waitCounter = 0;
            return;
        }
        if (actionList.size() > 0) return;
        drawSummary((Enemy)heroList.get(heroList.index));
    }

    /**
     * Sets battleEnded for skills 5 and 10 before the animation is chosen. Skill 2 gives a null
     * name. An id with no case keeps the empty name. Several ids share one file, such as 6 and 13,
     * 7 and 21, and 17 and 29.
     */
    private void loadSkillAnimation(boolean onlySelf, Actor actor) {
        String name = "";
        switch (actor.skillId) {
            case 5: 
            case 10: {
                battleEnded = true;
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
        // Replaces the previous bottomLayer sprite, then clears the global loading flag.
        bottomLayer = new Sprite(name);
        dream.Game.loading = false;
    }

    /**
     * Item use and skills of type 5 play buffAnim. All other skills play the bottomLayer loaded by
     * loadSkillAnimation. The effect is anchored at the source's x and one pixel below its y.
     */
    private void drawSkillEffect(Actor source, int slot, Actor target, int delay) {
        Sprite sprite = null;
        if (target.usingItem) {
            sprite = buffAnim;
        } else if (dream.Game.SkillTable.getType(target.skillId) == 5) {
            sprite = buffAnim;
        } else {
            sprite = bottomLayer;
        }
        playAnimation(sprite, source.x, 0, source.x, source.y + 1, false, false, 2, delay, 0, 0, 0, slot, target.skillId, -13, 0);
    }
}
