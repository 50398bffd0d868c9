/*
 * Loads a keyed binary table from a classpath resource and serves its rows as string arrays. load
 * reads a header, checks signature, version, string encoding and key column, then reads column
 * definitions and rows. Each column goes into its own typed array, and the key column's text maps
 * to a row number in a Hashtable. getStrings looks a key up there and getRow turns every column
 * value of that row into a string. The private readers decode integers in the byte order chosen by
 * the header.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceTable {
   protected int columnCount;
   protected int rowCount;
   /**
    * Column type codes: 1 byte, 2 short, 3 int, 4 string.
    */
   protected byte[] types;
   /**
    * Key column text to Integer row number.
    */
   protected Hashtable index;
   /**
    * One typed array per column, each rowCount long and indexed by row.
    */
   protected Object[] columns;

   public static ResourceTable load(String path) throws IOException {
      // Lookup goes through the String class, so a path starting with "/" resolves from the
      // classpath root.
      InputStream stream = path.getClass().getResourceAsStream(path);
      if (stream == null) {
         return null;
      } else {
         try {
            int magic = 17474;
            int expectedEncoding = 1;
            // The signature is read big-endian because the byte order is known only after the
            // flags byte.
            int signature = readUShort(stream, 0);
            int formatVersion = readUByte(stream);
            int flags = readUByte(stream);
            // high bit selects the byte order, low nibble the string encoding
            int byteOrder = (flags & 128) >> 7;
            int encoding = flags & 15;
            // skip a 4-byte header field
            readInt(stream, byteOrder);
            int keyColumn = readUByte(stream);
            int numColumns = readUByte(stream);
            int numRows = readUShort(stream, byteOrder);
            // Checks run only after the whole header is read; any failure returns null, and the
            // finally block still closes the stream.
            if (signature != magic) {
               return null;
            } else if (encoding != expectedEncoding) {
               return null;
            } else if (formatVersion != 1) {
               return null;
            } else if (keyColumn >= 0 && keyColumn < numColumns) {
               byte[] colTypes = new byte[numColumns];
               String[] colNames = new String[numColumns];
               Object[] colData = new Object[numColumns];

               int index;
               for(index = 0; index < numColumns; ++index) {
                  // Each column definition is a type byte followed by a name string; the names are
                  // read only to move past them and are not kept.
                  colTypes[index] = (byte)readUByte(stream);
                  colNames[index] = readString(stream, byteOrder, encoding);
                  switch(colTypes[index]) {
                  case 1:
                     colData[index] = new byte[numRows];
                     break;
                  case 2:
                     colData[index] = new short[numRows];
                     break;
                  case 3:
                     colData[index] = new int[numRows];
                     break;
                  case 4:
                     colData[index] = new String[numRows];
                     break;
                  default:
                     // An unknown type code aborts the load with null.
                     return null;
                  }
               }

               Hashtable keyIndex = new Hashtable(numRows);
               String key = null;
               Integer rowIndex = null;

               // Values are laid out row by row, each in column order, so one pass fills every
               // column array at the same index.
               for(index = 0; index < numRows; ++index) {
                  for(int col = 0; col < numColumns; ++col) {
                     switch(colTypes[col]) {
                     case 1:
                        byte[] bytes = (byte[])colData[col];
                        bytes[index] = (byte)readUByte(stream);
                        if (col == keyColumn) {
                           key = bytes[index] + "";
                           rowIndex = new Integer(index);
                        }
                        break;
                     case 2:
                        short[] shorts = (short[])colData[col];
                        shorts[index] = (short)readUShort(stream, byteOrder);
                        if (col == keyColumn) {
                           key = shorts[index] + "";
                           rowIndex = new Integer(index);
                        }
                        break;
                     case 3:
                        int[] ints = (int[])colData[col];
                        ints[index] = readInt(stream, byteOrder);
                        if (col == keyColumn) {
                           key = ints[index] + "";
                           rowIndex = new Integer(index);
                        }
                        break;
                     case 4:
                        String[] strings = (String[])colData[col];
                        strings[index] = readString(stream, byteOrder, encoding);
                        if (col == keyColumn) {
                           key = strings[index];
                           rowIndex = new Integer(index);
                        }
                     }
                  }

                  // The key is the key column's value as text; a repeated key points at the later
                  // row.
                  keyIndex.put(key, rowIndex);
               }

               ResourceTable table = new ResourceTable();
               if (table == null) {
                  return null;
               } else {
                  table.columnCount = numColumns;
                  table.rowCount = numRows;
                  table.types = colTypes;
                  table.index = keyIndex;
                  table.columns = colData;
                  return table;
               }
            } else {
               return null;
            }
         } catch (Exception e) {
            throw e;
         } finally {
            stream.close();
         }
      }
   }

   public void clear() {
      this.types = null;
      // After clear, types and columns are null, so getRow and getStrings can no longer read this
      // table.
      this.index.clear();
      this.columns = null;
   }

   public String[] getStrings(String key) {
      Integer row = (Integer)this.index.get(key);
      // Unknown keys give null.
      return row != null ? this.getRow(row) : null;
   }

   public int getRowCount() {
      return this.rowCount;
   }

   public String[] getRow(int row) {
      String[] result = new String[this.columnCount];

      for(int col = 0; col < this.columnCount; ++col) {
         Object data = this.columns[col];
         switch(this.types[col]) {
         default:
            break;
         case 1:
            byte[] bytes = (byte[])data;
            // Byte and short values come out unsigned: a stored -1 reads as "255" or "65535"; ints
            // keep their sign.
            result[col] = (bytes[row] & 255) + "";
            break;
         case 2:
            short[] shorts = (short[])data;
            result[col] = (shorts[row] & 65535) + "";
            break;
         case 3:
            int[] ints = (int[])data;
            result[col] = ints[row] + "";
            break;
         case 4:
            String[] strings = (String[])data;
            result[col] = strings[row];
         }
      }

      return result;
   }

   private static int readUByte(InputStream in) throws IOException {
      int value = in.read();
      if (value < 0) {
         throw new EOFException();
      } else {
         return value;
      }
   }

   private static int readUShort(InputStream in, int byteOrder) throws IOException {
      int b0 = in.read();
      int b1 = in.read();
      if ((b0 | b1) < 0) {
         throw new EOFException();
      } else {
         // byteOrder 0 is big-endian, otherwise little-endian.
         return byteOrder == 0 ? (b0 & 255) << 8 | (b1 & 255) << 0 : (b0 & 255) << 0 | (b1 & 255) << 8;
      }
   }

   private static int readInt(InputStream in, int byteOrder) throws IOException {
      int b0 = in.read();
      int b1 = in.read();
      int b2 = in.read();
      int b3 = in.read();
      if ((b0 | b1 | b2 | b3) < 0) {
         throw new EOFException();
      } else {
         return byteOrder == 0 ? (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | (b3 & 255) << 0 : (b0 & 255) << 0 | (b1 & 255) << 8 | (b2 & 255) << 16 | (b3 & 255) << 24;
      }
   }

   private static String readString(InputStream in, int byteOrder, int encoding) throws IOException {
      // Only encoding 1 is read: a two-byte byte length, then half that many UTF-16 code units in
      // the table's byte order, so length 10 gives 5 chars. Other encodings throw
      // IllegalArgumentException.
      if (encoding != 0 && encoding == 1) {
         int byteLength = readUShort(in, byteOrder);
         int charCount = byteLength / 2;
         char[] chars = new char[charCount];

         for(int i = 0; i < charCount; ++i) {
            chars[i] = (char)readUShort(in, byteOrder);
         }

         return new String(chars);
      } else {
         throw new IllegalArgumentException();
      }
   }
}
