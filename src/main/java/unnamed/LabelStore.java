/*
 * Keeps three static tables of script-visible values: byte box labels, short labels and short save
 * labels. Each getter and setter checks only the upper bound. On an overflow it reports through
 * GameCanvas.showMessage and returns -1, or 0 for box labels, without touching the array. onEvent
 * maps script command names onto these accessors, reading arguments from the ScriptContext and
 * pushing results back. A save-label write also triggers GameWorld.saveGame.
 */
package unnamed;

public class LabelStore implements EventListener {
	public static boolean flag = false;
	public static byte boxLabels[] = new byte[200];
	public static short labels[] = new short[300];
	public static short saveLabels[] = new short[50];

	public LabelStore() {
	}

	/**
	 * Clears boxLabels and labels at their starting sizes and leaves saveLabels unchanged.
	 */
	public static void resetLabels() {
		boxLabels = new byte[200];
		labels = new short[300];
	}

	public static int getLabel(int i) {
		if (i >= labels.length) {
			GameCanvas.showMessage((new StringBuffer()).append("getLabel wrong:")
					.append(i).append(" >=").append(labels.length).toString());
			return -1;
		}
		return labels[i];
	}

	public static void setLabel(int i, int value) {
		if (i >= labels.length) {
			GameCanvas.showMessage((new StringBuffer()).append("setLabel wrong:")
					.append(i).append(" >=").append(labels.length).toString());
			return;
		} else {
			// Values are narrowed to 16 bits, so 70000 is stored as 4464.
			labels[i] = (short) value;
			return;
		}
	}

	public static int getSaveLabel(int i) {
		if (i >= saveLabels.length) {
			GameCanvas.showMessage((new StringBuffer()).append(
					"getSaveLabel wrong:").append(i).append(" >=").append(
					saveLabels.length).toString());
			return -1;
		}
		return saveLabels[i];
	}

	public static void setSaveLabel(int i, int value) {
		if (i >= saveLabels.length) {
			GameCanvas.showMessage((new StringBuffer()).append(
					"setSaveLabel wrong:").append(i).append(" >=").append(
					saveLabels.length).toString());
			return;
		} else {
			saveLabels[i] = (short) value;
			return;
		}
	}

	public static int getBoxLabel(int i) {
		if (i >= boxLabels.length) {
			GameCanvas.showMessage((new StringBuffer()).append(
					"getBoxLabel wrong:").append(i).append(" >=").append(
					boxLabels.length).toString());
			return 0;
		}
		return boxLabels[i];
	}

	public static void setBoxLabel(int i, int value) {
		if (i >= boxLabels.length) {
			GameCanvas.showMessage((new StringBuffer()).append("openBox wrong:")
					.append(i).append(" >=").append(boxLabels.length).toString());
			return;
		} else {
			// Narrowed to a signed byte: 200 reads back as -56.
			boxLabels[i] = (byte) value;
			return;
		}
	}

	public void onEvent(ScriptContext scriptcontext, String s) {
		if (s.equals("getBoxLabel")) {
			scriptcontext.putInt(getBoxLabel(scriptcontext.readInt()));
		} else if (s.equals("getLabel")) {
			int i = scriptcontext.readInt();
			scriptcontext.putInt(getLabel(i));
			// getLabel runs a second time here only to build the log line.
			System.out.println((new StringBuffer()).append(i)
					.append(" getLabel  ").append(getLabel(i)).toString());
		} else if (s.equals("setLabel")) {
			// Setter commands take the value first, then the index, from the context.
			int value = scriptcontext.readInt();
			setLabel(scriptcontext.readInt(), value);
		} else if (s.equals("getSaveLabel")) {
			scriptcontext.putInt(getSaveLabel(scriptcontext.readInt()));
		} else if (s.equals("setSaveLabel")) {
			int value = scriptcontext.readInt();
			setSaveLabel(scriptcontext.readInt(), value);
			// Each save-label write is followed at once by a save of the game.
			GameWorld.saveGame();
		} else if (s.equals("setBoxLabel")) {
			int value = scriptcontext.readInt();
			setBoxLabel(scriptcontext.readInt(), value);
		}
	}
}
