/*
 * Checks TileMap on town.lgd for tile types by pixel, surface heights on flat, sloped and mirrored
 * tiles, scroll clamping and tile overwrites, then FrameAnimation's cycling and finished flag.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TileMapTest {

   @Test
   public void tileTypesSurfacesAndScrollOfTheTown() throws Exception {
      Phone.start();
      // The 176x220 view passed here sets the scroll limits checked below.
      TileMap map = new TileMap(Device.openResource("town.lgd"), "town.lgd", 176, 220);
      assertEquals(-2, map.getTileType(100, 100));// air
      assertEquals(0, map.getTileType(100, 215));// flat floor
      assertEquals(-1, map.getTileType(100, 245));// solid ground
      assertEquals(-1, map.getTileType(490, 130));// the ledge
      assertEquals(1, map.getTileType(930, 275));// deadly
      // Coordinates off either edge give -3; x=1200 is already outside, matching a map 1200 pixels
      // wide.
      assertEquals(-3, map.getTileType(-1, 100));// outside the map
      assertEquals(-3, map.getTileType(1200, 100));
      assertEquals(map.attrEmpty, map.getTileType(930, 215));// the open gap

      assertEquals(210, map.getSurfaceY(100, 215));// flat: the tile's top
      // The slope rises one pixel per pixel: 210 at x=360, 195 at 375, 181 at 389.
      assertEquals(210, map.getSurfaceY(360, 200));// slope rising to the right
      assertEquals(195, map.getSurfaceY(375, 200));
      assertEquals(181, map.getSurfaceY(389, 200));
      assertFalse(map.isMirrored(375, 200));
      // The mirrored tile falls one pixel per pixel: 180 at x=390, 190 at 400, 209 at 419.
      assertTrue(map.isMirrored(400, 200));// mirrored: the same slope read as falling
      assertEquals(180, map.getSurfaceY(390, 200));
      assertEquals(190, map.getSurfaceY(400, 200));
      assertEquals(209, map.getSurfaceY(419, 200));
      assertEquals(120, map.getSurfaceY(490, 130));// a solid tile's top

      map.setScroll(-50, -50);
      assertEquals(0, map.getScrollX());
      assertEquals(0, map.getScrollY());
      map.setScroll(5000, 5000);
      // The upper limit is map size minus view minus one: 1200-176-1 = 1023 across and 300-220-1 =
      // 79 down.
      assertEquals(1200 - 176 - 1, map.getScrollX());
      assertEquals(300 - 220 - 1, map.getScrollY());
      map.setScroll(500, 40);
      assertEquals(500, map.getScrollX());
      assertEquals(40, map.getScrollY());

      // Writing tile 35 into the gap turns its type from attrEmpty to solid -1.
      map.setTile(930, 215, (short)35);// a gate cell
      assertEquals(-1, map.getTileType(930, 215));
      assertEquals(35, map.getTileRaw(930, 215));
      // A read off the map returns 1000 rather than failing.
      assertEquals(1000, map.getTileRaw(-5, 215));
   }

   @Test
   public void advanceMarksTheEndOfASequenceAndThenStartsAgain() {
      FrameAnimation animation = new FrameAnimation();
      animation.setFrames(new short[] {4, 5, 106});
      assertEquals(4, animation.currentFrame);
      assertFalse(animation.finished);
      animation.advance();
      assertEquals(5, animation.currentFrame);
      assertFalse(animation.finished);
      animation.advance();
      assertEquals(106, animation.currentFrame);
      // finished turns true as soon as the last frame is reached, not after passing it.
      assertTrue(animation.finished);
      // Advancing past the last frame wraps to the first and clears finished.
      animation.advance();
      assertEquals(4, animation.currentFrame);
      assertFalse(animation.finished);
      animation.setFrames(new short[] {7});// a single frame is finished at once
      assertTrue(animation.finished);
      animation.advance();
      assertEquals(7, animation.currentFrame);
      assertTrue(animation.finished);
   }
}
