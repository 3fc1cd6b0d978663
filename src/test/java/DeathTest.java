/*
 * Drops the player into the gap at x 960 twice. The first fall empties his energy and costs a
 * life, then respawns him at the spot saved in game.cfg with energy 20 and the enemies reset. With
 * one life left, the next fall ends the game and returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {

   @Test
   public void theDeadlyGapCostsALifeRespawnsAtTheSaveAndTheLastLifeEndsTheGame() throws Exception {
      final GameScreen2 game = Phone.play(1);
      // State 7 takes the first enemy out of play, so only the gap can hurt him; seeing state 0
      // later shows the respawn reset it.
      game.enemies[0].state = 7;
      game.player.energy = 5;
      game.player.posX = 960;// over the gap
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return game.player.state == 20;
         }
      }, 3000));
      assertEquals(0, game.player.energy);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return game.player.lives == 2 && game.player.state != 21;
         }
      }, 5000));
      assertEquals(300, game.player.posX);// where game.cfg was saved
      assertEquals(210, game.player.posY);
      assertEquals(20, game.player.energy);
      assertEquals(0, game.enemies[0].state);// enemies reset

      game.player.lives = 1;
      game.player.posX = 960;
      assertTrue(Phone.atMenu(8000));
   }
}
