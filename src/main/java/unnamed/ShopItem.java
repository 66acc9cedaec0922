package unnamed;

/**
 * One category of a shop's stock: the Items on sale (count is the price); id is cleared when the
 * shop window opens (DreamScriptAct) and read by nothing.
 */
public final class ShopItem extends ObjectList {
	public int id;

	/** How many goods the category offers. */
	public int goodsCount() {
		return size();
	}
}
