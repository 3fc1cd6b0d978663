/*
 * Checks that holding 7 or 9 moves the camera 72 pixels west or east and DOWN moves it down, and
 * that each release brings it back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LookTest {

   @Test
   public void sevenNineAndDownShiftTheViewWhileHeld() throws Exception {
      GameScreen2 game = Phone.play(1);
      int x = game.cameraX;
      Phone.screen().keyPressed('7');
      // 25 frames of 70 ms leave the shift time to settle before cameraX is read.
      Phone.frames(25);
      assertEquals(x - 72, game.cameraX);
      Phone.screen().keyReleased('7');
      Phone.frames(25);
      assertEquals(x, game.cameraX);
      Phone.screen().keyPressed('9');
      Phone.frames(25);
      assertEquals(x + 72, game.cameraX);
      Phone.screen().keyReleased('9');
      Phone.frames(25);
      assertEquals(x, game.cameraX);
      int y = game.cameraY;
      Phone.screen().keyPressed(Phone.DOWN);
      Phone.frames(25);
      assertTrue(game.cameraY > y);
      // 300 - 220 - 1 gives 79, where DOWN stops moving the camera.
      assertEquals(300 - 220 - 1, game.cameraY);// no further than the map's bottom
      Phone.screen().keyReleased(Phone.DOWN);
      Phone.frames(25);
      assertEquals(y, game.cameraY);
   }
}
