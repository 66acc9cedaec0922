package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map scene: draws the tiles (from a cached picture of the whole map, kept in mapImage), the
 * people and the player, follows the player with its tracker, and answers the scripts' range tests.
 */
public final class Scene {
	/** Lines of text the scene's text area holds. */
	public int lineCount = 2;
	public Camera tracker = new Camera();
	/** The picture of the map's tiles; dropped to free memory and drawn again when needed. */
	public Object mapImage;

	/** Pans the view to show the x, y, w, h area of the map. */
	public void setViewport(int x, int y, int w, int h) {
		tracker.aim(x + w / 2, y + h / 2);
	}

	public boolean isDone() {
		return tracker.arrived();
	}

	/** One frame of the map: the people and monsters move, and the view follows. */
	public void updateAll() {
		for (int i = 0; i < Game.npcs.size(); i++) {
			((Npc) Game.npcs.get(i)).updateAi();
		}
		tracker.update(Game.focus);
	}

	/** True when the player stands on tile x, y. */
	public boolean check(int x, int y) {
		return Game.player.x / 16 == x && Game.player.y / 16 == y;
	}

	/** True when the map is the one named and the player stands on tile x, y. */
	public boolean check(String name, int x, int y) {
		return Game.saveData.mapName.equals(name) && check(x, y);
	}

	public void draw(Graphics g) {
		SaveData map = Game.saveData;
		// The picture is drawn again once the battle drops it (mapImage) or a script's switchScene does (tileData).
		if (mapImage == null || Game.tileData == null) {
			Image image = Image.createImage(map.width * 16, map.height * 16);
			Graphics tiles = image.getGraphics();
			for (int ty = 0; ty < map.height; ty++) {
				for (int tx = 0; tx < map.width; tx++) {
					tiles.setColor(colorOf(map.tileAt(tx, ty)));
					tiles.fillRect(tx * 16, ty * 16, 16, 16);
				}
			}
			mapImage = image;
			Game.tileData = image;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage((Image) mapImage, -Camera.viewX, -Camera.viewY, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < Game.npcs.size(); i++) {
			((Npc) Game.npcs.get(i)).render(g);
		}
		Game.player.render(g);
		DialogBox.draw(g);
	}

	private static int colorOf(char tile) {
		switch (tile) {
			case '.':
				return 0x5A9A3A;
			case ',':
				return 0xB89A60;
			case '~':
				return 0x3060C0;
			case 'T':
				return 0x205A20;
			default:
				return 0x604838;
		}
	}
}
