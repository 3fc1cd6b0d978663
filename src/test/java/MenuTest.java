/*
 * Checks how the menu arrow wraps. With no save the entries run from 1 to 5. Once game.cfg can be
 * read, entry 0 ("continue") becomes the first entry and the wrap includes it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

   @Test
   public void upAndDownWrapAndContinueIsListedOnceGameCfgCanBeRead() throws Exception {
      final Object menu = Phone.menu();
      assertEquals(1, Phone.number(menu, "firstMenuItem"));
      assertEquals(1, Phone.number(menu, "menuIndex"));
      // With firstMenuItem at 1, UP from entry 1 wraps to 5 and DOWN from 5 wraps back to 1.
      Phone.press(Phone.UP);
      assertEquals(5, Phone.number(menu, "menuIndex"));
      Phone.press(Phone.DOWN);
      assertEquals(1, Phone.number(menu, "menuIndex"));
      Phone.press(Phone.DOWN);
      assertEquals(2, Phone.number(menu, "menuIndex"));

      SaveData.importData("mfs.bin", 1);// what a new game does first
      SaveData.loadIndex();
      // The wait lets the menu see the new save and lower firstMenuItem to 0.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.number(menu, "firstMenuItem") == 0;
         }
      }, 2000));
      // From entry 2, two UPs reach 0, and UP from 0 wraps to 5.
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      assertEquals(0, Phone.number(menu, "menuIndex"));
      Phone.press(Phone.UP);
      assertEquals(5, Phone.number(menu, "menuIndex"));
      Phone.press(Phone.DOWN);
      assertEquals(0, Phone.number(menu, "menuIndex"));
   }
}
