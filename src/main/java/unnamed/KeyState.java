/*
 * Keeps pressed keys as bits of one shared mask. Callers test bits, or test and clear them so that
 * a press acts once.
 */
package unnamed;

public class KeyState {
	public static int keyState = 0;
        public static int[]keyCodes;
	public static boolean isKeyDown(int key) {
		return (keyState & key) != 0;
	}
	public static boolean consumeKey(int key) {
		boolean b = ((keyState & key) != 0);
		// key ^ 0xFFFFFFFF is ~key, so every bit of the mask is cleared.
		keyState &= (key ^ 0xFFFFFFFF);
		return b;
	}	
	public static boolean hasPendingKey() {
		return keyState != 1 && keyState != 0;
	}
}
