package unnamed;

/**
 * A count of steps from 0 to length: a screen transition, or a timer.
 */
public final class Transition {
	public int step;
	public int length;

	public Transition(int length) {
		this.length = length;
		this.step = length;
	}

	/** Starts again from step 0. */
	public void start() {
		step = 0;
	}

	public boolean isRunning() {
		return step < length;
	}

	public boolean isFinished() {
		return step >= length;
	}

	/** Moves the running transition on by one step. */
	public void advance() {
		if (step < length) {
			step++;
		}
	}
}
