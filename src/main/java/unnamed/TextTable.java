/*
 * Loads id and text pairs into two parallel arrays and finds a text by scanning the ids in order,
 * so with a duplicate id the first line wins.
 */
package unnamed;

import dream.Game;

/**
 * Texts by id, from /data/text.txt: one "id text" per line.
 */
public final class TextTable {
	private int[] ids;
	private String[] texts;

	public TextTable(String path) {
		String[] lines = Game.readLines(path);
		ids = new int[lines.length];
		texts = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			// The id ends at the first space; any later spaces stay part of the text.
			int space = lines[i].indexOf(' ');
			ids[i] = Integer.parseInt(lines[i].substring(0, space));
			texts[i] = lines[i].substring(space + 1);
		}
	}

	public String getText(int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return texts[i];
			}
		}
		return "";
	}
}
