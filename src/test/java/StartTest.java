/*
 * Checks that start shows a GameScreen whose canvas and static size fields all report 176 by 220.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

   @Test
   public void startPutsTheFullScreenCanvasOnTheDisplay() throws Exception {
      Phone.start();
      assertTrue(Phone.screen() instanceof GameScreen);
      assertEquals(176, Phone.screen().getWidth());
      assertEquals(220, Phone.screen().getHeight());
      // The static fields must match the canvas size checked above.
      assertEquals(176, GameScreen.screenWidth);
      assertEquals(220, GameScreen.screenHeight);
   }
}
