package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A battle unit: the base of Enemy (heroes' side), Fighter (foes' side) and Bullet (effects,
 * projectiles, damage numbers and message entries). It plays its Painter through an
 * AnimationPlayer; the battle screen moves it and reads its current frame's hit flags and boxes.
 */
public abstract class Unit implements dream.Drawable {
	/** The unit's record, the same object as Enemy.stats / Fighter.stats; null on bullets. */
	public Group data;
	public boolean playerSide;
	public boolean isBullet;
	/** The record's party position, kept while the battle numbers the units. */
	public byte savedPosition;
	/** Battle position and draw anchor (the feet). */
	public int posX;
	public int posY;
	/** Formation position. */
	public int homeX;
	public int homeY;
	/** Displacement from the record position (getScreenX/Y). */
	public int offsetX;
	public int offsetY;
	public int hitOffsetX;
	/** HP-bar anchor: the point the unit was last drawn at (drawUnit). */
	public int hpBarX;
	public int hpBarY;
	/** A raised unit: drawn, and its icons, cursor and hit point, BattleScene.barRaise higher. */
	public boolean flying;
	public int[][] animFrames;
	/** Animation chosen by setAction. */
	public int animIndex;
	/** Current animation group, as setAnimation set it. */
	public int group;
	/** Draw transform (a Sprite.TRANS_* value). */
	public int facing;
	/** Action state: 0 idle, 1 attack, 3 melee, 4 cast, 6 hit reaction, 8 down, 11 gone. */
	public int action;
	/** Unit mode; on bullets the variant: 3 death particle, 0 damage text. */
	public int mode;
	/** Bullet kind (-18 dodge label, -14 damage number, -13 skill effect, ...); 0 on units. */
	public int kind;
	/** Draw order follows clipHeight instead of posY. */
	public boolean sortByHeight;
	public int clipHeight;
	public int labelWidth;
	public int timer;
	public int dyingFrame;
	public int shake;
	public boolean deathStarted;
	public boolean lowHp;
	public boolean mirrored;
	public boolean frozen;
	/** Turn phase: 0 choosing, 1 action finished, 2 executing. */
	public int phase;
	/** Frame counter of the current action. */
	public int tick;
	public boolean turnDone;
	public boolean busy;
	public int turnsLeft;
	public int actionType;
	public int skillId;
	public int skillLevel;
	public int mpCost;
	public int mpCostLeft;
	public boolean usingItem;
	public int moveType;
	public int targetCount;
	public int command;
	public int waitCounter;
	public int damageAmount;
	public boolean counterAttack;
	public boolean guarding;
	public boolean endFlag;
	public boolean targeted;
	public boolean untargetable;
	public boolean marked;
	public int maxHits;
	public int hitCount;
	/** Frame id that last hit; -1 none. */
	public int hitFrame;
	public boolean effectsDone;
	public boolean finished;
	public boolean attacked;
	public boolean critical;
	public boolean dodged;
	public boolean lethal;
	public int hitDamage;
	public int pending;
	public int pendingHeal;
	public int pendingMpGain;
	public int pendingMpLoss;
	/** Status slots 0..10, one value per remaining turn. */
	public int[][] statusQueue = new int[11][];
	public boolean stunned;
	/** Added to the record's base attack / defence by statuses 4..7 and buffs. */
	public int attackModifier;
	public int defenseModifier;
	public int attackBonus;
	public boolean showName;
	public int pathIndex;
	public boolean spawnsOnDeath;
	public boolean triggered;
	public boolean active;
	public int effectState;
	public boolean resetting;
	/** Plays the sprite; layerId 11 retires it. */
	public AnimationPlayer sprite;

	private Painter painter;

	public Unit(Painter painter) {
		this.painter = painter;
		sprite = new AnimationPlayer(painter);
		active = true;
		hitFrame = -1;
	}

	public abstract void setAction(int action);

	public abstract void paint(Graphics g);

	/** Sets the play mode (0 loop, 1 once, 2 once then hidden, 3 hold) of the running animation. */
	public void setState(byte mode) {
		sprite.setMode(mode);
	}

	/** The play mode, passed back to setAnimation. */
	public byte getPlayMode() {
		return sprite.getMode();
	}

	/** Starts group n in the mode; the same group in the same mode plays on. */
	public void setAnimation(int n, byte mode) {
		group = n;
		sprite.setGroup(n, mode);
	}

	public int getSpriteGroup() {
		return sprite.getGroup();
	}

	public boolean isFinished() {
		return sprite.isFinished();
	}

	public boolean isOnLastFrame() {
		int count = sprite.getFrameCount();
		return count > 0 && sprite.getFrame() == count - 1;
	}

	/** Index of the current frame in its group. */
	public int getFrame() {
		return sprite.getFrame();
	}

	/**
	 * Number of frames of the current group played so far, the current one included; 0 for none.
	 * So a hit flag among them (BattleScene.hasPendingHit) means the animation has reached a hit.
	 */
	public int getFramesPlayed() {
		return sprite.getFrameCount() == 0 ? 0 : sprite.getFrame() + 1;
	}

	/** Field of frame index of the current group: 0 time in ticks, 1 hit flag (1 = hit frame). */
	public int getFrameValue(int index, byte field) {
		int[] frame = painter == null ? null : painter.frame(sprite.getGroup(), index);
		return frame == null ? 0 : frame[field];
	}

	/** Height above the feet of group n. */
	public int getHeight(int n) {
		return painter == null ? 0 : painter.size(n, 5);
	}

	public int getWidth(int n) {
		return painter == null ? 0 : painter.size(n, 4);
	}

	/** Boxes of the current frame. */
	public int getBoxCount() {
		return boxes().length;
	}

	/** Field of a box of the current frame: 1 kind (1 attack, 0 body), 2..5 dx, dy, w, h. */
	public int getBoxValue(int index, byte field) {
		return boxes()[index][field];
	}

	private int[][] boxes() {
		return painter == null ? Painter.NO_BOXES : painter.boxes(sprite.getGroup(), sprite.getFrame());
	}

	/** Draws the current frame at the feet point x, y and makes that point the HP-bar anchor. */
	public void drawUnit(Graphics g, int x, int y) {
		hpBarX = x;
		hpBarY = y;
		if (sprite.isShown()) {
			drawFrame(g, x, y, 0, sprite.getFrame(), 0, sprite.getGroup(), flying ? BattleScene.barRaise : 0, facing);
		}
	}

	/** Draws frame of group n with its bottom centre at (x + dx, y + dy - lift). */
	public void drawFrame(Graphics g, int x, int y, int dx, int frame, int dy, int n, int lift, int transform) {
		if (painter != null) {
			painter.draw(g, n, frame, x + dx, y + dy - lift, transform);
		}
	}

	/** One tick of the animation. */
	public void updateAnimation() {
		sprite.advance();
	}

	public Painter getPainter() {
		return painter;
	}

	/** Base attack plus modifier, never below 0. */
	public int getAttack() {
		int attack = data.baseAttack + attackModifier;
		return attack < 0 ? 0 : attack;
	}

	public int getDefense() {
		int defense = data.baseDefense + defenseModifier;
		return defense < 0 ? 0 : defense;
	}

	/** Power of the unit's skills: the record's magic. */
	public int getPower() {
		return data.magic;
	}

	/** Sprite value n (Painter "stat" lines); 0 is the number of pieces a fallen foe breaks into. */
	public int getStat(int n) {
		return painter == null ? 0 : painter.stat(n);
	}
}
