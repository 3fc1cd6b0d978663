import static org.junit.Assert.*;

import org.junit.Test;

public class BlockTest {

   @Test
   public void theBlockSlidesATileWhenPushedAndStopsAtItsBound() throws Exception {
      GameScreen2 game = Phone.play(1);
      Actor block = game.platforms[0];
      TileMap map = game.levelData;
      assertEquals(164, block.x);
      // Tile 36 sits under the block where it starts, and it must travel with the block as it
      // slides.
      assertEquals(36, map.getTileRaw(164, 195));
      for (int i = 0; i < 5; i++) {// a push a key press
         Phone.hold(Phone.LEFT, 14);
      }
      Phone.frames(20);
      assertTrue(block.x < 164);
      assertEquals(104, block.x);// a tile a push, then its left bound, then its left bound
      assertEquals(36, map.getTileRaw(104, 195));// its tile moved with it
      assertEquals(0, map.getTileRaw(164, 195));
      assertEquals(0, map.getTileRaw(134, 195));
      // A further push into the bound must neither move the block nor end the game.
      Phone.hold(Phone.LEFT, 10);
      Phone.frames(10);
      assertEquals(104, block.x);
      assertSame(game, Phone.top());// still in play after pushing into the bound
      assertFalse(game.finished);

      // He is placed on the west side directly, and the frames let him settle before he pushes
      // east.
      game.player.posX = 60;// now at its west side
      Phone.frames(10);
      Phone.hold(Phone.RIGHT, 14);
      Phone.frames(20);
      assertSame(game, Phone.top());
      assertFalse(game.finished);
      assertEquals(134, block.x);// and it slides back east a tile
   }
}
