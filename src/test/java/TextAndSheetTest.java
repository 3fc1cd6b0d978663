import static org.junit.Assert.*;

import org.junit.Test;

public class TextAndSheetTest {

   @Test
   public void wrapTextBreaksAtTheLastSpaceBeforeTheWidthAndMeasureCountsLines() throws Exception {
      Phone.menu();// the menu loads text.str and fuente.fnt
      assertEquals("Nuevo juego", TextRenderer.getLabel(1));
      int line = TextRenderer.getFontHeight() + 5;// glyph height and the font's line gap
      assertEquals(10, TextRenderer.getFontHeight());
      assertEquals("aaa bbb", TextRenderer.wrapText("aaa bbb", 47));// glyphs of 6 px, a space of 4, spacing 1
      // The break goes in as '^', placed at the space. One pixel less than 47 already forces it.
      assertEquals("aaa^bbb", TextRenderer.wrapText("aaa bbb", 46));
      assertEquals("aa^bb^cc", TextRenderer.wrapText("aa bb cc", 25));
      assertEquals("aa~bb cc", TextRenderer.wrapText("aa~bb cc", 40));// an explicit break starts a new line
      assertEquals("aaaaaaaaaa", TextRenderer.wrapText("aaaaaaaaaa", 20));// no space: left as is
      // One line is the glyph height plus the gap.
      assertEquals(line, TextRenderer.measureHeight("aaa"));
      // Both '~' and '^' start a new line, so this is three lines.
      assertEquals(3 * line, TextRenderer.measureHeight("a~b^c"));
   }

   @Test
   public void sheetsDecodeFromTheirStreamsAndPngs() throws Exception {
      Phone.start();
      SpriteSheet select = new SpriteSheet("select.mbi");
      assertEquals(3, select.getFrameCount());
      assertEquals(8, select.getWidth());
      assertEquals(8, select.getFrameHeight(2));
      javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(8, 8);
      // Frame 2 is the last of the three frames.
      select.drawFrame(image.getGraphics(), 2, 0, 0, 0, 0);
      select.release();

      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeByte(3);// 2-bit pixels
      out.writeShort(1);
      out.write(new byte[] {0, 0, 0, (byte)0xE0});// colour 3 is red
      out.writeShort(201);
      out.writeShort(201);// the largest frame of all, its last byte holds one pixel
      // 201 x 201 = 40401 two-bit pixels, four to a byte, gives 10101 bytes. Every byte is 0xFF,
      // so every pixel is colour 3.
      byte[] packed = new byte[10101];
      java.util.Arrays.fill(packed, (byte)-1);
      out.write(packed);
      SpriteSheet twoBit = new SpriteSheet(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
      image = javax.microedition.lcdui.Image.createImage(201, 201);
      twoBit.drawFrame(image.getGraphics(), 0, 0, 0, 0, 0);
      int[] corner = new int[1];
      // Pixel (200, 200) is the one in that final byte.
      image.getRGB(corner, 0, 1, 200, 200, 1, 1);
      assertEquals(0xFF0000, corner[0] & 0xFFFFFF);
      twoBit.release();
      SpriteSheet menu = new SpriteSheet("menu2");
      // The menu backdrop covers the whole screen.
      assertEquals(176, menu.getWidth());
      assertEquals(220, menu.getHeight());
   }
}
