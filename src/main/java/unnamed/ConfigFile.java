/*
 * Reads key=value text from a stream or resource into a table and answers lookups with a default
 * value. load drives readLine, which decides from the first byte of a stream whether each
 * character takes one byte or two. That choice is kept in bomMode until clear or the next load
 * resets it. Lines that are empty, start with ';' or contain no '=' are skipped.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ConfigFile {
	public ConfigFile() {
	}
	Hashtable entries = new Hashtable();//类似windows的*.ini的配置文件
	/**
	 * -1 means not yet decided, 0 means one byte per character, and 1 means two bytes per
	 * character, low byte first.
	 */
	byte bomMode = -1;
	public void clear() {
		this.entries.clear();
		this.bomMode = -1;
	}
	public boolean load(InputStream in) {
		clear();
		if (in == null)
			return false;
		try {
			while (true) {
				String line = readLine(in);
				if (line == null)
					return true;
				if (!line.equals("") && line.charAt(0) != ';') {
					int n = line.indexOf("=");
					if (n == -1)
						continue;
					// Splits at the first '=', so "a = b=c " gives key "a" and value "b=c". A
					// repeated key keeps the last value.
					String key = line.substring(0, n);
					String value = line.substring(n + 1, line.length());
					key = key.trim();
					value = value.trim();
					this.entries.put(key, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean loadResource(String fileName) {
		InputStream in = getClass().getResourceAsStream(fileName);
		if (in == null) {
			GameCanvas.showMessage("KConfig open() can not found !"+fileName);
			return false;
		}
		boolean load = load(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return load;
	}
	private String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int ch = in.read();
		if (ch == -1)
			return null;
		int ch2 = 0;
		if (this.bomMode == -1) {
			// A leading 0xFF byte switches to two-byte mode. The byte after it is skipped, and the
			// first character is read fresh from the bytes that follow.
			if (ch == 255) {
				in.skip(1L);
				ch = in.read();
				ch2 = in.read();
				this.bomMode = 1;
			} else {
				this.bomMode = 0;
			}
		} else if (this.bomMode == 1) {
			ch2 = in.read();
		}
		switch (this.bomMode) {
			case 0:
				while (ch != -1) {
					// CR ends the line, and the next byte (the LF of a CRLF ending) is skipped.
					if (ch == 13) {
						in.skip(1L);
						break;
					}
					// Each byte becomes the char with the same value, so multibyte text is not
					// decoded.
					sb.append((char)ch);
					ch = in.read();
				}
				return sb.toString();                    
			case 1:
				while (ch != -1 && ch2 != -1) {
					if (ch == 13 && ch2 == 0) {
						in.skip(2L);
						break;
					}
					sb.append((char)((ch & 0xFF) | ((ch2 & 0xFF) << 8)));
					ch = in.read();
					ch2 = in.read();
				}
				return sb.toString();
			case 2:
				return sb.toString();
		} 
		return null;
	}
	public String getString(String key, String defaultValue) {
		String value = (String)this.entries.get(key);
		if (value == null)
			return defaultValue;
		return value;
	}
}
