/*
 * Animates a thrown projectile that flies horizontally, then bursts or vanishes depending on the
 * level tiles beside it. state is 0 when inactive, 1 in flight and 2 while the burst animation
 * plays. launch starts the flight, and each update advances the FrameAnimation frames, moves the
 * sprite and probes the tiles to either side. render draws it only while it is active, centred on
 * its position relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

public final class TorchSprite extends FrameAnimation {

   private final short[] leftFrames = new short[]{0, 1, 2, 3};
   private final short[] rightFrames = new short[]{100, 101, 102, 103};
   /**
    * burst uses burstRightFrames when speed is positive and burstLeftFrames otherwise.
    */
   private final short[] burstRightFrames = new short[]{4, 5, 6, 7, 8};
   private final short[] burstLeftFrames = new short[]{104, 105, 106, 107, 108};
   protected byte state;
   protected int x;
   protected int y;
   protected int speed;
   protected int imageWidth;
   protected int imageHeight;
   protected int halfWidth;
   protected int halfHeight;
   private GameScreen2 game;
   private SpriteSheet torchSheet = null;

   protected TorchSprite(GameScreen2 game) {
      try {
         this.game = game;
         if(this.torchSheet == null) {
            this.torchSheet = new SpriteSheet("torch.mbi");
         }

         this.sheet = this.torchSheet;
         this.state = 0;
         this.imageWidth = this.sheet.getWidth();
         this.imageHeight = this.sheet.getHeight();
         this.halfWidth = this.imageWidth / 2;
         this.halfHeight = this.imageHeight / 2;
      } catch (Exception e) {
      }
   }

   protected final void launch(int currentX, int currentY, boolean facingLeft) {
      this.state = 1;
      // Starts 36 px above and 15 px ahead of the launch point, moving 10 px per update.
      this.y = currentY - 36;
      if(facingLeft) {
         this.x = currentX - 15;
         this.speed = -10;
         this.setFrames(this.leftFrames);
      } else {
         this.x = currentX + 15;
         this.speed = 10;
         this.setFrames(this.rightFrames);
      }
   }

   private void checkWalls() {
      // Probes 9 px to each side, halfHeight above y.
      int left = this.game.levelData.getTileType(this.x - 9, this.y - this.halfHeight);
      int right = this.game.levelData.getTileType(this.x + 9, this.y - this.halfHeight);
      // A -3 tile on either side deactivates the torch at once; otherwise a -1 tile on either side
      // starts the burst.
      if(left != -3) {
         if(right != -3) {
            if(left != -1) {
               if(right != -1) {
                  return;
               }
            }

            this.burst();
            return;
         }
      }

      this.state = 0;
   }

   public final void burst() {
      this.state = 2;
      if(this.speed > 0) {
         this.setFrames(this.burstRightFrames);
      } else {
         this.setFrames(this.burstLeftFrames);
      }

   }

   private void move() {
      if(this.state == 1) {
         this.x += this.speed;
      } else if(this.state == 2 && this.finished) {
         this.state = 0;
      }

   }

   protected final void update() {
      // Reaching any of these frame numbers deactivates the torch before it can advance further.
      if(this.currentFrame == 8 || this.currentFrame == 18 || this.currentFrame == 108) {
         this.state = 0;
      }

      if(this.state != 0) {
         this.advance();
         this.move();
         this.checkWalls();
      }

   }

   protected final void render(Graphics g) {
      try {
         if(this.state != 0) {
            // Anchor 3 is HCENTER|VCENTER.
            super.draw(g, this.x - this.game.cameraX, this.y - this.game.cameraY, 3);
         }
      } catch (Exception e) {
      }
   }
}
