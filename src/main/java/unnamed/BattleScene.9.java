package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen: menus, target selection and per-turn status effects.
 */
public final class BattleScene implements Drawable {

	public static boolean showHud;
	public static boolean autoBattle;
	public static boolean battleOver;

	public boolean autoFight = false;
	public boolean paused = false;

	private int lineHeight = Game.font.getHeight() + 4;
	private SkillTable skillTable;

	private ObjectList heroList;
	private ObjectList enemyList;
	private ObjectList actionQueue;

	private int cursorIndex;
	private int menuMode = 5;
	private ObjectList itemList;
	public boolean needRedraw;
	private int panelHeight = 218;
	public Image backgroundImage;

	private static Image cachedImage;
	private int offsetY = 0;
	private static int screenWidth = 240;
	private static int screenHeight = 320;

	/**
	 * The first call only loads the shadow image and draws nothing. Later calls centre it on (x,
	 * y). The caller's clip is restored either way.
	 */
	public static void drawShadow(Graphics graphics, int x, int y) {
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipW = graphics.getClipWidth();
		int oldClipH = graphics.getClipHeight();
		if (cachedImage == null) {
			cachedImage = Draw.loadImage("/shadow2.png");
		} else {
			graphics.setClip(x - cachedImage.getWidth() / 2, y - cachedImage.getHeight() / 2,
					cachedImage.getWidth(), cachedImage.getHeight());
			Draw.drawImage(graphics, cachedImage, x - cachedImage.getWidth() / 2, y - cachedImage.getHeight() / 2);
		}
		graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Applies each queued status of the unit for one turn, then drops the
	 * consumed value; a status whose queue runs out clears its modifier.
	 */
	private void applyEffects(Unit unit) {
		// Slot 3 sets stunned from whether its queue is non-empty, before this turn's value is
		// consumed.
		if (unit.statusQueue[3] == null) {
			unit.stunned = false;
		} else {
			unit.stunned = true;
		}
		// Each slot holds one value per remaining turn. Slots 2 and 8 have no case here but still
		// lose a value each call.
		for (int idx = 0; idx < unit.statusQueue.length; ++idx) {
			if (unit.statusQueue[idx] != null) {
				switch (idx) {
					case 0: {
						unit.turnDone = true;
						unit.actionFrame = 1;
						break;
					}
					case 1: {
						unit.hp += calcDamage(unit.stats.maxHp, 5);
						unit.setAnimation(6);
						showDamageText(unit, !unit.isPlayer,
								calcDamage(unit.stats.maxHp, 5), 0);
						break;
					}
					case 3: {
						unit.turnDone = true;
						unit.actionFrame = 1;
						unit.stunned = true;
						break;
					}
					case 4: {
						// Slots 4/6 lower and slots 5/7 raise the modifier by the queued value.
						// The modifier stays set until that queue empties.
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
						// A unit in state 8 does not get the amount. It is given status 11
						// instead, and the value is still consumed below.
						if (unit.state == 8) {
							setStatus(unit, 11, 1, 1);
							break;
						}
						unit.healAmount = unit.statusQueue[idx][0];
						showDamageText(unit, false, unit.healAmount, 1);
						break;
					}
					case 10: {
						if (unit.state == 8) {
							setStatus(unit, 11, 1, 1);
							break;
						}
						unit.damageAmount = unit.statusQueue[idx][0];
						showDamageText(unit, false, unit.damageAmount, 2);
						break;
					}
				}
			}
			// Drops the front value. For example, [3, 2] becomes [2]. When the last value goes,
			// the slot becomes null and any modifier it drove returns to 0.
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
		list.visibleRows = 5;
		// The box is nine wide glyphs plus 10 px wide and eight lines tall. With a 12 px font,
		// lineHeight is 16, so maxH is 128, innerH is 116 and each of the 5 rows is 23 px.
		int maxW = Game.font.stringWidth("日日日日日日日日日") + 10;
		int maxH = lineHeight * 8;
		Enemy enemy = (Enemy) this.heroList.get(this.heroList.selectedIndex);
		if (enemy.openStep < 20) {
			enemy.openStep += 20;
		}
		int cx = BattleScene.screenWidth / 2;
		int cy = BattleScene.screenHeight / 2;
		int dw = 5 * enemy.openStep;
		int dh = 8 * enemy.openStep;
		dw = dw > maxW ? maxW : dw;
		dh = dh > maxH ? maxH : dh;
		int startX = cx - dw / 2;
		int startY = cy - dh / 2;
		if (enemy.openStep >= 20) {
			startX = cx - maxW / 2;
			startY = cy - maxH / 2;
		}
		if (enemy.openStep < 20) {
			dw = 5 * enemy.openStep;
			dh = 8 * enemy.openStep;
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
		if (enemy.openStep >= 20) {
			Game.drawScrollBar(list, graphics, ix + innerW - 9, iy, 9, innerH - 1);
			// The 5 empty row slots are painted first, so unused rows still show a frame. The
			// visible entries are drawn over them.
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
				// In auto fight, every row except the unit's chosenIndex is greyed out.
				if (this.autoFight) {
					if (i != enemy.chosenIndex) {
						rowColor = 0xAAAAAA;
					}
				} else {
					rowColor = 0xFFFFFF;
				}
				if (list == this.itemList) {
					// Item rows pass {id, amount}, so the number drawn at the right is the amount.
					int[] key = new int[]{((Item) list.get(i)).id,
							((Item) list.get(i)).amount};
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

	private static void drawBox(Graphics graphics, int x,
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
			int y, int w, int h, int color1, int color2) {
		// The second colour is a 1 px drop shadow offset down and right. It is skipped when both
		// colours match. Each fill leaves out the corner pixels, which gives rounded corners.
		if (color2 != color1) {
			graphics.setClip(x + 1, y + 1, w, h);
			graphics.setColor(color2);
			graphics.fillRect(x + 1, y + 2, w, h - 2);
			graphics.fillRect(x + 2, y + 1, w - 2, h);
		}
		graphics.setClip(x, y, w, h);
		graphics.setColor(color1);
		graphics.fillRect(x, y + 1, w, h - 2);
		graphics.fillRect(x + 1, y, w - 2, h);
	}

	private void drawSkillEntry(Graphics graphics,
			int[] entry, int x, int rightX, int y, int w, int h, int color1,
			boolean selected) {
		int skillId = entry[0];
		int skillColor = entry[1];
		graphics.setClip(x - 2, y - 2, w + 4, h + 4);
		int iconW = 0;
		int widthMode = 0;
		String info = null;
		// Mode 6 shows a skill name with its cost. Mode 4 shows an item name. Any other mode
		// leaves info null.
		if (this.menuMode == 6) {
			skillColor = Game.skills.cost(skillId, skillColor);
			info = Game.skills.nameOf(skillId);
		} else if (this.menuMode == 4) {
			info = Game.itemData.nameOf(skillId);
		}
		graphics.setColor(0xC1733E);
		if (selected) {
			Game.drawOutlinedString(info, x, y + widthMode + (h - this.lineHeight) / 2, 20, 0xFFBA35,
					color1);
		} else {
			graphics.drawString(info, x, y + widthMode + (h - this.lineHeight) / 2, 20);
		}
		byte[] colors = Draw.digitsOf(skillColor);
		// Right-aligns the number. A digit 1 is 5 px wide and other digits are 6 px. For example,
		// 105 takes 17 px and starts at rightX - 22.
		for (int i = 0; i < colors.length; ++i) {
			if (colors[i] == 1) {
				iconW += 5;
				continue;
			}
			iconW += 6;
		}
		this.drawIcons(graphics, skillColor,
				rightX - iconW - 5, y + (h - 10) / 2, 0, 0);
	}

	private void drawFramedPanel(Graphics graphics, int x, int y, int w, int h) {
		// Each layer is 1 px inside the last: black, dark, light, then the fill.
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
		// Corner pieces are 18x18 cells in one strip at source y = 69. They are ordered top-left
		// (0), top-right (19), bottom-left (38), bottom-right (57), and each overhangs the frame
		// by 4 px.
		Draw.drawRegion(graphics, this.backgroundImage, x - 4, y - 4, 0, 69, 18, 18);
		Draw.drawRegion(graphics, this.backgroundImage, x - 4, y + h - 13, 38, 69,
				18, 18);
		Draw.drawRegion(graphics, this.backgroundImage, x + w - 13, y - 4, 19, 69,
				18, 18);
		Draw.drawRegion(graphics, this.backgroundImage, x + w - 13, y + h - 13, 57, 69,
				18, 18);
	}

	private void resetList(ObjectList list) {
		for (int i = 0; i < list.size(); ++i) {
			Unit unit = (Unit) list.get(i);
			unit.acting = false;
			BattleScene.resetPosition(unit);
			// Units in state 8 keep their pose and are flagged turnDone, so they take no action
			// this round.
			if (unit.state != 8) {
				unit.setAnimation(0);
				unit.actionFrame = 0;
				continue;
			}
			unit.turnDone = true;
		}
		list.selectedIndex = 0;
	}

	private void refreshList(int count) {
		ObjectList queue = new ObjectList();
		for (int i = 0; i < this.heroList.size(); ++i) {
			Unit unit = (Unit) this.heroList.get(i);
			unit.marked = false;
			if (unit.state == 8 || unit.untargetable) continue;
			queue.add(unit);
		}
		// Keeps at most count random living, targetable units. The first survivor becomes the
		// selection. If none remain, selectedIndex is left as it was.
		while (queue.size() > count) {
			queue.remove(Draw.randomInt(0, queue.size() - 1));
		}
		boolean first = false;
		for (int i = 0; i < queue.size(); ++i) {
			Unit unit = (Unit) queue.get(i);
			unit.marked = true;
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
			// Removing shifts later entries down, so the index is rechecked. The selection resets
			// to 0 because old indices no longer match.
			if (!((unit = (Unit) list.get(i)).state == 11 || unit == null)) continue;
			list.remove(i);
			list.selectedIndex = 0;
			--i;
		}
	}

	private void assignSkill(Unit unit, int skillId) {
		// Ids 17 to 25 are refused in battle. No unit state is changed.
		if (skillId >= 17 && skillId <= 25) {
			this.showLabel(true, "战斗中无法使用", 0xFFFFFF,
					0xFFFFFF);
			return;
		}
		int count = this.skillTable.targetCount(skillId);
		unit.targetCount = count;
		unit.skillId = skillId;
		unit.usingItem = true;
		unit.targetType = 5;
		unit.hitResolved = false;
		unit.effectResolved = false;
		unit.step = 0;
		unit.hitCount = 1;
		// Skill 16 targets enemyList in mode 1. All others target heroList in mode 2.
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
			BattleScene.markVisibleEntries(count, this.enemyList);
		} else {
			BattleScene.markVisibleEntries(count, this.heroList);
		}
	}

	private void castSkill(Unit unit, int skillId) {
		int dw;
		int menuColor;
		int count = Game.skills.targetCount(skillId);
		unit.targetCount = count;
		unit.skillId = skillId;
		unit.usingItem = false;
		unit.step = 0;
		if (unit.isPlayer) {
			menuColor = 2;
			dw = 1;
		} else {
			menuColor = 1;
			dw = 2;
		}
		unit.skillLevel = unit.stats.skillLevel(skillId);
		// The MP check applies only to a player choosing by hand. The message appears only while
		// no action is queued.
		if (!this.autoFight && unit.isPlayer
				&& unit.stats.mp < Game.skills.cost(unit.skillId, unit.skillLevel)) {
			if (this.actionQueue.size() == 0) {
				this.showLabel(true, "灵力不足", 0xFF0000, 0xFFFFFF);
			}
			return;
		}
		int[] flags = (int[]) Game.skills.paramsOf(skillId).get(0);
		switch (Game.skills.targetType(skillId)) {
			case 1: {
				this.menuMode = dw;
				unit.targetType = 1;
				break;
			}
			case 3:
			case 6: {
				unit.targetType = Game.skills.targetType(skillId);
				this.menuMode = dw;
				unit.hitResolved = false;
				this.enemyList.selectedIndex = 0;
				unit.effectResolved = false;
				break;
			}
			case 2: {
				unit.targetType = 2;
				unit.effectStyle = 0;
				switch (skillId) {
					case 2: {
						unit.effectStyle = 4;
						break;
					}
					case 8:
					case 9:
					case 27: {
						unit.effectStyle = 2;
						break;
					}
					case 16: {
						unit.effectStyle = 0;
						break;
					}
					case 39:
					case 43: {
						unit.effectStyle = 1;
						break;
					}
					default: {
						unit.effectStyle = 0;
					}
				}
				this.menuMode = dw;
				this.enemyList.selectedIndex = 0;
				unit.hitResolved = false;
				unit.effectResolved = false;
				break;
			}
			case 4: {
				int n = dw;
				this.menuMode = n;
				this.enemyList.selectedIndex = 0;
				unit.targetType = 4;
				unit.hitResolved = false;
				unit.effectResolved = false;
				if (skillId == 54) {
					this.menuMode = menuColor;
					this.heroList.focusIndex = 0;
				}
				break;
			}
			case 5: {
				unit.hitResolved = false;
				unit.effectResolved = false;
				unit.targetType = 5;
				this.menuMode = menuColor;
				break;
			}
			case 7: {
				this.menuMode = menuColor;
				if (skillId == 35 || skillId == 42) {
					this.menuMode = dw;
				}
				unit.targetType = 7;
				// This path returns before hitCount is set from flags.
				if (skillId == -100) {
					this.menuMode = 3;
					if (unit.isPlayer) {
						BattleScene.markVisibleEntries(count, this.enemyList);
					}
					return;
				}
				break;
			}
		}
		// Non-player units never open a target menu; they always go to mode 3.
		if (!unit.isPlayer) {
			this.menuMode = 3;
		}
		if (this.autoFight) {
			this.menuMode = 3;
			if (count > 1) {
				// Types 5 and 7 mark the caster's own list: heroList for players, enemyList
				// otherwise. Other types mark the opposite list. Marking happens only when more
				// than one target is needed.
				if (unit.targetType == 5 || unit.targetType == 7) {
					if (unit.isPlayer) {
						BattleScene.markVisibleEntries(count, this.heroList);
					} else {
						BattleScene.markVisibleEntries(count, this.enemyList);
					}
				} else if (!unit.isPlayer) {
					BattleScene.markVisibleEntries(count, this.heroList);
				} else {
					BattleScene.markVisibleEntries(count, this.enemyList);
				}
			}
			unit.hitCount = flags[3];
		} else {
			// Manual choice: only players pre-mark targets. Types 5 and 7 always hit once.
			if (Game.skills.targetType(skillId) != 5 && unit.targetType != 7) {
				unit.hitCount = flags[3];
				if (unit.isPlayer) {
					BattleScene.markVisibleEntries(count, this.enemyList);
				}
			} else {
				unit.hitCount = 1;
				if (unit.isPlayer) {
					BattleScene.markVisibleEntries(count, this.heroList);
				}
			}
			unit.step = 0;
		}
	}

	private void rotateNext(ObjectList list) {
		// Rotates the marked flags by one place with wrap-around, so the number of marked units
		// stays the same. The list must not be empty. heroList moves focusIndex; other lists move
		// selectedIndex.
		boolean state = ((Unit) list.get(list.size() - 1)).marked;
		for (int i = list.size() - 1; i >= 0; --i) {
			if (i == 0) {
				((Unit) list.get(i)).marked = state;
				continue;
			}
			((Unit) list.get(i)).marked = ((Unit) list.get(i - 1)).marked;
		}
		if (list != this.heroList) {
			list.selectedIndex = ++list.selectedIndex > list.size() - 1 ? 0 : list.selectedIndex;
		} else {
			list.focusIndex = ++list.focusIndex > list.size() - 1 ? 0 : list.focusIndex;
		}
	}

	private void rotatePrev(ObjectList list) {
		boolean state = ((Unit) list.get(0)).marked;
		for (int i = 0; i < list.size(); ++i) {
			if (i == list.size() - 1) {
				((Unit) list.get(i)).marked = state;
				continue;
			}
			((Unit) list.get(i)).marked = ((Unit) list.get(i + 1)).marked;
		}
		if (list != this.heroList) {
			list.selectedIndex = --list.selectedIndex < 0 ? list.size() - 1 : list.selectedIndex;
		} else {
			list.focusIndex = --list.focusIndex < 0 ? list.size() - 1 : list.focusIndex;
		}
	}

	private static void markVisibleEntries(int count, ObjectList list) {
		Unit unit;
		// When count exceeds the list size, every unit is marked, but only living, targetable ones
		// have their hit/effect flags cleared.
		if (count > list.size()) {
			int total = list.size();
			for (int i = 0; i < total; ++i) {
				unit = (Unit) list.get(i);
				((Unit) list.get(i)).marked = true;
				if (unit.state == 8 || unit.untargetable) continue;
				((Unit) list.get(i)).effectResolved = false;
				((Unit) list.get(i)).hitResolved = false;
			}
			return;
		}
		for (int i = 0; i < list.size(); ++i) {
			((Unit) list.get(i)).marked = false;
			((Unit) list.get(i)).effectResolved = false;
			((Unit) list.get(i)).hitResolved = false;
		}
		// A single target is the current selection. Otherwise, including count equal to the size,
		// the first count entries are marked whatever the selection is.
		if (count == 1) {
			for (int i = 0; i < list.size(); ++i) {
				if (i != list.selectedIndex) continue;
				((Unit) list.get(i)).marked = true;
				((Unit) list.get(i)).effectResolved = false;
				((Unit) list.get(i)).hitResolved = false;
			}
			return;
		}
		for (int i = 0; i < count; ++i) {
			unit = (Unit) list.get(i);
			((Unit) list.get(i)).marked = true;
			if (unit.state == 8 || unit.untargetable) continue;
			((Unit) list.get(i)).effectResolved = false;
			((Unit) list.get(i)).hitResolved = false;
		}
	}

}
