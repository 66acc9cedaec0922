/*
 * Runs the commands a map script issues against the shared game. These cover condition checks
 * (actor positions, items, flags, animation frames), map and scene changes, dialog and shop
 * windows, and actor path and item updates. Nearly every method reads or writes static state in
 * dream.Game or fields of the game instance given to the constructor, so that state must already
 * be loaded. Dialog and shop windows take several frames: startDialog or openShopWindow2 sets them
 * up, then updateDialog or updateShopWindow is called once per frame until it returns true. The
 * finished flag that updateDialog sets is read by isWaitingFor and cleared only by resetWait.
 */
package unnamed;

public class DreamScriptAct {
    dream.Game game;
    /**
     * Evaluated once, when the object is built, so later changes to yIndex or sizeTable do not
     * change it.
     */
    int moveSpeed = 3 * dream.Game.sizeTable[0][dream.Game.yIndex];
    /**
     * Step of the shop window: 0 prepares, 1 draws every frame, 2 closes. openShopWindow2 sets it
     * to 0, and updateShopWindow moves it from 0 to 1 itself.
     */
    public int state;
    public ObjectList shop;
    /**
     * Step of updateDialog, from 0 to 4; it goes back to 0 after step 4.
     */
    public int phase;
    public boolean finished;
    /**
     * Ids handed to game.loadDialog in phase 0 of updateDialog.
     */
    int[] textIds;
    /**
     * Counts updateDialog frames spent in phase 2; phase 1 resets it to 0.
     */
    public int counter;

    /**
     * Compares against previousMap, not nextMap; after enterMap this holds the value nextMap had
     * before that call.
     */
    public boolean isCurrentMap(String mapName) {
        return this.game.previousMap.equals(mapName);
    }

    public boolean checkRange(int x, int y) {
        return dream.Game.scene.check(x, y);
    }

    public boolean checkRangeByName(String name, int x, int y) {
        return dream.Game.scene.check(name, x, y);
    }

    /**
     * Scene 32 always reports false. The id is looked up in actorList first and in npcs only when
     * actorList has no match. Bounds are inclusive: with left 10 and width 20, x from 10 to 30
     * counts.
     */
    public boolean isNpcInArea(int id, int left, int top, int width, int height) {
        if (dream.Game.sceneId == 32) {
            return false;
        } else {
            int actorIndex;
            Actor actor;
            if ((actorIndex = dream.Game.indexOf(this.game.actorList, id)) < 0) {
                int npcIndex;
                if ((npcIndex = dream.Game.indexOf(dream.Game.npcs, id)) < 0) {
                    return false;
                } else if ((actor = (Actor)dream.Game.npcs.get(npcIndex)).x >= left && actor.x <= left + width && actor.y >= top && actor.y <= top + height) {
                    // An actor in state 17 counts as inside only while game.isReady() returns
                    // true.
                    return actor.state == 17 && !this.game.isReady() ? false : true;
                } else {
                    return false;
                }
            } else if ((actor = (Actor)this.game.actorList.get(actorIndex)).x >= left && actor.x <= left + width && actor.y >= top && actor.y <= top + height) {
                return actor.state == 17 && !this.game.isReady() ? false : true;
            } else {
                return false;
            }
        }
    }

    public boolean hasAtLeastNpcs(int count) {
        return dream.Game.npcs.size() >= count;
    }

    /**
     * The argument is compared with each npc's mapId, not its id field; an empty npcs list gives
     * false.
     */
    public boolean hasNpcWithId(int id) {
        int i = 0;

        while (true) {
            if (i >= dream.Game.npcs.size()) {
                return false;
            }

            if (((Actor)dream.Game.npcs.get(i)).mapId == id) {
                break;
            }

            ++i;
        }

        return true;
    }

    /**
     * For ids 100..200 and -1, stacked counts and the party's equipment are both counted. For ids 0..99,
     * the position found in itemTable is used to index itemCounts, so the two lists must stay
     * parallel. Any other id prints a message and returns false.
     */
    public boolean hasItem(int id, int count) {
        // If a matching stack is smaller than count, total takes that stack's size. With several
        // matching stacks, the last one's size is kept rather than a sum.
        int total = 0;
        int i;
        if ((id < 100 || id > 200) && id != -1) {
            // Only the first itemTable entry with this id decides the result; if none matches, the
            // loop ends and false is returned.
            if (id >= 0 && id <= 99) {
                for (i = 0; i < dream.Game.itemTable.size(); ++i) {
                    if (((int[])dream.Game.itemTable.get(i))[0] == id) {
                        if (((int[])dream.Game.itemCounts.get(i))[1] >= count) {
                            return true;
                        }

                        return false;
                    }
                }
            } else {
                System.out.println("Wrong in dreamScriptAct::ifHasItem()! your itemID exceed");
            }
        } else {
            for (i = 0; i < dream.Game.itemCounts.size(); ++i) {
                if (((int[])dream.Game.itemCounts.get(i))[0] == id) {
                    if (((int[])dream.Game.itemCounts.get(i))[1] >= count) {
                        return true;
                    }

                    total = ((int[])dream.Game.itemCounts.get(i))[1];
                }
            }

            // items currently held by party members also count
            for (i = 0; i < dream.Game.party.size(); ++i) {
                // Each matching held item adds one. For example, a stack of 2 plus one member
                // holding the item meets count 3.
                for (int j = 0; j < ((Group)dream.Game.party.get(i)).equipment.length; ++j) {
                    if (((Group)dream.Game.party.get(i)).getEquipment(j).id == id) {
                        ++total;
                    }
                }
            }

            if (total >= count) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isNpcInArea and isNpcAt, there is no fallback to npcs, so the id is expected to be in
     * actorList.
     */
    public boolean isNpcActive(int id) {
        return ((Actor)this.game.actorList.get(this.game.indexOfNpc(id))).active;
    }

    public void clearTarget() {
        this.game.setTarget(-1);
    }

    /**
     * startDialog sets phaseTarget to 1, so isWaitingFor(1) turns true once updateDialog has
     * finished a dialog.
     */
    public boolean isWaitingFor(int id) {
        return this.game.phaseTarget == id && this.finished;
    }

    /**
     * After this, isWaitingFor stays false until updateDialog completes another dialog.
     */
    public void resetWait() {
        this.finished = false;
        this.game.clearWait();
    }

    /**
     * Takes the actor from actorList, otherwise the last match in npcs. The id must be found in
     * one of them. frame is one-based against the animation frame, so frame=3 matches frame 2.
     */
    public boolean isNpcAt(int id, int group, int frame) {
        int index = this.game.indexOfNpc(id);
        Actor actor = null;
        if (index < 0) {
            for(int i = 0; i < dream.Game.npcs.size(); ++i) {
                if (((Actor)dream.Game.npcs.get(i)).id == id) {
                    actor = (Actor)dream.Game.npcs.get(i);
                }
            }
        } else {
            actor = (Actor)this.game.actorList.get(index);
        }

        return actor.animation.getGroup() == group && actor.animation.getFrame() == frame - 1;
    }

    public void enterMap(String mapName) {
        this.game.sceneChanged = true;
        // previousMap takes the old nextMap before nextMap is replaced, so it always lags one map
        // behind.
        this.game.previousMap = this.game.nextMap;
        this.game.nextMap = mapName;
        // sceneChanged and the new nextMap are set before loadMap runs; fadeTimer and sceneId 10
        // are set after it.
        this.game.loadMap(0, 0, 0, false);
        this.game.fadeTimer = 0;
        dream.Game.sceneId = 10;
        // needsReset is one-shot: the player's state is reset once and the flag is cleared.
        if (dream.Game.needsReset) {
            dream.Game.player.setState(0);
            dream.Game.needsReset = false;
        }

    }

    /**
     * Swaps the map data in place without touching previousMap, nextMap or sceneId, unlike
     * enterMap. The entity list is replaced, the camera width is recomputed for the new map,
     * tileData is dropped and the garbage collector is asked to run.
     */
    public void switchScene(String mapFile) {
        this.game.entities = new ObjectList();
        dream.Game.saveData.loadMap(mapFile);
        dream.Game.pendingMap = mapFile;
        Camera.mapWidth = dream.Game.computeMapWidth();
        dream.Game.tileData = null;
        System.gc();
    }

    /**
     * Removes the oldest line lineCount + 1 times in total.
     */
    public void setDialog(String text) {
        for(int i = 0; i < dream.Game.scene.lineCount; ++i) {
            DialogBox.removeOldest();
        }

        // The text is also stored in Game.dialogText, which applyTiles passes on.
        dream.Game.dialogText = text;
        DialogBox.removeOldest();
        DialogBox.add(text);
    }

    public void setPosition(int x, int y) {
        this.game.moveTo(x, y);
    }

    /**
     * Looks in actorList first. If the id is missing there, it scans npcs, keeps the last match,
     * and returns without change when there is none.
     */
    public void setNpcPath(int id, int x1, int y1, int x2, int y2) {
        ObjectList list = this.game.actorList;
        int index;
        if ((index = this.game.indexOfNpc(id)) < 0) {
            for(int i = 0; i < dream.Game.npcs.size(); ++i) {
                if (((Actor)dream.Game.npcs.get(i)).id == id) {
                    index = i;
                    list = dream.Game.npcs;
                }
            }

            if (index < 0) {
                return;
            }
        }

        Actor actor;
        (actor = (Actor)list.get(index)).minX = x1 <= x2 ? x1 : x2;
        actor.minY = y1 <= y2 ? y1 : y2;
        actor.maxX = x1 >= x2 ? x1 : x2;
        actor.maxY = y1 >= y2 ? y1 : y2;
        actor.x = x1;
        actor.y = y1;
        // Speed 0 keeps the actor still, because Npc only starts a random move when speed is not
        // 0.
        if (x1 == x2 && y1 == y2) {
            actor.speed = 0;
        } else {
            actor.speed = 3;
        }

    }

    public void applyTiles(int index, int[][][] blocks) {
        // Passes the text last stored by setDialog.
        this.game.applyTiles(index, dream.Game.dialogText, blocks);
    }

    public void showTextBox(String text) {
        // Music is stopped before the text is shown.
        dream.Game.music.stop();
        this.game.showText(text);
    }

    /**
     * Meant to be polled every frame: until the transition finishes, each call advances it and
     * returns false.
     */
    public boolean pollInput() {
        // Once the transition ends, scriptHandle is cleared and true is returned.
        if (dream.Game.transition.isFinished()) {
            this.game.scriptHandle = null;
            return true;
        } else {
            dream.Game.transition.advance();
            return false;
        }
    }

    public void setViewport(int x, int y, int w, int h) {
        dream.Game.scene.setViewport(x, y, w, h);
    }

    public void updateScene() {
        dream.Game.scene.tracker.reset();
    }

    public boolean isSceneDone() {
        return dream.Game.scene.isDone();
    }

    /**
     * shopNo must parse as an int, or parseInt throws. Only the first three availability slots are
     * checked; the fourth always stays false.
     */
    public void openShopWindow2(String shopNo) {
        this.state = 0;
        // Setting state to 0 makes the next updateShopWindow call prepare the shop before drawing.
        this.shop = dream.Game.getShopStock(Integer.parseInt(shopNo));
        this.game.enterShop(dream.Game.sceneId);
        this.game.shopAvailable = new boolean[]{false, false, false, false};
        boolean found = false;

        int slot;
        for(slot = 0; slot < 3; ++slot) {
            if (dream.Game.getShopItem(slot, this.shop).goodsCount() != 0) {
                this.game.shopAvailable[slot] = true;
            }
        }

        // select the first category that has anything for sale
        for(slot = 0; slot < 3; ++slot) {
            if (this.game.shopAvailable[slot] && !found) {
                this.game.shopItem = dream.Game.getShopItem(slot, this.shop);
                BattleScene.resetPage(this.game.shopItem, 6);
                found = true;
                this.game.shopIndex = slot;
            }
        }

        if (!found) {
            System.out.println("Error in DreamScriptAct::openShopWindow() ! Do not find any item can be saled!! please check /script/shop.txt");
        }

        // ui_2 is loaded once and kept. ui_5 and ui_1 are loaded on every opening and released
        // when updateShopWindow closes the shop.
        if (dream.Game.uiImage2 == null) {
            dream.Game.uiImage2 = Draw.loadImage("/UI/ui_2.png");
        }

        this.game.shopImage = Draw.loadImage("/UI/ui_5.png");
        this.game.shopOpen = true;
        // While paused is true, Npc.updateAi skips movement and animation, so map actors freeze
        // behind the shop.
        dream.Game.paused = true;
        dream.Game.uiImage1 = Draw.loadImage("/UI/ui_1.png");
        this.game.shopItem.id = 0;
    }

    /**
     * Returns true when the shop is not open or has just been closed in state 2. In every other
     * case it returns false, so the caller keeps polling.
     */
    public boolean updateShopWindow() {
        if (!this.game.shopOpen) {
            return true;
        } else {
            // saveNeeded is cleared after one save, so a request saves once. While sceneId is 11
            // the save waits and the flag stays set.
            if (this.game.saveNeeded && dream.Game.sceneId != 11) {
                dream.Game.saveData.saveSlot(dream.Game.saveSlot);
                this.game.saveNeeded = false;
            }

            int boxWidth = dream.Game.boxWidth;
            int boxHeight = dream.Game.boxHeight;
            switch (this.state) {
                case 0:
                    ++this.state;
                    this.game.prepareShop();
                    break;
                case 1:
                    if (this.game.checkPage()) {
                        this.game.hasNextPage = true;
                    } else {
                        this.game.hasNextPage = false;
                    }

                    // With pageState 0, the frame is skipped only when there is a next page and
                    // shopItem has goods. forceDraw always draws.
                    if ((this.game.pageState == 0 || this.game.forceDraw) && (!this.game.hasNextPage || this.game.pageState != 0 || this.game.shopItem == null || this.game.shopItem.goodsCount() == 0 || this.game.forceDraw)) {
                        // The box is centred on a 240 by 320 area; for example, boxWidth 200 gives
                        // x = 20.
                        this.game.drawFrame((240 - boxWidth) / 2, (320 - boxHeight) / 2, boxWidth, boxHeight);
                    }

                    // The panel sits half a border size inside the frame on the left and top. Its
                    // height also loses the footer row height and 5 more pixels.
                    this.game.drawShopPanel((240 - boxWidth + dream.Game.sizeTable[0][dream.Game.xIndex]) / 2,
                            (320 - boxHeight + dream.Game.sizeTable[0][dream.Game.yIndex]) / 2,
                            boxWidth - dream.Game.sizeTable[0][dream.Game.xIndex],
                            boxHeight - dream.Game.sizeTable[0][dream.Game.yIndex] - dream.Game.sizeTable[dream.Game.footerRow][dream.Game.yIndex] - 5,
                            this.game.shopItem.selectedIndex,
                            this.game.shopItem);
                    // The text box is centred with the dialog size table and placed 17 pixels
                    // above the frame's top edge.
                    dream.Game.drawTextBox(2, (240 - dream.Game.dialogSizeTable[0][dream.Game.xIndex]) / 2, (320 - boxHeight) / 2 - 17, true);
                    break;
                case 2:
                    this.game.shopImage = null;
                    dream.Game.clearShop();
                    this.game.shopOpen = false;
                    dream.Game.paused = false;
                    dream.Game.uiImage1 = null;
                    return true;
                default:
                    break;
            }

            // Reached in states 0 and 1 only, because state 2 has already returned. The window and
            // any pending dialog update before the scene; the purse is drawn only in the drawing
            // state.
            this.game.updateWindow();
            if (this.game.dialogPending) {
                this.game.runDialog(dream.Game.dialogStyle);
            }

            dream.Game.scene.updateAll();
            if (this.state == 1) {
                this.game.drawPurse();
            }

            return false;
        }
    }

    public void startDialog(int[] textIds) {
        // finished is not cleared here, so call resetWait first if isWaitingFor must wait for this
        // dialog.
        this.textIds = textIds;
        this.phase = 0;
        this.counter = 0;
        this.game.phaseTarget = 1;
        this.game.dialogIndex = 0;
    }

    /**
     * Phase 0 loads the dialog, 1 draws the frame, 2 expands the box until done, 3 is one idle
     * frame, and 4 finishes and resets the phase. finished stays true until resetWait, even after
     * the phases restart.
     */
    public boolean updateDialog() {
        switch(this.phase) {
            case 0:
                ++this.phase;
                this.game.loadDialog(this.textIds);
                break;
            case 1:
                ++this.phase;
                this.counter = 0;
                this.game.drawFrame((240 - dream.Game.boxWidth) / 2, (320 - dream.Game.boxHeight) / 2, dream.Game.boxWidth, dream.Game.boxHeight);
                break;
            case 2:
                if (this.game.needsRedraw) {
                    this.game.drawFrame((240 - dream.Game.boxWidth) / 2, (320 - dream.Game.boxHeight) / 2, dream.Game.boxWidth, dream.Game.boxHeight);
                    this.game.needsRedraw = false;
                }

                // The inner area is inset by one full border size on each side. For example,
                // boxWidth 200 with border 8 gives x = (240 - 200 + 16) / 2 = 28 and width 184.
                // Phase 3 begins once expandBox returns true.
                if (this.game.expandBox((240 - dream.Game.boxWidth + 2 * dream.Game.sizeTable[0][dream.Game.xIndex]) / 2,
                        (320 - dream.Game.boxHeight + 2 * dream.Game.sizeTable[0][dream.Game.yIndex]) / 2,
                        dream.Game.boxWidth - 2 * dream.Game.sizeTable[0][dream.Game.xIndex],
                        dream.Game.boxHeight - 2 * dream.Game.sizeTable[0][dream.Game.yIndex])) {
                    ++this.phase;
                }

                ++this.counter;
                break;
            case 3:
                ++this.phase;
                break;
            case 4:
                this.finished = true;
                this.phase = 0;
                break;
            default:
                break;
        }

        return this.finished;
    }

    public void showImage(int number) {
        // number indexes dream.Drawable.imagePaths directly.
        this.game.setImage(dream.Drawable.imagePaths[number]);
        this.game.redraw();
    }

    public boolean hasFlag(int id) {
        return dream.Game.checkFlag(id);
    }

    public void triggerEvent(int id) {
        // The event runs only when its flag is not yet set.
        if (this.hasFlag(id)) return;
        this.game.runEvent(id);
    }

    public boolean processMenu() {
        return this.game.runDialog(dream.Game.dialogStyle);
    }

    /**
     * id is ignored; only the flag that has updateDialog redraw the frame once is set.
     */
    public void markRedraw(int id) {
        this.game.needsRedraw = true;
    }

    public void setBooleanFlag(String s) {
        // Only the exact string "true" sets the flag; any other text clears it, and null throws.
        if (s.equals("true")) {
            dream.Game.flagValue = true;
        } else {
            dream.Game.flagValue = false;
        }

    }

    public void setLabel(String label) {
        dream.Game.labelText = label;
    }

    public void setSlotUsed(int index, int value) {
        // index is one-based: index 1 writes switchFlags[0]. Any nonzero value means true.
        this.game.switchFlags[index - 1] = value != 0;
    }

    public void setGlobalFlag(int id, int value) {
        dream.Game.setFlag(id, value);
    }

    /**
     * item[0] is the actor id and item[1] the mode. A missing actor leaves everything unchanged.
     */
    public void useItem(int[] item) {
        Actor actor;
        if ((actor = this.game.findActor(item[0])) == null) {
            return;
        }

        // The actor's kind is set from its id range: 401..440 become 21, 441..480 become 22,
        // 481..500 become 23. Other ids keep their kind.
        if (actor.id >= 401 && actor.id <= 440) {
            actor.kind = 21;
        } else if (actor.id >= 441 && actor.id <= 480) {
            actor.kind = 22;
        } else if (actor.id >= 481 && actor.id <= 500) {
            actor.kind = 23;
        }

        // Mode 0 records the item only while the actor's frame is 0. Mode 1 always records it and
        // then resets the frame and animation to 0. Any other mode changes only the kind.
        if (item[1] == 0) {
            if (actor.frame == 0) {
                int index;
                // Removing any entry with the same id first keeps one usedItems entry per id from
                // this path. The array is added itself, not copied.
                if ((index = dream.Game.saveData.indexOfItem(item[0])) >= 0) {
                    dream.Game.saveData.usedItems.remove(index);
                }

                dream.Game.saveData.usedItems.add(item);
            }
        } else if (item[1] == 1) {
            int index;
            if ((index = dream.Game.saveData.indexOfItem(item[0])) >= 0) {
                dream.Game.saveData.usedItems.remove(index);
            }

            dream.Game.saveData.usedItems.add(item);
            actor.frame = 0;
            if (actor.animation != null) {
                actor.animation.setup(0, 1, (byte)0);
            }
        }

    }

    public DreamScriptAct(dream.Game game) {
        this.game = game;
    }
}
