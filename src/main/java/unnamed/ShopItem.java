package unnamed;

/**
 * One category of a shop's stock: the Items on sale (count is the price), and the id of the item
 * the player is buying (0 while none is chosen).
 */
public final class ShopItem extends ObjectList {
	public int id;

	/** How many goods the category offers. */
	public int getStats() {
		return size();
	}
}
