package unnamed;

/**
 * Key state in the game's own bit layout: digit key n is bit 1 << n, the left and right soft keys
 * are 4096 and 8192, and up, left, right, down and fire are 16384, 32768, 65536, 131072 and 262144.
 * So up is 4 | 16384 (key 2 or the arrow), down 256 | 131072, left 16 | 32768, right 64 | 65536 and
 * OK 32 | 262144.
 */
public final class Input {
	/** Keys pressed since the last frame ended. */
	private static int pressed;
	/** Keys held down now. */
	private static int held;

	public static int bitOf(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return 1 << (keyCode - '0');
		}
		switch (keyCode) {
			case -1:
				return 16384;
			case -2:
				return 131072;
			case -3:
				return 32768;
			case -4:
				return 65536;
			case -5:
				return 262144;
			case -6:
				return 4096;
			case -7:
				return 8192;
			default:
				return 0;
		}
	}

	public static void press(int keyCode) {
		pressed |= bitOf(keyCode);
		held |= bitOf(keyCode);
	}

	public static void release(int keyCode) {
		held &= ~bitOf(keyCode);
	}

	/** True when a key of the mask was pressed during this frame. */
	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	/** Called once a frame has read its keys. */
	public static void endFrame() {
		pressed = 0;
	}

	public void resetKeys() {
		pressed = 0;
		held = 0;
	}
}
