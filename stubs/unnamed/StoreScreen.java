package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the paid in-game store ("游戏商城") that the battle's command cross opens. The real
 * store is a billing service that cannot be had here: this one always answers that the store has
 * not been paid for, grants nothing, and closes on any key.
 */
public final class StoreScreen {
	private Game game;
	/** The first frame after open: the keys held then opened the store and are not answers. */
	private boolean opening;

	public StoreScreen(Game game) {
		this.game = game;
	}

	/** Opens the store: the battle stands still and shows this screen. */
	public void open(int storeId) {
		Game.paused = true;
		game.sceneDirty = true;
		opening = true;
	}

	/** Draws the unpaid notice; a key after the first frame asks the game to go back to the battle. */
	public void render() {
		Graphics g = Game.graphics;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x202030);
		g.fillRect(30, 120, 180, 60);
		g.setColor(0xFFFFFF);
		g.drawRect(30, 120, 179, 59);
		g.drawString("\u6e38\u620f\u5546\u57ce\u672a\u5f00\u901a", 120, 130, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 152, Graphics.TOP | Graphics.HCENTER);
		if (opening) {
			opening = false;
		} else if (Input.isPressed(0x7FFFFFFF)) {
			game.stateChanged = true;
		}
	}
}
