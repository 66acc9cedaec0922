package unnamed;

import dream.Drawable;
import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Drawable {
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   public boolean autoFight = false;
   public boolean paused = false;
   public static boolean showHud;
   public static boolean battleOver;
   public static boolean autoBattle;
   private ObjectList heroList;
   private ObjectList enemyList;
   private ObjectList effects;
   public ObjectList actionList;
   private Image backgroundImage2;
   private Image cardIcons;
   public static Image spriteSheet;
   private int panelHeight = 218;
   private int offsetX = 0;
   private int offsetY = 0;
   private int bonusCounter = 0;
   private int barWidth = 42;
   private int comboCount2 = 0;
   private Image cursorImage;
   public Image backgroundImage;
   private Image backImage;
   private Image iconImage;
   private ObjectList bufferList;
   private Sprite attackAnim;
   private Sprite bottomLayer;
   private Sprite buffAnim;
   private Sprite castAnim;
   private Sprite bulletSprite;
   public long frameCounter;
   private Graphics graphics;
   public int goldEarned;
   private ObjectList damageList;
   private Game game;
   private int flashTimer;
   private static int cameraX;
   private int cursorIndex;
   private int menuMode = 5;
   public static int slotHeight = 35;
   private static Image cachedImage;
   private int expShown;
   private int bonus;

   public static void drawSlotIcons(Graphics g, Actor actor) {
      g.setClip(0, 0, screenWidth, screenHeight);
      // Flying actors float slotHeight higher, so their icons are raised by the same amount.
      int lift = actor.flying ? slotHeight : 0;
      // Icons sit 12 pixels above the actor's height, then 8 more, measured from its feet.
      int headroom = actor.getHeight(0) + 12;
      int drawn = 0;

      for(int slot = 0; slot < actor.parts.length; ++slot) {
         // slot 3 is shown by a flag instead of an equipped part
         boolean visible = false;
         if(slot == 3) {
            if(actor.extraFlag) {
               visible = true;
            }
         } else if(actor.parts[slot] != null) {
            visible = true;
         }

         if(visible) {
            int frame = 0;
            // Slots past 7 keep frame 0 relative to nothing, using the first table row.
            switch(slot) {
            case 0:
               frame = Game.spriteBase + 3;
               break;
            case 1:
               frame = Game.spriteBase;
               break;
            case 2:
               frame = Game.spriteBase + 1;
               break;
            case 3:
               frame = Game.spriteBase + 2;
               break;
            case 4:
               frame = Game.spriteBase + 7;
               break;
            case 5:
               frame = Game.spriteBase + 5;
               break;
            case 6:
               frame = Game.spriteBase + 6;
               break;
            case 7:
               frame = Game.spriteBase + 4;
               break;
            default:
               break;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // "drawn" counts only visible icons, so hidden slots leave no gap. Each icon is
            // shifted right by its frame's third table entry from the actor's left edge.
            Drawer.drawRegion(g, spriteSheet, 0 + actor.x - actor.getWidth(0) / 2 + drawn * Game.frameTable[frame][2], actor.y - lift - headroom - 8, Game.frameTable[frame][0], Game.frameTable[frame][1], Game.frameTable[frame][2], Game.frameTable[frame][3]);
            ++drawn;
         }
      }

   }

   /**
    * Only x, y, max, color and value are read. The gauge is drawn 2 pixels up and left of the 30
    * by 7 backing box.
    */
   public static void drawProgressBar(Graphics g, int x, int y, int unused1, int max, int unused2, int color, int unused3, int value) {
      g.setColor(color);
      g.setClip(x, y, 32, 8);
      g.fillRect(x, y, 30, 7);
      Drawer.drawGauge(g, 32356, value, x - 2, y - 2, 30, max, 6, true);
   }

   private void spawnProjectile(Actor source, boolean quick) {
      Bullet bullet;
      if(quick) {
         bullet = new Bullet(this.attackAnim, source.x, source.y - source.getHeight(0) / 2, (byte)0);
         // Quick shots start one tick after the source's timer, others ten ticks after.
         bullet.timer = source.timer + 1;
         if(source.flying) {
            bullet.y -= slotHeight;
         }

         bullet.active = true;
      } else {
         bullet = new Bullet(this.attackAnim, source.x, source.y - source.getHeight(0) / 2, (byte)0);
         bullet.timer = source.timer + 10;
         if(source.flying) {
            bullet.y -= slotHeight;
         }

         bullet.active = true;
      }

      bullet.setAction((byte)2);
      bullet.setActionFrame(0, (byte)2);
      bullet.kind = -10;
      // Kept in both lists: bufferList drives movement, effects drives drawing.
      this.bufferList.add(bullet);
      this.effects.add(bullet);
   }

   private void updateProjectiles() {
      // Pruning runs before the loop, so the list is never resized while it is indexed.
      removeDeadEntries(this.bufferList);

      for(int index = 0; index < this.bufferList.size(); ++index) {
         Bullet bullet;
         // kind selects how each effect moves; state 11 ends it
         switch((bullet = (Bullet)this.bufferList.get(index)).kind) {
         case -18:
         case -14:
            Bullet hop = bullet;
            BattleScene scene = this;
            // A falling bullet that has hit nothing flies a full arc with gravity 4 per move until
            // altitude reaches 0. Any other hop only rises and falls in place and ends by age.
            if(hop.falling && hop.hitCount == 0) {
               ++hop.age;
               // Age 1 only loads the start speeds. Movement begins on the second call.
               if(hop.age == 1) {
                  hop.speedX = hop.startSpeedX;
                  hop.speedY = hop.startSpeedY;
               } else if(hop.age >= 1) {
                  hop.x += hop.speedX;
                  hop.altitude -= hop.speedY;
                  hop.speedY += 4;
                  if(hop.altitude <= 0) {
                     hop.state = 11;
                  }
               }
            } else {
               ++hop.age;
               if(hop.age == 1) {
                  hop.speedY = hop.startSpeedY;
               } else if(hop.age >= 1) {
                  // Altitude and speed change only on even frames. State 11 is set once age passes
                  // 10, on the eleventh call.
                  if(scene.frameCounter % 2L == 0L) {
                     hop.altitude -= hop.speedY;
                     ++hop.speedY;
                  }

                  if(hop.age > 10) {
                     hop.state = 11;
                  }
               }
            }
            break;
         case -10:
            // Kind -10 lives exactly as long as its animation.
            if(bullet.isDone()) {
               bullet.state = 11;
            }
            break;
         case -16:
            Bullet timed = bullet;
            ++bullet.age;
            // Ends on the call where age first exceeds lifetime. A lifetime of 0 ends on the first
            // call.
            if(timed.age > timed.lifetime) {
               int nextState = 11;
               Bullet target = timed;
               timed.state = nextState;
            }
            break;
         case -11:
            Bullet arc = bullet;
            ++bullet.age;
            if(arc.age == 1) {
               arc.speedX = arc.startSpeedX;
               arc.speedY = arc.startSpeedY;
            } else if(arc.age >= 1) {
               arc.x += arc.speedX;
               arc.altitude -= arc.speedY;
               ++arc.speedY;
               // Moves on ages 2 to 10, nine moves in all, then ends.
               if(arc.age > 9) {
                  arc.state = 11;
               }
            }
            break;
         default:
            break;
         }
      }

   }

   private void addEffects(ObjectList list) {
      for(int index = 0; index < list.size(); ++index) {
         Actor actor = (Actor)list.get(index);
         this.effects.add(actor);
      }

   }

   private void clearScene() {
      // Gold from an auto fight is discarded.
      if(this.autoFight) {
         this.goldEarned = 0;
      }

      Enemy hero;
      if(this.heroList != null) {
         for(int index = 0; index < this.heroList.size(); ++index) {
            hero = (Enemy)this.heroList.get(index);
            hero.stats.icon = hero.savedIcon;
            setStatus(hero, 11, 1, 1);
            hero.sprite.layerId = 11;
            hero.getSpriteSheet().release();
         }
      }

      EnemyUnit enemy;
      if(this.enemyList != null) {
         for(int index = 0; index < this.enemyList.size(); ++index) {
            enemy = (EnemyUnit)this.enemyList.get(index);
            enemy.stats.icon = enemy.savedIcon;
            setStatus(enemy, 11, 1, 1);
            enemy.sprite.layerId = 11;
            if(enemy.getSpriteSheet() != null) {
               enemy.getSpriteSheet().release();
            }
         }
      }

      this.enemyList = null;
      this.actionList = null;
      this.heroList = null;
      this.backgroundImage2 = null;
      this.offsetY = 0;
      this.comboCount2 = 0;
      this.bonusCounter = 0;
      this.damageList = null;
      // Returns to the same mode the field starts with.
      this.menuMode = 5;
      // Each sprite is released before its reference is dropped, so the release never sees a
      // cleared field.
      if(this.attackAnim != null) {
         this.attackAnim.release();
      }

      this.attackAnim = null;
      if(this.bulletSprite != null) {
         this.bulletSprite.release();
      }

      this.bulletSprite = null;
      if(this.buffAnim != null) {
         this.buffAnim.release();
      }

      this.buffAnim = null;
      if(this.castAnim != null) {
         this.castAnim.release();
      }

      this.castAnim = null;
      if(this.bottomLayer != null) {
         this.bottomLayer.release();
      }

      this.bottomLayer = null;
      this.cursorImage = null;
      this.backImage = null;
      this.backgroundImage = null;
      this.iconImage = null;
      this.cardIcons = null;
      spriteSheet = null;
      cachedImage = null;
      // Runs last, once every image and list reference above is cleared.
      System.gc();
   }
}
