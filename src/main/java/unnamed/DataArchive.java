/*
 * Reads named binary entries out of one packed resource. open parses a 16-byte header and an index
 * of name hashes, offsets, sizes and checksums, and leaves the stream at the start of the data
 * region. readEntry finds an entry by hashing its name through findIndex. It then moves the single
 * shared stream forward by skipping, or, for an earlier offset, calls rewind, which resets or
 * reopens the stream and skips back past the header and index. streamPosition tracks the offset
 * within the data region across all of these calls, so the stream must not be read elsewhere while
 * the archive is open.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class DataArchive {
    protected int magic;
    protected int formatVersion;
    protected int flags;
    protected int indexOffset;
    protected int dataOffset;
    protected int entryCount;
    /**
     * hashes, offsets, sizes and checksums are parallel arrays of length entryCount, indexed by
     * hash-table slot; offsets count from the start of the data region, right after the index.
     */
    protected int hashes[];
    protected int offsets[];
    protected int sizes[];
    protected int checksums[];
    /**
     * Set from bit 6 of the header's flags byte.
     */
    protected boolean usesFlags;
    protected String resourcePath;
    protected InputStream resourceStream;
    /**
     * Bytes consumed from the data region so far; readEntry compares it with an entry's offset to
     * choose between skipping forward and rewinding.
     */
    protected int streamPosition;
    /**
     * Default mode for readEntry(String): true looks the name up in the archive, false loads it as
     * a separate resource.
     */
    public static boolean preferIndex = true;
    public static Hashtable archiveCache = new Hashtable();
    public static String defaultBasePath = "";
    /**
     * Shared by every archive: after one failed reset, all later rewinds reopen the resource
     * instead.
     */
    private static boolean resetSupported = true;
    static Vector openArchives = new Vector();

    private DataArchive() {
    }

    public static DataArchive open(String s) throws IOException {
        // Null or one-character paths yield null rather than an exception.
        if(s == null || s.length() < 2) {
            return null;
        }
        InputStream stream = s.getClass().getResourceAsStream(s);
        if(stream == null) {
            return null;
        }
        try {
            // The magic is always read big-endian because the byte-order bit is only known after
            // the flags byte. Example: flags 0x81 gives little-endian ints, usesFlags false and
            // format 1.
            int magic = readUnsignedShort(stream, 0);
            int version = readUnsignedByte(stream);
            int flags = readUnsignedByte(stream);
            int byteOrder = (flags & 0x80) >> 7;
            int flagBit = (flags & 0x40) >> 6;
            int format = flags & 0xf;
            int indexOffset = readInt(stream, byteOrder);
            int dataOffset = readInt(stream, byteOrder);
            int entryCount = readInt(stream, byteOrder);
            // Validation comes after all header fields are read, so a truncated header fails with
            // EOFException rather than returning null.
            if(magic != 21059) {
                stream.close();
                return null;
            }
            if(format != 1) {
                stream.close();
                return null;
            }
            if(version != 1) {
                stream.close();
                return null;
            }
            int hashes[] = new int[entryCount];
            int offsets[] = new int[entryCount];
            int sizes[] = new int[entryCount];
            int checksums[] = new int[entryCount];
            // Index layout: all hashes first, then one offset/size/checksum triple per entry, 16
            // bytes per entry in total, which is exactly what rewind skips.
            for(int n = 0; n < entryCount; n++)
                hashes[n] = readInt(stream, byteOrder);

            for(int n = 0; n < entryCount; n++) {
                offsets[n] = readInt(stream, byteOrder);
                sizes[n] = readInt(stream, byteOrder);
                checksums[n] = readInt(stream, byteOrder);
            }

            DataArchive dataArc = new DataArchive();
            if(dataArc == null) {
                return null;
            }
            dataArc.magic = magic;
            dataArc.formatVersion = version;
            dataArc.flags = flags;
            dataArc.indexOffset = indexOffset;
            dataArc.dataOffset = dataOffset;
            dataArc.entryCount = entryCount;
            dataArc.hashes = hashes;
            dataArc.offsets = offsets;
            dataArc.sizes = sizes;
            dataArc.checksums = checksums;
            dataArc.usesFlags = flagBit == 1;
            dataArc.resourcePath = s;
            dataArc.resourceStream = stream;
            dataArc.streamPosition = 0;
            return dataArc;
        }
        catch(Exception exception) {
            stream.close();
            throw exception;
        }
    }

    public void close() throws IOException {
        // A null resourcePath marks the archive as closed, so repeated close calls do nothing.
        if(resourcePath == null) {
            return;
        } else {
            hashes = null;
            offsets = null;
            sizes = null;
            checksums = null;
            resourcePath = null;
            streamPosition = 0;
            if(resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = null;
            return;
        }
    }

    public void rewind() throws IOException {
        if(resourcePath == null) {
            return;
        }
        if(resourceStream == null) {
            return;
        }
        // reset is tried first; if it throws, the stream is reopened from resourcePath and every
        // later rewind reopens directly.
        if(resetSupported) {
            try {
                resourceStream.reset();
            }
            catch(IOException ioexception) {
                ioexception.printStackTrace();
                resetSupported = false;
                resourceStream.close();
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                if(resourceStream == null) {
                    throw new IOException();
                }
            }
        } else {
            if(resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            if(resourceStream == null) {
                throw new IOException();
            }
        }
        // Skips the header and index to reach data offset 0. Example: with 3 entries it skips 16 +
        // 3 * 16 = 64 bytes.
        resourceStream.skip(16 + entryCount * 16);
        streamPosition = 0;
    }

    /**
     * Names match case-insensitively through upper-casing and are compared by hash only, so the
     * first probed slot holding the same hash wins. Example: hash -5 masks to 2147483643, which
     * with 10 entries starts probing at slot 3.
     */
    public int findIndex(String s) {
        s = s.toUpperCase();
        int hash = s.hashCode();
        int start = (hash & 0x7fffffff) % entryCount;
        int slot;
        // linear probing over the hash table until the hash is found or the search wraps
        for(slot = start; hashes[slot] != hash;) {
            slot = (slot + 1) % entryCount;
            if(hashes[slot] == hash) {
                break;
            }
            if(slot == start) {
                return -1;
            }
        }

        return slot;
    }

    public byte[] readEntry(String s) throws IOException {
        return readEntry(s, preferIndex);
    }

    public byte[] readEntry(String s, boolean useIndex) throws IOException {
        if(useIndex) {
            int index = findIndex(s);
            System.out.println((new StringBuffer()).append("name     ").append(s).toString());
            System.out.println((new StringBuffer()).append("index     ").append(index).toString());
            if(index == -1) {
                return null;
            }
            int offset = offsets[index];
            int size = sizes[index];
            int checksum = checksums[index];
            // Forward moves skip delta bytes; an earlier offset needs a rewind to the data start
            // and a skip of the full offset. Example: at position 100, an entry at 140 skips 40,
            // while one at 40 rewinds and skips 40.
            int delta = offset - streamPosition;
            if(delta < 0) {
                try {
                    rewind();
                    resourceStream.skip(offset);
                    streamPosition = offset;
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                    throw exception;
                }
            } else {
                streamPosition += delta;
                resourceStream.skip(delta);
            }
            byte data[] = new byte[size];
            if(data == null) {
                return null;
            }
            streamPosition += size;
            // read may return fewer bytes than asked, so it is repeated until the entry is full. An
            // entry cut short by the end of the stream returns null, and the stream position is
            // already counted as past the entry.
            int done = 0;
            int count;
            while(done < size && (count = resourceStream.read(data, done, size - done)) > 0) {
                done += count;
            }
            if(done != size) {
                return null;
            } else {
                return data;
            }
        }
        // Without the index, the name is loaded as its own resource, with the buffer sized by
        // available() right after opening.
        InputStream inputstream = s.getClass().getResourceAsStream(s);
        if(inputstream == null) {
            return null;
        } else {
            byte content[] = new byte[inputstream.available()];
            int done = 0;
            int count;
            while(done < content.length && (count = inputstream.read(content, done, content.length - done)) > 0) {
                done += count;
            }
            inputstream.close();
            return content;
        }
    }

    public static int readUnsignedByte(InputStream inputstream) throws IOException {
        int value = inputstream.read();
        if(value < 0) {
            throw new EOFException();
        } else {
            return value;
        }
    }

    /**
     * byteOrder 0 is big-endian and any other value little-endian. Example: bytes 0x12, 0x34 give
     * 0x1234 with order 0 and 0x3412 otherwise.
     */
    public static int readUnsignedShort(InputStream inputstream, int byteOrder) throws IOException {
        int first = inputstream.read();
        int second = inputstream.read();
        // read returns -1 at end of stream, so OR-ing the bytes is negative if any of them was
        // missing.
        if((first | second) < 0) {
            throw new EOFException();
        }
        if(byteOrder == 0) {
            return ((first & 0xff) << 8) + ((second & 0xff) << 0);
        } else {
            return ((first & 0xff) << 0) + ((second & 0xff) << 8);
        }
    }

    /**
     * Same byte-order rule as readUnsignedShort over four bytes; the result is negative when the
     * most significant byte is 0x80 or more.
     */
    public static int readInt(InputStream inputstream, int byteOrder) throws IOException {
        int first = inputstream.read();
        int second = inputstream.read();
        int third = inputstream.read();
        int fourth = inputstream.read();
        if((first | second | third | fourth) < 0) {
            throw new EOFException();
        }
        if(byteOrder == 0) {
            return ((first & 0xff) << 24) + ((second & 0xff) << 16) + ((third & 0xff) << 8) + ((fourth & 0xff) << 0);
        } else {
            return ((first & 0xff) << 0) + ((second & 0xff) << 8) + ((third & 0xff) << 16) + ((fourth & 0xff) << 24);
        }
    }
}
