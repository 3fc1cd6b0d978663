/*
 * Draws text with bitmap fonts held in up to five static slots, each loaded from a '.fnt' resource
 * that holds character codes, spacing and a SpriteSheet whose frames are the glyphs. selectFont
 * picks the slot used by every later call. drawText splits the text at '~' or '^' into lines,
 * offsets them for the anchor and hands each line to drawRun. drawText stores the text and font
 * height in static fields that drawRun reads, so drawRun only works inside a drawText call. Labels
 * are a separate static string table, loaded from a resource and drawn by index.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

   /**
    * Placeholder table until loadLabels replaces it.
    */
   private static String[] labels = new String[]{"muestra"};
   private static int currentFont = 0;
   private static String[] fontNames = new String[5];
   private static SpriteSheet[] fontSheets = new SpriteSheet[5];
   private static char[][] fontChars = new char[5][];
   private static byte[][] charAdvances = new byte[5][];
   private static short[][] charIndices = new short[5][];
   private static int[] letterSpacing = new int[5];
   private static int[] lineSpacing = new int[5];
   /**
    * Negative means no background; otherwise drawRun fills each glyph cell with this colour before
    * drawing the glyph.
    */
   private static int[] fontColors = new int[5];
   private static boolean clipSet = false;
   /**
    * Clip edges in screen pixels, with right and bottom exclusive; clipSet stays false until
    * setClip or resetClip runs.
    */
   private static int clipLeft;
   private static int clipTop;
   private static int clipRight;
   private static int clipBottom;
   private static int textLength;
   private static char[] textChars;
   private static int fontHeight;


   public static final String getLabel(int index) {
      return labels[index];
   }

   public static final void loadLabels(String resourceName) throws Exception {
      DataInputStream in = Device.openResource(resourceName);
      // Layout: a short count followed by that many UTF strings, stored in file order.
      labels = new String[in.readShort()];
      int lbl = 0;

      for(int i = labels.length; --i >= 0; labels[lbl++] = in.readUTF()) {
      }

      in.close();
   }

   public static final void loadFont(String fontName) throws Exception {
      int slot = -1;

      // Takes the first free slot, so loading needs one of the five slots to be empty.
      for(int i = 0; i < 5; ++i) {
         if(fontNames[i] == null) {
            slot = i;
            break;
         }
      }

      DataInputStream in = Device.openResource(fontName + ".fnt");
      // Font layout: short glyph count, byte letter spacing, byte line spacing, one char per
      // glyph, then the glyph SpriteSheet data on the same stream.
      fontChars[slot] = new char[in.readShort()];
      letterSpacing[slot] = in.readByte();
      lineSpacing[slot] = in.readByte();

      for(int i = 0; i < fontChars[slot].length; ++i) {
         fontChars[slot][i] = in.readChar();
      }

      fontSheets[slot] = new SpriteSheet(in);
      in.close();
      charAdvances[slot] = new byte[256];
      charIndices[slot] = new short[256];

      for(int i = 0; i < 256; ++i) {
         charIndices[slot][i] = -1;
      }

      // Runs from the last glyph down, so a code listed twice keeps the lower frame index; codes
      // without a glyph keep index -1 and advance 0.
      for(int i = fontChars[slot].length; --i >= 0; charIndices[slot][fontChars[slot][i]] = (short)i) {
         charAdvances[slot][fontChars[slot][i]] = (byte)fontSheets[slot].getFrameWidth(i);
      }

      fontColors[slot] = -1;
      fontNames[slot] = fontName;
   }

   /**
    * An unknown name leaves the current font in place.
    */
   public static final void selectFont(String fontName) {
      for(int i = 0; i < 5; ++i) {
         if(fontNames[i] != null && fontNames[i].equals(fontName)) {
            currentFont = i;
            break;
         }
      }

   }

   public static final void setClip(int x, int y, int width, int height) {
      clipLeft = x;
      clipTop = y;
      clipRight = x + width;
      clipBottom = y + height;
      clipSet = true;
   }

   public static final void resetClip() {
      setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   public static final void drawLabel(Graphics g, int x, int y, int anchor, int labelIndex) {
      drawText(g, x, y, anchor, getLabel(labelIndex));
   }

   // '~' and '^' act as line breaks
   public static final void drawText(Graphics g, int x, int y, int anchor, String text) {
      if(text != null && text.length() != 0) {
         if(fontNames[currentFont] != null) {
            if(!clipSet) {
               resetClip();
            }

            textChars = text.toCharArray();
            textLength = textChars.length;
            fontHeight = getFontHeight();
            int cursorY = y;
            int lineSpace = lineSpacing[currentFont];
            // Counts lines: each break adds one and a final non-break character adds one more, so
            // 'ab~cd' is 2 lines and 'ab~' is 1.
            if((anchor & Graphics.VCENTER) == Graphics.VCENTER || (anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
               int i = 0;

               for(int idx = 0; idx < textLength; ++idx) {
                  if(textChars[idx] == '~' || textChars[idx] == '^') {
                     ++i;
                  } else if(idx == textLength - 1) {
                     ++i;
                  }
               }

               // Example: 2 lines, font height 10, line spacing 2: VCENTER lifts the text by 12
               // and BOTTOM by 24.
               if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                  cursorY -= i * (fontHeight + lineSpace) / 2;
               } else {
                  cursorY -= i * (fontHeight + lineSpace);
               }
            }

            if(fontColors[currentFont] >= 0) {
               g.setColor(fontColors[currentFont]);
            }

            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            int runStart = 0;
            boolean atEnd = false;
            // Run widths are measured only when HCENTER or RIGHT alignment needs them.
            boolean hasWidth = (anchor & Graphics.HCENTER) == Graphics.HCENTER || (anchor & Graphics.RIGHT) == Graphics.RIGHT;
            int spacing = letterSpacing[currentFont];

            while(true) {
               // A line starting below the clip bottom stops drawing; the outer loop returns once
               // this inner loop ends.
               while(cursorY <= clipBottom) {
                  int runLen = 0;
                  int runWidth = 0;

                  // Scans one run up to the next break or the final character; atEnd is set on
                  // reaching the last index, so the scan stops there.
                  do {
                     char c = textChars[runStart + runLen];
                     if(runStart + runLen == textLength - 1) {
                        atEnd = true;
                     }

                     if(c == '~' || c == '^') {
                        break;
                     }

                     if(hasWidth) {
                        runWidth += charAdvances[currentFont][c] + spacing;
                     }

                     ++runLen;
                  } while(!atEnd);

                  // Skips empty runs and lines wholly above the clip top, while the cursor still
                  // advances past them.
                  if(runLen > 0 && cursorY + fontHeight >= clipTop) {
                     int drawX = x;
                     // Drops the trailing letter spacing added after the run's last glyph.
                     int w = runWidth - spacing;
                     if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                        drawX -= w / 2;
                     } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                        drawX -= w;
                     }

                     drawRun(g, drawX, cursorY, runStart, runLen);
                  }

                  // The +1 steps over the break character itself.
                  runStart += runLen + 1;
                  cursorY += fontHeight + lineSpace;
                  if(atEnd) {
                     break;
                  }
               }

               // Restores a full-screen clip on the Graphics after drawing.
               g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               return;
            }
         }
      }
   }

   private static final void drawRun(Graphics g, int drawX, int drawY, int startIdx, int length) {
      SpriteSheet currentSheet = fontSheets[currentFont];
      int spacing = letterSpacing[currentFont];
      int textColor = fontColors[currentFont];
      int charHeight = getFontHeight();

      for(int idx = startIdx; idx < startIdx + length; ++idx) {
         char c = textChars[idx];
         byte charWidth = charAdvances[currentFont][c];
         // Glyphs starting left of the clip are skipped but still advance the pen; the first glyph
         // crossing the right clip edge ends the run.
         if(drawX >= clipLeft) {
            if(drawX + charWidth > clipRight) {
               break;
            }

            int frameIdx;
            if((frameIdx = charIndices[currentFont][c]) >= 0) {
               if(textColor >= 0) {
                  // Fills with the colour set by drawText, behind the glyph's transparent pixels.
                  g.fillRect(drawX, drawY, charWidth, charHeight);
               }

               currentSheet.drawFrame(g, frameIdx, drawX, drawY, 0, 0);
            }
         }

         drawX += charWidth + spacing;
      }

   }

   public static final int measureHeight(String text) {
      int lines = 0;
      int textLen = text.length();

      for(int idx = 0; idx < textLen; ++idx) {
         char c;
         if((c = text.charAt(idx)) == '~' || c == '^') {
            ++lines;
         } else if(idx == textLen - 1) {
            ++lines;
         }
      }

      // Uses the same line count as drawText: 'ab~cd' with height 10 and spacing 2 gives 24, and
      // an empty string gives 0.
      return lines * (getFontHeight() + lineSpacing[currentFont]);
   }

   public static final int getFontHeight() {
      // Read from glyph frame 0, so every glyph is treated as this tall.
      return fontSheets[currentFont].getFrameHeight(0);
   }

   // Replaces the last space before the width limit with a '^' line break
   public static final String wrapText(String text, int maxWidth) {
      char[] chars = text.toCharArray();
      int lastSpace = -1;
      int lineWidth = 0;
      int spacing = letterSpacing[currentFont];

      for(int idx = 0; idx < chars.length; ++idx) {
         char currentChar;
         if((currentChar = chars[idx]) != '~' && currentChar != '^') {
            if(currentChar == ' ') {
               lastSpace = idx;
            }
         } else {
            // An existing break starts a new line, clearing the width and any pending space.
            lastSpace = -1;
            lineWidth = 0;
         }

         lineWidth += charAdvances[currentFont][currentChar] + spacing;
         // Example with a 50 px limit and 6 px per glyph including spacing: in 'aaa aaaaa' the
         // width passes 50 at the ninth character, so the space at index 3 becomes '^' and
         // scanning resumes just after it. A line with no space is left overlong.
         if(lineWidth > maxWidth && lastSpace != -1) {
            chars[lastSpace] = '^';
            idx = lastSpace;
            lastSpace = -1;
            lineWidth = 0;
         }
      }

      return new String(chars);
   }
}
