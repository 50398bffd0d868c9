/*
 * Static helpers shared across the game: integer sine and cosine on a 1000-step circle, bitmap
 * digit drawing through SpriteLoader.drawTile, random numbers, string splitting and pixel-width
 * line wrapping, a scrolling text box, binary stream readers, rectangle and sprite-part overlap
 * tests, script pool cleanup and ResourceTable access. Most helpers stand alone. drawTextBlock
 * keeps its wrapped lines and scroll position in static fields between calls, so each repeated
 * call with the same text advances the scroll timer. loadTable stores its result in the static
 * table field. Digit drawing reads sizes and digitIds by the same font index.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DrawUtil {
   public static boolean dialogueOn = true;
   public static boolean vibrateOn = true;
   public static boolean manaCostOn = true;
   public static boolean archiveMode = false;
   public static boolean debugMode = false;
   private static Random random = new Random();
   public static byte defaultWidth = 7;
   public static byte defaultHeight = 7;
   /**
    * Width and height in pixels of one digit tile for each font index 0 to 11; drawNumberString
    * reads the pair by the same index it uses for digitIds.
    */
   public static byte[][] sizes = new byte[][]{{defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {defaultWidth, defaultHeight}, {5, 7}, {5, 5}, {5, 5}, {5, 5}};
   /**
    * Image id per font index, parallel to sizes; entries start at 0.
    */
   public static int[] digitIds = new int[12];
   static short limit = 1024;
   /**
    * Current top y of drawTextBlock's text; reset to the block's y whenever the text changes, then
    * lowered one pixel at a time while scrolling.
    */
   public static short scrollY = 0;
   /**
    * Text last passed to drawTextBlock; a different string invalidates textLines and restarts
    * scrolling.
    */
   public static String lastText = "";
   /**
    * Cached layout from drawTextBlock: alternating entries of a line and its anchor as a decimal
    * string, so line k sits at index 2k and its anchor at 2k+1.
    */
   public static Vector textLines;
   /**
    * Calls to drawTextBlock since the last scroll step or rewind; gates when scrolling begins and
    * when the text jumps back to the top.
    */
   public static short textTicks;
   /**
    * Number of lines drawn by the latest drawTextBlock call.
    */
   public static byte textLineCount = 0;
   /**
    * Last table loaded by loadTable; null after a failed load or resetTable.
    */
   static ResourceTable table;
   static String tableName = "";

   // angle in thousandths of a full turn, result scaled by 1000 (Taylor series approximation)
   public static int fastSin(int angle) {
      int sign = 1;
      int phase = angle % 1000;
      if (phase < 0) {
         phase += 1000;
      }

      // Folds the phase into the first quarter turn (0..250) and records the sign: 600 becomes 100
      // with sign -1, matching sin(216°) = -sin(36°).
      if (phase > 250) {
         if (phase < 500) {
            phase = 500 - phase;
         } else if (phase < 750) {
            sign = -1;
            phase -= 500;
         } else {
            sign = -1;
            phase = 1000 - phase;
         }
      }

      // Converts the phase to radians scaled by 1000 (2π taken as 6.282) and evaluates x - x³/6 +
      // x⁵/120 in fixed point. Trace for 125 (45°): x = 785, xSquared = 616, term5 = 3162, term3 =
      // -102, numerator 785000000 - 77587830 = 707412170, divided by 1005000 gives 703, close to
      // 707.
      int x = phase * 3141 * 2 / 1000;
      int xSquared = x * x / 1000;
      int term5 = xSquared * xSquared / 120;
      int term3 = -xSquared / 6;
      return (int)((x * 1000000 + x * (term3 * 1000 + term5)) / 1005000L) * sign;
   }

   public static int fastCos(int angle) {
      // Adding a quarter turn (250) turns sine into cosine; fastCos(0) evaluates fastSin(250).
      return fastSin(angle + 250);
   }

   /**
    * Draws each character as a digit tile spaced digitWidth + gap apart. align 0 starts at x and
    * goes right; align 1 walks the string from its end so the last character ends at x; align 2
    * centres the run on x by subtracting half its total width. Example: "12", width 7, gap 1,
    * align 2 gives halfWidth 8, so the digits land at x-8 and x.
    */
   public static void drawDigitStringAligned(int imageId, String text, int x, int y, int digitWidth, int digitHeight, int depth, int gap, int align) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int position = 0;
      int halfWidth = length * (digitWidth + gap) / 2;

      for(int i = 0; i < length; ++i) {
         int drawX = 0;
         int charIndex = 0;
         if (align == 0) {
            drawX = x + position++ * (digitWidth + gap);
            charIndex = i;
         } else if (align == 1) {
            drawX = x - position++ * (digitWidth + gap) - digitWidth;
            charIndex = length - 1 - i;
         } else if (align == 2) {
            drawX = x + position++ * (digitWidth + gap) - halfWidth;
            charIndex = i;
         }

         // Subtracting 48 ('0') turns digit characters into tile indexes 0 to 9; other characters
         // yield the negative codes that drawDigit maps.
         drawDigit(imageId, chars[charIndex] - 48, drawX, y, digitWidth, digitHeight, depth);
      }

   }

   public static void drawNumberString(int fontIndex, String text, int x, int y, int depth) {
      // Takes the tile size from sizes and the image from digitIds for this font index.
      drawNumberRight(fontIndex, text, x, y, sizes[fontIndex][0], sizes[fontIndex][1], depth);
   }

   public static void drawNumberRight(int fontIndex, String text, int x, int y, int digitWidth, int digitHeight, int depth) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int position = 0;

      // Walks from the last character so x is the left edge of the rightmost digit; for "42" at
      // width 7, '2' lands at x and '4' at x-7.
      for(int i = length - 1; i >= 0; --i) {
         drawDigit(digitIds[fontIndex], chars[i] - 48, x - digitWidth * position++, y, digitWidth, digitHeight, depth);
      }

   }

   private static void drawDigit(int imageId, int digit, int x, int y, int digitWidth, int digitHeight, int depth) {
      // Negative codes come from chars - 48: '/' (-1), '-' (-3) and '+' (-5) use tile 10 and '%'
      // (-11) uses tile 11; any other value outside 0..9 raises a message.
      if (digit != -1 && digit != -3) {
         if (digit == -5) {
            digit = 10;
         } else if (digit == -11) {
            digit = 11;
         } else if (digit < 0 || digit > 9) {
            GameCanvas.showMessage("paintOneNum wrong :" + digit);
         }
      } else {
         digit = 10;
      }

      int srcY = 0;
      // Tiles sit side by side on one row, so the source x is index times width: '7' at width 7
      // reads from x 49.
      int srcX = digit * digitWidth;
      int anchor = 0;
      SpriteLoader.drawTile(imageId, x, y, srcX, srcY, digitWidth, digitHeight, anchor, 0, depth);
   }

   public static int randomInt(int bound) {
      // Result lies in 0..bound-1; a bound of 0 throws ArithmeticException.
      return Math.abs(random.nextInt()) % bound;
   }

   public static int randomBetween(int from, int to) {
      // Order of the ends does not matter: (3, 1) becomes randomInt(3) + 1, giving 1, 2 or 3, both
      // ends included.
      return randomInt(Math.abs(to - from) + 1) + Math.min(from, to);
   }

   /**
    * Empty pieces are dropped, so runs of separators collapse: "a,,b," yields {"a", "b"}. Returns
    * null for null text or when no piece remains, never an empty array.
    */
   public static String[] splitString(String text, char separator) {
      if (text == null) {
         return null;
      } else {
         Vector parts = new Vector();
         int start = 0;
         int length = text.length();

         int i;
         for(i = 0; i < length; ++i) {
            if (text.charAt(i) == separator) {
               if (i - start >= 1) {
                  parts.addElement(text.substring(start, i));
               }

               start = i + 1;
            } else if (i == length - 1) {
               parts.addElement(text.substring(start, length));
            }
         }

         i = parts.size();
         if (i == 0) {
            return null;
         } else {
            String[] result = new String[i];

            for(int j = 0; j < i; ++j) {
               result[j] = (String)parts.elementAt(j);
            }

            return result;
         }
      }
   }

   public static int maxStringWidth(String[] lines) {
      int max = 0;

      for(int i = 0; i < lines.length; ++i) {
         // Measured with GameCanvas.defaultFont; an empty array gives 0.
         int width = GameCanvas.defaultFont.stringWidth(lines[i]);
         if (width > max) {
            max = width;
         }
      }

      return max;
   }

   public static int readUByte(InputStream in) throws IOException {
      int value = in.read();
      if (value < 0) {
         throw new EOFException();
      } else {
         return value;
      }
   }

   public static int readInt(InputStream in, int byteOrder) throws IOException {
      int b0 = in.read();
      int b1 = in.read();
      int b2 = in.read();
      int b3 = in.read();
      // read returns -1 at end of stream, so OR-ing the four results is negative if any byte was
      // missing.
      if ((b0 | b1 | b2 | b3) < 0) {
         throw new EOFException();
      } else {
         // byteOrder 0 reads big-endian, any other value little-endian.
         return byteOrder == 0 ? (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0) : (b0 << 0) + (b1 << 8) + (b2 << 16) + (b3 << 24);
      }
   }

   public static int readUShort(InputStream in, int byteOrder) throws IOException {
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      } else {
         return byteOrder == 0 ? (b0 << 8) + (b1 << 0) : (b0 << 0) + (b1 << 8);
      }
   }

   /**
    * Format 0 is a one-byte character count followed by that many two-byte little-endian chars.
    * Unsupported formats and read errors show a message and return null.
    */
   public static String readStringByFormat(InputStream in, int format) {
      try {
         switch(format) {
         case 0:
            StringBuffer buffer = new StringBuffer();
            int length = readUByte(in);
            buffer.setLength(length);

            for(int i = 0; i < length; ++i) {
               buffer.setCharAt(i, (char)readUShort(in, 1));
            }

            return buffer.toString();
         default:
            GameCanvas.showMessage("不支持的格式:" + format);
         }
      } catch (IOException e) {
         e.printStackTrace();
         GameCanvas.showMessage("字符串格式错误:" + format);
      }

      return null;
   }

   /**
    * Greedy word wrap by pixel width: the first line may be width wide, every later line
    * nextWidth. A newline always ends a line; on overflow the line breaks at the last space or
    * tab, which is dropped, or, with none, just before the current character. The remainder is
    * always appended after the loop, so empty text still adds one empty line.
    */
   public static void wrapText(String text, Font font, int width, int nextWidth, Vector lines) {
      char[] chars = text.toCharArray();
      int start = 0;
      int lastSpace = -1;
      int widthAtSpace = 0;
      int lineWidth = 0;

      for(int i = 0; i < chars.length; ++i) {
         char c = chars[i];
         lineWidth += font.charWidth(c);
         if (c == '\n') {
            lines.addElement(new String(chars, start, i - start));
            lineWidth = 0;
            lastSpace = -1;
            start = i + 1;
            width = nextWidth;
         } else if (lineWidth >= width && i > start) {
            if (lastSpace == -1) {
               lines.addElement(new String(chars, start, i - start));
               start = i;
               lineWidth = 0;
               // Steps back so the loop re-reads this character as the first of the new line and
               // counts its width there.
               --i;
            } else {
               // widthAtSpace included the space itself, so what remains is the width of the
               // characters after it, which move to the next line.
               lineWidth -= widthAtSpace;
               lines.addElement(new String(chars, start, lastSpace - start));
               start = lastSpace + 1;
               lastSpace = -1;
            }

            width = nextWidth;
         } else if (c == ' ' || c == '\t') {
            lastSpace = i;
            widthAtSpace = lineWidth;
         }
      }

      lines.addElement(new String(chars, start, chars.length - start));
   }

   /**
    * A null Graphics makes drawTextBlock draw through SpriteLoader.drawText.
    */
   public static final void drawText(String text, int x, int y, int width, int height, int anchor, int color) {
      drawTextBlock((Graphics)null, text, x, y, width, height, anchor, color);
   }

   // "/n" breaks a line, "/m" breaks it and draws the preceding part with anchor 17; the text scrolls up when it does not fit
   public static final void drawTextBlock(Graphics g, String text, int x, int y, int width, int height, int anchor, int color) {
      if (text != null) {
         if (width < 0) {
            width = GameCanvas.screenWidth;
         }

         if (height < 0) {
            height = GameCanvas.screenHeight;
         }

         // Layout and scroll state persist across calls for the same string; a new string rewinds
         // to y and forces re-wrapping.
         if (!lastText.equals(text)) {
            scrollY = (short)y;
            lastText = text;
            textTicks = 0;
            textLines = null;
         }

         boolean lastLineFits = false;
         int clipX = x;
         int clipY = y;
         // With anchor 2 the clip box is centred on x.
         if (anchor == 2) {
            clipX = x - width / 2 + 1;
         }

         int length = text.length();
         int lineHeight = GameCanvas.fontHeight + 1;
         int lineWidth = 0;
         int start = 0;
         int drawY = scrollY;
         int visibleHeight = 0;
         int baseAnchor = anchor;
         textLineCount = 0;
         // Builds the line list once per text; "/n" and "/m" are recognised only when at least one
         // more character follows them.
         if (textLines == null) {
            textLines = new Vector();

            for(int i = 0; i < length; ++i) {
               boolean lineBreak = false;
               if (i < length - 2 && text.substring(i, i + 2).equals("/n")) {
                  textLines.addElement(text.substring(start, i));
                  textLines.addElement("" + anchor);
                  lineBreak = true;
               }

               if (i < length - 2 && text.substring(i, i + 2).equals("/m")) {
                  textLines.addElement(text.substring(start, i));
                  textLines.addElement("" + anchor);
                  lineBreak = true;
                  // Text after "/m" keeps anchor 17 until the next width wrap; the line closed by
                  // that wrap still uses 17, then the caller's anchor returns.
                  anchor = 17;
               }

               if (lineBreak) {
                  start = i + 2;
                  // Skips the two marker characters; the character after them starts the new line.
                  i += 2;
                  lineWidth = 0;
               }

               lineWidth += GameCanvas.defaultFont.stringWidth(text.substring(i, i + 1));
               // Once the measured width reaches the box width the line ends before this
               // character, which starts the next line with its own width.
               if (lineWidth >= width) {
                  textLines.addElement(text.substring(start, i));
                  textLines.addElement("" + anchor);
                  start = i;
                  lineWidth = GameCanvas.defaultFont.stringWidth(text.substring(i, i + 1));
                  if (anchor != baseAnchor) {
                     anchor = baseAnchor;
                  }
               }

               if (i == length - 1) {
                  textLines.addElement(text.substring(start, length));
                  textLines.addElement("" + anchor);
               }
            }
         }

         if (textLines != null) {
            int size = textLines.size();

            // Entries come in pairs, so the loop steps by two and reads the anchor at line + 1;
            // lines are drawn from scrollY downward, one lineHeight apart.
            for(int line = 0; line < size; line += 2) {
               if (g == null) {
                  SpriteLoader.drawText((String)textLines.elementAt(line), x, drawY, clipX, clipY, width, height, Integer.parseInt((String)textLines.elementAt(line + 1)), color, 5000);
               } else {
                  // With a Graphics, the stored anchor indexes SpriteLoader.anchors instead of
                  // being passed directly.
                  g.setColor(color);
                  g.drawString((String)textLines.elementAt(line), x, drawY, SpriteLoader.anchors[Integer.parseInt((String)textLines.elementAt(line + 1))]);
               }

               ++textLineCount;
               // Only lines at or below the box top count toward visibleHeight, so lines scrolled
               // above y stop contributing.
               if (drawY >= y) {
                  visibleHeight += lineHeight;
               }

               if (line == size - 2 && drawY + lineHeight <= y + height - 2) {
                  lastLineFits = true;
               }

               drawY += lineHeight;
            }
         }

         ++textTicks;
         // Once content plus two spare lines exceeds the box and the last line is not yet inside
         // it, after 20 calls the text moves up one pixel; holding textTicks at 20 keeps it moving
         // one pixel per call. When the text fits, it jumps back to y after 25 + |scrollY|/2
         // calls, e.g. 45 calls with y 0 and scrollY -40.
         if (visibleHeight + lineHeight * 2 > height && !lastLineFits && textTicks > 20) {
            --scrollY;
            textTicks = 20;
         } else if (visibleHeight <= height && textTicks > 25 + Math.abs(scrollY) / 2) {
            scrollY = (short)y;
            textTicks = 0;
         }

      }
   }

   public static final void drawTextWithWidth(String text, int x, int y, int width, int anchor, int color) {
      // Each call draws from y, discarding any scroll step taken during the previous call.
      scrollY = (short)y;
      drawText(text, x, y, width, GameCanvas.screenHeight, anchor, color);
   }

   /**
    * Same "/n" and width splitting as drawTextBlock but without anchors, appending plain lines to
    * the given Vector.
    */
   public static final void wrapToVector(String text, int width, Vector lines) {
      if (text != null) {
         if (lines != null) {
            int length = text.length();
            int lineHeight = GameCanvas.fontHeight + 1;
            int lineWidth = 0;
            int start = 0;
            int totalHeight = 0;

            for(int i = 0; i < length && !text.endsWith("/n"); ++i) {
               if (i < length - 2 && text.substring(i, i + 2).equals("/n")) {
                  lines.addElement(text.substring(start, i));
                  i += 2;
                  start = i;
                  totalHeight += lineHeight;
                  lineWidth = 0;
               }

               lineWidth += GameCanvas.defaultFont.stringWidth(text.substring(i, i + 1));
               if (lineWidth >= width) {
                  lines.addElement(text.substring(start, i));
                  start = i;
                  totalHeight += lineHeight;
                  lineWidth = GameCanvas.defaultFont.stringWidth(text.substring(i, i + 1));
               }

               if (i == length - 1) {
                  lines.addElement(text.substring(start, length));
                  break;
               }
            }

         }
      }
   }

   /**
    * Empties ScriptManager.tempStack and, when keep is given, passes it to
    * ObjectPool.releaseOthers; with null only the stack is cleared.
    */
   public static void clearOtherScripts(ScriptContext keep) {
      ScriptManager.tempStack.removeAllElements();
      if (keep != null) {
         ObjectPool.releaseOthers(keep);
      }

   }

   public static void releaseScript(ScriptContext script, boolean force) {
      ObjectPool.release(script, force);
   }

   public static void clearAllScripts() {
      ScriptManager.tempStack.removeAllElements();
      ObjectPool.clearAll();
   }

   // draws nested frames, one pixel inward per color
   public static void drawFrames(int x, int y, int width, int height, int[] frameColors, boolean fill, int depth) {
      for(int i = 0; i < frameColors.length; ++i) {
         // Each ring is inset one pixel per side, so width and height shrink by two: three colours
         // on a 20x10 box draw 20x10, 18x8 and 16x6.
         SpriteLoader.drawRect((byte)1, x + i, y + i, width - i * 2, height - i * 2, fill, 0, frameColors[i], depth);
      }

   }

   public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Touching edges count as overlap because of <=: (0,0,10,10) and (10,0,5,5) overlap. A zero
      // width or height never overlaps.
      return w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0 ? false : x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
   }

   public static boolean spritesOverlap(Sprite2 first, Sprite2 second, int firstPart, int secondPart) {
      short[] firstBounds = first.getPartBounds(firstPart);
      short[] secondBounds = second.getPartBounds(secondPart);
      // Part bounds are x offset, y offset, width and height relative to the sprite, so they are
      // shifted by each sprite's position; a missing or zero-sized part gives false.
      return firstBounds != null && secondBounds != null && firstBounds[2] != 0 && firstBounds[3] != 0 && secondBounds[2] != 0 && secondBounds[3] != 0 ? rectOverlap(firstBounds[0] + first.getPosX(), firstBounds[1] + first.getPosY(), firstBounds[2], firstBounds[3], secondBounds[0] + second.getPosX(), secondBounds[1] + second.getPosY(), secondBounds[2], secondBounds[3]) : false;
   }

   public static void resetTable() {
      table = null;
      tableName = "";
   }

   /**
    * Clears table before loading, so a missing resource, a format mismatch or a printed exception
    * all leave table and the return value null.
    */
   public static ResourceTable loadTable(String path) {
      if (path == null) {
         return null;
      } else {
         try {
            table = null;
            table = ResourceTable.load(path);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return table;
      }
   }

   /**
    * Returns null for null arguments, an unknown key or an error during lookup.
    */
   public static String[] lookupRow(ResourceTable source, String key) {
      String[] row = null;
      if (source != null && key != null) {
         try {
            row = source.getStrings(key);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return row;
      } else {
         return null;
      }
   }

   /**
    * Returns one entry per row; rows without that column leave null. If reading fails part way,
    * the entries filled so far are returned.
    */
   public static String[] getColumn(ResourceTable source, int column) {
      String[] values = null;
      if (source != null && column >= 0) {
         try {
            int rows = source.getRowCount();
            values = new String[rows];

            for(int i = 0; i < rows; ++i) {
               String[] row = source.getRow(i);
               if (row != null && column < row.length) {
                  values[i] = row[column];
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return values;
      } else {
         return null;
      }
   }

   /**
    * Parses each string as a decimal int; a null or non-numeric entry throws
    * NumberFormatException, and a null array returns null.
    */
   public static final int[] parseInts(String[] values) {
      if (values != null) {
         int[] result = new int[values.length];

         for(int i = 0; i < result.length; ++i) {
            result[i] = Integer.parseInt(values[i]);
         }

         return result;
      } else {
         return null;
      }
   }
}
