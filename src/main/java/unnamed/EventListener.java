package unnamed;

/**
 * Receives the calls of running scripts, registered by id in ObjectPool or given as a script's owner.
 */
public interface EventListener {
	void onEvent(ScriptContext ctx, String event);
}
