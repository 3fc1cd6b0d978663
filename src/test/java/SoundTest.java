/*
 * Checks that choosing menu entry 2 turns music on and fire turns it off again, with the menu's
 * soundOn flag, Device.soundEnabled and the static player changing together.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {

   @Test
   public void entryTwoTogglesTheMusicAndItsLabel() throws Exception {
      final Object menu = Phone.menu();
      assertEquals(Boolean.FALSE, Phone.get(menu, "soundOn"));
      assertNull(Phone.get(Device.class, null, "player"));
      Phone.choose(menu, 2);
      // The player may appear after choose returns, so the test polls for up to 2000 ms.
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.get(Device.class, null, "player") != null;
         }
      }, 2000));
      assertEquals(Boolean.TRUE, Phone.get(menu, "soundOn"));
      assertEquals(Boolean.TRUE, Phone.get(Device.class, null, "soundEnabled"));
      // Pressing fire after choosing entry 2 toggles the same setting back off and clears the
      // player.
      Phone.press(Phone.FIRE);
      assertTrue(Phone.waitFor(new Phone.Condition() {
         public boolean holds() throws Exception {
            return Phone.get(Device.class, null, "player") == null;
         }
      }, 2000));
      assertEquals(Boolean.FALSE, Phone.get(menu, "soundOn"));
      assertEquals(Boolean.FALSE, Phone.get(Device.class, null, "soundEnabled"));
   }
}
