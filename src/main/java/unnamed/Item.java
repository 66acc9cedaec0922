package unnamed;

/**
 * A stack of one item in the bag: the item's id in the item table and how many are held.
 */
public final class Item {
	public int id;
	public int count;

	public Item(int id, int count) {
		this.id = id;
		this.count = count;
	}
}
