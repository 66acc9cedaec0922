package unnamed;

/**
 * The map view: its top-left corner, the width of the map, and the save key of the current player.
 * An instance is the scene's tracker: it follows the player, or pans to a point a script aims it at.
 */
public final class Camera {
	public static int viewX;
	public static int viewY;
	public static int mapWidth;
	public static String saveKey = "dream";
	private boolean aimed;
	private int targetX;
	private int targetY;

	/** Follows the player again. */
	public void reset() {
		aimed = false;
	}

	public void aim(int x, int y) {
		aimed = true;
		targetX = x;
		targetY = y;
	}

	/** True when the view has reached the point it was aimed at. */
	public boolean arrived() {
		return viewX == clampX(targetX - 120) && viewY == clampY(targetY - 160);
	}

	/** Centres the view on the player, or moves it up to 8 px toward the aimed point. */
	public void update(Actor player) {
		if (!aimed) {
			viewX = clampX(player.x - 120);
			viewY = clampY(player.y - 160);
			return;
		}
		viewX = approach(viewX, clampX(targetX - 120));
		viewY = approach(viewY, clampY(targetY - 160));
	}

	private static int approach(int from, int to) {
		if (from < to) {
			return from + 8 < to ? from + 8 : to;
		}
		return from - 8 > to ? from - 8 : to;
	}

	private static int clampX(int x) {
		return x > mapWidth - 240 ? (mapWidth - 240 > 0 ? mapWidth - 240 : 0) : (x < 0 ? 0 : x);
	}

	private static int clampY(int y) {
		int mapHeight = dream.Game.saveData.height * 16;
		return y > mapHeight - 320 ? (mapHeight - 320 > 0 ? mapHeight - 320 : 0) : (y < 0 ? 0 : y);
	}
}
