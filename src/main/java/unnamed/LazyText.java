/*
 * Holds an int, a boolean-like int or text chosen by mode; asText renders the current one and
 * caches it as text in mode 2.
 */
package unnamed;

public class LazyText {
	byte mode;
	volatile int intValue;
	volatile int boolValue;
	volatile String textValue;

	public String asText() {
		String result = "";
		if (mode == 0) {
			result = result + intValue;
		} else if (mode == 1) {
			result = result + boolValue;
		} else if (mode == 2) {
			result = result + textValue;
		}
		mode = 2;
		textValue = result;
		return result;
	}
}
