/*
 * Loads multi-frame images, either from a plain PNG or from a packed resource whose first byte
 * picks the encoding, and draws any frame at a position with an optional transform. Formats 0, 1
 * and 4 become Image objects at load time. Formats 2 and 3 keep 4-bit or 2-bit packed pixels plus
 * a small local palette, and each draw expands them into one static pixel buffer shared by all
 * sheets. registerBufferSize keeps that buffer at least as large as the biggest packed frame of
 * any loaded sheet, so release must be called to give a sheet's size back.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

   /**
    * Global 256-colour table indexed as r*32 + g*4 + b, with 3 bits of red, 3 of green and 2 of
    * blue.
    */
   private static final int[] palette;
   private static int[] pixelBuffer;
   /**
    * One slot per registered packed-sheet buffer size; zero marks a free slot.
    */
   private static int[] bufferSizes;
   private int format;
   private int frameCount;
   private int maxFrameSize;
   private Image[] images = null;
   private byte[][] packedPixels = null;
   private short[] widths = null;
   private short[] heights = null;
   private int[] localPalette = null;
   private boolean cached = false;

   static {
      palette = new int[256];
      int paletteIdx = 0;

      for(int r = 0; r < 8; ++r) {
         for(int g = 0; g < 8; ++g) {
            for(int b = 0; b < 4; ++b) {
               // Each channel step is scaled to 0-255, e.g. r=7 gives 255 and r=3 gives 109; the
               // one entry with r=6, g=0, b=0 is left fully transparent.
               palette[paletteIdx++] = r == 6 && g == 0 && b == 0?0:0xFF000000 | r * 255 / 7 << 16 | g * 255 / 7 << 8 | b * 255 / 3;
            }
         }
      }

      bufferSizes = new int[256];
   }

   // Positive size registers a buffer size, negative releases it; the shared buffer fits the largest registered size
   private static void registerBufferSize(int size) {
      int i;
      if(size > 0) {
         i = 0;
         int val = size;

         for(; bufferSizes[i] != 0; ++i) {
         }

         // Duplicate sizes each take their own slot, so each registering call needs one matching
         // release.
         bufferSizes[i] = val;
         if(pixelBuffer == null || pixelBuffer.length < val) {
            pixelBuffer = new int[val];
         }
      } else {
         i = 0;

         // Clears only the first slot holding this size; the buffer then shrinks to the largest
         // size still registered, or is dropped when none remain.
         for(int target = -size; bufferSizes[i] != target; ++i) {
         }

         bufferSizes[i] = 0;
         int largest = 0;

         for(int j = 0; j < bufferSizes.length; ++j) {
            if(bufferSizes[j] > largest) {
               largest = bufferSizes[j];
            }
         }

         if(largest == 0) {
            pixelBuffer = null;
         } else if(largest < pixelBuffer.length) {
            pixelBuffer = null;
            pixelBuffer = new int[largest];
         }
      }
   }

   public SpriteSheet(String filename) throws Exception {
      this(filename, 0);
   }

   public SpriteSheet(String filename, int flags) throws Exception {
      // Names ending in .mbi are read as packed resources; any other name loads '/name.png' as a
      // single frame of format 0.
      if(filename.endsWith(".mbi")) {
         DataInputStream in = Device.openResource(filename);
         this.load(in);
         in.close();
      } else {
         this.format = 0;
         this.images = new Image[1];
         this.images[0] = Image.createImage("/" + filename + ".png");
         this.widths = new short[1];
         this.widths[0] = (short)this.images[0].getWidth();
         this.heights = new short[1];
         this.heights[0] = (short)this.images[0].getHeight();
      }

   }

   public SpriteSheet(DataInputStream inputStream) throws Exception {
      this(inputStream, 0);
   }

   public SpriteSheet(DataInputStream in, int flags) throws Exception {
      this.load(in);
   }

   public final void release() {
      this.images = null;
      this.packedPixels = null;
      this.widths = null;
      this.heights = null;
      this.localPalette = null;
      if(this.format == 3 || this.format == 2) {
         registerBufferSize(-this.maxFrameSize);
      }

   }

   private void load(DataInputStream in) throws Exception {
      this.format = in.readByte();
      this.frameCount = in.readShort();
      this.widths = new short[this.frameCount];
      this.heights = new short[this.frameCount];
      int f;
      switch(this.format) {
      case 1:
         this.images = new Image[this.frameCount];

         for(f = 0; f < this.frameCount; ++f) {
            this.widths[f] = in.readShort();
            this.heights[f] = in.readShort();
         }

         for(f = 0; f < this.frameCount; ++f) {
            int[] rgb = new int[this.widths[f] * this.heights[f]];
            byte[] pixelData = new byte[rgb.length];
            in.readFully(pixelData);

            // Masking with 255 turns the signed byte into a 0-255 index into the global palette.
            for(int p = rgb.length; --p >= 0; rgb[p] = palette[pixelData[p] & 255]) {
            }

            this.images[f] = Image.createRGBImage(rgb, this.widths[f], this.heights[f], true);
         }

         return;
      case 2:
      case 3:
         // Format 3 carries a 4-colour local palette and format 2 a 16-colour one, each entry an
         // index into the global palette.
         byte[] paletteBytes = new byte[this.format == 3?4:16];
         in.readFully(paletteBytes);
         this.setPalette(paletteBytes);
         this.packedPixels = new byte[this.frameCount][];

         for(f = 0; f < this.frameCount; ++f) {
            this.widths[f] = in.readShort();
            this.heights[f] = in.readShort();
         }

         int pixelsPerByte = this.format == 3?4:2;

         for(f = 0; f < this.frameCount; ++f) {
            int pixelCount;
            if((pixelCount = this.widths[f] * this.heights[f]) > this.maxFrameSize) {
               this.maxFrameSize = pixelCount;
            }

            // Rounds up, e.g. 10 pixels at 4 per byte need 3 bytes.
            this.packedPixels[f] = new byte[pixelCount / pixelsPerByte + (pixelCount % pixelsPerByte == 0?0:1)];
            in.readFully(this.packedPixels[f]);
         }

         // For a 10x3 format-3 frame: 30 pixels, 8 bytes, 32 decoded entries, and maxFrameSize
         // becomes 33.
         registerBufferSize(this.maxFrameSize += pixelsPerByte - 1);// the last byte unpacks whole
         return;
      case 4:
         this.images = new Image[this.frameCount];
         int[] lengths = new int[this.frameCount];

         for(f = 0; f < this.frameCount; ++f) {
            lengths[f] = in.readShort();
         }

         for(f = 0; f < this.frameCount; ++f) {
            byte[] data = new byte[lengths[f]];
            in.readFully(data);
            this.images[f] = Image.createImage(data, 0, data.length);
            this.widths[f] = (short)this.images[f].getWidth();
            this.heights[f] = (short)this.images[f].getHeight();
         }
      // Format 4 falls through here; an unknown format leaves only the size arrays filled.
      default:
      }
   }

   public final void setPalette(byte[] colors) {
      if(this.format == 3 || this.format == 2) {
         // Dropping cached images makes the next draw decode with the new colours.
         this.unloadImages();
         this.localPalette = new int[colors.length];

         for(int b = 0; b < colors.length; ++b) {
            this.localPalette[b] = palette[colors[b] & 255];
         }
      }

   }

   public final void unloadImages() {
      if(this.cached) {
         for(int f = 0; f < this.frameCount; ++f) {
            this.images[f] = null;
         }
      }

   }

   public final int getFrameCount() {
      return this.frameCount;
   }

   public final int getWidth() {
      return this.getFrameWidth(0);
   }

   public final int getHeight() {
      return this.getFrameHeight(0);
   }

   public final int getFrameWidth(int index) {
      return this.widths[index];
   }

   public final int getFrameHeight(int index) {
      return this.heights[index];
   }

   public final void drawFrame(Graphics g, int index, int x, int y, int anchor, int transform) {
      Image img;
      if(this.format != 2 && this.format != 3) {
         img = this.images[index];
      } else if(this.cached && this.images[index] != null) {
         img = this.images[index];
      } else {
         byte[] packedData = this.packedPixels[index];
         int[] buffer = pixelBuffer;
         int byteIdx;
         if(this.format == 2) {
            byteIdx = packedData.length;

            int pixelIdx;
            // Walks the bytes from the end; byte k yields pixel 2k from its high nibble and pixel
            // 2k+1 from its low nibble.
            for(pixelIdx = byteIdx * 2; --byteIdx >= 0; buffer[pixelIdx] = this.localPalette[packedData[byteIdx] >> 4 & 15]) {
               --pixelIdx;
               buffer[pixelIdx] = this.localPalette[packedData[byteIdx] & 15];
               --pixelIdx;
            }
         } else {
            byteIdx = packedData.length;

            int pixelIdx;
            // Each byte expands to four pixels, top bits first: byte k gives pixel 4k from bits
            // 6-7 through pixel 4k+3 from bits 0-1, and the masks drop the sign extension from
            // shifting a negative byte.
            for(pixelIdx = byteIdx * 4; --byteIdx >= 0; buffer[pixelIdx] = this.localPalette[packedData[byteIdx] >> 6 & 3]) {
               --pixelIdx;
               buffer[pixelIdx] = this.localPalette[packedData[byteIdx] & 3];
               --pixelIdx;
               buffer[pixelIdx] = this.localPalette[packedData[byteIdx] >> 2 & 3];
               --pixelIdx;
               buffer[pixelIdx] = this.localPalette[packedData[byteIdx] >> 4 & 3];
               --pixelIdx;
            }
         }

         // Only the first width*height buffer entries form the image, so the padding past them is
         // ignored.
         img = Image.createRGBImage(buffer, this.widths[index], this.heights[index], true);
         if(this.cached) {
            this.images[index] = img;
         }
      }

      // A non-zero transform draws the whole frame through drawRegion so the rotation or mirroring
      // applies.
      if(transform == 0) {
         g.drawImage(img, x, y, anchor);
      } else {
         g.drawRegion(img, 0, 0, this.widths[index], this.heights[index], transform, x, y, anchor);
      }

   }
}
