/*
 * An EventListener whose onEvent ignores every event; it carries two ScriptContext fields that it
 * never reads itself.
 */
package unnamed;

public class NullHandler implements EventListener {
    public ScriptContext primary;
    public ScriptContext secondary;

    public void onEvent(ScriptContext sender, String eventName) {
    }
}
