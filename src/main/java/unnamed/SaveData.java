package unnamed;

import dream.Game;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The map being played and what a save keeps. A map file under /map/ holds "size w h", "start x y",
 * "tiles" followed by h rows of w tile characters ('.' grass, ',' road: walkable; '#' wall,
 * '~' water, 'T' tree: blocked), then its people and monsters, one per line, kept in objects:
 * "npc id mapId tileX tileY minX minY maxX maxY speed" (a box in pixels) and
 * "monster id minX minY maxX maxY fixed foes rareFoes" (foes as enemy ids, comma separated).
 */
public final class SaveData {
	/** int[] {actorId, mode}: the state of map objects a script has used. */
	public ObjectList usedItems = new ObjectList();
	public ObjectList players = new ObjectList();
	/** The people and monsters of the map, each line split into its words. */
	public ObjectList objects;
	public String mapName;
	public int width;
	public int height;
	public int startX;
	public int startY;
	public char[] tiles;

	public void loadMap(String path) {
		String[] lines = Game.readLines(path);
		mapName = path;
		objects = new ObjectList();
		for (int i = 0; i < lines.length; i++) {
			String[] f = Game.split(lines[i], ' ');
			if (f[0].equals("size")) {
				width = Integer.parseInt(f[1]);
				height = Integer.parseInt(f[2]);
				tiles = new char[width * height];
			} else if (f[0].equals("start")) {
				startX = Integer.parseInt(f[1]);
				startY = Integer.parseInt(f[2]);
			} else if (f[0].equals("tiles")) {
				for (int row = 0; row < height; row++) {
					lines[i + 1 + row].getChars(0, width, tiles, row * width);
				}
				i += height;
			} else {
				objects.add(f);
			}
		}
	}

	public char tileAt(int tileX, int tileY) {
		if (tileX < 0 || tileY < 0 || tileX >= width || tileY >= height) {
			return '#';
		}
		return tiles[tileY * width + tileX];
	}

	public boolean isWalkable(int tileX, int tileY) {
		char tile = tileAt(tileX, tileY);
		return tile == '.' || tile == ',';
	}

	/** The index in usedItems of the entry for an actor id, or -1. */
	public int indexOfItem(int id) {
		for (int i = 0; i < usedItems.size(); i++) {
			if (((int[]) usedItems.get(i))[0] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Writes the purse, the party, the bag, the map and the object states to record store "save" + slot. */
	public void saveSlot(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(mapName);
			out.writeInt(Game.player.x);
			out.writeInt(Game.player.y);
			out.writeInt(Game.playerData.gold);
			out.writeInt(Game.party.size());
			for (int i = 0; i < Game.party.size(); i++) {
				Group hero = (Group) Game.party.get(i);
				out.writeInt(hero.id);
				out.writeInt(hero.level);
				out.writeInt(hero.hp);
				out.writeInt(hero.mp);
				out.writeInt(hero.experience);
			}
			out.writeInt(Game.items.size());
			for (int i = 0; i < Game.items.size(); i++) {
				out.writeInt(((Item) Game.items.get(i)).id);
				out.writeInt(((Item) Game.items.get(i)).count);
			}
			out.writeInt(usedItems.size());
			for (int i = 0; i < usedItems.size(); i++) {
				out.writeInt(((int[]) usedItems.get(i))[0]);
				out.writeInt(((int[]) usedItems.get(i))[1]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (IOException e) {
			System.out.println("save failed: " + e);
		} catch (RecordStoreException e) {
			System.out.println("save failed: " + e);
		}
	}
}
