package unnamed;

/**
 * One running instance of a script. State 3 is idle (new, or its function
 * has returned), 2 running or held, 4 ended. run(name) only arms a function; tick() executes its
 * frames, one instruction each, until the script is held, returns, ends or waits.
 */
public class ScriptContext {
	public int state = 3;
	public EventListener owner;
	public String scriptName;
	public byte version;
	public int entryPoint;
	private int slot;
	private int entry;
	private ScriptLoader loader;
	private byte[][] code;
	private int pc;
	private boolean go = true;
	private boolean busy;
	private int wait;
	private byte[] frame;
	private int pos;
	private LazyText[] args;
	private int argc;
	private LazyText result = new LazyText();
	private LazyText dest;

	public ScriptContext(EventListener owner) {
		this.owner = owner;
	}

	public void setSlot(int i) {
		slot = i;
	}

	public int getSlot() {
		return slot;
	}

	public void setEntry(int i) {
		entry = i;
	}

	public int getEntry() {
		return entry;
	}

	public void run(String fn) {
		ScriptLoader sl = ObjectPool.entries[entry];
		int i = sl == null || sl.sprites == null ? -1 : sl.findSprite(fn);
		if (i == -1) {
			System.out.println((new StringBuffer()).append("[script] ").append(scriptName)
					.append(" has no ").append(fn).toString());
			return;
		}
		loader = sl;
		code = sl.sprites[i].frames;
		pc = 0;
		go = true;
		wait = 0;
		state = 2;
	}

	/**
	 * false holds the script after the current call; true lets it go on at the next tick.
	 */
	public void setWaiting(boolean go) {
		this.go = go;
	}

	public void tick() {
		if (state != 2 || !go || busy) {
			return;
		}
		if (wait > 0) {
			wait--;
			return;
		}
		busy = true;
		try {
			// 1000 instructions a tick at most, so an endless loop goes on next tick.
			for (int n = 0; n < 1000 && state == 2 && go && step(); n++) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = 4;
		}
		busy = false;
	}

	private boolean step() {
		// The answer of the last call lands in its variable when the script goes on, so a held
		// call (sendSms) can still answer before its release.
		if (dest != null) {
			copy(dest, result);
			dest = null;
		}
		if (pc >= code.length) {
			state = 3;
			return false;
		}
		frame = code[pc++];
		pos = 1;
		switch (frame[0]) {
		case 1:
			int t = u8();
			String event = loader.stringTable[u16()];
			int dst = u16();
			args = new LazyText[u8()];
			for (argc = 0; argc < args.length; argc++) {
				args[argc] = value();
			}
			dest = dst == 0xFFFF ? null : loader.cells[dst];
			result = new LazyText();
			if (t == 255) {
				owner.onEvent(this, event);
			} else {
				ObjectPool.getInstance().dispatch(this, loader.resourceNames[t], event);
			}
			argc = 0;
			return true;
		case 2:
			LazyText cell = loader.cells[u16()];
			copy(cell, value());
			return true;
		case 3:
			LazyText a = value();
			int op = u8();
			LazyText b = value();
			int to = u16();
			if (compare(a, op, b)) {
				pc = to;
			}
			return true;
		case 4:
			pc = u16();
			return true;
		case 5:
			state = 3;
			return false;
		case 6:
			state = 4;
			return false;
		case 7:
			LazyText sum = loader.cells[u16()];
			sum.intValue = (sum.mode == 0 ? sum.intValue : 0) + toInt(value());
			sum.mode = 0;
			return true;
		case 8:
			wait = u16();
			return false;
		}
		throw new RuntimeException((new StringBuffer()).append("bad op ").append(frame[0])
				.append(" in ").append(scriptName).toString());
	}

	private int u8() {
		return frame[pos++] & 0xFF;
	}

	private int u16() {
		return u8() << 8 | u8();
	}

	private LazyText value() {
		LazyText v = new LazyText();
		int tag = u8();
		if (tag == 0) {
			v.intValue = u16() << 16 | u16();
		} else if (tag == 1) {
			v.mode = 1;
			v.boolValue = u8();
		} else if (tag == 2) {
			v.mode = 2;
			v.textValue = loader.stringTable[u16()];
		} else {
			copy(v, loader.cells[u16()]);
		}
		return v;
	}

	private static void copy(LazyText to, LazyText from) {
		to.mode = from.mode;
		to.intValue = from.intValue;
		to.boolValue = from.boolValue;
		to.textValue = from.textValue;
	}

	private static int toInt(LazyText v) {
		if (v.mode == 2) {
			try {
				return Integer.parseInt(v.textValue);
			} catch (Exception e) {
				return 0;
			}
		}
		return v.mode == 1 ? v.boolValue : v.intValue;
	}

	private static String toText(LazyText v) {
		if (v.mode == 2) {
			return v.textValue;
		}
		return v.mode == 1 ? (v.boolValue != 0 ? "true" : "false") : String.valueOf(v.intValue);
	}

	/**
	 * Texts compare only for == and !=; otherwise ints, a bool being 0 or 1.
	 */
	private static boolean compare(LazyText a, int op, LazyText b) {
		boolean text = a.mode == 2 || b.mode == 2;
		if (text && op > 1) {
			return false;
		}
		int x = toInt(a);
		int y = toInt(b);
		int c = text ? (toText(a).equals(toText(b)) ? 0 : 1) : (x < y ? -1 : x > y ? 1 : 0);
		switch (op) {
		case 0:
			return c == 0;
		case 1:
			return c != 0;
		case 2:
			return c < 0;
		case 3:
			return c <= 0;
		case 4:
			return c > 0;
		}
		return c >= 0;
	}

	/**
	 * The arguments of the current call are read last first; past the first one reads give 0, ""
	 * or false.
	 */
	public int readInt() {
		return argc > 0 ? toInt(args[--argc]) : 0;
	}

	public String readString() {
		return argc > 0 ? toText(args[--argc]) : "";
	}

	public boolean readBoolean() {
		if (argc == 0) {
			return false;
		}
		LazyText v = args[--argc];
		return v.mode == 2 ? "true".equals(v.textValue) : toInt(v) != 0;
	}

	/**
	 * The answer of the current call; a call with no answer gives int 0.
	 */
	public void putInt(int i) {
		result.mode = 0;
		result.intValue = i;
	}

	public void setReturn(boolean b) {
		result.mode = 1;
		result.boolValue = b ? 1 : 0;
	}

	public void putString(String s) {
		result.mode = 2;
		result.textValue = s;
	}
}
