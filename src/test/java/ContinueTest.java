/*
 * Reaches level 1 by biting the town's last enemy, then quits to the menu, where "continue" (entry
 * 0) is now listed. It checks that continuing builds a new GameScreen2 that is resumable and
 * starts in level 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {

   @Test
   public void afterTheCastleIsReachedContinueStartsThere() throws Exception {
      final GameScreen2 game = Phone.play(1);
      Enemy last = game.enemies[game.enemyCount - 1];
      game.player.posX = last.posX - 12;
      // The last enemy is the one whose bite ends the town.
      Phone.press(Phone.FIRE);// the town's end
      Phone.skipCaptions(game);
      assertEquals(1, game.level);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.press('1');// quit to the menu
      Object menu = Phone.menu();
      assertEquals(0, Phone.number(menu, "firstMenuItem"));// continue is listed
      GameScreen2 resumed = Phone.play(0);
      assertNotSame(game, resumed);
      assertTrue(resumed.resumable);
      assertEquals(1, resumed.level);
      // Kind 1 is the castle's enemy kind, so the level was really loaded, not just the number.
      assertEquals(1, resumed.enemies[0].kind);
   }
}
