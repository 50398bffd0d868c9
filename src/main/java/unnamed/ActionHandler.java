/*
 * Callback given a rectangle, a name and an id, returning a boolean result.
 */
package unnamed;

public interface ActionHandler {
	boolean onAction(int x, int y, int w, int h, String name, int id);
}
