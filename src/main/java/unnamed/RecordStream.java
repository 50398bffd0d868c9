/*
 * Keeps the contents of record 1 of an RMS record store in a byte array. It reads and writes
 * big-endian values and length-prefixed strings at one shared position, in the layout of
 * java.io.DataInput and DataOutput. open loads the record, the read and write methods move through
 * the array and grow it, and flush or close writes its first size bytes back to record 1. Store
 * names get version appended, so "save" opens "save0". Access bits in mode, or inMemory, guard
 * every read and write, and an in-memory stream is put into a static cache when closed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStream {
	/**
	 * Store name including the version suffix; it is also the cache key.
	 */
	protected String recordName;
	protected RecordStore store;
	protected int mode;
	/**
	 * Holds the data. After growth its length can exceed size.
	 */
	protected byte[] buffer;
	/**
	 * Next byte to read or write; reads and writes share this position.
	 */
	protected int position;
	/**
	 * Number of valid bytes. Writes past it raise it, and flush stores exactly this many.
	 */
	protected int size;
	protected boolean inMemory;
	protected static int version = 0;
	public static void evictCache(String name) {
		cache.remove(name);
	}
	/**
	 * Maps record names to buffers saved by close for in-memory streams; evictCache drops one
	 * entry.
	 */
	private static Hashtable cache = new Hashtable();
	private void saveToCache() {
		if (cache.containsKey(this.recordName))
			cache.remove(this.recordName);
		cache.put(this.recordName, buffer);
	}
	public boolean open(String name, int mode) {
		// Closing first flushes and releases any store this object still holds.
		close();
		String n = name + version;
		this.recordName = n;
		this.mode = mode;
		try {
			// bit 4: create the record store if it does not exist
			if ((mode & 4) != 0) {
				this.store = RecordStore.openRecordStore(n, true);
				if (this.store.getNumRecords() > 0) {
					// An empty record 1 is returned as null and holds no data.
					this.buffer = this.store.getRecord(1);
					if (this.buffer == null)
						this.buffer = new byte[0];
					this.size = this.buffer.length;
				} else {
					// A new store gets one record holding a single byte, so that record 1 exists
					// for setRecord. size stays 0, so the first flush stores no data.
					this.buffer = new byte[1024];
					this.store.addRecord(this.buffer, 0, 1);
				}
			} else {
				// Without bit 4, a missing store makes openRecordStore throw, and open returns
				// false.
				this.store = RecordStore.openRecordStore(n, false);
				this.buffer = this.store.getRecord(1);
				if (this.buffer == null)
					this.buffer = new byte[0];
				this.size = this.buffer.length;
			}
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns false when the data could not be stored in record 1.
	 */
	public boolean close() {
		// With no store open there is nothing to store, so the result is true.
		boolean stored = true;
		if (this.store != null) {
			stored = flush();
			try {
				this.store.closeRecordStore();
				this.store = null;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		// saveToCache needs recordName, so it runs before the fields are cleared.
		if (this.inMemory)
			saveToCache();
		this.recordName = null;
		this.mode = 0;
		this.buffer = null;
		this.position = 0;
		this.size = 0;
		return stored;
	}
	/**
	 * Returns false when setRecord fails, for example on a full record store.
	 */
	public boolean flush() {
		if (this.store != null)
			try {
				// Replaces record 1 with the first size bytes of buffer.
				this.store.setRecord(1, this.buffer, 0, this.size);
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
		return true;
	}
	public static boolean delete(String name) {
		String n = name + version;
		try {
			// RMS refuses to delete a store that is still open; that case also returns false.
			RecordStore.deleteRecordStore(n);
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}
	public int read() throws IOException {
		// bit 1: read access
		if ((this.store != null && (this.mode & 1) != 0) || this.inMemory) {
			// Returns the byte as 0 to 255, or -1 at or past size.
			if (this.position >= this.size)
				return -1;
			return this.buffer[this.position++] & 0xFF;
		}
		throw new IOException();
	}
	public void readFully(byte[] b, int off, int len) throws IOException {
		if ((this.store != null && (this.mode & 1) != 0) || this.inMemory) {
			if (b == null)
				throw new NullPointerException();
			if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return;
			// If fewer than len bytes are left, throws EOFException without moving position.
			if (this.size - this.position < len)
				throw new EOFException();
			System.arraycopy(this.buffer, this.position, b, off, len);
			this.position += len;
			return;
		}
		throw new IOException();
	}
	public boolean readBoolean() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (ch != 0);
	}
	public byte readByte() throws IOException {
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (byte)ch;
	}
	public short readShort() throws IOException {
		return (short)readUnsignedShort();
	}
	public int readUnsignedShort() throws IOException {
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		// Big-endian: bytes 0x01 0x02 give 258.
		return (ch1 << 8) + (ch2 << 0);
	}
	public int readInt() throws IOException {
		int ch1 = read();
		int ch2 = read();
		int ch3 = read();
		int ch4 = read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		// Example: bytes 00 00 01 00 give 256.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}
	public String readUTF() throws IOException {
		// Each character takes at least one byte, so utflen chars are always enough room for ret.
		int utflen = readUnsignedShort(), count = 0, strlen = 0;
		char[] ret = new char[utflen];
		byte[] bytes = new byte[utflen];
		readFully(bytes, 0, utflen);
		while (count < utflen) {
			int c = bytes[count] & 0xFF;
			switch (c >> 4) {
			// The one-byte form 0xxxxxxx is the character itself.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				count++;
				ret[strlen++] = (char)c;
				break;
			// Two-byte form: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
			case 12:
			case 13:
				count += 2;
				if (count > utflen)
					throw new UTFDataFormatException();
				// c2 is a signed byte, but the masks keep only its low bits, so the sign does not
				// matter.
				int c2 = bytes[count - 1];
				if ((c2 & 0xC0) != 128)
					throw new UTFDataFormatException();
				ret[strlen++] = (char)((c & 0x1F) << 6 | c2 & 0x3F);
				break;
			// The three-byte form carries 4 + 6 + 6 bits.
			case 14:
				count += 3;
				if (count > utflen)
					throw new UTFDataFormatException();
				c2 = bytes[count - 2];
				int c3 = bytes[count - 1];
				if ((c2 & 0xC0) != 128 || (c3 & 0xC0) != 128)
					throw new UTFDataFormatException();
				ret[strlen++] = (char)((c & 0xF) << 12 | (c2 & 0x3F) << 6 | (c3 & 0x3F) << 0);
				break;
			// A byte starting with 10 or 1111 cannot begin a character.
			default:
				throw new UTFDataFormatException();
			}
		}
		return new String(ret, 0, strlen);
	}
	public void write(int b) throws IOException {
		// bit 2: write access
		if ((this.store != null && (this.mode & 2) != 0) || this.inMemory) {
			// Grows the buffer to position + 1024 bytes, copying the size valid bytes.
			if (this.position >= this.buffer.length) {
				byte[] tmp = new byte[this.position + 1024];
				System.arraycopy(this.buffer, 0, tmp, 0, this.size);
				this.buffer = tmp;
			}
			this.buffer[this.position++] = (byte)b;
			if (this.position > this.size)
				this.size = this.position;
			return;
		}
		throw new IOException();
	}
	public void writeAll(byte[] b) throws IOException {
		writeBytes(b, 0, b.length);
	}
	
	public void writeBytes(byte[] b, int off, int len) throws IOException {
		if ((this.store != null && (this.mode & 2) != 0) || this.inMemory) {
			if (b == null)
				throw new NullPointerException();
			if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return;
			// Grows the buffer to position plus the larger of 1024 and len. At position 1000 with
			// a 1024-byte buffer and len 2000, the new buffer has 3000 bytes.
			if (this.position + len >= this.buffer.length) {
				int growth = (1024 > len) ? 1024 : len;
				byte[] tmp = new byte[this.position + growth];
				System.arraycopy(this.buffer, 0, tmp, 0, this.size);
				this.buffer = tmp;
			}
			System.arraycopy(b, off, this.buffer, this.position, len);
			this.position += len;
			if (this.position > this.size)
				this.size = this.position;
			return;
		}
		throw new IOException();
	}
	public void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}
	public void writeByte(int v) throws IOException {
		write(v);
	}
	public void writeShort(int v) throws IOException {
		write(v >>> 8 & 0xFF);
		write(v >>> 0 & 0xFF);
	}
	public void writeInt(int v) throws IOException {
		write(v >>> 24 & 0xFF);
		write(v >>> 16 & 0xFF);
		write(v >>> 8 & 0xFF);
		write(v >>> 0 & 0xFF);
	}
	public void writeUTF(String str) throws IOException {
		int strlen = str.length(), utflen = 0, count = 0;
		char[] chs = new char[strlen];
		str.getChars(0, strlen, chs, 0);
		for (int i = 0; i < strlen; i++) {
			int c = chs[i];
			// Character 0 takes two bytes (C0 80), not one, which keeps zero bytes out of the
			// encoded data.
			if (c >= 1 && c <= 127) {
				utflen++;
			} else if (c > 2047) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
		// Checked before anything is written, so a string that is too long leaves the stream
		// unchanged.
		if (utflen > 65535)
			throw new UTFDataFormatException();
		// Builds the length prefix and all bytes first, then writes them in one call; "é" yields
		// 00 02 C3 A9.
		byte[] b = new byte[utflen + 2];
		b[count++] = (byte)(utflen >>> 8 & 0xFF);
		b[count++] = (byte)(utflen >>> 0 & 0xFF);
		for (int i = 0; i < strlen; i++) {
			int c = chs[i];
			if (c >= 1 && c <= 127) {
				b[count++] = (byte)c;
			} else if (c > 2047) {
				b[count++] = (byte)(0xE0 | c >> 12 & 0xF);
				b[count++] = (byte)(128 | c >> 6 & 0x3F);
				b[count++] = (byte)(128 | c >> 0 & 0x3F);
			} else {
				b[count++] = (byte)(0xC0 | c >> 6 & 0x1F);
				b[count++] = (byte)(128 | c >> 0 & 0x3F);
			}
		}
		writeAll(b);
	}
}
