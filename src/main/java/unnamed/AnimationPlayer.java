package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the groups of a Painter: map actors hold one (Actor.animation), and every battle unit
 * plays its sprite through one (Unit.sprite). Play modes: 0 loops; 1 plays once and holds the last
 * frame; 2 plays once and then draws nothing; 3 holds the current frame. The painter may be null
 * (text and number bullets): then nothing plays and nothing is drawn.
 */
public class AnimationPlayer {
	private Painter painter;
	private int group;
	private int frame;
	private int time;
	private int speed = 1;
	private byte mode;
	private boolean finished;
	/** Draw layer; 11 = retired at battle teardown: neither drawn nor advanced any more. */
	public int layerId;

	public AnimationPlayer(Painter painter) {
		this.painter = painter;
	}

	/** Starts group from its first frame; each advance() counts speed ticks of frame time. */
	public void setup(int group, int speed, byte mode) {
		this.speed = speed;
		start(group, mode);
	}

	/**
	 * Starts group in the given mode, unless that group already plays in that mode: callers set
	 * the pose every frame, and the animation runs on.
	 */
	public void setGroup(int group, byte mode) {
		if (group != this.group || mode != this.mode) {
			start(group, mode);
		}
	}

	private void start(int group, byte mode) {
		this.group = group;
		this.mode = mode;
		frame = 0;
		time = 0;
		finished = false;
	}

	/** Changes the play mode of the running animation without restarting it. */
	void setMode(byte mode) {
		this.mode = mode;
	}

	byte getMode() {
		return mode;
	}

	public void setFrame(int frame) {
		this.frame = frame;
		time = 0;
	}

	public int getFrame() {
		return frame;
	}

	public int getGroup() {
		return group;
	}

	int getFrameCount() {
		return painter == null ? 0 : painter.frameCount(group);
	}

	/** True once a mode 1 or 2 animation has shown its last frame for its time, and for no frames. */
	boolean isFinished() {
		return getFrameCount() == 0 || finished && mode != 0;
	}

	boolean isShown() {
		return layerId != 11 && !(finished && mode == 2);
	}

	/** One tick: the frame moves on once it has been shown for its time (frame field 0). */
	public void advance() {
		int count = getFrameCount();
		if (count == 0 || layerId == 11 || mode == 3 || finished && mode != 0) {
			return;
		}
		time += speed;
		if (time < painter.frame(group, frame)[0]) {
			return;
		}
		time = 0;
		if (frame + 1 < count) {
			frame++;
		} else if (mode == 0) {
			frame = 0;
			finished = false;
		} else {
			finished = true;
		}
	}

	/** Draws the current frame with its bottom centre at x, y. */
	public void draw(Graphics g, int x, int y) {
		if (painter != null && isShown()) {
			painter.draw(g, group, frame, x, y, 0);
		}
	}
}
