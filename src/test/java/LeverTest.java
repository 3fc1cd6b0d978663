/*
 * Fires at the lever from x 840 and checks that it lays a bridge of tile 35 over the gap. The
 * first toggle saves game.cfg with level 0 and x 840. Firing again clears the bridge tiles back to
 * 0.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class LeverTest {

   @Test
   public void theLeverWritesItsGateAndGivesTheTilesBackAndItsFirstToggleSaves() throws Exception {
      GameScreen2 game = Phone.play(1);
      TileMap map = game.levelData;
      assertEquals(0, map.getTileRaw(915, 225));// the gap is open
      game.player.posX = 840;
      Phone.press(Phone.FIRE);
      assertTrue(game.gates[0].flipped);
      // The loop checks x 915, 945, 975 and 1005, one 30-pixel step each.
      for (int x = 915; x < 1035; x += 30) {
         assertEquals(35, map.getTileRaw(x, 225));// the bridge
      }
      SaveData config = new SaveData("game.cfg");
      config.load();
      DataInputStream in = config.openInput();
      // game.cfg starts with two shorts, the level and then the player's x.
      assertEquals(0, in.readShort());
      assertEquals(840, in.readShort());// saved where he stands
      config.save();

      // Landing at y 210 in state 0 on the bridge shows the new tiles hold him up.
      game.player.posX = 950;// walks over the bridge
      Phone.frames(5);
      assertEquals(210, game.player.posY);
      assertEquals(0, game.player.state);
      game.player.posX = 840;
      Phone.press(Phone.FIRE);
      assertFalse(game.gates[0].flipped);
      assertEquals(0, map.getTileRaw(915, 225));
      assertEquals(0, map.getTileRaw(1005, 225));
   }
}
