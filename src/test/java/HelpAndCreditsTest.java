/*
 * Opens the instructions (entry 3) and the credits (entry 4) from the menu and checks that each
 * screen scrolls, stops at its top and closes on fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAndCreditsTest {

   /**
    * The sub screen number is the entry minus 2, so entry 3 opens sub screen 1 and entry 4 opens
    * sub screen 2; sub screen 0 is the menu itself.
    */
   private void scrollAndGoBack(Object menu, int entry) throws Exception {
      Phone.choose(menu, entry);
      Thread.sleep(300);
      assertEquals(entry - 2, Phone.number(menu, "subScreen"));
      assertEquals(0, Phone.number(menu, "scrollY"));
      Phone.screen().keyPressed(Phone.DOWN);
      // One DOWN press scrolls 10 pixels, read while the key is still held.
      assertEquals(-10, Phone.number(menu, "scrollY"));
      Phone.screen().keyReleased(Phone.DOWN);
      Phone.press(Phone.UP);
      assertEquals(0, Phone.number(menu, "scrollY"));
      Phone.press(Phone.UP);
      assertEquals(0, Phone.number(menu, "scrollY"));// no scrolling above the top
      Phone.press(Phone.FIRE);
      assertEquals(0, Phone.number(menu, "subScreen"));
   }

   @Test
   public void instructionsOpenScrollAndGoBack() throws Exception {
      scrollAndGoBack(Phone.menu(), 3);
   }

   @Test
   public void creditsOpenScrollAndGoBack() throws Exception {
      scrollAndGoBack(Phone.menu(), 4);
   }
}
