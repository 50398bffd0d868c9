/*
 * Parses a compiled script binary into tables: include names, symbols with their indices and a
 * parallel array of LazyText cells, an entry point, a string table, resource names and sprites
 * made of byte frames. load reads it as a plain resource. loadFromResource pulls the same layout
 * out of a .rc archive chosen from the path, and load hands off to it whenever
 * DrawUtil.archiveMode is set. After either parse, every include is acquired through ObjectPool as
 * /<name>.s. newContext then creates ScriptContext objects carrying the script's name, version and
 * entry point, and useCount tracks how many were counted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class ScriptLoader {
	public byte version;
	private byte useCount = 0;
	public String scriptName;
	private InputStream stream;
	private DataInputStream reader;
	public String[] scriptFiles;
	public LazyText[] cells;
	public Symbol[] symbols;
	public int entryPoint;
	public String[] stringTable;
	public Sprite[] sprites;
	public String[] resourceNames;

	public int getUseCount() {
		return useCount;
	}

	public void setUseCount(int i) {
		useCount = (byte) i;
	}

	/**
	 * No lower bound: from -128 the byte wraps to 127.
	 */
	public void decrementUseCount() {
		useCount--;
	}

	/**
	 * While DrawUtil.archiveMode is set, scripts come from archive packages instead of plain resources.
	 */
	public void load(String path) {
		if (DrawUtil.archiveMode) {
			loadFromResource(path);
			return;
		}
		System.out.println((new StringBuffer()).append("[script] ").append(
				path).toString());
		scriptName = path;
		try {
			stream = getClass().getResourceAsStream(path);
			reader = new DataInputStream(stream);
			// The DataInputStream is built before this check but only read once the stream exists;
			// on a missing resource the include loop below is skipped.
			if (stream == null) {
				GameCanvas.showMessage((new StringBuffer()).append("脚本").append(path)
						.append("没有找到").toString());
				return;
			}
			// Every section starts with an int count; strings are in the modified UTF-8 form read
			// by readUTF.
			int fileCount = reader.readInt();
			scriptFiles = new String[fileCount];
			for (int i = 0; i < fileCount; i++) {
				scriptFiles[i] = reader.readUTF();
				System.out.println(scriptFiles[i]);
			}

			int symbolCount = reader.readInt();
			cells = new LazyText[symbolCount];
			symbols = new Symbol[symbolCount];
			for (int k = 0; k < symbolCount; k++) {
				cells[k] = new LazyText();
				symbols[k] = new Symbol(this);
				symbols[k].name = reader.readUTF();
				// index is taken from the file, not from the symbol's position, and is what
				// findSymbol returns.
				symbols[k].index = reader.readInt();
			}

			entryPoint = reader.readInt();
			int stringCount = reader.readInt();
			stringTable = new String[stringCount];
			for (int i = 0; i < stringCount; i++) {
				stringTable[i] = reader.readUTF();
			}

			int resourceCount = reader.readInt();
			resourceNames = new String[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceNames[i] = reader.readUTF();
			}

			int spriteCount = reader.readInt();
			sprites = new Sprite[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				sprites[i] = new Sprite();
				sprites[i].name = reader.readUTF();
				sprites[i].id = reader.readInt();
				// Each frame is its own length-prefixed byte array, read one byte at a time.
				int frameCount = reader.readInt();
				sprites[i].frames = new byte[frameCount][];
				for (int j = 0; j < frameCount; j++) {
					int frameLength = reader.readInt();
					sprites[i].frames[j] = new byte[frameLength];
					for (int k = 0; k < frameLength; k++) {
						sprites[i].frames[j][k] = reader.readByte();
					}
				}
			}

			stream.close();
			reader = null;
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Includes become resource paths by adding a slash and .s: intro becomes /intro.s.
		int includeCount = scriptFiles.length;
		for (int i = 0; i < includeCount; i++) {
			ObjectPool.acquireEntry((new StringBuffer()).append("/").append(
					scriptFiles[i]).append(".s").toString());
		}

	}

	public void loadFromResource(String path) {

		scriptName = path;
		ByteArrayInputStream istream = null;
		try {
			try {
				// The search starts at 1 to step over a leading slash; a path with no further
				// slash is read from the main package /ss.rc.
				int slashIndex = path.indexOf('/', 1);
				Object obj = null; /* 通过名称行文，推断出需要读取的资源包，同时确定需要读取的具体内容对象 */
				String parts[] = DrawUtil.splitString(path, '/');
				System.out.println((new StringBuffer()).append(parts[0]).append(
						parts[1]).toString());
				String pkgName;
				if (slashIndex == -1) {
					pkgName = "/ss.rc"; /* 主包 */
				} else if (parts[0].endsWith("map")) {
					pkgName = (new StringBuffer()).append("/map/").append(parts[1])
							.append(".rc").toString(); /* 对应的地图包 */
					// The first four characters are dropped before the entry lookup: /map/town/x
					// becomes /town/x.
					path = path.substring(4, path.length());
				} else {
					pkgName = (new StringBuffer()).append("/").append(parts[0])
							.append(".rc").toString(); /* 对应的剧情包 */
				}

				DataArchive dataArchive = null; /* 根据通过名称和内容推断出的包文件找到相应的包 */
				try {
					dataArchive = DataArchive.open(pkgName);
				} catch (Exception e) {
					dataArchive = null;
				}
				if (dataArchive != null) {
					try {
						byte pContent[] = dataArchive.readEntry(path);
						istream = new ByteArrayInputStream(pContent);
					} finally {
						// Closed whether or not readEntry succeeds.
						dataArchive.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			reader = new DataInputStream(istream);
			if (istream == null) {
				System.out.println((new StringBuffer()).append("脚本").append(path)
						.append("没有找到").toString());
				// Unlike load, a missing script is only printed, not shown through showMessage.
				return;
			}
			int fileCount = reader.readInt();
			scriptFiles = new String[fileCount];
			for (int i = 0; i < fileCount; i++) {
				scriptFiles[i] = reader.readUTF();
			}

			int symbolCount = reader.readInt();
			cells = new LazyText[symbolCount];
			symbols = new Symbol[symbolCount];
			for (int k = 0; k < symbolCount; k++) {
				cells[k] = new LazyText();
				symbols[k] = new Symbol(this);
				symbols[k].name = reader.readUTF();
				symbols[k].index = reader.readInt();
			}

			entryPoint = reader.readInt();
			int stringCount = reader.readInt();
			stringTable = new String[stringCount];
			for (int i = 0; i < stringCount; i++) {
				stringTable[i] = reader.readUTF();
			}

			int resourceCount = reader.readInt();
			resourceNames = new String[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceNames[i] = reader.readUTF();
			}

			int spriteCount = reader.readInt();
			sprites = new Sprite[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				sprites[i] = new Sprite();
				sprites[i].name = reader.readUTF();
				sprites[i].id = reader.readInt();
				int frameCount = reader.readInt();
				sprites[i].frames = new byte[frameCount][];
				for (int j = 0; j < frameCount; j++) {
					int frameLength = reader.readInt();
					sprites[i].frames[j] = new byte[frameLength];
					for (int k = 0; k < frameLength; k++) {
						sprites[i].frames[j][k] = reader.readByte();
					}
				}
			}

			reader = null;
			istream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		int includeCount = scriptFiles.length;
		for (int i = 0; i < includeCount; i++) {
			ObjectPool.acquireEntry((new StringBuffer()).append("/").append(
					scriptFiles[i]).append(".s").toString());
		}

	}

	/**
	 * counted adds the new context to useCount; useCount is a byte, so it wraps after 127.
	 */
	public ScriptContext newContext(EventListener eventlistener, boolean counted) {
		if (counted) {
			useCount++;
		}
		// Only the name, version and entry point go onto the context; the tables stay on this
		// loader.
		ScriptContext scriptcontext = new ScriptContext(eventlistener);
		scriptcontext.scriptName = scriptName;
		scriptcontext.version = version;
		scriptcontext.entryPoint = entryPoint;
		return scriptcontext;
	}

	/**
	 * Linear scan by name; returns the position in sprites of the first match, or -1.
	 */
	public int findSprite(String s) {
		int count = sprites.length;
		for (int j = 0; j < count; j++) {
			if (sprites[j].name.equals(s)) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * Returns the stored index of the first symbol with that name, not its array position, or -1
	 * when none matches.
	 */
	public int findSymbol(String s) {
		int count = symbols.length;
		for (int j = 0; j < count; j++) {
			if (symbols[j].name.equals(s)) {
				return symbols[j].index;
			}
		}

		return -1;
	}
}
