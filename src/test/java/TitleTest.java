/*
 * Walks the start-up: the logo plays until frameTick reaches 6, the title shows with sound off, up
 * and down flip soundOn, and fire leaves the title and loads the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

   @Test
   public void logoThenTitleWhereUpAndDownFlipSoundAndFireOpensTheMenu() throws Exception {
      Phone.start();
      final Object menu = Phone.top();
      // Ticks advance without test input, so the test polls for up to 10 s.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.number(menu, "frameTick") >= 6;
         }
      }, 10000));
      assertEquals(3, Phone.number(menu, "logoFrame"));// every logo frame was shown
      assertEquals(0, Phone.number(menu, "screenState"));
      assertEquals(Boolean.TRUE, Phone.get(menu, "inTitle"));
      assertEquals(Boolean.FALSE, Phone.get(menu, "soundOn"));
      Phone.press(Phone.UP);
      assertEquals(Boolean.TRUE, Phone.get(menu, "soundOn"));
      Phone.press(Phone.DOWN);
      // Two presses flip soundOn twice, so it ends on again.
      Phone.press(Phone.DOWN);
      assertEquals(Boolean.TRUE, Phone.get(menu, "soundOn"));
      Phone.press(Phone.FIRE);
      assertEquals(Boolean.FALSE, Phone.get(menu, "inTitle"));
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.get(menu, "arrowSheet") != null && Phone.get(Device.class, null, "player") != null;
         }
      }, 5000));// menu2 and select.mbi loaded, menu.mid playing
      // The menu opens on sub-screen 0.
      assertEquals(0, Phone.number(menu, "subScreen"));
   }
}
