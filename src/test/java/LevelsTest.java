/*
 * Plays on from the castle through London into level 3. At each level it checks that the map
 * covers every pixel of the 176x220 screen and that the new level brings its own caption, enemies
 * and map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTest {

   /**
    * Passes only when the level number has changed and a caption is showing at the same moment.
    */
   private static void waitLevel(final GameScreen2 game, final int level) throws Exception {
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return game.level == level && game.showingCaption;
         }
      }, 8000));
   }

   // Paints the game over a colour no sheet uses: the map must cover the whole screen
   private static void assertCovered() throws Exception {
      // Any pixel still 0x123456 was not painted over; its index gives x as i % 176 and y as i /
      // 176, so index 353 reports 1,2.
      int[] rgb = Phone.pixels(0x123456);
      for (int i = 0; i < rgb.length; i++) {
         assertFalse("uncovered at " + i % 176 + "," + i / 176, (rgb[i] & 0xFFFFFF) == 0x123456);
      }
   }

   @Test
   public void theCastleEndsAtItsCornerAndLondonAtItsEnragedEnemy() throws Exception {
      GameScreen2 game = Phone.playLevel(1);
      assertCovered();
      game.player.posX = 345;
      // From x 345, LEFT for 8 frames takes him to the wall; the first UP grabs it and the second
      // climbs it.
      Phone.hold(Phone.LEFT, 8);// to the west wall
      Phone.press(Phone.UP);
      Phone.frames(12);
      Phone.press(Phone.UP);// climbs it
      waitLevel(game, 2);
      assertEquals(27, game.captionIndex);
      Phone.skipCaptions(game);
      assertCovered();
      assertEquals(3, game.enemyCount);
      assertEquals(3, game.enemies[1].kind);
      assertEquals(12, Creature.bodyCode);// London's gate tile

      // London's third enemy is enraged like the town's last one, and biting it from 12 pixels
      // west ends the level.
      Enemy last = game.enemies[2];
      assertTrue(last.enraged);
      game.player.posX = last.posX - 12;
      Phone.press(Phone.FIRE);
      waitLevel(game, 3);
      assertEquals(30, game.captionIndex);
      Phone.skipCaptions(game);
      assertCovered();
      assertEquals(4, game.enemies[0].kind);
      // Columns times tile width gives the map's width in pixels: 1200 for level 3.
      assertEquals(1200, game.levelData.columns * game.levelData.tileWidth);
   }
}
