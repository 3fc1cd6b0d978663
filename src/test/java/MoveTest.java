import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {

   @Test
   public void walkOverTheBumpStopAtTheWallGrabAndClimbTheLedgeCrouchAndJumpAside() throws Exception {
      GameScreen2 game = Phone.play(1);
      PlayerSprite player = game.player;
      int lowest = player.posY;
      int highest = player.posY;
      // Twelve holds of four frames each walk him right. The least posY is the highest point,
      // since y grows downward.
      for (int i = 0; i < 12; i++) {
         Phone.hold(Phone.RIGHT, 4);
         lowest = Math.max(lowest, player.posY);
         highest = Math.min(highest, player.posY);
      }
      assertTrue(highest < 200);// the slopes carried him up and down
      assertEquals(210, player.posY);
      assertEquals(465, player.posX);// the ledge's wall stops him
      assertEquals(0, player.state);

      Phone.press(Phone.UP);
      Phone.frames(12);
      assertEquals(9, player.state);// hanging from the ledge
      Phone.press(Phone.UP);
      Phone.frames(10);
      assertEquals(0, player.state);
      // Climbing lifts him from the floor at 210 onto the ledge at 120.
      assertEquals(120, player.posY);// standing on it
      assertTrue(player.posX > 480);

      Phone.screen().keyPressed(Phone.DOWN);
      Phone.frames(4);
      assertEquals(8, player.state);// ducked
      // Ducking shrinks his frame to 45 pixels high.
      assertEquals(45, player.frameHeight);
      Phone.screen().keyReleased(Phone.DOWN);
      Phone.frames(4);
      assertEquals(0, player.state);

      int x = player.posX;
      Phone.press('3');// jump to the right, off the ledge
      Phone.frames(20);
      assertEquals(0, player.state);
      assertEquals(210, player.posY);// fell and landed on the floor
      // The jump carries him more than 40 pixels right before he lands.
      assertTrue(player.posX > x + 40);

      Phone.hold(Phone.LEFT, 3);// turned left: his frame ids are over 99, drawn mirrored
      Phone.frames(2);
      Phone.pixels(0);
      Phone.pixels(0);// painted twice in one frame
      assertTrue(player.currentFrame > 99);
   }
}
