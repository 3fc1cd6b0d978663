/*
 * Chooses new game and follows it into level 0. The captions start at 21, and the left soft key
 * skips the rest. After loading, the objective box shows label 23 with two enemies, and the player
 * stays at x 300 until fire closes the box.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

   @Test
   public void newGameShowsCaptionsLoadingAndObjectiveThenPlays() throws Exception {
      Object menu = Phone.menu();
      Phone.choose(menu, 1);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.top() instanceof GameScreen2 && ((GameScreen2)Phone.top()).showingCaption;
         }
      }, 5000));
      final GameScreen2 game = (GameScreen2)Phone.top();
      assertTrue(SaveData.hasSave());// mfs.bin imported
      assertEquals(0, game.level);
      assertEquals(21, game.captionIndex);
      // The right soft key turns one page, from 21 to 22, while the left one leaves the captions
      // at once.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(22, game.captionIndex);
      Phone.press(Phone.LEFT_SOFT);// skips the rest
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Boolean.TRUE.equals(Phone.get(game, "showingObjective"));// the objective box, after loading
         }
      }, 5000));
      assertFalse(game.showingCaption);
      // loadProgress reads 10 once the objective box is up.
      assertEquals(10, Phone.number(game, "loadProgress"));
      assertEquals(23, game.levelData.objectiveLabel);
      assertEquals(2, game.enemyCount);
      assertEquals(300, game.player.posX);
      Phone.press(Phone.RIGHT);// no play before the box is closed
      assertEquals(300, game.player.posX);
      // Fire closes the box; only then can RIGHT move him.
      Phone.press(Phone.FIRE);
      assertEquals(Boolean.FALSE, Phone.get(game, "showingObjective"));
      Phone.hold(Phone.RIGHT, 4);
      Phone.frames(2);
      // Holding RIGHT for 4 frames after the box closes takes him past x 300.
      assertTrue(game.player.posX > 300);
   }
}
