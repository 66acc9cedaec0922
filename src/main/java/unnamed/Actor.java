package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A person or thing on the map: the player, the people and the roaming monsters (Npc).
 * x and y are the feet in map pixels; the animation group is frame.
 */
public class Actor {
	public int id;
	public int mapId;
	public int x;
	public int y;
	public int state;
	/** In view this frame. */
	public boolean active;
	public AnimationPlayer animation;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public int speed;
	public int kind;
	public int frame;
	public int mode;
	public int fromX;
	public int fromY;
	public int toX;
	public int toY;
	public int duration;
	public int step;
	public int arrived;
	public int tileX;
	public int tileY;
	/** Facing: the group of the standing pose; walking adds 4. */
	public int baseFrame;

	/** State 0 stands, 1 walks. */
	public void setState(int state) {
		this.state = state;
		frame = baseFrame + (state == 1 ? 4 : 0);
		if (animation != null) {
			animation.setGroup(frame, (byte) 0);
		}
	}

	public void render(Graphics g) {
		animation.draw(g, x - Camera.viewX, y - Camera.viewY);
	}
}
