/*
 * Continues from level 3 and walks the player east from x 880 into the ending. It waits for the
 * llama, then checks that the game is finished, that cajon is set and that the player is on the
 * floor beyond x 980. After that the llama is dropped, captions 33 and 34 play, and the menu
 * returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {

   @Test
   public void pastTheEastEndTheCoffinAndFlameShowThenTheEndingCaptionsAndTheMenu() throws Exception {
      final GameScreen2 game = Phone.playLevel(3);
      game.player.posX = 880;
      Phone.hold(Phone.RIGHT, 6);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return game.llama != null;
         }
      }, 10000));
      assertTrue(game.finished);
      assertNotNull(game.cajon);
      assertEquals(210, game.player.posY);
      assertTrue(game.player.posX > 980);// he walked on to the coffin
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return game.showingCaption;
         }
      }, 10000));
      assertNull(game.llama);
      assertEquals(33, game.captionIndex);
      // Each right soft key turns one caption; the press after caption 34 leaves for the menu.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(34, game.captionIndex);
      Phone.press(Phone.RIGHT_SOFT);
      assertTrue(Phone.atMenu(5000));
   }
}
