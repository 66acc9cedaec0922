package unnamed;

/**
 * One save's record, found by its key: the party's purse and the poses kept for map objects 401..500.
 */
public final class PlayerData {
	public String key;
	public int gold;
	/** Pose per object id 401..500; -1 is unset. */
	private int[] values = new int[100];

	public PlayerData(String key) {
		this.key = key;
		for (int i = 0; i < values.length; i++) {
			values[i] = -1;
		}
	}

	public int getValue(int id) {
		return values[id - 401];
	}

	/** Marks the object as placed, with pose 0, or clears it back to unset. */
	public void setValue(int id, boolean placed) {
		values[id - 401] = placed ? 0 : -1;
	}
}
