/*
 * Chooses menu entry 5 and waits until MicroEmulator holds no context for the AppControl MIDlet.
 * It then checks that both menu sheets, Device's player, SaveData's store and the scene stack were
 * cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void exitFreesTheMenuAndDestroysTheMidlet() throws Exception {
      final Object menu = Phone.menu();
      final Object midlet = AppControl.instance;
      Phone.choose(menu, 5);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return MIDletBridge.getMIDletContext((AppControl)midlet) == null;
         }
      }, 5000));
      assertNull(Phone.get(menu, "menuSheet"));
      assertNull(Phone.get(menu, "arrowSheet"));
      assertNull(Phone.get(Device.class, null, "player"));
      assertNull(Phone.get(SaveData.class, null, "store"));
      assertNull(Phone.top());
   }
}
