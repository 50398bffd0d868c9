package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Script layout, all read with DataInputStream: script file names; symbols, each a UTF name and an
 * int index; the entry point; the string table; resource names; and sprites, each a name, an id
 * and count-prefixed byte frames. Every list starts with an int count.
 */
public class ScriptLoader {
	public byte version;
	private byte depth = 0;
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

	public int getDepth() {
		return depth;
	}

	public void setDepth(int i) {
		depth = (byte) i;
	}

	public void decrementDepth() {
		depth--;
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
			// Wrapping a null stream does not throw, so the null check can follow.
			reader = new DataInputStream(stream);
			if (stream == null) {
				GameCanvas.showMessage((new StringBuffer()).append("脚本").append(path)
						.append("没有找到").toString());
				return;
			}
			int i = reader.readInt();
			scriptFiles = new String[i];
			for (int i1 = 0; i1 < i; i1++) {
				scriptFiles[i1] = reader.readUTF();
				System.out.println(scriptFiles[i1]);
			}

			int j = reader.readInt();
			cells = new LazyText[j];
			// cells and symbols share one count, giving one LazyText per symbol.
			symbols = new Symbol[j];
			for (int k = 0; k < j; k++) {
				cells[k] = new LazyText();
				symbols[k] = new Symbol(this);
				symbols[k].name = reader.readUTF();
				symbols[k].index = reader.readInt();
			}

			entryPoint = reader.readInt();
			int l = reader.readInt();
			stringTable = new String[l];
			for (int i2 = 0; i2 < l; i2++) {
				stringTable[i2] = reader.readUTF();
			}

			int j2 = reader.readInt();
			resourceNames = new String[j2];
			for (int k2 = 0; k2 < j2; k2++) {
				resourceNames[k2] = reader.readUTF();
			}

			int l2 = reader.readInt();
			sprites = new Sprite[l2];
			for (int j1 = 0; j1 < l2; j1++) {
				sprites[j1] = new Sprite();
				sprites[j1].name = reader.readUTF();
				sprites[j1].id = reader.readInt();
				int k1 = reader.readInt();
				sprites[j1].frames = new byte[k1][];
				for (int l1 = 0; l1 < k1; l1++) {
					int i3 = reader.readInt();
					sprites[j1].frames[l1] = new byte[i3];
					for (int j3 = 0; j3 < i3; j3++) {
						sprites[j1].frames[l1][j3] = reader.readByte();
					}
				}
			}

			stream.close();
			reader = null;
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each listed script is requested from the pool as "/" + name + ".s", e.g. "intro" becomes
		// "/intro.s".
		int k3 = scriptFiles.length;
		for (int l3 = 0; l3 < k3; l3++) {
			ObjectPool.acquireEntry((new StringBuffer()).append("/").append(
					scriptFiles[l3]).append(".s").toString());
		}

	}

	public void loadFromResource(String path) {

		scriptName = path;
		ByteArrayInputStream istream = null;
		try {
			try {
				// With no second slash the main package is used; otherwise the first path segment
				// picks a map package or a story package.
				int i = path.indexOf('/', 1);
				Object obj = null; /* 通过名称行文，推断出需要读取的资源包，同时确定需要读取的具体内容对象 */
				String as[] = DrawUtil.splitString(path, '/');
				System.out.println((new StringBuffer()).append(as[0]).append(
						as[1]).toString());
				String pkgName;
				if (i == -1) {
					pkgName = "/ss.rc"; /* 主包 */
				} else if (as[0].endsWith("map")) {
					pkgName = (new StringBuffer()).append("/map/").append(as[1])
							.append(".rc").toString(); /* 对应的地图包 */
					// substring(4) drops the first four characters, e.g. "/map/a1" becomes "/a1".
					path = path.substring(4, path.length());
				} else {
					pkgName = (new StringBuffer()).append("/").append(as[0])
							.append(".rc").toString(); /* 对应的剧情包 */
				}

				DataArchive dataArchive = null; /* 根据通过名称和内容推断出的包文件找到相应的包 */
				// An archive that cannot be opened is treated as missing and reported below.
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
				return;
			}
			int i = reader.readInt();
			scriptFiles = new String[i];
			for (int i1 = 0; i1 < i; i1++) {
				scriptFiles[i1] = reader.readUTF();
			}

			int j = reader.readInt();
			cells = new LazyText[j];
			symbols = new Symbol[j];
			for (int k = 0; k < j; k++) {
				cells[k] = new LazyText();
				symbols[k] = new Symbol(this);
				symbols[k].name = reader.readUTF();
				symbols[k].index = reader.readInt();
			}

			entryPoint = reader.readInt();
			int l = reader.readInt();
			stringTable = new String[l];
			for (int i2 = 0; i2 < l; i2++) {
				stringTable[i2] = reader.readUTF();
			}

			int j2 = reader.readInt();
			resourceNames = new String[j2];
			for (int k2 = 0; k2 < j2; k2++) {
				resourceNames[k2] = reader.readUTF();
			}

			int l2 = reader.readInt();
			sprites = new Sprite[l2];
			for (int j1 = 0; j1 < l2; j1++) {
				sprites[j1] = new Sprite();
				sprites[j1].name = reader.readUTF();
				sprites[j1].id = reader.readInt();
				int k1 = reader.readInt();
				sprites[j1].frames = new byte[k1][];
				for (int l1 = 0; l1 < k1; l1++) {
					int i3 = reader.readInt();
					sprites[j1].frames[l1] = new byte[i3];
					for (int j3 = 0; j3 < i3; j3++) {
						sprites[j1].frames[l1][j3] = reader.readByte();
					}
				}
			}

			reader = null;
			istream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		int k3 = scriptFiles.length;
		for (int l3 = 0; l3 < k3; l3++) {
			ObjectPool.acquireEntry((new StringBuffer()).append("/").append(
					scriptFiles[l3]).append(".s").toString());
		}

	}

	/**
	 * flag raises the nesting depth; depth is a byte, so it wraps after 127.
	 */
	public ScriptContext newScene(EventListener eventlistener, boolean flag) {
		if (flag) {
			depth++;
		}
		ScriptContext scriptcontext = new ScriptContext(eventlistener);
		scriptcontext.scriptName = scriptName;
		scriptcontext.version = version;
		scriptcontext.entryPoint = entryPoint;
		return scriptcontext;
	}

	/**
	 * Returns the array position of the first sprite with this name, or -1 when none matches.
	 */
	public int findSprite(String s) {
		int i = sprites.length;
		for (int j = 0; j < i; j++) {
			if (sprites[j].name.equals(s)) {
				return j;
			}
		}

		return -1;
	}

	/**
	 * Returns the symbol's stored index, not its array position, or -1 when none matches.
	 */
	public int findSymbol(String s) {
		int i = symbols.length;
		for (int j = 0; j < i; j++) {
			if (symbols[j].name.equals(s)) {
				return symbols[j].index;
			}
		}

		return -1;
	}
}
