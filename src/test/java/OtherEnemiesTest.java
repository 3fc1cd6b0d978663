/*
 * Checks two kinds of enemy. The castle's first enemy hurts the player once he walks up to it.
 * London's kind-2 shooter attacks, but its shot reaches him only when the tile on his row between
 * them is cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OtherEnemiesTest {

   @Test
   public void kindOneHurtsHimCloseByAndShootersShootAlongAClearRowOnly() throws Exception {
      final GameScreen2 castle = Phone.playLevel(1);
      Enemy guard = castle.enemies[0];
      assertTrue(guard.movingRight);
      castle.player.posX = guard.posX + 90;// in front of it
      castle.player.posY = 270;
      Phone.frames(2);
      // Steps left 2 frames at a time, at most 20 times, stopping as soon as energy drops below
      // 20.
      for (int i = 0; i < 20 && castle.player.energy == 20; i++) {
         Phone.hold(Phone.LEFT, 2);// walks at it
      }
      assertTrue(castle.player.energy < 20);
      assertEquals(1, guard.attackPhase);

      // The right soft key then 1 quits to the menu, so playLevel(2) can continue from London.
      Phone.press(Phone.RIGHT_SOFT);
      Phone.press('1');
      final GameScreen2 london = Phone.playLevel(2);
      final Enemy shooter = london.enemies[0];
      assertEquals(2, shooter.kind);
      TileMap map = london.levelData;
      london.player.posX = 315;
      london.player.posY = 210;
      // Tile 1 at x 345, on the row at y 195, stands 30 pixels east of the player.
      map.setTile(345, 195, (short)1);// a wall on the row he is shot along
      boolean attacked = false;
      for (int i = 0; i < 100; i++) {
         Phone.frames(1);
         // Over 100 frames the shooter must reach state 3 at least once, while energy stays at 20.
         attacked |= shooter.state == 3;
      }
      assertTrue(attacked);
      assertEquals(20, london.player.energy);// not through the wall
      // With the tile back at 0, energy drops within 5 seconds, fired from east of him.
      map.setTile(345, 195, (short)0);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return london.player.energy < 20;
         }
      }, 5000));
      assertTrue(shooter.posX > london.player.posX);
   }
}
