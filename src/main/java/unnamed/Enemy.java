/*
 * Draws one battle unit each frame and, while painting, settles its pending heal, MP and damage
 * values into the shared stats object. paint first applies the queued changes with clamping, then
 * decides the reaction, death or low-HP state, then draws the shadow, status icons and sprite and
 * advances the animation. setAction maps action codes to animation slots. The screen and hit
 * positions come from the stats coordinates plus the unit's offset.
 */
package unnamed;

import dream.Drawable;
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Unit implements Drawable {

	/**
	 * Same object as the inherited data field, so HP and MP changes made in paint are seen
	 * wherever that object is shared.
	 */
	public Group stats;
	
	public int damageCounter;
	public int pendingDamage;
	public int expGained;
	public int scriptChoice;

	public Enemy(Painter painter, Group stats) {
		super(painter);
		this.stats = stats;
		data = stats;
		playerSide = true;
		animFrames = new int[11][];
	}

	public final void paint(Graphics g) {
		if (deathStarted) {
			return;
		}
		int px = posX + BattleScene.shakeX;
		int py = posY + BattleScene.shakeY;
		// Each queued value is drained into stats and zeroed in the same step, so it applies once
		// only; results are clamped to 0..maxHp or 0..maxMp.
		if (pendingHeal > 0) {
			stats.hp += pendingHeal;
			pendingHeal = 0;
			if (stats.hp > stats.maxHp) {
				stats.hp = stats.maxHp;
			}
		}
		if (pendingMpLoss > 0) {
			stats.mp -= pendingMpLoss;
			pendingMpLoss = 0;
			if (stats.mp < 0) {
				stats.mp = 0;
			}
		}
		if (mpCostLeft > 0) {
			stats.mp -= mpCostLeft;
			mpCostLeft = 0;
			if (stats.mp < 0) {
				stats.mp = 0;
			}
		}
		if (pendingMpGain > 0) {
			stats.mp += pendingMpGain;
			pendingMpGain = 0;
			if (stats.mp > stats.maxMp) {
				stats.mp = stats.maxMp;
			}
		}
		// Writes action 6 directly instead of calling setAction, so animIndex is not changed here.
		if (hitDamage != 0) {
			action = 6;
		}
		// lethal predicts whether the incoming hit empties HP: hp 12 with hitDamage 12 gives
		// lethal true, and hp 13 gives false.
		if (stats.hp - hitDamage <= 0) {
			lethal = true;
		}
		else {
			lethal = false;
		}
		// In a frame that applies damage, the death and low-HP checks are skipped; they run on the
		// next paint, once pendingDamage is back to zero.
		if (pendingDamage > 0) {
			stats.hp -= pendingDamage;
			pendingDamage = 0;
			if (stats.hp < 0) {
				stats.hp = 0;
				BattleScene.setStatus(this, 11, 1, 1);
			}
			if (stats.mp < 0) {
				stats.mp = 0;
			}
		}
		else {
			damageCounter = 0;
			pendingDamage = 0;
			// Dropping to 0 HP switches to action 8 (animation slot 4) and resets the busy,
			// mirrored and frozen flags and the draw offsets.
			if (stats.hp <= 0) {
				setAction(8);
				BattleScene.setStatus(this, 11, 1, 1);
				busy = false;
				mirrored = false;
				frozen = false;
				offsetX = 0;
				offsetY = 0;
			}
			// Hp at or below percentOf(maxHp, 20) counts as low; an idle unit shows animation 3,
			// or returns to play mode 0 in phase 2.
			if (stats.hp <= BattleScene.percentOf(stats.maxHp, 20)) {
				if (action == 0) {
					if (phase == 2) {
						setState((byte) 0);
						setAnimation(0, (byte) 0);
					}
					else {
						setAnimation(3, (byte) 0);
					}
				}
				lowHp = true;
			}
			else {
				if (action == 0) {
					setAnimation(0, (byte) 0);
				}
				lowHp = false;
			}
		}
		BattleScene.drawShadow(g, px, py);
		if (action == 0) {
			BattleScene.drawStatusIcons(g, this);
		}
		if (hitDamage != 0) {
			action = 6;
		}
		// Once in action 8, lethal keeps its last value instead of being recomputed.
		if (action != 8) {
			if (stats.hp - hitDamage <= 0) {
				lethal = true;
			}
			else {
				lethal = false;
			}
		}
		drawUnit(g, px, py);
		updateAnimation();
	}

	/**
	 * Action codes absent from the switch, such as 5 or 12, keep the previous animIndex, and the
	 * animation is then restarted with the current play mode.
	 */
	public final void setAction(int action) {
		this.action = action;
		switch (action) {
			case 0: {
				animIndex = 0;
				break;
			}
			case 1: {
				animIndex = 0;
				break;
			}
			case 2: {
				animIndex = 0;
				break;
			}
			case 3: {
				animIndex = 1;
				break;
			}
			case 4: {
				animIndex = 2;
				break;
			}
			case 6: {
				animIndex = 0;
				break;
			}
			case 7: {
				animIndex = 3;
				break;
			}
			case 8: {
				animIndex = 4;
				break;
			}
			case 9: {
				animIndex = 0;
				break;
			}
			case 10: {
				animIndex = 0;
				break;
			}
			case 11: {
				animIndex = 0;
				break;
			}
			case 18: {
				animIndex = 0;
				break;
			}
			case 19: {
				animIndex = 5;
				break;
			}
			case 20: {
				animIndex = 6;
				break;
			}
		}
		setAnimation(animIndex, getPlayMode());
	}

	public final int getScreenX() {
		return stats.x + offsetX;
	}

	public final int getScreenY() {
		return stats.y + offsetY;
	}

	/**
	 * The hit point's x matches getScreenX here.
	 */
	public final int getHitX() {
		return stats.x + offsetX;
	}
}
