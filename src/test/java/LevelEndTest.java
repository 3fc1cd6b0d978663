/*
 * Bites the town's enraged last enemy and checks that level 1, the castle, loads. The enemy ends
 * in state 9, caption 24 shows, and after the captions the player stands at 435,270 among kind-1
 * enemies.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {

   @Test
   public void bitingTheEnragedLastEnemyEndsTheTownAndTheCastleLoads() throws Exception {
      final GameScreen2 game = Phone.play(1);
      Enemy last = game.enemies[game.enemyCount - 1];
      assertTrue(last.enraged);
      game.player.posX = last.posX - 12;
      Phone.press(Phone.FIRE);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            return game.level == 1 && game.showingCaption;
         }
      }, 5000));
      assertEquals(9, last.state);
      assertEquals(24, game.captionIndex);
      Phone.skipCaptions(game);
      assertEquals(435, game.player.posX);
      assertEquals(270, game.player.posY);
      assertEquals(1, game.enemies[0].kind);
      // The tile is read at the first platform's own x and y, so the check follows wherever the
      // castle puts its block.
      assertEquals(7, game.levelData.getTileRaw(game.platforms[0].x, game.platforms[0].y));// the castle's block tile
   }
}
