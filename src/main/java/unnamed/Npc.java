/*
 * Controls one map actor, which either wanders inside a rectangle or, with mapId 0, acts as a
 * roaming monster that hides, respawns and blinks. The constructor and reloadSprite choose the
 * sprite from id and mapId. updateAi runs once per frame: it handles the hide and blink timers,
 * then moves the actor through dream.Game.moveNpc and reachedTarget or through the tile walk in
 * updateWander, then advances the animation. render draws the actor relative to the camera unless
 * it is hidden, and setState maps a movement state to an animation group offset by baseFrame. Kind
 * 20 makes updateAi, render and setState do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {
    /**
     * Frames left before the next random move; it is only counted down in state 0.
     */
    private int moveDelay;
    public boolean hidden;
    public boolean blinking;
    /**
     * Number of toggles made so far in the current blink.
     */
    private int blinkCount;
    public boolean flag;
    /**
     * When set, a respawn keeps the current id instead of rolling a new one.
     */
    public boolean fixedId;
    /**
     * Counts down the hiding time and then the gaps between blink toggles.
     */
    private int timer;

    public Npc() {
    }

    /**
     * With mapId 0, the id must be -1 or -2, since otherwise no animation exists when setFrame runs.
     */
    public Npc(int id, int mapId) {
        this.id = id;
        if (mapId == 0) {
            this.mapId = 0;
            if (this.id == -2) {
                this.animation = new AnimationPlayer(new Painter("/npc/chr_map_guaisp.j10"));
            } else if (this.id == -1) {
                this.animation = new AnimationPlayer(new Painter("/npc/chr_map_guaiwu.j10"));
            }
            this.animation.setFrame(Draw.random(0, this.animation.getFrame()));
            this.mode = 15;
            this.speed = 3;
        } else {
            // Only a positive mapId enables mode 15 movement.
            if (mapId > 0) this.mode = 15;

            // Kind 20 gets no sprite here, and every other method treats it as inert.
            this.kind = dream.Game.getActorType(mapId);
            // Ids 401..500 keep per-save state in the PlayerData whose key equals Camera.saveKey.
            // A stored -1 means no value yet, so the frame becomes 0 and a value is written; if no
            // record exists for the key, one is created.
            if (this.id >= 401 && this.id <= 500) {
                boolean found = false;

                for(int i = 0; i < dream.Game.saveData.players.size(); ++i) {
                    PlayerData data;
                    if ((data = (PlayerData)dream.Game.saveData.players.get(i)).key.equals(Camera.saveKey)) {
                        found = true;
                        this.frame = data.getValue(this.id);
                        if (this.frame == -1) {
                            this.frame = 0;
                            data.setValue(this.id, true);
                        }
                    }
                }

                if (!found) {
                    PlayerData data;
                    (data = new PlayerData(Camera.saveKey)).setValue(this.id, true);
                    dream.Game.saveData.players.add(data);
                }
            }

            // The position starts at 0,0 and is set by the caller, for example setNpcPath.
            this.state = 0;
            this.x = 0;
            this.y = 0;
            this.mapId = mapId;
            if (this.id >= 481 && this.id <= 500) {
                this.animation = new AnimationPlayer(new Painter("/npc/hint.j10"));
                this.animation.setup(this.frame, 1, (byte)0);
            } else if (this.kind != 20) {
                this.animation = new AnimationPlayer(new Painter("/npc/" + dream.Game.getNpcColumn(this.mapId, 2) + ".j10"));
                this.animation.setup(this.frame, 1, (byte)0);
            }
        }
    }

    /**
     * Uses the same sprite choice as the constructor and is called after a respawn changes the id.
     * Here any mapId 0 actor whose id is not -1 gets the second monster sprite.
     */
    public final void reloadSprite() {
        if (this.id >= 481 && this.id <= 500) {
            this.animation = new AnimationPlayer(new Painter("/npc/hint.j10"));
            this.animation.setup(this.frame, 1, (byte)0);
        } else if (this.mapId == 0) {
            if (this.id == -1) {
                this.animation = new AnimationPlayer(new Painter("/npc/chr_map_guaiwu.j10"));
            } else {
                this.animation = new AnimationPlayer(new Painter("/npc/chr_map_guaisp.j10"));
            }

            this.animation.setFrame(Draw.random(0, this.animation.getFrame()));
        } else if (this.kind != 20) {
            this.animation = new AnimationPlayer(new Painter("/npc/" + dream.Game.getNpcColumn(this.mapId, 2) + ".j10"));
            this.animation.setup(this.frame, 1, (byte)0);
        }
    }

    public final void updateAi() {
        if (this.kind == 20) {
        } else {
            if (this.hidden && !this.blinking) {
                // While paused or in scene 32, the increment cancels the decrement below, so the
                // countdown holds. Unpaused, the 250 from startHiding runs out on the 252nd call.
                if (dream.Game.paused || dream.Game.sceneId == 32) {
                    ++this.timer;
                }

                if (this.timer-- < 0) {
                    System.out.println("npcId = " + this.id);
                    // Only ids -1 and -2 come back; other hidden actors stay hidden while the
                    // timer keeps falling.
                    if (this.id == -1 || this.id == -2) {
                        // respawn somewhere in range and start blinking
                        this.hidden = false;
                        this.blinking = true;
                        this.timer = 2;

                        this.x = Draw.random(this.minX, this.maxX);
                        this.y = Draw.random(this.minY, this.maxY);
                        if (!this.fixedId) {
                            // Without fixedId, a roll of 1 in 1..100 (one percent) makes the
                            // monster id -2.
                            if (Draw.random(1, 100) <= 1) {
                                this.id = -2;
                                this.reloadSprite();
                            } else {
                                this.id = -1;
                                this.reloadSprite();
                            }
                        }
                    }
                }

            } else {
                if (this.blinking) {
                    // Starting from 2, the timer lets a toggle happen every fourth call. The blink
                    // ends on the seventh toggle and leaves the actor visible.
                    if (this.timer-- < 0) {
                        this.hidden = !this.hidden;
                        this.timer = 2;
                        if (this.blinkCount++ > 5) {
                            this.blinkCount = 0;
                            this.blinking = false;
                            this.hidden = false;
                        }
                    }

                    // During the hidden half of a blink, movement and animation are skipped.
                    if (this.hidden) {
                        return;
                    }
                }

                if (!dream.Game.paused) {
                    if (this.mode == 15 && this.mapId != 0) {
                        // mapIds 40 and 41 never move here. For 301..400 the state is forced to 0
                        // before the switch, so the arrival check in case 1 never runs for them.
                        if (this.mapId != 41 && this.mapId != 40) {
                            if (this.mapId >= 301 && this.mapId <= 400) {
                                this.state = 0;
                            }

                            switch(this.state) {
                                case 0:
                                    --this.moveDelay;
                                    if (this.moveDelay <= 0 && this.speed != 0) {
                                        this.fromX = this.x;
                                        this.fromY = this.y;
                                        this.toX = Draw.random(this.minX, this.maxX);
                                        this.toY = Draw.random(this.minY, this.maxY);
                                        // duration is the distance divided by speed; for example,
                                        // a distance of 90 at speed 3 gives 30.
                                        this.duration = Draw.distance(this.fromX, this.fromY, this.toX, this.toY) / this.speed;
                                        this.step = 0;
                                        this.state = 1;
                                        this.arrived = 0;
                                        dream.Game.moveNpc(this);
                                    }
                                    break;
                                case 1:
                                    if (dream.Game.reachedTarget(this)) {
                                        this.state = 0;
                                        this.moveDelay = Draw.random(1, 30);
                                    }
                                    break;
                                // Case 12 calls setState(12); the call after the switch then
                                // applies the same state again.
                                case 12:
                                    this.setState(12);
                            }

                            this.setState(this.state);
                        }
                    }

                    // Called on every unpaused frame, but it only acts for mode 15 with mapId 0.
                    this.updateWander();

                    if (this.animation != null) {
                        this.animation.advance();
                    }

                }
            }
        }
    }

    public final void render(Graphics g) {
        if (this.kind == 20) {
        } else if (this.hidden) {
        } else {
            // Drawn at map position minus the camera view; this needs an animation, which kind 20
            // actors lack.
            this.animation.draw(g, this.x - Camera.viewX, this.y - Camera.viewY);
        }
    }

    /**
     * Starts the countdown handled by updateAi; for ids -1 and -2 it ends in a respawn with
     * blinking.
     */
    public final void startHiding() {
        this.hidden = true;
        this.timer = 250;
    }

    private void updateWander() {
        if (this.mode == 15 && this.mapId == 0) {
            switch (this.state) {
                case 0:
                    --this.moveDelay;
                    if (this.moveDelay <= 0 && this.speed != 0) {
                        // pick a walkable tile other than the current one
                        do {
                            this.tileX = Draw.random(this.minX, this.maxX) / 16;
                            this.tileY = Draw.random(this.minY, this.maxY) / 16;
                        } while(!dream.Game.saveData.isWalkable(this.tileX, this.tileY) || this.tileX == this.x / 16 && this.tileY == this.y / 16);

                        this.step = 0;
                        this.state = 1;
                        this.arrived = 0;
                    }
                    break;
                case 1:
                    // Pace 1 in state 1 ends in state 0 with a new delay when arrived is 1. State
                    // 15 walks at pace 3 and has no return to state 0 here.
                    byte walkPace = 1;
                    dream.Game.walkNpc(this, this.tileX, this.tileY, walkPace);
                    if (this.arrived == 1) {
                        this.state = 0;
                        this.moveDelay = Draw.random(0, 30);
                    }
                    break;
                case 15:
                    byte runPace = 3;
                    dream.Game.walkNpc(this, this.tileX, this.tileY, runPace);
                    break;
                default:
                    break;
            }

            this.setState(this.state);
        }
    }

    public final void setState(int state) {
        if (this.kind == 20) {
        } else {
            // mapIds 9 and 10, and ids 400..500, keep their state and frame, so the frames
            // restored from save data or set by useItem stay in place.
            if (!(this.mapId == 9) && !(this.mapId == 10)) {
                if (!(this.id >= 400) || !(this.id <= 500)) {
                    this.state = state;
                    switch (state) {
                        case 0:
                            // State 1 uses baseFrame + 4, states 0 and 12 use baseFrame, and other
                            // states keep the current frame. The mapId checks below then force
                            // frame 0 for mapId 0 and for 301..400.
                            this.frame = 0 + this.baseFrame;
                            break;
                        case 1:
                            this.frame = 4 + this.baseFrame;
                            break;
                        case 12:
                            this.frame = 0 + this.baseFrame;
                    }

                    if (this.mapId == 0) {
                        this.frame = 0;
                    }

                    if (this.mapId >= 301 && this.mapId <= 400) {
                        this.frame = 0;
                    }

                    // State 14 records the state and frame but leaves the animation group
                    // unchanged.
                    if (state != 14) {
                        if (this.animation != null) {
                            this.animation.setGroup(this.frame, (byte)0);
                        }

                    }
                }
            }
        }
    }
}
