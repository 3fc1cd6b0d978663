/*
 * Opens the pause menu with the right soft key and checks each key. UP toggles sound and starts or
 * stops Device's player. Any other key resumes without moving him. 3 opens help, which scrolls 20
 * pixels a DOWN press and closes on fire. 1 quits to the menu and releases the level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

   @Test
   public void pauseMenuTogglesMusicShowsHelpResumesAndQuits() throws Exception {
      GameScreen2 game = Phone.play(1);
      Phone.press(Phone.RIGHT_SOFT);
      assertTrue(game.paused);
      int x = game.player.posX;
      Phone.press(Phone.UP);
      assertTrue(game.soundOn);
      // The player starts a little after sound is turned on, so the test waits for it, while
      // turning sound off clears it at once.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.get(Device.class, null, "player") != null;// town.mid
         }
      }, 2000));
      Phone.press(Phone.UP);
      assertFalse(game.soundOn);
      assertNull(Phone.get(Device.class, null, "player"));
      Phone.press(Phone.RIGHT);// any other key resumes, and does not move him
      assertFalse(game.paused);
      assertEquals(x, game.player.posX);

      Phone.press(Phone.RIGHT_SOFT);
      Phone.press('3');
      assertTrue(game.inHelp);
      Phone.press(Phone.DOWN);
      // One DOWN press in help scrolls 20 pixels.
      assertEquals(-20, Phone.number(game, "helpScroll"));
      Phone.press(Phone.FIRE);
      assertFalse(game.inHelp);
      assertFalse(game.paused);

      Phone.press(Phone.RIGHT_SOFT);
      Phone.press('1');
      assertTrue(Phone.atMenu(5000));
      assertNull(game.player);// the level was released
   }
}
