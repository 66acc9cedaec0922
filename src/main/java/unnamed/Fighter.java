/*
 * Draws an opposing battle unit, shows its HP bar and runs its death sequence. paint applies
 * queued heal, MP loss and damage to the stats object, and it starts the hit reaction when a hit
 * lands. When HP is empty it moves to action 8. The next paint spawns death pieces and starts a
 * frame countdown, after which nothing more is drawn and the action becomes 11. setAction picks
 * the animation for each action code.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Fighter extends Unit {

	public EnemyData stats;
	private BattleScene battle;
	
	public int pendingDamage;
	public boolean showingHpBar;
	private int deathFrames;
	private boolean canHitReact = true;
	public int damageCounter;
	private int deathEffect;
	public boolean blocking;
	public boolean dying;

	public Fighter(Painter painter, EnemyData stats, BattleScene battle) {
		super(painter);
		this.stats = stats;
		data = stats;
		this.battle = battle;
		playerSide = false;
		animFrames = new int[11][];
	}

	public final void paint(Graphics g) {
		int px = posX + BattleScene.shakeX;
		int py = posY + BattleScene.shakeY;
		// Once the death countdown runs, nothing is drawn; after deathFrames frames the action
		// becomes 11.
		if (deathStarted) {
			timer++;
			if (timer > deathFrames) {
				action = 11;
			}
			return;
		}
		// This runs on every paint while hitDamage is non-zero, which restarts the reaction
		// animation each time.
		if (hitDamage != 0 && canHitReact) {
			setAction(6);
		}
		// Entering action 8 starts the death countdown: deathFrames sets its length in frames and
		// timer restarts from zero.
		if (action == 8) {
			// deathEffect is set to 3 just before the switch, so the countdown lasts 10 frames;
			// spawnDeathPieces gets the same value.
			deathEffect = 3;
			battle.spawnDeathPieces(this, deathEffect);
			switch (deathEffect) {
				case 0:
					deathFrames = 15;
					break;
				case 1:
				case 2:
					deathFrames = 12;
					break;
				case 3:
					deathFrames = 10;
					break;
				case 4:
					deathFrames = 15;
					break;
			}
			timer = 0;
			deathStarted = true;
			busy = false;
			return;
		}
		else {
			BattleScene.drawShadow(g, px, py);
			// Bar width out of 30 pixels: hp 50 of maxHp 200 gives 100*1500 = 150000, /200 = 750,
			// /100 = 7.
			int fill = 100 * (stats.hp * 30) / stats.maxHp / 100;
			if (showingHpBar) {
				// The 30-pixel bar is centred on hpBarX and sits 5 pixels above the unit's height;
				// it is lifted further by barRaise when raisedBar is set.
				BattleScene.drawProgressBar(g, hpBarX - 15, hpBarY - getHeight(0) - 5 - (stats.raisedBar ? BattleScene.barRaise : 0), 30, fill, 6, 2505282, 32356, 10354438);
			}
			if (action == 0) {
				BattleScene.drawStatusIcons(g, this);
			}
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
			// The HP bar is shown only in a frame where damage is applied; the next paint without
			// damage hides it again.
			if (pendingDamage > 0) {
				stats.hp -= pendingDamage;
				pendingDamage = 0;
				if (stats.hp < 0) {
					stats.hp = 0;
				}
				showingHpBar = true;
			}
			else {
				damageCounter = 0;
				pendingDamage = 0;
				showingHpBar = false;
				// Death waits until the hit reaction (action 6) is no longer running; the
				// countdown itself starts on the following paint.
				if (action != 8 && action != 6 && stats.hp <= 0) {
					setState((byte) 1);
					setAction(8);
					timer = 0;
				}
			}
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
	}

	public final void setAction(int action) {
		this.action = action;
		switch (action) {
			case 0:
			case 18: {
				animIndex = 0;
				break;
			}
			case 1: {
				animIndex = 0;
				break;
			}
			case 2:
				animIndex = 0;
				break;
			case 3:
				animIndex = 1;
				break;
			case 4:
				animIndex = 1;
				break;
			case 5:
				animIndex = 0;
				break;
			case 6: {
				animIndex = 0;
				break;
			}
			case 7:
				animIndex = 0;
				break;
			case 8:
				animIndex = 0;
				break;
			case 9:
				animIndex = 0;
				break;
			case 10:
				animIndex = 0;
				break;
			case 11:
				animIndex = 0;
				break;
		}
		// Actions 19 and 20 are stored but keep the current animation running.
		if (action != 19 && action != 20) {
			setAnimation(animIndex, getPlayMode());
		}
	}

	public final int getScreenX() {
		return stats.x + offsetX;
	}

	public final int getScreenY() {
		return stats.y + offsetY;
	}

	/**
	 * Unlike getScreenX, this uses hitOffsetX.
	 */
	public final int getHitX() {
		return stats.x + hitOffsetX;
	}
}
