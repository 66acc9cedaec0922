package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle effect: a skill effect or projectile, a hit spark, a death particle, a damage number or
 * dodge label, or a message-bar entry. The battle screen moves most of them and draws the labels,
 * numbers, particles and message entries itself; paint() draws the painter-backed ones.
 */
public class Bullet extends Unit {
	/** The spawner placed it at its own position rather than at the start point. */
	public boolean positioned;
	public boolean landed;
	/** Homing destination. */
	public int targetX;
	public int targetY;
	/** Drawn by paint(). */
	public boolean visible;
	/** Moved by its velocity each frame. */
	public boolean animated;
	/** Index of the aimed target in its list; -1 none. */
	public int targetIndex = -1;
	/** Skill that spawned it (-100 cast effect, -200 special). */
	public int ownerSkill;
	public int targetParam;
	/** Number row: 0 damage, 1 HP, 2 MP. */
	public int style;
	public int speed;
	public int velocityX;
	public int velocityY;
	public int startSpeedX;
	public int startSpeedY;
	public int speedX;
	public int speedY;
	/** Height above the ground. */
	public int altitude;
	public boolean falling;
	public int age;
	public int lifetime;
	public int number;
	public String text;
	public int textColor;
	public int altColor;
	public Image image;
	public int clipWidth;
	public boolean invisible;
	/** Spawn x: a particle is retired once it drifts 18 px from it. */
	public int originX;
	public int ticks;
	public int accelX;
	public int accelY;

	/**
	 * At (x, y) in play mode mode. y is also its draw-order key: spawners pass a point just below
	 * the feet of the unit it belongs in front of, and may then move it (positioned).
	 */
	public Bullet(Painter painter, int x, int y, byte mode) {
		super(painter);
		isBullet = true;
		posX = x;
		posY = y;
		originX = x;
		sortByHeight = true;
		clipHeight = y;
		setState(mode);
	}

	/** A message-bar entry (painter null). */
	public Bullet(Painter painter) {
		super(painter);
		isBullet = true;
	}

	/** A death particle. */
	public Bullet(Painter painter, int x, int y) {
		this(painter, x, y, (byte) 0);
	}

	/** Bullets have no animation table: the action is only their state (11 = retired). */
	public void setAction(int action) {
		this.action = action;
	}

	public void paint(Graphics g) {
		if (visible) {
			drawUnit(g, posX, posY);
		}
		updateAnimation();
	}
}
