import static org.junit.Assert.*;

import org.junit.Test;

public class RestartTest {

   @Test
   public void aSaveLeftByAnEarlierRunIsListedAndContinued() throws Exception {
      Phone.start();
      Phone.saveLevel(1);// the store as an earlier run leaves it
      // Closing drops the loaded index, so the menu must find the save in the store itself.
      SaveData.close();// index and records not loaded, as on a fresh start
      assertTrue(Phone.continueListed(Phone.menu()));
      GameScreen2 game = Phone.play(0);
      assertTrue(game.resumable);
      assertEquals(1, game.level);
   }
}
