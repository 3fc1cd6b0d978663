import static org.junit.Assert.*;

import org.junit.Test;

public class HudTest {

   /**
    * Rows are 176 pixels wide, and alpha is masked off so only the RGB is compared.
    */
   private static int at(int[] rgb, int x, int y) {
      return rgb[y * 176 + x] & 0xFFFFFF;
   }

   @Test
   public void theHudDrawsEnergyLivesTimeAndPower() throws Exception {
      GameScreen2 game = Phone.play(1);
      // A white background, so pixels the HUD does not draw read as 0xFFFFFF.
      int[] rgb = Phone.pixels(0xFFFFFF);
      assertEquals(0xFF0000, at(rgb, 40, 2));// energy bar, full
      assertEquals(0xFF48AA, at(rgb, 48, 7));// third life
      assertEquals(0x6CF9FE, at(rgb, 30, 12));// time arc, full circle
      assertEquals(0x6DFFFF, at(rgb, 40, 9));// power 0 icon
      assertTrue(at(rgb, 150, 210) != at(rgb, 100, 210));// MENU at the bottom right

      game.player.energy = 15;
      game.player.lives = 1;
      game.player.timeLeft = 90;
      game.player.power = 1;
      // Two frames let the HUD repaint with the new values.
      Phone.frames(2);
      rgb = Phone.pixels(0xFFFFFF);
      assertEquals(0xFF0000, at(rgb, 30, 2));
      assertFalse(0xFF0000 == at(rgb, 40, 2));// three quarters of the bar, left of the lives
      assertFalse(0xFF48AA == at(rgb, 48, 7));
      assertEquals(0xFF48AA, at(rgb, 61, 7));// one life left
      // 90 of 360 seconds is a quarter, so this point of the arc is now drawn in the empty colour.
      assertEquals(0x222222, at(rgb, 30, 12));// a quarter of the arc
      assertEquals(0xFFFF00, at(rgb, 40, 9));// power 1 icon
   }
}
