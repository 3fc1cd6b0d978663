/*
 * Starts a new game, places the player 12 pixels west of the first enemy and fires, then after 12
 * frames checks the bite: enemy state 7, energy from 10 to 15, time from 340 to 360, and the
 * player back in state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BiteTest {

   @Test
   public void fireBesideAnEnemyBitesItOutOfPlayAndGivesEnergyAndTime() throws Exception {
      GameScreen2 game = Phone.play(1);
      Enemy enemy = game.enemies[0];
      game.player.energy = 10;
      game.player.timeLeft = 340;
      game.player.posX = enemy.posX - 12;// beside it
      Phone.press(Phone.FIRE);
      Phone.frames(12);
      assertEquals(7, enemy.state);
      assertEquals(15, game.player.energy);
      assertEquals(360, game.player.timeLeft);// at most 360
      // bittenEnemy returns to -1 once the bite is over.
      assertEquals(-1, game.bittenEnemy);
      assertEquals(0, game.player.state);
   }
}
