/*
 * Keeps an object on the level grid that stamps a marker tile into the level data while idle and
 * slides sideways when struck. Construction saves the tile under its cell and writes a per-level
 * marker. startSlide restores the saved tile and starts a slide, and updateSlide moves it until
 * the travel limit, then re-reads and re-stamps the tile at the new cell. Rendering draws the
 * object plus two markers placed outside its left and right bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

   private SpriteSheet sprite;
   protected int groundTile;
   /**
    * Indexed by game.level to pick the tile written at the actor's cell.
    */
   protected static final byte[] frameTable = new byte[]{36, 7, 12, 7};
   protected int x;
   protected int y;
   protected boolean pushedLeft = false;
   protected boolean pushedRight = false;
   protected boolean stuck = false;
   protected int leftBound;
   protected int rightBound;
   /**
    * Stays -1 while idle; positive while sliding, growing by the knockback magnitude on each
    * moving step.
    */
   protected int velocity;
   protected int knockback;
   boolean hit = false;
   private GameScreen2 game;


   protected Actor(GameScreen2 game, int startX, int baseY, int leftBound, int endX, String spriteName) {
      try {
         this.sprite = new SpriteSheet(spriteName);
         this.x = startX;
         this.y = baseY;
         this.leftBound = leftBound;
         this.rightBound = endX;
         this.game = game;
         this.velocity = -1;
         this.knockback = 0;
         // readTile must run before writeTile so groundTile holds the real tile, not the marker,
         // for clearTile to restore.
         this.readTile();
         this.writeTile();
      } catch (Exception e) {
      }
   }

   protected final void unload() {
      if(this.sprite != null) {
         this.sprite.release();
      }

   }

   protected final void readTile() {
      this.groundTile = this.game.levelData.getTileRaw(this.x, this.y);
   }

   protected final void writeTile() {
      this.game.levelData.setTile(this.x, this.y, frameTable[this.game.level]);
   }

   protected final void clearTile() {
      this.game.levelData.setTile(this.x, this.y, (short)this.groundTile);
   }

   protected final boolean isBeyondLeft() {
      if(this.x > this.leftBound) {
         return true;
      } else {
         return false;
      }
   }

   protected final boolean isBeforeRight() {
      if(this.x < this.rightBound) {
         return true;
      } else {
         return false;
      }
   }

   protected final void startSlide(int knock) {
      this.velocity = 1;
      // Resetting hit makes the first updateSlide call only arm the slide, so movement starts one
      // call later.
      this.hit = false;
      this.knockback = knock;
      this.clearTile();
   }

   protected final boolean updateSlide() {
      if(this.velocity > 0) {
         if(this.knockback > 0) {
            // Example with knockback 5: velocity 1 first arms hit, then grows to 6, 11, 16, 21 and
            // 26 while x moves 25; at 26+5=31 the slide ends and the tile is restamped.
            if(this.velocity + this.knockback >= 30) {
               this.velocity = -1;
               this.knockback = 0;
               this.readTile();
               this.writeTile();
            } else if(this.hit) {
               this.x += this.knockback;
               this.velocity += this.knockback;
            } else {
               this.hit = true;
            }

            return true;
         } else if(-this.velocity + this.knockback <= -30) {
            this.velocity = -1;
            this.knockback = 0;
            this.readTile();
            this.writeTile();
            return true;
         } else {
            if(this.hit) {
               this.x += this.knockback;
               this.velocity += -this.knockback;
            } else {
               this.hit = true;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   protected final void render(Graphics g) {
      try {
         this.sprite.drawFrame(g, 0, this.x - this.game.cameraX, this.y - this.game.cameraY, Graphics.HCENTER | Graphics.VCENTER, 0);
         // Boundary markers sit 30 px outside leftBound and rightBound and 11 px lower, each
         // anchored on its side facing away from the span.
         this.sprite.drawFrame(g, 1, this.leftBound - this.game.cameraX - 30, this.y - this.game.cameraY + 11, Graphics.VCENTER | Graphics.RIGHT, 0);
         this.sprite.drawFrame(g, 1, this.rightBound - this.game.cameraX + 30, this.y - this.game.cameraY + 11, Graphics.VCENTER | Graphics.LEFT, 0);
      } catch (Exception e) {
      }
   }
}
